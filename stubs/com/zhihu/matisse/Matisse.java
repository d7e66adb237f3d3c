// Stand-in for Matisse (not served): a small working image chooser. from(...).choose(...)...forResult
// opens MatisseActivity, which lists the device's images; obtainResult reads the chosen Uris.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {
  public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";
  final Activity activity;
  final Fragment fragment;

  private Matisse(Activity activity, Fragment fragment) {
    this.activity = activity;
    this.fragment = fragment;
  }

  public static Matisse from(Activity activity) {
    return new Matisse(activity, null);
  }

  public static Matisse from(Fragment fragment) {
    return new Matisse(fragment.requireActivity(), fragment);
  }

  public SelectionCreator choose(Set<MimeType> mimeTypes) {
    return new SelectionCreator(this, mimeTypes);
  }

  /** The chosen Uris of a chooser's result; empty when there are none. */
  public static List<Uri> obtainResult(Intent data) {
    // A missing extra or null data gives an empty list here, whereas Matisse returns the extra as
    // it is, null when it is absent.
    ArrayList<Uri> uris = data == null ? null : data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
    return uris == null ? new ArrayList<>() : uris;
  }
}
