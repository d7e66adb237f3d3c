/*
 * A delegate that calls onChange with each assigned value before storing it, so during the
 * callback the property still reads the old value.
 */
package app.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ObservableProperty<T>(private val onChange: ((new: T) -> Unit)?, private var value: T) : ReadWriteProperty<Any, T> {

    override operator fun getValue(thisRef: Any, property: KProperty<*>): T {
        return value!!
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        onChange?.invoke(value)
        this.value = value
    }
}
