/*
 * Renders MIDI through MidiUtil and MidiNoteUtil, which write WAV files into the temporary
 * directory, then reads the audio back to check pitch, timing, volume and sustain. samples parses
 * the WAV's data chunk and keeps the left channel. pitch runs the app's own detector on the
 * loudest stretch, and loud asks whether a time range is really sounding. Each test loads the
 * sound font, plays, sleeps while the synth renders, and releases the synth before reading the
 * file.
 */
package com.dorrerix.fluidsynth

import com.dorrerix.fluttermusictheorysolfeggio.record.RecordUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * The MIDI synth renders into WAV files (the device's speaker here); these read them back.
 */
@RunWith(RobolectricTestRunner::class)
class MidiTest {
    private val font = "/usr/share/sounds/sf2/TimGM6mb.sf2"
    private val song = File(javaClass.getResource("/a4.mid")!!.toURI()).path
    /**
     * The WAV files are read from here: TMPDIR when it is set and not empty, otherwise /tmp.
     */
    private val dir = System.getenv("TMPDIR")?.takeIf { it.isNotEmpty() } ?: "/tmp"

    /** The left channel of a 16-bit stereo WAV file. */
    private fun samples(name: String): ShortArray {
        val bytes = ByteBuffer.wrap(File(dir, name).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // The chunk list starts after the 12-byte RIFF header. Each chunk is a 4-byte id, a 4-byte
        // little-endian size and its body, so a 16-byte fmt chunk moves the search from 12 to 36.
        var at = 12
        while (String(bytes.array(), at, 4) != "data") at += 8 + bytes.getInt(at + 4)
        // The samples begin 8 bytes past the data chunk's id. slice resets the byte order, so it
        // is set again.
        val data = bytes.position(at + 8).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Stereo samples alternate left and right, so each even index is a left sample, and there
        // are half as many frames as shorts.
        return ShortArray(data.remaining() / 2) { data.get(it * 2) }
    }

    /** The pitch, in Hz, of the loudest stretch of [sound], by the app's own pitch detector. */
    private fun pitch(sound: ShortArray): Float {
        // Windows of 4096 samples start every 1024 samples, and the window with the largest sum of
        // absolute values wins.
        val loudest = (0 until sound.size - 4096 step 1024).maxBy { start -> (start until start + 4096).sumOf { abs(sound[it].toInt()) } }
        val detector = RecordUtil().apply { initPitch(44100, 4096) }
        // The window is fed as four 1024-sample frames. The answer is the value after the last
        // frame, when all 4096 samples given to initPitch have gone in.
        val found = (0 until 4).map { frame -> detector.getPitch(FloatArray(1024) { sound[loudest + frame * 1024 + it].toFloat() }) }
        detector.cleanupPitch()
        return found.last()
    }

    /** Whether [sound] is heard between the two times: a tenth of its samples over 100 (a lone click is not). */
    private fun loud(sound: ShortArray, fromSecond: Double, toSecond: Double): Boolean {
        // Times become indices at 44100 samples a second, with the end clipped to the sound's
        // length.
        val stretch = sound.copyOfRange((fromSecond * 44100).toInt(), minOf(sound.size, (toSecond * 44100).toInt()))
        // Takes the 90th percentile of the absolute values. For half a second, 22050 samples, that
        // is index 19845 in sorted order, so a click covering under a tenth of the samples can't
        // make the range loud.
        return stretch.map { abs(it.toInt()) }.sorted()[stretch.size * 9 / 10] > 100
    }

    @Test
    fun midiUtilPlaysAFile() {
        MidiUtil.loadSoundFont(font)
        MidiUtil.play("", false)
        // The A4 file plays once without looping, so the range from 1.5 s to 2 s must already be
        // quiet.
        MidiUtil.play(song, false)
        Thread.sleep(2000)
        MidiUtil.releaseSynth()
        val sound = samples("vocalmusic-midi.wav")
        assertEquals(440f, pitch(sound), 5f)
        assertFalse(loud(sound, 1.5, 2.0))
    }

    @Test
    fun loopKeepsPlayingUntilStopped() {
        MidiUtil.loadSoundFont(font)
        // Looping keeps the song sounding past the point where a single play ends. After stop and
        // a half-second wait, the range from 2.3 s to 2.5 s must be quiet.
        MidiUtil.play(song, true)
        Thread.sleep(2000)
        MidiUtil.stopPlayback()
        Thread.sleep(500)
        MidiUtil.releaseSynth()
        val sound = samples("vocalmusic-midi.wav")
        assertTrue(loud(sound, 1.5, 2.0))
        assertFalse(loud(sound, 2.3, 2.5))
    }

    @Test
    fun releaseOnlyWhenInitialized() {
        // A release before any sound font is loaded leaves initialized false and must not throw.
        // The same holds for a second release after the first.
        MidiUtil.releaseSynth()
        assertFalse(MidiUtil.initialized)
        MidiUtil.loadSoundFont(font)
        assertTrue(MidiUtil.initialized)
        MidiUtil.releaseSynth()
        assertFalse(MidiUtil.initialized)
        MidiUtil.releaseSynth()
    }

    private fun render(play: () -> Unit): ShortArray {
        // Each render loads the font, plays, lets 600 ms render, and releases the synth before the
        // notes file is read.
        MidiNoteUtil.init(font)
        play()
        Thread.sleep(600)
        MidiNoteUtil.release()
        return samples("vocalmusic-notes.wav")
    }

    @Test
    fun midiNoteUtilRendersANoteAtItsPitch() {
        // Channel 0, note 69, velocity 100: A4 at 440 Hz.
        val a4 = render { MidiNoteUtil.noteOn(0, 69, 100) }
        assertEquals(440f, pitch(a4), 5f)
        // Bent up by the whole default range, two semitones: B4.
        val bent = render {
            // 16383 is the top of the 14-bit bend range. Two semitones up gives 440 × 2^(2/12) ≈
            // 493.9 Hz.
            MidiNoteUtil.pitchBend(0, 16383)
            MidiNoteUtil.noteOn(0, 69, 100)
        }
        assertEquals(493.9f, pitch(bent), 6f)
    }

    @Test
    fun volumeAndSustainChangeWhatIsRendered() {
        val silent = render {
            // A channel volume of 0 silences the note even at velocity 100.
            MidiNoteUtil.setVolume(0, 0)
            MidiNoteUtil.noteOn(0, 69, 100)
        }
        assertFalse(loud(silent, 0.0, 0.6))
        val released = render {
            // Both renders use the same program and let go of the note after 100 ms, so the
            // sustain pedal is the only difference between them.
            MidiNoteUtil.changeInstrument(0, 0, 73)
            MidiNoteUtil.noteOn(0, 69, 100)
            Thread.sleep(100)
            MidiNoteUtil.noteOff(0, 69)
        }
        val sustained = render {
            MidiNoteUtil.changeInstrument(0, 0, 73)
            MidiNoteUtil.sustainOn(0)
            MidiNoteUtil.noteOn(0, 69, 100)
            Thread.sleep(100)
            MidiNoteUtil.noteOff(0, 69)
        }
        // Between 0.45 s and 0.6 s the released note has faded, while the sustained one still
        // sounds.
        assertFalse(loud(released, 0.45, 0.6))
        assertTrue(loud(sustained, 0.45, 0.6))
    }
}
