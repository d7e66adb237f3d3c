/*
 * Every method returns void. CrashLogApiSetUp replies right after each one returns, so the reply
 * does not reflect work still running.
 */
package app.plugin.api;

import java.util.List;
import java.util.Map;

/**
 * Crash reports and analytics events from the Dart side, bound by CrashLogApiSetUp.
 */
public interface CrashLogApi {
  void initSdk(String appKey, String channel);

  void logAction(String actionName);

  void logSimpleEvent(String eventName);

  void logError(String errorMsg);

  /**
   * The parameter map reaches this method exactly as the codec decoded it.
   */
  void logEvent(String eventName, Map<String, String> eventParameters);

  void logPage(String eventName);

  void reportCrash(String exception, List<Map<String, String>> stackTraceElements, String reason, String information);

  void setUserId(String userId);
}
