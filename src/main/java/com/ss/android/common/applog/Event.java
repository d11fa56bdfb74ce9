package com.ss.android.common.applog;

/**
 * One analytics event: a row of AppLogDatabase's event table once id > 0.
 */
class Event {
    long id;
    String category;
    String tag;
    String label;
    long value;
    long extValue;
    String extJson;
    long userId;
    long sessionId;
    long timestamp;
    long eventIndex;
    boolean isAd;
    /** Its real-time upload failed once, so it goes through the database. */
    boolean retried;
}
