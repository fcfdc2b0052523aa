package www.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The keep-alive services: MyReceiver starts MyService; MyService and MyGuardService keep each other up. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	static String nextStarted(Application app) {
		return shadowOf(app).getNextStartedService().getComponent().getClassName();
	}

	@Test
	public void aBroadcastStartsMyService() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MyService.class.getName(), nextStarted(app));
	}

	@Test
	public void eachServiceBringsTheOtherBack() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
		assertEquals(MyGuardService.class.getName(), nextStarted(app));
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		ServiceConnection toGuard = shadowOf(app).getBoundServiceConnections().get(0);
		toGuard.onServiceDisconnected(new ComponentName(app, MyGuardService.class));
		assertEquals(MyGuardService.class.getName(), nextStarted(app));
		service.destroy();
		assertEquals(MyGuardService.class.getName(), nextStarted(app));

		ServiceController<MyGuardService> guard = Robolectric.buildService(MyGuardService.class).create().startCommand(0, 1);
		assertEquals(MyService.class.getName(), nextStarted(app));
		guard.destroy();
		assertEquals(MyService.class.getName(), nextStarted(app));
		assertTrue(shadowOf(app).getBoundServiceConnections().size() >= 2);
	}
}
