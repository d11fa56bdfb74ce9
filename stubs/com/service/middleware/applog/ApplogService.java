package com.service.middleware.applog;

/**
 * Stand-in for the analytics middleware's service type, which AppLog only holds.
 */
public interface ApplogService {
}
