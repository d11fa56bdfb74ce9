/*
 * Shows short toasts through one reused Toast, so a new message replaces the visible text instead
 * of stacking a second toast. Static fields keep the last message and show time. Any exception,
 * such as one from a thread without a looper, is swallowed.
 */
package com.ss.android.ugc.aweme.livewallpaper.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static Toast toast;
    private static long lastShowTime = 0;
    private static CharSequence lastMessage = "";

    public static void showToast(Context context, CharSequence message) {
        showToastInternal(context, message, Toast.LENGTH_SHORT);
    }

    private static void showToastInternal(Context context, CharSequence message, int duration) {
        try {
            long currentTime = System.currentTimeMillis();
            // The first call creates the toast without setting lastMessage, so repeating that same
            // text on the next call takes the "different text" branch.
            if (toast == null) {
                toast = Toast.makeText(context, message, duration);
                toast.show();
                lastShowTime = System.currentTimeMillis();
            } else {
                // Different text updates the shared toast and shows it again. Repeated text is
                // shown again only if the clock has advanced since the previous call.
                if (!(lastMessage.equals(message))) {
                    lastMessage = message;
                    toast.setText(message);
                    toast.show();
                } else {
                    if (currentTime - lastShowTime > 0) {
                        toast.show();
                    }
                }
            }
            lastShowTime = currentTime;
        } catch (Exception e) {
            //ignore
        }
    }
}
