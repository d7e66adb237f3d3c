// Stand-in for the Aliyun phone-number auth SDK (not served): a parsed listener answer.
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRet {
  private String code;
  private String token;
  private String msg;

  public static TokenRet fromJson(String json) {
    TokenRet ret = new TokenRet();
    try {
      JSONObject object = new JSONObject(json);
      ret.code = object.optString("code");
      ret.token = object.optString("token");
      ret.msg = object.optString("msg");
    } catch (JSONException e) {
      ret.code = "";
      ret.msg = json;
    }
    return ret;
  }

  public String getCode() {
    return code;
  }

  public String getToken() {
    return token;
  }

  public String getMsg() {
    return msg;
  }
}
