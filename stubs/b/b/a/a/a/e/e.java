package b.b.a.a.a.e;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the split-install client's task: it completes once, with a result or an
 * exception. Listeners waiting at completion run then, on the completing thread (the main thread
 * in the stand-in service); ones added later are posted to the main thread.
 */
public class e<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception exception;

    /** Completes the task; called by the stand-in service. */
    public void complete(T result, Exception exception) {
        List<Runnable> toRun;
        synchronized (this) {
            this.result = result;
            this.exception = exception;
            done = true;
            toRun = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable runnable : toRun) {
            runnable.run();
        }
    }

    private synchronized void whenDone(Runnable runnable) {
        if (done) {
            main.post(runnable);
        } else {
            pending.add(runnable);
        }
    }

    /** Adds a listener for completion, success or failure. */
    public e<T> a(a<T> listener) {
        whenDone(() -> listener.a(this));
        return this;
    }

    /** Adds a listener for failure. */
    public e<T> b(f listener) {
        whenDone(() -> {
            if (exception != null) {
                listener.a(exception);
            }
        });
        return this;
    }

    /** Adds a listener for success. */
    public e<T> d(c_2<? super T> listener) {
        whenDone(() -> {
            if (exception == null) {
                listener.a(result);
            }
        });
        return this;
    }

    /** The result of a successful task. */
    public synchronized T g() {
        return result;
    }

    /** True when the task completed without an exception. */
    public synchronized boolean i() {
        return done && exception == null;
    }
}
