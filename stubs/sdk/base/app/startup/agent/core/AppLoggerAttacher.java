package sdk.base.app.startup.agent.core;

import android.content.Context;

import com.ss.android.common.applog.AppLog;

/**
 * Stand-in for the start-up agent's analytics attacher: it hands the page's context to the
 * analytics client as its last activity.
 */
public class AppLoggerAttacher {
    public static void attach(Context context) {
        AppLog.setLastActivity(context);
    }
}
