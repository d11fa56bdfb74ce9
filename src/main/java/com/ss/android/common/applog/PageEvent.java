package com.ss.android.common.applog;

/**
 * What AppLog tells its EventSender through the page queue.
 */
abstract class PageEvent {
}
