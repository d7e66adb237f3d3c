// Stand-in for Matisse (not served): how the chooser draws a thumbnail.
package com.zhihu.matisse.engine;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {
  void loadThumbnail(Context context, int resize, ImageView imageView, Uri uri);
}
