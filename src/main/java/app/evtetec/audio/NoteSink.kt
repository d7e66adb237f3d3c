/*
 * Declares the one callback that passes a note onward as a frequency and a duration.
 */
package app.evtetec.audio

interface NoteSink {
    fun sendNote(frequency: Double, duration: Double)
}
