// Stand-in for Umeng push (outside service): what happens when a notification is clicked.
package com.umeng.message;

import android.content.Context;
import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
  /** A notification whose click carries a custom action. */
  public void dealWithCustomAction(Context context, UMessage msg) {}
}
