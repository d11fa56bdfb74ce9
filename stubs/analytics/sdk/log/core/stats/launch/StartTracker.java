package analytics.sdk.log.core.stats.launch;

import android.content.Context;

import com.bytedance.common.utility.NetworkClient;
import com.ss.android.common.applog.AppLog;

import org.json.JSONObject;

/**
 * Stand-in for the analytics SDK's launch reporter: a thread that posts one launch report, with
 * AppLog's header and the child mode, to the report URL. Failures are dropped.
 */
public class StartTracker extends Thread {
    private final String reportUrl;
    private final boolean childMode;

    public StartTracker(Context context, String reportUrl, boolean childMode) {
        super("StartTracker");
        this.reportUrl = reportUrl;
        this.childMode = childMode;
    }

    @Override
    public void run() {
        try {
            JSONObject report = new JSONObject();
            report.put("magic_tag", "ss_app_log");
            report.put("header", AppLog.getCachedHeader());
            report.put("launch", new JSONObject().put("local_time_ms", System.currentTimeMillis())
                    .put("child_mode", childMode ? 1 : 0));
            NetworkClient.getDefault().post(reportUrl, report.toString().getBytes("UTF-8"), true,
                    "application/json; charset=utf-8", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
