/*
 * Typed view holder for the confirm_dialog layout: a LinearLayout root holding a title, a cancel
 * and a confirm TextView, and a View looked up as split_line_vertical. Callers get the views
 * through the public fields instead of searching by id themselves.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.dorrerix.base.R;

public final class ConfirmDialogBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView tvTitle;

  public final TextView tvCancel;

  public final View splitLineVertical;

  public final TextView tvConfirm;

  private ConfirmDialogBinding(LinearLayout rootView, TextView tvTitle, TextView tvCancel,
      View splitLineVertical, TextView tvConfirm) {
    this.rootView = rootView;
    this.tvTitle = tvTitle;
    this.tvCancel = tvCancel;
    this.splitLineVertical = splitLineVertical;
    this.tvConfirm = tvConfirm;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ConfirmDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ConfirmDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added afterwards, so that bind always receives the layout root and not
    // the parent.
    View root = inflater.inflate(R.layout.confirm_dialog, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ConfirmDialogBinding bind(View rootView) {
    // The cast requires the layout's top element to be a LinearLayout. Each child is looked up
    // once and kept, and a missing id leaves that field null.
    return new ConfirmDialogBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.tv_title),
        rootView.findViewById(R.id.tv_cancel),
        rootView.findViewById(R.id.split_line_vertical),
        rootView.findViewById(R.id.tv_confirm));
  }
}
