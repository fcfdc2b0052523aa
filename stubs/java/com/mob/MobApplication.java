/*
 * Stand-in for the MobPush SDK's application class (the SDK can't be had here): a plain
 * Application, so that the app's own Application runs as it would.
 */
package com.mob;

import android.app.Application;

public class MobApplication extends Application {
}
