/*
 * Thin wrappers over android.util.Log. The varargs methods join their parts with no separator, so
 * _E(tag, "a", "b") logs "ab". _A logs through Log.wtf.
 */
package au.quatetia;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

public class EMDebug
{
    public static void _A(String tag, String msg)
    {
        Log.wtf(tag, msg);
    }

    public static void _E(String tag, String... msg)
    {
        Log.e(tag, TextUtils.join("", Arrays.asList(msg)));
    }

    public static void _W(String tag, String... msg)
    {
        Log.w(tag, TextUtils.join("", Arrays.asList(msg)));
    }

    public static void _I(String tag, String... msg)
    {
        Log.i(tag, TextUtils.join("", Arrays.asList(msg)));
    }
}
