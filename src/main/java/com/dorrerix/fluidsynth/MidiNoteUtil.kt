/*
 * Forwards note, controller, pitch-bend, instrument and release calls to a native synthesizer.
 * Every wrapper calls its JNI function only on API 24 (N) or later and does nothing below that.
 * The native library loads under the same check when the object is first initialized, so the
 * external functions are reached only where it was loaded. The controller helpers share one
 * control-change entry point with fixed controller numbers.
 */
package com.dorrerix.fluidsynth

import android.os.Build

object MidiNoteUtil {
    /**
     * Set by init on any API level, so it records that init ran, not that native setup happened.
     */
    var initialized = false

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) System.loadLibrary("native-lib")
    }

    fun init(soundfontPath: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) initNative(soundfontPath)
        initialized = true
    }

    external fun initNative(soundfontPath: String)

    fun noteOn(channel: Int, key: Int, velocity: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) noteOnNative(channel, key, velocity)
    }

    external fun noteOnNative(channel: Int, key: Int, velocity: Int)

    fun noteOff(channel: Int, key: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) noteOffNative(channel, key)
    }

    external fun noteOffNative(channel: Int, key: Int)

    fun stopChannel(channel: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopChannelNative(channel)
    }

    fun stopAll() {
        // Sends channel -1 through stopChannel, which repeats the API check and forwards the value
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopChannel(-1)
    }

    external fun stopChannelNative(channel: Int)

    fun sustainOn(channel: Int) {
        // Controller 64 is the MIDI sustain pedal; 127 turns it on and 0 turns it off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) controlChangeNative(channel, 64, 127)
    }

    fun sustainOff(channel: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) controlChangeNative(channel, 64, 0)
    }

    fun setVolume(channel: Int, volume: Int) {
        // Controller 7 is channel volume and 1 (below) is modulation; values reach native code
        // unclamped, while MIDI allows 0 to 127.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) controlChangeNative(channel, 7, volume)
    }

    fun setModulation(channel: Int, value: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) controlChangeNative(channel, 1, value)
    }

    external fun controlChangeNative(channel: Int, controller: Int, value: Int)

    fun pitchBend(channel: Int, value: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) pitchBendNative(channel, value)
    }

    external fun pitchBendNative(channel: Int, value: Int)

    fun changeInstrument(channel: Int, bank: Int, program: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) changeInstrumentNative(channel, bank, program)
    }

    external fun changeInstrumentNative(channel: Int, bank: Int, program: Int)

    fun release() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) releaseNative()
    }

    external fun releaseNative()
}
