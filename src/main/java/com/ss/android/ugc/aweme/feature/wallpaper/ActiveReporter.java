/*
 * onAppStart records whether this is the first launch after install and stores the first-launch
 * time once in WallpaperPrefs. start reports right away and schedules ReportHandler, which reports
 * again and reschedules itself. lastReportDate lives only in memory, so a new process may report
 * again on the same day.
 */
package com.ss.android.ugc.aweme.feature.wallpaper;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ss.android.ugc.aweme.feature.applog.AppLogger;
import com.ss.android.ugc.aweme.livewallpaper.util.DebugLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Reports wall_paper_active at most once per calendar day; the handler rechecks every six hours.
 **/
public class ActiveReporter {
    /**
     * The period between checks; one report per day is enforced by the date comparison, not by
     * this interval.
     */
    private static final long REPORT_INTERVAL_MS = TimeUnit.HOURS.toMillis(6);
    private static boolean firstInstall;
    private static long firstLaunchTime;
    private static Handler handler;
    private static final DateFormat dateFormat = SimpleDateFormat.getDateInstance();

    private static String lastReportDate = "";

    /**
     * On the first launch the flag is cleared and the current time stored. On later launches the
     * stored time is loaded, and a value of -1 (never stored) also falls through to store the
     * current time. The time is therefore written once and then kept.
     */
    public static void onAppStart() {

        firstInstall = WallpaperPrefs.isFirstInstallLaunch();

        if (firstInstall) {
            WallpaperPrefs.setFirstInstallLaunch(false);
        } else {
            long time = WallpaperPrefs.getFirstInstallLaunchTime();
            firstLaunchTime = time;
            if (time != -1) {
                return;
            }
        }
        firstLaunchTime = System.currentTimeMillis();
        WallpaperPrefs.setFirstInstallLaunchTime(firstLaunchTime);
    }

    public static boolean isFirstInstall() {
        return firstInstall;
    }

    /**
     * The pending message 1234 marks the loop as running, so repeated calls neither report twice
     * nor queue a second loop. ReportHandler uses the looper of the thread that first calls start,
     * so that thread must have one.
     */
    public static void start() {
        if (handler == null) {
            handler = new ReportHandler();
        }

        if (!handler.hasMessages(1234)) {
            reportActive();
            handler.sendEmptyMessageDelayed(1234, REPORT_INTERVAL_MS);
        }
    }

    /**
     * Dates are compared as strings from the default date format, so the first check on each new
     * calendar day reports and later checks that day only log.
     */
    private static void reportActive() {
        String curDate = dateFormat.format(new Date());
        if (TextUtils.equals(curDate, lastReportDate)) {
            DebugLog.log("Mob ---- not event wall_paper_active:" + curDate);
        } else {
            lastReportDate = curDate;
            AppLogger.onEvent("wall_paper_active");
            DebugLog.log("Mob ---- wall_paper_active:" + curDate);
        }
    }

    private static class ReportHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            reportActive();
            // Removing any queued 1234 before sending again keeps at most one message pending, so
            // the six-hour loop never doubles.
            if (handler.hasMessages(1234)) {
                handler.removeMessages(1234);
            }
            handler.sendEmptyMessageDelayed(1234, REPORT_INTERVAL_MS);
        }
    }
}
