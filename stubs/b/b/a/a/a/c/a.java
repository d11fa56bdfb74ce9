package b.b.a.a.a.c;

import android.content.Context;

/**
 * Stand-in for the split-install client's install helpers (make an installed module's code and
 * resources reachable from a context). Here every module is built into the one APK, so a module
 * that the stand-in service has installed is already reachable: the helpers only report that the
 * context can be used.
 */
public class a {
    /** For an application or dialog context. True when the context is usable. */
    public static boolean a(Context context) {
        return context != null;
    }

    /** For an activity's context. True when the context is usable. */
    public static boolean b(Context context) {
        return a(context);
    }
}
