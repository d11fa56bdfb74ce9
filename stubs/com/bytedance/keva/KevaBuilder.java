package com.bytedance.keva;

import android.content.Context;

/**
 * Stand-in for the Keva key-value store's set-up: it keeps the context the repos open with.
 */
public class KevaBuilder {
    private static final KevaBuilder INSTANCE = new KevaBuilder();
    volatile Context context;

    public static KevaBuilder getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
