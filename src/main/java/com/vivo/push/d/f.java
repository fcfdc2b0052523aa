package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.u;

/**
 * 删除profileid
*/
final class f implements Runnable {
    final String a;//要删除的profileid
    final IPushRequestCallback b;//回调函数
    final d c;

    f(d manager, String profileId, IPushRequestCallback callback) {
        this.c = manager;
        this.a = profileId;
        this.b = callback;
    }

    @Override
    public final void run() {
        u.b("delete profileId");
        d.d(this.c, this.a, this.b, 2);
    }
}
