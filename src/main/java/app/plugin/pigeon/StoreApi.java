/*
 * Holds the shared pieces for the store channels: an error-to-map converter, a codec singleton,
 * the callback type for asynchronous results, and the host interface that the setup code
 * dispatches to.
 */
package app.plugin.pigeon;

import android.util.Log;

import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

public class StoreApi {
    public static Map wrapError(Throwable throwable) {
        return createErrorMap(throwable);
    }

    public static Map<String, Object> createErrorMap(Throwable throwable) {
        // Every error map gets three string entries. "message" comes from toString, "code" from
        // the simple class name (for example "NullPointerException"), and "details" joins the
        // cause with the full stack trace.
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", throwable.toString());
        errorMap.put("code", throwable.getClass().getSimpleName());
        errorMap.put("details",
                "Cause: " + throwable.getCause() + ", Stacktrace: " + Log.getStackTraceString(throwable));
        return errorMap;
    }

    public static class StoreApiCodec extends StandardMessageCodec {
        public static final StoreApiCodec INSTANCE = new StoreApiCodec();
    }

    public interface StoreResultCallback<T> {
        void onResult(T result);
    }


    public interface StoreHost {
        void checkAndroid(StoreResultCallback<Boolean> callback);
        Boolean isVivoCheck();
        Boolean isOppoCheck();
        Boolean isYingyongbaoCheck();
        Boolean isXiaomiCheck();
        Boolean isBubugaoCheck();
        Boolean isHuaweiCheck();
    }
}
