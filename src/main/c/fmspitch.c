/*
 * libfmspitch: RecordUtil's pitch detection, on aubio's "yin" pitch method.
 * The aubio objects live in RecordUtil's fields: ptr (the pitch detector), input (the hop of
 * samples handed in) and pitch (the detector's output).
 */
#include <jni.h>
#include <stdint.h>
#include <aubio/aubio.h>

#define RECORD_UTIL(name) Java_com_dorrerix_fluttermusictheorysolfeggio_record_RecordUtil_##name

static jfieldID field(JNIEnv *env, jobject self, const char *name) {
  return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "J");
}

/* bufferSize is in bytes of 16-bit samples: the window holds bufferSize / 2 samples, and each call
 * of getPitch hands in a hop of half a window. */
JNIEXPORT void JNICALL RECORD_UTIL(initPitch)(JNIEnv *env, jobject self, jint sampleRate, jint bufferSize) {
  uint_t window = (uint_t)bufferSize / 2;
  uint_t hop = window / 2;
  aubio_pitch_t *detector = new_aubio_pitch("yin", window, hop, (uint_t)sampleRate);
  aubio_pitch_set_unit(detector, "Hz");
  (*env)->SetLongField(env, self, field(env, self, "ptr"), (jlong)(intptr_t)detector);
  (*env)->SetLongField(env, self, field(env, self, "input"), (jlong)(intptr_t)new_fvec(hop));
  (*env)->SetLongField(env, self, field(env, self, "pitch"), (jlong)(intptr_t)new_fvec(1));
}

/* The pitch in Hz of the samples handed in (after those before them); 0 when none is found. */
JNIEXPORT jfloat JNICALL RECORD_UTIL(getPitch)(JNIEnv *env, jobject self, jfloatArray samples) {
  aubio_pitch_t *detector = (aubio_pitch_t *)(intptr_t)(*env)->GetLongField(env, self, field(env, self, "ptr"));
  fvec_t *input = (fvec_t *)(intptr_t)(*env)->GetLongField(env, self, field(env, self, "input"));
  fvec_t *pitch = (fvec_t *)(intptr_t)(*env)->GetLongField(env, self, field(env, self, "pitch"));
  if (detector == NULL) {
    return 0;
  }
  jsize length = (*env)->GetArrayLength(env, samples);
  jfloat *data = (*env)->GetFloatArrayElements(env, samples, NULL);
  for (uint_t i = 0; i < input->length; i++) {
    input->data[i] = i < (uint_t)length ? data[i] : 0;
  }
  (*env)->ReleaseFloatArrayElements(env, samples, data, JNI_ABORT);
  aubio_pitch_do(detector, input, pitch);
  return pitch->data[0];
}

JNIEXPORT void JNICALL RECORD_UTIL(cleanupPitch)(JNIEnv *env, jobject self) {
  jfieldID ptr = field(env, self, "ptr");
  jfieldID input = field(env, self, "input");
  jfieldID pitch = field(env, self, "pitch");
  aubio_pitch_t *detector = (aubio_pitch_t *)(intptr_t)(*env)->GetLongField(env, self, ptr);
  if (detector != NULL) {
    del_aubio_pitch(detector);
    del_fvec((fvec_t *)(intptr_t)(*env)->GetLongField(env, self, input));
    del_fvec((fvec_t *)(intptr_t)(*env)->GetLongField(env, self, pitch));
  }
  (*env)->SetLongField(env, self, ptr, 0);
  (*env)->SetLongField(env, self, input, 0);
  (*env)->SetLongField(env, self, pitch, 0);
}
