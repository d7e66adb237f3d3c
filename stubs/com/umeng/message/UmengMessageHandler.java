// Stand-in for Umeng push (outside service): what happens to an arriving message.
package com.umeng.message;

import android.content.Context;
import android.util.Log;
import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
  /** A notification message: the service would show it; here it is written to the log. */
  public void dealWithNotificationMessage(Context context, UMessage msg) {
    Log.i("PushAgent", "notification: " + msg.raw);
  }

  public void handleMessage(Context context, UMessage msg) {}
}
