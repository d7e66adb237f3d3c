/*
 * Holds typed references to the security_web_view layout: its root LinearLayout, back button,
 * title text and WVJBWebView, each found once by id. inflate always inflates detached, then adds
 * the root to parent itself when asked, and hands the root to bind.
 */
package app.common.security.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.dorrerix.vocalmusic.R;
import com.dorrerix.webview.WVJBWebView;

public final class SecurityWebViewBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final ImageView backButton;

  public final TextView titleText;

  public final WVJBWebView webView;

  private SecurityWebViewBinding(LinearLayout rootView, ImageView backButton, TextView titleText,
      WVJBWebView webView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.titleText = titleText;
    this.webView = webView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static SecurityWebViewBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SecurityWebViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Attaching is done below rather than here because LayoutInflater would return the parent when
    // attaching, and bind needs the layout root.
    View root = inflater.inflate(R.layout.security_web_view, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true. The one-argument inflate passes null
      // together with false.
      parent.addView(root);
    }
    return bind(root);
  }

  public static SecurityWebViewBinding bind(View rootView) {
    // The root cast fails with ClassCastException if the layout's top view is not a LinearLayout.
    // An id missing from the layout leaves its field null.
    return new SecurityWebViewBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.back_button),
        rootView.findViewById(R.id.title_text),
        rootView.findViewById(R.id.web_view));
  }
}
