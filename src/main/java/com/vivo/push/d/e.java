package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;
import com.vivo.push.util.u;

/**
 * 添加profileid
*/
final class e implements Runnable {
    final String a;//存放添加profileid
    final IPushRequestCallback b;//回调函数
    final d c;

    e(d manager, String profileId, IPushRequestCallback callback) {
        this.c = manager;
        this.a = profileId;
        this.b = callback;
    }

    @Override
    public final void run() {
        u.b("add profileId");
        d.d(this.c, this.a, this.b, 1);
    }
}
