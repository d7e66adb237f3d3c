/*
 * Creates an ObservableProperty delegate; its constructor takes the callback first.
 */
package app.util

import kotlin.properties.ReadWriteProperty

fun <T> observable(
    initialValue: T, onChange: ((new: T) -> Unit)?
): ReadWriteProperty<Any, T> = ObservableProperty(onChange, initialValue)
