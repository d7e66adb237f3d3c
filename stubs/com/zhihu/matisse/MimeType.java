// Stand-in for Matisse (not served): the kinds of media the chooser may list.
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

public enum MimeType {
  JPEG("image/jpeg"),
  PNG("image/png"),
  GIF("image/gif"),
  BMP("image/bmp"),
  WEBP("image/webp");

  public final String mimeType;

  MimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public static Set<MimeType> ofImage() {
    return EnumSet.of(JPEG, PNG, GIF, BMP, WEBP);
  }
}
