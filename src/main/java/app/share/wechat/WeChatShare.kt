/*
 * Builds WeChat share requests for an image, plain text or a webpage link and sends them through
 * the shared WXManager API. Each public method first calls ensureApi and wraps its payload object
 * in a WXMediaMessage. It then fills a SendMessageToWX.Req with a type-prefixed transaction id and
 * a scene picked from isFriend.
 */
package app.share.wechat

import android.graphics.Bitmap
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.dorrerix.wechat.WXManager

internal object WeChatShare {
  fun shareImage(bmp: Bitmap,isFriend:Boolean) {
    WXManager.ensureApi()
    //初始化一个WXImageObject对象，填写图片
    val imgObj = WXImageObject(bmp)
    //初始化一个WXMediaMessage对象
    val msg = WXMediaMessage()
    msg.mediaObject = imgObj
    //设置缩略图
    val thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true)
    // The source bitmap is recycled as soon as the thumbnail exists, so callers must not reuse it
    // after calling shareImage.
    bmp.recycle()
    msg.thumbData = BitmapUtil.toPngBytes(thumbBmp, true)

    //构造一个Req
    val req = SendMessageToWX.Req()
    req.transaction = buildTransaction("img")
    req.message = msg
    req.scene = toScene(isFriend)

    //调用api接口，发送数据到微信
    WXManager.getApi()!!.sendReq(req)
  }

  fun shareText(text: String,isFriend:Boolean) {
    WXManager.ensureApi()
    //初始化一个WXTextObject对象
    val textObj = WXTextObject()
    textObj.text = text
    //用WXTextObject对象初始化一个WXMediaMessage对象
    val msg = WXMediaMessage()
    msg.mediaObject = textObj
    msg.description = text
    //构造一个Req
    val req = SendMessageToWX.Req()
    req.transaction = buildTransaction("text")
    req.message = msg
    req.scene = toScene(isFriend)
    //调用api接口，发送数据到微信
    WXManager.getApi()?.sendReq(req)
  }

  fun shareWebpage(url: String, title: String,description:String, thumb: Bitmap,isFriend:Boolean) {
    WXManager.ensureApi()
    //初始化一个WXWebpageObject，填写URL
    val webpage = WXWebpageObject()
    webpage.webpageUrl = url
    //用WXWebpageObject对象初始化一个WXMediaMessage对象
    val msg = WXMediaMessage(webpage)
    msg.title = title
    msg.description = description
    val thumbData = ThumbnailUtil.compress(thumb, 32768, Bitmap.CompressFormat.PNG)
    msg.thumbData = thumbData
    //构造一个Req
    val req = SendMessageToWX.Req()
    req.transaction = buildTransaction("webpage")
    req.message = msg
    req.scene = toScene(isFriend)
    //调用api接口，发送数据到微信
    WXManager.getApi()?.sendReq(req)
  }

  private fun buildTransaction(type: String?): String {
    // For example, type "img" yields "img" followed by the current millisecond count, and a null
    // type gives the bare count.
    return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
  }

  /**
   * isFriend true posts to the Moments timeline, and false sends to a chat session.
   */
  private fun toScene(isFriend:Boolean)=if (isFriend) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
}
