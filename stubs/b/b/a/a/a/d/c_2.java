/*
 * b() refuses with error -1 while any session is below status 5; otherwise it posts the session's
 * id and statuses 1 to 5 to the main thread, each replacing the state and telling the listeners,
 * and status 5 records the modules for e().
 */
package b.b.a.a.a.d;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the split-install client's manager factory and the install service behind it.
 * The modules are built into this APK, so installing one means walking its session through the
 * install states on the main thread and recording the module, in preferences, as installed. The
 * next start reads the record and finds the module installed.
 */
public class c_2 {
    private static Manager manager;

    /** The manager of the application that context belongs to. */
    public static synchronized b_2 a(Context context) {
        Context application = context.getApplicationContext();
        if (manager == null || manager.application != application) {
            manager = new Manager(application);
        }
        return manager;
    }

    private static class Manager implements b_2 {
        private static final String KEY_INSTALLED = "installed_modules";
        private static final int[] STEPS = {1, 2, 3, 4, 5};

        private final Context application;
        private final SharedPreferences prefs;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final List<f> listeners = new ArrayList<>();
        private final Map<Integer, e> sessions = new LinkedHashMap<>();
        private int lastSessionId;

        Manager(Context application) {
            this.application = application;
            prefs = application.getSharedPreferences("split_install", Context.MODE_PRIVATE);
        }

        @Override
        public synchronized b.b.a.a.a.e.e<List<e>> a() {
            b.b.a.a.a.e.e<List<e>> task = new b.b.a.a.a.e.e<>();
            task.complete(new ArrayList<>(sessions.values()), null);
            return task;
        }

        @Override
        public synchronized b.b.a.a.a.e.e<Integer> b(d_2 request) {
            b.b.a.a.a.e.e<Integer> task = new b.b.a.a.a.e.e<>();
            for (e state : sessions.values()) {
                if (state.i() < 5) {
                    task.complete(null, new a(-1));
                    return task;
                }
            }
            int sessionId = ++lastSessionId;
            List<String> modules = Collections.unmodifiableList(request.modules);
            sessions.put(sessionId, new e(sessionId, 0, modules));
            main.post(() -> task.complete(sessionId, null));
            for (int status : STEPS) {
                main.post(() -> advance(sessionId, status, modules));
            }
            return task;
        }

        private void advance(int sessionId, int status, List<String> modules) {
            e state;
            synchronized (this) {
                e current = sessions.get(sessionId);
                if (current == null || current.i() == 7) {
                    return;
                }
                state = new e(sessionId, status, modules);
                sessions.put(sessionId, state);
                if (status == 5) {
                    Set<String> installed = new HashSet<>(e());
                    installed.addAll(modules);
                    prefs.edit().putStringSet(KEY_INSTALLED, installed).apply();
                }
            }
            for (f listener : new ArrayList<>(listeners)) {
                listener.a(state);
            }
        }

        /**
         * No listener hears of the cancel, unlike the real client, which reports it; advance just
         * drops the later steps.
         */
        @Override
        public synchronized void c(int sessionId) {
            e current = sessions.get(sessionId);
            if (current != null && current.i() < 5) {
                sessions.put(sessionId, new e(sessionId, 7, current.f()));
            }
        }

        @Override
        public void d(f listener) {
            listeners.add(listener);
        }

        @Override
        public Set<String> e() {
            return new HashSet<>(prefs.getStringSet(KEY_INSTALLED, Collections.emptySet()));
        }
    }
}
