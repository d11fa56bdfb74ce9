/*
 * Offers one shared cached thread pool for background work and a way to run code on the main
 * thread. The cached pool reuses idle threads and creates a new one whenever all are busy. Threads
 * get the names "wallpaper-1", "wallpaper-2" and so on.
 */
package com.ss.android.ugc.aweme.livewallpaper.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Helper class for Threads usage.
 */
public class WallpaperThreads {
  private static Handler mainHandler = new Handler(Looper.getMainLooper());
  private static Executor executor =
      Executors.newCachedThreadPool(new ThreadFactory() {
        private int threadCount = 0;

        @NonNull
        @Override
        public Thread newThread(@NonNull Runnable r) {
          Thread thread = new Thread(r);
          // The count only grows over the pool's life, so threads created after idle ones expire
          // get new, higher numbers.
          threadCount++;
          thread.setName("wallpaper-" + threadCount);
          return thread;
        }
      });

    public static void execute(@NonNull Runnable runnable) {
      executor.execute(runnable);
    };

  public static void runOnMainThread(@NonNull Runnable runnable) {
    // On the main thread, the runnable runs at once, before this method returns. From any other
    // thread, it is queued on the main looper and runs later.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
    } else {
      mainHandler.post(runnable);
    }
  };
}
