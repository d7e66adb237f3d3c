// Stand-in for Matisse (not served): the chooser's settings, then forResult opens it. Only the
// choice count, the thumbnail size and the engine change what this chooser does.
package com.zhihu.matisse;

import android.content.Intent;
import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.ui.MatisseActivity;
import java.util.Set;

public final class SelectionCreator {
  /** The settings of the chooser that is open (one at a time). */
  public static SelectionCreator current;

  private final Matisse matisse;
  public final Set<MimeType> mimeTypes;
  public int maxSelectable = 1;
  public int gridExpectedSize;
  public ImageEngine imageEngine;

  SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
    this.matisse = matisse;
    this.mimeTypes = mimeTypes;
  }

  public SelectionCreator countable(boolean countable) {
    return this;
  }

  public SelectionCreator maxSelectable(int maxSelectable) {
    // No range check here, unlike Matisse, which throws IllegalArgumentException below one; here 0
    // makes every tick in MatisseActivity come undone.
    this.maxSelectable = maxSelectable;
    return this;
  }

  public SelectionCreator gridExpectedSize(int size) {
    this.gridExpectedSize = size;
    return this;
  }

  public SelectionCreator restrictOrientation(int orientation) {
    return this;
  }

  public SelectionCreator thumbnailScale(float scale) {
    return this;
  }

  public SelectionCreator imageEngine(ImageEngine imageEngine) {
    this.imageEngine = imageEngine;
    return this;
  }

  public SelectionCreator showSingleMediaType(boolean single) {
    return this;
  }

  public SelectionCreator originalEnable(boolean enable) {
    return this;
  }

  public void forResult(int requestCode) {
    current = this;
    Intent intent = new Intent(matisse.activity, MatisseActivity.class);
    if (matisse.fragment != null) {
      matisse.fragment.startActivityForResult(intent, requestCode);
    } else {
      matisse.activity.startActivityForResult(intent, requestCode);
    }
  }
}
