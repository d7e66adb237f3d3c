package app.photopicker

/**
 * Options for one pick; scale is only passed to the crop screen as extra_scale.
 * Pick options; crop is meaningless together with multiple selection.
 */
data class PhotoPickerArg(
    val isCrop: Boolean = false,
    val scale: Float = 1f,
    val compress: Boolean = true,
    val multiple: Boolean = false
)
