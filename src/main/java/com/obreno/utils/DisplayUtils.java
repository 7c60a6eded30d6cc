/*
 * Static helpers shared by the screens: string checks, the app's font choice and dp-to-pixel
 * sizing. None of them keeps state.
 */
package com.obreno.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Patterns;

import java.util.Locale;

public class DisplayUtils {

    public enum FontStyle {
        REGULAR, LIGHT, BOLD
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        // Unlike isEmpty, this trims first, so " " is blank but not empty.
        return s == null || s.trim().length() == 0;
    }

    /**
     * True when the server sent no error text.
     */
    public static boolean isEmptyMessage(String s) {
        return isBlank(s);
    }

    public static boolean isValidEmail(String s) {
        return !isBlank(s) && Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches();
    }

    public static Typeface getTypeface(Context context, FontStyle style) {
        // The context is not used; each style maps to a system typeface.
        switch (style) {
            case BOLD:
                return Typeface.DEFAULT_BOLD;
            case LIGHT:
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            default:
                return Typeface.DEFAULT;
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel, e.g. 10 dp at density 1.5 gives 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String toSortName(String name) {
        // Null gives "", so sorting by this value never meets a null.
        return name == null ? "" : name.trim().toLowerCase(Locale.getDefault());
    }
}
