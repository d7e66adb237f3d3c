/*
 * Reads system properties through reflection.
 */
package app.util

object SystemProperties {

    /**
     * The system property [key] (android.os.SystemProperties, which apps reach only by
     * reflection); "" when it is unset or cannot be read.
     */
    fun get(key: String): String = try {
        // invoke gets null as its receiver because get is static; any failure, including a missing
        // class, yields "".
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String
    } catch (e: Exception) {
        ""
    }
}
