package app.photopicker

/**
 * Options for one pick; scale is only passed to the crop screen as extra_scale.
 */
data class PhotoPickerArg(
    val isCrop: Boolean = false,
    val scale: Float = 0f,
    val compress: Boolean = false,
    val multiple: Boolean = false,
)
