/*
 * Runnable that stores no profile id: when run, it calls u.b, then passes an empty string as the
 * id to d.d with the value 3.
 */
package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.u;

/**
 * 删除全部profileid
*/
final class g implements Runnable {
    final IPushRequestCallback callback;
    final d manager;

    g(d manager, IPushRequestCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        u.b("delete all profileIds");
        d.d(this.manager, "", this.callback, 3);
    }
}
