package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.u;

/**
 * 删除全部profileid
*/
final class g implements Runnable {
    final IPushRequestCallback a;
    final d b;

    g(d manager, IPushRequestCallback callback) {
        this.b = manager;
        this.a = callback;
    }

    @Override
    public final void run() {
        u.b("delete all profileIds");
        d.d(this.b, "", this.a, 3);
    }
}
