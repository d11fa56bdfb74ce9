package base.common.applog.core.event;

import com.ss.android.common.applog.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the analytics SDK's event front: send hands an event to AppLog as an event_v3
 * event, its params marked as such (_event_v3 = 1).
 */
public class EventSender {
    public static void send(String event, JSONObject params) {
        JSONObject json = params != null ? params : new JSONObject();
        try {
            json.put("_event_v3", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLog.onEvent(null, "event_v3", event, null, 0, 0, json);
    }
}
