/*
 * Shows share platforms in a RecyclerView, one inflated share_item row per entry showing the
 * platform name, and reports taps through an optional OnShareListener.
 */
package app.webview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorrerix.webview.R

internal class ShareAdapter(
  private val context: Context,
) : RecyclerView.Adapter<ShareAdapter.ViewHolder>() {
  private val items = ArrayList<SharePlatform>()
  private var listener: OnShareListener? = null

  interface OnShareListener {
    fun onShare(platform: SharePlatform)
  }

  fun setOnShareListener(listener: OnShareListener?) {
    this.listener = listener
  }

  fun addItems(dataList: List<SharePlatform>) {
    // Appends rather than replaces, so calling twice with the same list shows duplicates, and
    // every row is then rebound.
    items.addAll(dataList)
    notifyDataSetChanged()
  }

  override fun getItemCount(): Int = items.size

  override fun onBindViewHolder(
    holder: ViewHolder,
    position: Int,
  ) {
    holder.bind(items[position])
  }

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int,
  ): ViewHolder {
    val itemView = View.inflate(context, R.layout.share_item, null)
    return ViewHolder(itemView)
  }

  inner class ViewHolder(
    itemView: View,
  ) : RecyclerView.ViewHolder(itemView) {
    fun bind(platform: SharePlatform) {
      val textView = itemView.findViewById<TextView>(R.id.tv_platform)
      textView.text = platform.name
      itemView.setOnClickListener {
        // The listener is read at tap time, so one set after binding still receives clicks, and
        // with none set a tap does nothing.
        listener?.onShare(platform)
      }
    }
  }
}
