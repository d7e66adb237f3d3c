/*
 * Configures Umeng analytics and, when a listener is given, push messaging. preInit stores the app
 * key and message key and sets initialized. init then hands those stored keys to UMConfigure.init,
 * so it depends on preInit having run first. registerPush attaches three nested handler classes to
 * PushAgent, and each one logs its Umeng callback and forwards it to the same listener.
 */
package app.analytics

import android.content.Context
import app.AppConfig
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import timber.log.Timber

object PushManager {

  var initialized = false
  private var appKey = ""
  private var messageKey = ""

  fun init(context: Context, listener: PushListener? = null) {
    UMConfigure.init(context, appKey, AppConfig.channel(), UMConfigure.DEVICE_TYPE_PHONE, messageKey)
    UMConfigure.setEncryptEnabled(true)
    UMConfigure.setProcessEvent(true)
    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
    listener?.registerPush(context)
  }

  // push is only set up when a message key was given in preInit
  private fun PushListener.registerPush(context: Context) {
    if (messageKey.isEmpty()) return
    with(PushAgent.getInstance(context)) {
      // this@registerPush is the PushListener receiver, not the PushAgent that with makes this.
      register(PushRegisterCallback(this@registerPush))
      setMessageHandler(PushMessageHandler(this@registerPush))
      setNotificationClickHandler(PushClickHandler(this@registerPush))
    }
  }

  fun preInit(context: Context, appKey: String, messageKey: String) {
    UMConfigure.preInit(context, appKey, AppConfig.channel())
    UMConfigure.setLogEnabled(AppConfig.isDebug())
    this.appKey = appKey
    this.messageKey = messageKey
    initialized = true
  }

  class PushRegisterCallback(private val listener: PushListener) : IUmengRegisterCallback {
    override fun onFailure(errCode: String, errDesc: String) {
      // Failures are only logged, so the listener gets no onToken call.
      Timber.d("UmengPush onFailure $errCode,$errDesc")
    }

    override fun onSuccess(deviceToken: String) {
      Timber.d("UmengPush onSuccess deviceToken $deviceToken")
      listener.onToken(deviceToken)
    }
  }

  class PushMessageHandler(private val listener: PushListener) : UmengMessageHandler() {
    override fun dealWithNotificationMessage(context: Context, msg: UMessage) {
      Timber.d("UmengPush dealWithNotificationMessage ${msg.raw}")
      // The superclass call runs the default notification handling before the listener is
      // notified.
      super.dealWithNotificationMessage(context, msg)
      listener.onNotification(context, msg)
    }

    override fun handleMessage(context: Context?, msg: UMessage?) {
      Timber.d("UmengPush handleMessage ${msg?.raw}")
      // The listener sees the same possibly null context and message that Umeng passed in.
      super.handleMessage(context, msg)
      listener.handleMessage(context, msg)
    }
  }

  class PushClickHandler(private val listener: PushListener) : UmengNotificationClickHandler() {
    override fun dealWithCustomAction(context: Context?, msg: UMessage?) {
      Timber.d("UmengPush dealWithCustomAction ${msg?.raw}")
      // Unlike the message handler, this makes no superclass call, so only the listener acts on
      // custom actions.
      listener.onCustomAction(context, msg)
    }
  }

}
