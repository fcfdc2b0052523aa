/*
 * Runnable built like e: when run, it calls u.b with a fixed text, then passes its stored manager,
 * profile id and callback to d.d with the value 2.
 */
package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.u;

/**
 * 删除profileid
*/
final class f implements Runnable {
    final String profileId;//要删除的profileid
    final IPushRequestCallback callback;//回调函数
    final d manager;

    f(d manager, String profileId, IPushRequestCallback callback) {
        this.manager = manager;
        this.profileId = profileId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        u.b("delete profileId");
        d.d(this.manager, this.profileId, this.callback, 2);
    }
}
