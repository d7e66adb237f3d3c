package app.photopicker

/**
 * Pick options; crop is meaningless together with multiple selection.
 */
data class PhotoPickerArg(
    val isCrop: Boolean = false,
    val scale: Float = 1f,
    val compress: Boolean = true,
    val multiple: Boolean = false
)
