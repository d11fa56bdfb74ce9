package com.ss.android.deviceregister.cdid;

/**
 * Caches the first non-null result of compute; arguments to later calls are then ignored.
 */
public abstract class LazyValue<T> {

    private volatile T value;

    protected abstract T compute(Object... args);

    // Double-checked lazy initialization; a null result is computed again on the next call
    public final T get(Object... args) {
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    value = compute(args);
                }
            }
        }
        return value;
    }
}
