package b.b.a.a.a.c;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the split-install client's Application base class: it runs the install helper on
 * the base context before the application starts.
 */
public class b_2 extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        a.a(this);
    }
}
