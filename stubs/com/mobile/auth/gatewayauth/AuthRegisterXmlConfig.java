// Stand-in for the Aliyun phone-number auth SDK (not served): a custom layout for the login page.
package com.mobile.auth.gatewayauth;

import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;

public class AuthRegisterXmlConfig {
  public static class Builder {
    /**
     * The layout and delegate are dropped, so onViewCreated never runs, unlike the SDK.
     */
    public Builder setLayout(int layoutId, AbstractPnsViewDelegate delegate) {
      return this;
    }

    public AuthRegisterXmlConfig build() {
      return new AuthRegisterXmlConfig();
    }
  }
}
