// Stand-in for Umeng analytics (an outside service whose served AARs need Android-only native
// libraries): nothing leaves the machine; each event is written to the log (tag "MobclickAgent").
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;
import java.util.Map;

public class MobclickAgent {
  private static final String TAG = "MobclickAgent";

  public enum PageMode {
    AUTO,
    MANUAL
  }

  public static void onEvent(Context context, String eventId) {
    Log.i(TAG, "event: " + eventId);
  }

  public static void onEvent(Context context, String eventId, Map<String, String> map) {
    Log.i(TAG, "event: " + eventId + " " + map);
  }

  public static void setPageCollectionMode(PageMode mode) {
    Log.i(TAG, "page collection: " + mode);
  }
}
