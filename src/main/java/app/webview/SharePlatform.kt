/*
 * Lists the share targets; each id is a distinct single bit.
 */
package app.webview

/**
 * A place to share to; [id] is its bit in a share type.
 */
internal class SharePlatform(val id: Int, val name: String) {
    companion object {
        /**
         * The ids are powers of two, so several combine with or into one share type: 0x0001 or
         * 0x0004 gives 0x0005, and a target is included when its bit is set.
         */
        val ALL = listOf(
            SharePlatform(0x0001, "微信好友"),
            SharePlatform(0x0002, "朋友圈"),
            SharePlatform(0x0004, "QQ"),
            SharePlatform(0x0008, "QQ空间"),
            SharePlatform(0x0010, "微博"),
        )
    }
}
