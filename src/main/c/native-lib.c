/*
 * libnative-lib: the app's MIDI synth on FluidSynth, for MidiUtil (a sound font and MIDI file
 * playback) and MidiNoteUtil (notes played live). Each has its own synth. The sound device is the
 * host's part: here FluidSynth's "file" audio driver renders each synth, in real time, into a WAV
 * file in $TMPDIR (or /tmp): vocalmusic-midi.wav for MidiUtil, vocalmusic-notes.wav for MidiNoteUtil.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <fluidsynth.h>

#define MIDI_UTIL(name) Java_com_dorrerix_fluidsynth_MidiUtil_##name
#define MIDI_NOTE_UTIL(name) Java_com_dorrerix_fluidsynth_MidiNoteUtil_##name

typedef struct {
  fluid_settings_t *settings;
  fluid_synth_t *synth;
  fluid_audio_driver_t *driver;
  fluid_player_t *player;
  int font;
} Synth;

static Synth midi;
static Synth notes;

/* A synth whose sound goes to the file $TMPDIR/<name>. */
static void start(Synth *s, const char *name) {
  char path[4096];
  const char *dir = getenv("TMPDIR");
  snprintf(path, sizeof path, "%s/%s", dir && *dir ? dir : "/tmp", name);
  s->settings = new_fluid_settings();
  fluid_settings_setstr(s->settings, "audio.driver", "file");
  fluid_settings_setstr(s->settings, "audio.file.name", path);
  fluid_settings_setstr(s->settings, "audio.file.type", "wav");
  fluid_settings_setnum(s->settings, "synth.sample-rate", 44100.0);
  s->synth = new_fluid_synth(s->settings);
  s->driver = new_fluid_audio_driver(s->settings, s->synth);
  s->player = NULL;
  s->font = FLUID_FAILED;
}

static void stop_player(Synth *s) {
  if (s->player != NULL) {
    fluid_player_stop(s->player);
    fluid_player_join(s->player);
    delete_fluid_player(s->player);
    s->player = NULL;
    fluid_synth_all_notes_off(s->synth, -1);
  }
}

static void release(Synth *s) {
  if (s->synth == NULL) {
    return;
  }
  stop_player(s);
  delete_fluid_audio_driver(s->driver);
  delete_fluid_synth(s->synth);
  delete_fluid_settings(s->settings);
  s->driver = NULL;
  s->synth = NULL;
  s->settings = NULL;
}

static void load_font(JNIEnv *env, Synth *s, jstring path) {
  const char *file = (*env)->GetStringUTFChars(env, path, NULL);
  s->font = fluid_synth_sfload(s->synth, file, 1);
  (*env)->ReleaseStringUTFChars(env, path, file);
}

JNIEXPORT void JNICALL MIDI_UTIL(initNative)(JNIEnv *env, jobject self) {
  release(&midi);
  start(&midi, "vocalmusic-midi.wav");
}

JNIEXPORT void JNICALL MIDI_UTIL(loadSoundFontNative)(JNIEnv *env, jobject self, jstring path) {
  if (midi.synth != NULL) {
    load_font(env, &midi, path);
  }
}

/* Starts the file and returns at once; loopMode 0 plays it over and over, -1 once. */
JNIEXPORT void JNICALL MIDI_UTIL(playMidiNative)(JNIEnv *env, jobject self, jstring path, jint loopMode) {
  if (midi.synth == NULL) {
    return;
  }
  stop_player(&midi);
  const char *file = (*env)->GetStringUTFChars(env, path, NULL);
  midi.player = new_fluid_player(midi.synth);
  fluid_player_add(midi.player, file);
  (*env)->ReleaseStringUTFChars(env, path, file);
  fluid_player_set_loop(midi.player, loopMode == 0 ? -1 : 1);
  fluid_player_play(midi.player);
}

JNIEXPORT void JNICALL MIDI_UTIL(stopMidiNative)(JNIEnv *env, jobject self) {
  if (midi.synth != NULL) {
    stop_player(&midi);
  }
}

JNIEXPORT void JNICALL MIDI_UTIL(releaseNative)(JNIEnv *env, jobject self) {
  release(&midi);
}

JNIEXPORT void JNICALL MIDI_NOTE_UTIL(initNative)(JNIEnv *env, jobject self, jstring soundfontPath) {
  release(&notes);
  start(&notes, "vocalmusic-notes.wav");
  load_font(env, &notes, soundfontPath);
}

JNIEXPORT void JNICALL MIDI_NOTE_UTIL(noteOnNative)(JNIEnv *env, jobject self, jint channel, jint key, jint velocity) {
  if (notes.synth != NULL) {
    fluid_synth_noteon(notes.synth, channel, key, velocity);
  }
}

JNIEXPORT void JNICALL MIDI_NOTE_UTIL(noteOffNative)(JNIEnv *env, jobject self, jint channel, jint key) {
  if (notes.synth != NULL) {
    fluid_synth_noteoff(notes.synth, channel, key);
  }
}

/* Ends every note of the channel; channel -1 ends them on all channels. */
JNIEXPORT void JNICALL MIDI_NOTE_UTIL(stopChannelNative)(JNIEnv *env, jobject self, jint channel) {
  if (notes.synth != NULL) {
    fluid_synth_all_notes_off(notes.synth, channel);
  }
}

JNIEXPORT void JNICALL MIDI_NOTE_UTIL(controlChangeNative)(JNIEnv *env, jobject self, jint channel, jint controller, jint value) {
  if (notes.synth != NULL) {
    fluid_synth_cc(notes.synth, channel, controller, value);
  }
}

/* value 0..16383, 8192 for no bend. */
JNIEXPORT void JNICALL MIDI_NOTE_UTIL(pitchBendNative)(JNIEnv *env, jobject self, jint channel, jint value) {
  if (notes.synth != NULL) {
    fluid_synth_pitch_bend(notes.synth, channel, value);
  }
}

JNIEXPORT void JNICALL MIDI_NOTE_UTIL(changeInstrumentNative)(JNIEnv *env, jobject self, jint channel, jint bank, jint program) {
  if (notes.synth != NULL) {
    fluid_synth_bank_select(notes.synth, channel, bank);
    fluid_synth_program_change(notes.synth, channel, program);
  }
}

JNIEXPORT void JNICALL MIDI_NOTE_UTIL(releaseNative)(JNIEnv *env, jobject self) {
  release(&notes);
}
