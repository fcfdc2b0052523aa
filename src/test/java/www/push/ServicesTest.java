/*
 * Robolectric tests for the app's service wiring: a boot broadcast should lead to a start request
 * for MyService, and MyService and MyGuardService should each ask for the other to be started when
 * it loses or ends. started empties the shadow application's queue of start requests into class
 * names, so each check sees only the requests made since the last drain. The second test drives
 * both services through create, start and destroy with ServiceController, and it fakes a lost
 * binding by calling the connection's callback directly.
 */
package www.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The keep-alive services: MyReceiver starts MyService; MyService and MyGuardService keep each other up. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/** The services asked to start since the last look. */
	static List<String> started(Application app) {
		List<String> names = new ArrayList<String>();
		// getNextStartedService pops one intent per call and gives null once the queue is empty,
		// so this loop consumes every pending request and a second call right after returns an
		// empty list.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			names.add(i.getComponent().getClassName());
		return names;
	}

	@Test
	public void aBroadcastStartsMyService() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// sendBroadcast only queues delivery on the main looper; idle runs it so the receiver has
		// fired before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(started(app).contains(MyService.class.getName()));
	}

	@Test
	public void eachServiceBringsTheOtherBack() {
		Application app = RuntimeEnvironment.getApplication();
		// create runs first, then onStartCommand with flags 0 and start id 1.
		ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
		assertTrue(started(app).contains(MyGuardService.class.getName()));
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		ServiceConnection toGuard = shadowOf(app).getBoundServiceConnections().get(0);
		// Calling onServiceDisconnected by hand mimics the guard going away; the request drained
		// next can only come from this callback, because the earlier one was already consumed.
		toGuard.onServiceDisconnected(new ComponentName(app, MyGuardService.class));
		assertTrue(started(app).contains(MyGuardService.class.getName()));
		// Destroying the service must itself ask for the guard again, separately from the
		// disconnect path checked above.
		service.destroy();
		assertTrue(started(app).contains(MyGuardService.class.getName()));

		ServiceController<MyGuardService> guard = Robolectric.buildService(MyGuardService.class).create().startCommand(0, 1);
		assertTrue(started(app).contains(MyService.class.getName()));
		guard.destroy();
		assertTrue(started(app).contains(MyService.class.getName()));
		assertTrue(shadowOf(app).getBoundServiceConnections().size() >= 2);
	}
}
