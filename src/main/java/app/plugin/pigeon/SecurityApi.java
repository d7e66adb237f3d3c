/*
 * Holds the Java side of the security pigeon API: the host interface that SecurityHandler
 * implements, the callback each asynchronous method answers through, and a codec that adds nothing
 * to StandardMessageCodec. wrapError builds an error reply map from a Throwable.
 */
package app.plugin.pigeon;

import android.util.Log;

import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

public class SecurityApi {
    /**
     * Builds the "error" entry of a SecurityApi reply.
     */
    public static Map wrapError(Throwable throwable) {
        return createErrorMap(throwable);
    }

    public static Map<String, Object> createErrorMap(Throwable throwable) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", throwable.toString());
        // code is the simple class name, e.g. IllegalStateException; details adds the cause and
        // the full stack trace.
        errorMap.put("code", throwable.getClass().getSimpleName());
        errorMap.put("details",
                "Cause: " + throwable.getCause() + ", Stacktrace: " + Log.getStackTraceString(throwable));
        return errorMap;
    }

    public static class SecurityApiCodec extends StandardMessageCodec {
        public static final SecurityApiCodec instance = new SecurityApiCodec();
    }

    public interface SecurityResultCallback<T> {
        void onResult(T result);
    }

    public interface SecurityHost {
        void captchaSms(String mobile, Boolean isBind, SecurityResultCallback<String> callback);
        void destroyAccountKey(SecurityResultCallback<String> callback);
        void decryptSmartScore(byte[] bytes, SecurityResultCallback<byte[]> callback);
    }
}
