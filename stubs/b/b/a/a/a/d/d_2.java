package b.b.a.a.a.d;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the split-install client's install request: the modules to install.
 */
public class d_2 {
    final List<String> modules;

    private d_2(List<String> modules) {
        this.modules = modules;
    }

    public static a c() {
        return new a();
    }

    /** Builder of a request. */
    public static class a {
        private final List<String> modules = new ArrayList<>();

        public a a(String module) {
            modules.add(module);
            return this;
        }

        public d_2 b() {
            return new d_2(new ArrayList<>(modules));
        }
    }
}
