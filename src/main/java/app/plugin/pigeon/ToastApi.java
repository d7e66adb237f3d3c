/*
 * Defines the toast and loading-indicator host interface, together with the error-map helper and
 * codec singleton that ToastApiSetUp uses for its channels.
 */
package app.plugin.pigeon;

import android.util.Log;

import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

public class ToastApi {
    public static Map wrapError(Throwable throwable) {
        return createErrorMap(throwable);
    }

    /**
     * Builds the "error" payload: "message" is toString, "code" is the simple class name, and
     * "details" joins the cause with Log's stack trace text.
     */
    public static Map<String, Object> createErrorMap(Throwable throwable) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", throwable.toString());
        errorMap.put("code", throwable.getClass().getSimpleName());
        errorMap.put(
                "details",
                "Cause: " + throwable.getCause() + ", Stacktrace: " + Log.getStackTraceString(throwable));
        return errorMap;
    }

    public interface ToastHost {
        void toast(String message);
        void showLoading();
        void hideLoading();
    }

    public static class ToastApiCodec extends StandardMessageCodec {
        public static final ToastApiCodec instance = new ToastApiCodec();
    }
}
