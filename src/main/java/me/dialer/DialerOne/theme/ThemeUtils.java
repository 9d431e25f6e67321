/*
 * Opens the named private SharedPreferences file; Context returns one shared instance per name.
 */
package me.dialer.DialerOne.theme;

import android.content.Context;
import android.content.SharedPreferences;

public class ThemeUtils {
    public static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences("me.dialer.DialerOne_preferences", Context.MODE_PRIVATE);
    }
}
