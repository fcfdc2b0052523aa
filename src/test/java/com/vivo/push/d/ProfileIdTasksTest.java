/*
 * Runs five profile-id tasks one after another against a single shared manager. It checks, in
 * order, what each task reports through one callback. onSuccess and onError both add to the same
 * list, so id sets and an error code can be compared in a single assertion.
 */
package com.vivo.push.d;

import static org.junit.Assert.assertEquals;

import com.vivo.push.restructure.request.IPushRequestCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The vivo push profile-id tasks, each run against the (stand-in) profile-id manager. */
@RunWith(RobolectricTestRunner.class)
public class ProfileIdTasksTest {
    @Test
    public void tasksAddDeleteAndClearProfileIds() {
        d manager = new d();
        List<Object> answers = new ArrayList<Object>();
        IPushRequestCallback<Set<String>> cb = new IPushRequestCallback<Set<String>>() {
            @Override public void onSuccess(Set<String> ids) { answers.add(ids); }
            @Override public void onError(int code) { answers.add(code); }
        };
        new e(manager, "p1", cb).run();
        new e(manager, "p2", cb).run();
        new f(manager, "p1", cb).run();
        new f(manager, "p1", cb).run();
        new g(manager, cb).run();
        // Expected: {p1}, then {p1,p2}, then {p2}; running the third task again with p1 gives
        // ERROR_PROFILE_ID; the last task gives an empty set.
        assertEquals(List.of(Set.of("p1"), Set.of("p1", "p2"), Set.of("p2"), d.ERROR_PROFILE_ID, Set.of()), answers);
    }
}
