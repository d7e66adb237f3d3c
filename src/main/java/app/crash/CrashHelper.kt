/*
 * Sets up Bugly crash reporting from manifest meta-data and app settings, then forwards caught
 * exceptions and the user id to it. isInitialized lets callers check whether initialize has taken
 * effect.
 */
package app.crash

import android.content.Context
import android.os.Build
import app.AppConfig
import app.util.DeviceChecker
import app.util.MetaDataReader
import app.util.ProcessUtil
import com.tencent.bugly.CrashModule
import com.tencent.bugly.crashreport.CrashReport
import timber.log.Timber

object CrashHelper {


    fun reportException(e: Throwable) {
        CrashReport.postCatchedException(e)
    }


    /**
     * @return true if Bugly has been initialized, false otherwise
     */
    fun isInitialized(): Boolean {
        return CrashModule.getInstance().hasInitialized()
    }



    fun initialize(context: Context) {
        // The Bugly app id comes from the manifest meta-data entry buglyAppId.
        val appId = MetaDataReader.readMetaData(context, "buglyAppId")
        Timber.d("BuglyCrashLog appId:$appId")
        val strategy =
            CrashReport.UserStrategy(context) // context参数是你的应用的上下文context。
        strategy.setAppChannel(AppConfig.channel())
        strategy.setDeviceID(AppConfig.deviceId())
        strategy.setDeviceModel(Build.MODEL)
        // Crash data is uploaded only from the app's main process.
        strategy.setUploadProcess(ProcessUtil.currentProcessName(context) == context.packageName)
        // Log upload is on only for a release build on a real, unrooted device. A debug build or
        // an emulator turns it off.
        strategy.isBuglyLogUpload =
            !AppConfig.isDebug() && !DeviceChecker.isEmulator() && !DeviceChecker.isRooted(context)
        CrashReport.initCrashReport(
            context,
            appId,
            AppConfig.isDebug(),
            strategy
        )
    }

    fun setUserId(userId: String) {
        CrashReport.setUserId(userId)
    }

}
