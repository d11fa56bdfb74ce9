package com.ss.android.common.applog;

/**
 * One analytics session: a row of AppLogDatabase's session table while id > 0.
 */
class Session {
    long id;
    String uuid;
    long startTime;
    long lastActiveTime;
    long duration;
    long eventIndex;
    String appVersion;
    int versionCode;
    /** Opened by an event rather than a page. */
    boolean nonPage;
    /** A page of the session is in front. */
    boolean active;
}
