/*
 * Runnable that, when run, calls u.b with a fixed text, then passes its stored manager, profile id
 * and callback to d.d along with the value 1.
 */
package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.u;

/**
 * 添加profileid
*/
final class e implements Runnable {
    final String profileId;//存放添加profileid
    final IPushRequestCallback callback;//回调函数
    final d manager;

    e(d manager, String profileId, IPushRequestCallback callback) {
        this.manager = manager;
        this.profileId = profileId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        u.b("add profileId");
        d.d(this.manager, this.profileId, this.callback, 1);
    }
}
