// Stand-in for the Aliyun phone-number auth SDK (not served; a sign-in service): there is no
// carrier here, so it tells its listener that one-key login is not available, unless a test's own
// call to handOutToken makes it answer with that token.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public class PhoneNumberAuthHelper {
  public static final int SERVICE_TYPE_LOGIN = 2;
  private static final PhoneNumberAuthHelper INSTANCE = new PhoneNumberAuthHelper();
  private static String handedOutToken;
  private final PnsReporter reporter = new PnsReporter();
  private TokenResultListener listener;

  public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
    INSTANCE.listener = listener;
    return INSTANCE;
  }

  /** For tests only: from now on the login hands out this token (null: not available again). */
  public static void handOutToken(String token) {
    handedOutToken = token;
  }

  public void removeAuthRegisterXmlConfig() {}

  public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {}

  public void setAuthUIConfig(AuthUIConfig config) {}

  public PnsReporter getReporter() {
    return reporter;
  }

  /**
   * Ignored here, so no secret key is checked, whereas the SDK needs a valid one before one-key
   * login works.
   */
  public void setAuthSDKInfo(String info) {}

  public void checkEnvAvailable(int type) {
    answer("{\"code\":\"600024\",\"msg\":\"available\"}");
  }

  /**
   * Unlike the SDK, this opens no login page and answers at once, within the call; the timeout is
   * ignored.
   */
  public void getLoginToken(Context context, int timeout) {
    answer("{\"code\":\"600000\",\"token\":\"" + handedOutToken + "\",\"msg\":\"success\"}");
  }

  public void quitLoginPage() {}

  public void setAuthListener(TokenResultListener listener) {
    this.listener = listener;
  }

  private void answer(String success) {
    if (listener == null) {
      return;
    }
    if (handedOutToken == null) {
      listener.onTokenFailed("{\"code\":\"600002\",\"msg\":\"one-key login is not available on this device\"}");
    } else {
      listener.onTokenSuccess(success);
    }
  }

  public static class PnsReporter {
    public void setLoggerEnable(boolean enable) {}
  }
}
