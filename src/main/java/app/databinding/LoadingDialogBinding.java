/*
 * Typed holder for the loading_dialog layout, whose root is itself the ProgressBar, so there are
 * no child views to bind.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import androidx.viewbinding.ViewBinding;
import com.dorrerix.base.R;

public final class LoadingDialogBinding implements ViewBinding {
  private final ProgressBar rootView;

  private LoadingDialogBinding(ProgressBar rootView) {
    this.rootView = rootView;
  }

  @Override
  public ProgressBar getRoot() {
    return rootView;
  }

  public static LoadingDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LoadingDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the view to parent only when asked, so bind always receives the
    // ProgressBar itself.
    View root = inflater.inflate(R.layout.loading_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LoadingDialogBinding bind(View rootView) {
    // Throws ClassCastException if the given view is not a ProgressBar.
    return new LoadingDialogBinding((ProgressBar) rootView);
  }
}
