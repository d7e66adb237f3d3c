// Stand-in for Umeng push (outside service): the registration's outcome.
package com.umeng.message;

public interface IUmengRegisterCallback {
  void onSuccess(String deviceToken);

  void onFailure(String errCode, String errDesc);
}
