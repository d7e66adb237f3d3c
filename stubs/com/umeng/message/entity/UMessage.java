// Stand-in for Umeng push (outside service): a push message; custom is its custom action's content.
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {
  public final JSONObject raw;
  public final String custom;

  public UMessage(JSONObject raw) {
    this.raw = raw;
    this.custom = raw.optString("custom");
  }
}
