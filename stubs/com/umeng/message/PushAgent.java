// Stand-in for Umeng push (an outside service whose served AARs need Android-only native libraries):
// registering hands out a device token of its own once the common SDK was initialized with a push
// secret; receive and click play the service's part for a message that arrives and is clicked.
package com.umeng.message;

import android.content.Context;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.entity.UMessage;
import java.util.UUID;

public class PushAgent {
  private static PushAgent instance;
  private final Context context;
  private UmengMessageHandler messageHandler = new UmengMessageHandler();
  private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();

  private PushAgent(Context context) {
    this.context = context.getApplicationContext();
  }

  public static synchronized PushAgent getInstance(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new PushAgent(context);
    }
    return instance;
  }

  public void register(IUmengRegisterCallback callback) {
    if (UMConfigure.pushSecret == null || UMConfigure.pushSecret.isEmpty()) {
      callback.onFailure("-1", "push is not configured");
    } else {
      callback.onSuccess("umeng-" + UUID.randomUUID().toString().replace("-", ""));
    }
  }

  public void setMessageHandler(UmengMessageHandler handler) {
    messageHandler = handler;
  }

  public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
    clickHandler = handler;
  }

  /** A message arrives: handled, and shown as a notification. */
  public void receive(UMessage msg) {
    // Both handlers are called directly here; in Umeng, handleMessage itself passes a notification
    // to dealWithNotificationMessage, so an override of handleMessage that skips super suppresses
    // the notification there but not here.
    messageHandler.handleMessage(context, msg);
    messageHandler.dealWithNotificationMessage(context, msg);
  }

  /** The user clicks the message's notification. */
  public void click(UMessage msg) {
    clickHandler.dealWithCustomAction(context, msg);
  }
}
