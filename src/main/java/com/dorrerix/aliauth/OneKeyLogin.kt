/*
 * Wraps the phone-number auth SDK's one-key login for one Activity, and leaves the layout, UI
 * config and result handling to subclasses. init fetches and decodes the auth key, builds the
 * helper with OneKeyLoginAuthListener, registers the custom layout and UI config, and then checks
 * the environment. When that check reports code 600024, the listener calls fetchLoginToken, which
 * passes its own listener that either reports the token or closes the page. The lifecycle observer
 * clears the SDK listener when the Activity is destroyed.
 */
package com.dorrerix.aliauth

import android.app.Activity
import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import com.dorrerix.security.SecurityUtil

import app.AppConfig
import app.network.CommonNetwork
import app.util.showShortToast

import timber.log.Timber

/**
 * 一键登录
 */
abstract class OneKeyLogin(private val activity: Activity) {

    /**
     * Stays null until init or fetchLoginToken runs, so calling quitLogin before then does
     * nothing.
     */
    private var authHelper: PhoneNumberAuthHelper? = null

    /**
     * The Activity must implement LifecycleOwner, or this cast throws ClassCastException during
     * construction.
     */
    init {
        //绑定生命周期
        (activity as LifecycleOwner).lifecycle.addObserver(OneKeyLoginLifecycleObserver())
    }

    /**
     * 获取布局id
     */
    abstract fun getLayoutId(): Int

    /**
     * 登录成功的回调，返回token
     */
    abstract fun onLoginSuccess(token: String)

    /**
     * 登录失败的回调，返回错误消息
     */
    abstract fun onLoginFailed(msg: String)

    /**
     * 布局创建完成，可以自定义view或事件
     */
    abstract fun onCustomViewCreated(view: View)

    /**
     * 返回码为600024时，在开始获取登录token后回调
     */
    abstract fun onAuthRetry()

    /**
     * 配置授权页ui
     */
    abstract fun configUi(uiBuilder: AuthUIConfig.Builder): AuthUIConfig.Builder

    /**
     * 退出一键登录授权页
     */
    fun quitLogin() {
        authHelper?.quitLoginPage()
    }

    /**
     * 初始化
     */
    suspend fun init() {
        //密钥
        val authKey = CommonNetwork.getAuthKey()
        // This runs after the suspending key fetch, so init must be called from a coroutine;
        // setAuthSDKInfo below receives the decoded result.
        val authKeyDecode = SecurityUtil.decode(authKey)
        //实例化api
        authHelper = PhoneNumberAuthHelper.getInstance(activity, OneKeyLoginAuthListener())
        //配置api
        authHelper?.run {
            //移除全部自定义XML View
            removeAuthRegisterXmlConfig()
            //添加自定义XML
            addAuthRegisterXmlConfig(
                AuthRegisterXmlConfig.Builder()
                    //添加布局
                    .setLayout(getLayoutId(), OneKeyLoginViewDelegate()).build()
            )
            //设置授权页面ui
            setAuthUIConfig(configUi(AuthUIConfig.Builder()).create())
            //调试时开启sdk的日志
            reporter.setLoggerEnable(AppConfig.isDebug())
            //设置密钥
            setAuthSDKInfo(authKeyDecode)
            //检查环境是否支持
            checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN)
        }
    }

    /**
     * 获取登录请求token
     */
    fun fetchLoginToken() {
        // Gets the helper again with a listener used only for the token result: success reports
        // the token, and failure either closes the page or shows a toast.
        authHelper = PhoneNumberAuthHelper.getInstance(activity, object : TokenResultListener {
            override fun onTokenSuccess(s: String) {
                val tokenRet = TokenRet.fromJson(s)
                // Only code 600000 leads to onLoginSuccess; any other success code is dropped
                // without a callback.
                if (tokenRet.code == "600000") {
                    //获取token成功
                    val token = tokenRet.token
                    Timber.d("onKeyLogin success")
                    onLoginSuccess(token)
                }
            }

            override fun onTokenFailed(s: String) {
                val tokenRet = TokenRet.fromJson(s)
                // Code 700000 closes the auth page without a toast; every other failure shows
                // tokenRet.msg as a short toast, and onLoginFailed is not called on this path.
                if (tokenRet.code == "700000") {
                    authHelper?.quitLoginPage()
                } else {
                    activity.showShortToast(tokenRet.msg)
                }
            }

        })

        // Requests the token with a 5000 ms timeout; the result arrives through the listener
        // passed above.
        authHelper?.getLoginToken(activity, 5000)
    }

    /**
     * Forwards the SDK's view-created callback for the layout from getLayoutId to
     * onCustomViewCreated.
     */
    inner class OneKeyLoginViewDelegate() : AbstractPnsViewDelegate() {
        override fun onViewCreated(view: View) {
            onCustomViewCreated(view)
        }
    }

    inner class OneKeyLoginAuthListener : TokenResultListener {
        override fun onTokenSuccess(s: String) {
            //返回码为600024时获取登录token
            if (TokenRet.fromJson(s).code == "600024") {
                // fetchLoginToken runs before onAuthRetry, so the token request has already
                // started when the subclass is notified; other success codes are ignored.
                fetchLoginToken()
                onAuthRetry()
            }
        }

        /**
         * Passes the raw JSON result string, not a parsed message, to onLoginFailed.
         */
        override fun onTokenFailed(s: String) {
            //错误消息回调
            onLoginFailed(s)
        }
    }

    /**
     * Uses the annotation-based lifecycle API; on destroy it clears the SDK auth listener so the
     * listener no longer calls into this object.
     */
    inner class OneKeyLoginLifecycleObserver() : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            Timber.d("OneKeyLogin onDestroy")
            //释放监听
            authHelper?.setAuthListener(null)
        }
    }
}
