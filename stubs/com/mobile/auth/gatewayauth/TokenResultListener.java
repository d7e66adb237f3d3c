// Stand-in for the Aliyun phone-number auth SDK (not served): the login's outcome, as JSON.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
  void onTokenSuccess(String ret);

  void onTokenFailed(String ret);
}
