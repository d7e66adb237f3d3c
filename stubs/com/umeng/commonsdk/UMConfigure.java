// Stand-in for Umeng's common SDK (an outside service whose served AARs need Android-only native
// libraries): it keeps the keys it is given, so that push can register; nothing leaves the machine.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
  public static final int DEVICE_TYPE_PHONE = 1;
  private static final String TAG = "UMConfigure";
  /** The push secret of the last init; push registers only after an init with one. */
  public static String pushSecret;

  public static void preInit(Context context, String appKey, String channel) {
    Log.i(TAG, "preInit appKey=" + appKey + " channel=" + channel);
  }

  public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    UMConfigure.pushSecret = pushSecret;
    Log.i(TAG, "init appKey=" + appKey + " channel=" + channel);
  }

  /**
   * Ignored here; in the Umeng SDK this turns its own debug log on or off.
   */
  public static void setLogEnabled(boolean enabled) {}

  public static void setEncryptEnabled(boolean enabled) {}

  public static void setProcessEvent(boolean enabled) {}
}
