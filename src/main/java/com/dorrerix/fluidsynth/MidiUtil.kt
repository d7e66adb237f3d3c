/*
 * Plays MIDI files through a native synthesizer. loadSoundFont releases any earlier synth, creates
 * a new one and loads the soundfont; play then passes a file path and a loop mode to native code.
 * Below API 24 only soundFontLoaded changes.
 */
package com.dorrerix.fluidsynth

import android.os.Build

object MidiUtil {
    var initialized = false
    var soundFontLoaded = false
    var playing = false

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) System.loadLibrary("native-lib")
    }

    fun loadSoundFont(soundfontPath: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            releaseSynth()
            initNative()
            loadSoundFontNative(soundfontPath)
            initialized = true
        }
        soundFontLoaded = true
    }

    external fun initNative()

    fun play(midi: String?, loop: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A null or empty path returns before any running playback is stopped.
            if (midi.isNullOrEmpty()) return
            if (playing) {
                stopPlayback()
            }
            playing = true
            // loop true is sent as 0 and false as -1; playing is true only while this call runs.
            playMidiNative(midi, if (loop) 0 else -1)
            playing = false
        }
    }

    external fun loadSoundFontNative(path: String)

    external fun playMidiNative(path: String, loopMode: Int)

    fun stopPlayback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            playing = false
            stopMidiNative()
        }
    }

    fun releaseSynth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // initialized is set only by loadSoundFont, so each created synth is released at most
            // once.
            if (initialized) {
                releaseNative()
                initialized = false
            }
        }
    }

    external fun stopMidiNative()

    external fun releaseNative()
}
