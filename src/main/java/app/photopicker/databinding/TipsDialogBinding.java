/*
 * Holds the tips dialog's root layout and its three buttons, each looked up once by id so callers
 * need no further lookups. Both inflate overloads end in bind, which takes a root already inflated
 * from tips_dialog and wraps it with the buttons found inside it.
 */
package app.photopicker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import com.dorrerix.photopicker.R;

public final class TipsDialogBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button btnTakePhoto;

  public final Button btnPickPhoto;

  public final Button btnExtra;

  private TipsDialogBinding(LinearLayout rootView, Button btnTakePhoto, Button btnPickPhoto, Button btnExtra) {
    this.rootView = rootView;
    this.btnTakePhoto = btnTakePhoto;
    this.btnPickPhoto = btnPickPhoto;
    this.btnExtra = btnExtra;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static TipsDialogBinding inflate(LayoutInflater inflater) {
    // Builds a detached view that no parent owns.
    return inflate(inflater, null, false);
  }

  public static TipsDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view by hand, so the returned root is the layout
    // itself, not the parent. Attaching needs a non-null parent.
    View root = inflater.inflate(R.layout.tips_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TipsDialogBinding bind(View rootView) {
    // The root must be a LinearLayout or the cast throws. An id that is absent from the layout
    // leaves that button field null.
    return new TipsDialogBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.btn_take_photo),
        rootView.findViewById(R.id.btn_pick_photo),
        rootView.findViewById(R.id.btn_extra));
  }
}
