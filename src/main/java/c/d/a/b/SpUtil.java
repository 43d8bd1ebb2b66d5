/*
 * Holds a process-wide instance and SharedPreferences handle, both filled lazily by MainActivity.
 */
package c.d.a.b;

import android.content.SharedPreferences;

/**
 *  描述:SP的管理类
 */
public class SpUtil {
  public static SpUtil instance;
  public static SharedPreferences sharedPreferences;
}
