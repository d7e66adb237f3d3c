// Stand-in for the Aliyun phone-number auth SDK (not served): told when the custom layout exists.
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

public abstract class AbstractPnsViewDelegate {
  public abstract void onViewCreated(View view);
}
