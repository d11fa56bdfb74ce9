package com.ss.android.common.applog;

/**
 * A session restored at start.
 */
class SessionStart extends PageEvent {
    long sessionId;
}
