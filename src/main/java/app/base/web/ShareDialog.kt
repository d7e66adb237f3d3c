/*
 * Shows share platforms in a grid and forwards the tapped one, with the page's url, title, content
 * and image, to the WebViewManager. As an example of the bit test: with type 5, a platform whose
 * id is 1 or 4 is listed and one whose id is 2 is not. The four text fields start empty. They are
 * read only when a platform is tapped, so the setters may run at any time before that.
 */
package app.base.web

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.webview.ShareAdapter
import app.webview.SharePlatform
import com.dorrerix.base.R
import com.dorrerix.webview.WebViewManager

/**
 * Lists the platforms whose bits are set in [type]; the one chosen gets the page shared through
 * [manager]'s onShare.
 */
class ShareDialog(
    private val activity: Activity,
    private val type: Int,
    private val contentType: Int,
    private val manager: WebViewManager,
) : Dialog(activity, R.style.tips_dialog) {
    private var url = ""
    private var content = ""
    private var imageUrl = ""
    private var title = ""

    fun setUrl(url: String) {
        this.url = url
    }

    fun setContent(content: String) {
        this.content = content
    }

    fun setImageUrl(imageUrl: String) {
        this.imageUrl = imageUrl
    }

    fun setTitle(title: String) {
        this.title = title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adapter = ShareAdapter(context)
        // Keeps the order of SharePlatform.ALL.
        adapter.addItems(SharePlatform.ALL.filter { it.id and type != 0 })
        adapter.setOnShareListener(object : ShareAdapter.OnShareListener {
            override fun onShare(platform: SharePlatform) {
                // Dismissed first, so the dialog is gone before whatever onShare opens.
                dismiss()
                manager.onShare(platform.id, type, url, title, content, imageUrl, activity)
            }
        })
        // The grid is built in code with four columns, so no layout resource is inflated.
        setContentView(RecyclerView(context).also {
            it.layoutManager = GridLayoutManager(context, 4)
            it.adapter = adapter
        })
    }
}
