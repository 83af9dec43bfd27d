// Stand-in for the IM SDK's context (io.rong.imkit.RongContext): the application context the kit was started with.
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

public class RongContext extends ContextWrapper {
    private static RongContext sInstance;

    private RongContext(Context base) {
        super(base);
    }

    static void init(Context app) {
        sInstance = new RongContext(app);
    }

    /** Null before RongIM.init. */
    public static RongContext getInstance() {
        return sInstance;
    }
}
