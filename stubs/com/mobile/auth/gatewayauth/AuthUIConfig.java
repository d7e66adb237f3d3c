// Stand-in for the Aliyun phone-number auth SDK (not served): the login page's look (none here).
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {
  public static class Builder {
    public AuthUIConfig create() {
      return new AuthUIConfig();
    }
  }
}
