package com.ss.android.common.applog;

/**
 * The current session ended (oldSession) and, for a page session, another began (newSession).
 */
class SessionChange extends PageEvent {
    Session oldSession;
    Session newSession;
}
