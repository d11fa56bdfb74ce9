/*
 * Supplies a per-install random UUID string, stored in private shared preferences under the key
 * cdid and cached in memory by a lazy loader; reset clears the stored value and swaps in a fresh
 * loader so the next lookup makes a new one.
 */
package com.ss.android.deviceregister.cdid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public final class CdidProvider {

    /**
     * Swapped by reset so the in-memory value goes along with the stored one.
     */
    private static LazyValue<String> loader = new CdidLoader();

    @Deprecated
    public static void reset(Context context) {
        context.getSharedPreferences("com.ss.android.deviceregister.utils.Cdid",
                        Context.MODE_PRIVATE)
                .edit()
                .putString("cdid", null)
                .apply();
        loader = new CdidLoader();
    }

    public static String getCdid(Context context) {
        return loader.get(context);
    }

    private static class CdidLoader extends LazyValue<String> {
        @Override
        protected String compute(Object... args) {
            if (args == null || args[0] == null) {
                return null;
            }
            final Context context = (Context) args[0];
            final SharedPreferences sharedPreferences =
                    context.getSharedPreferences("com.ss.android.deviceregister.utils.Cdid",
                            Context.MODE_PRIVATE);
            String cdid = sharedPreferences.getString("cdid", "");
            // An empty stored value means none exists yet, so one is generated and saved.
            if (TextUtils.isEmpty(cdid)) {
                cdid = UUID.randomUUID().toString();
                sharedPreferences.edit().putString("cdid", cdid).apply();
            }
            return cdid;
        }
    }
}
