package com.ss.android.common.applog;

/**
 * A page left: its name, its session and how many seconds it was in front.
 */
class PageEnd {
    String name;
    long sessionId;
    int duration;
}
