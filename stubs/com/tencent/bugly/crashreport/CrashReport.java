// Stand-in for Bugly's crash reporting (an outside service whose SDK uploads to its own servers):
// nothing leaves the machine; what would be uploaded is written to the log (tag "CrashReport").
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
  private static final String TAG = "CrashReport";
  public static boolean initialized;

  public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
    initialized = true;
    Log.i(TAG, "init appId=" + appId + " debug=" + debug + " channel=" + strategy.appChannel
        + " uploadProcess=" + strategy.uploadProcess + " logUpload=" + strategy.buglyLogUpload);
  }

  public static void postCatchedException(Throwable e) {
    Log.i(TAG, "exception: " + Log.getStackTraceString(e));
  }

  public static void setUserId(String userId) {
    Log.i(TAG, "userId: " + userId);
  }

  public static class UserStrategy {
    String appChannel;
    boolean uploadProcess;
    boolean buglyLogUpload;

    public UserStrategy(Context context) {}

    public void setAppChannel(String channel) {
      appChannel = channel;
    }

    /**
     * Ignored here, unlike Bugly, which records the device ID with its reports; setDeviceModel
     * below is likewise dropped.
     */
    public void setDeviceID(String deviceId) {}

    public void setDeviceModel(String model) {}

    public void setUploadProcess(boolean uploadProcess) {
      this.uploadProcess = uploadProcess;
    }

    public boolean isBuglyLogUpload() {
      return buglyLogUpload;
    }

    public void setBuglyLogUpload(boolean upload) {
      buglyLogUpload = upload;
    }
  }
}
