/*
 * In AudioApiSetUp, each call of either method sends one channel reply.
 */
package app.plugin.api;

/**
 * The answer of an AudioApi call that finishes later.
 */
public interface AudioCallback<T> {
  void onSuccess(T result);

  void onError(Throwable error);
}
