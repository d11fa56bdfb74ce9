package com.bytedance.common.utility.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the network utility library's background task: execute() runs run() on a shared
 * worker pool.
 */
public class BackgroundTask implements Runnable {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    @Override
    public void run() {
    }

    public void execute() {
        POOL.execute(this);
    }
}
