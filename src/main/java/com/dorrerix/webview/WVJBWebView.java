/*
 * Holds one map of named handlers that registration fills and dispatch reads. WebView's
 * evaluateJavascript belongs on the view's thread, so onBridgeLoaded, flushMessageQueue and every
 * response callback must be called there. A handler's answer goes back through a second
 * evaluateJavascript call that carries the message's callbackId.
 */
package com.dorrerix.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A WebView with a JavaScript bridge. The page loads the bridge by navigating to
 * wvjbscheme://__BRIDGE_LOADED__ (then onBridgeLoaded injects the bridge's script, the asset
 * WebViewJavascriptBridge.js), queues its messages and signals them with
 * wvjbscheme://__WVJB_QUEUE_MESSAGE__ (then flushMessageQueue fetches and dispatches them to the
 * registered handlers). A handler's response goes back to the page's callback.
 */
public class WVJBWebView extends WebView {
  /**
   * Keyed by handler name; registering a name again replaces the earlier handler.
   */
  private final Map<String, MessageHandler> handlers = new HashMap<>();

  public WVJBWebView(Context context) {
    super(context);
  }

  public WVJBWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public interface MessageHandler {
    void handle(Object data, ResponseCallback callback);
  }

  public interface ResponseCallback {
    void respond(Object data);
  }

  public void registerHandler(String name, MessageHandler handler) {
    handlers.put(name, handler);
  }

  /** Injects the bridge's script into the page. */
  public void onBridgeLoaded() {
    try (InputStream in = getContext().getAssets().open("WebViewJavascriptBridge.js")) {
      // The buffer is sized by available(), and the loop keeps reading because a single read may
      // fill only part of it.
      byte[] script = new byte[in.available()];
      int read = 0;
      while (read < script.length) {
        read += in.read(script, read, script.length - read);
      }
      evaluateJavascript(new String(script, StandardCharsets.UTF_8), null);
    } catch (IOException e) {
      throw new IllegalStateException("bridge script missing", e);
    }
  }

  /** Fetches the page's queued messages and dispatches each to its handler. */
  public void flushMessageQueue() {
    // The result callback receives the JSON encoding of what _fetchQueue returned.
    evaluateJavascript("WebViewJavascriptBridge._fetchQueue();", this::dispatchMessages);
  }

  private void dispatchMessages(String queue) {
    try {
      // evaluateJavascript answers a JSON value: here the JSON text of the queue, as a string.
      JSONArray messages = new JSONArray(new JSONArray("[" + queue + "]").getString(0));
      for (int i = 0; i < messages.length(); i++) {
        JSONObject message = messages.getJSONObject(i);
        // A missing handlerName reads as the empty string; a name with no handler skips the
        // message without any reply.
        MessageHandler handler = handlers.get(message.optString("handlerName"));
        if (handler == null) {
          continue;
        }
        // Empty when the page wants no answer, and the response callback then does nothing.
        String callbackId = message.optString("callbackId");
        // A message without data hands the handler JSON's null.
        handler.handle(
            message.isNull("data") ? JSONObject.NULL : message.opt("data"),
            data -> {
              if (callbackId.isEmpty()) {
                return;
              }
              try {
                JSONObject response = new JSONObject();
                response.put("responseId", callbackId);
                // The handler's value is stored as it is, so a JSONObject or JSONArray nests as
                // JSON rather than as text.
                response.put("responseData", data);
                // The response is serialized and then quoted into a JavaScript string literal, so
                // the page receives JSON text.
                evaluateJavascript(
                    "WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(response.toString()) + ");",
                    null);
              } catch (JSONException e) {
                throw new IllegalArgumentException(e);
              }
            });
      }
    } catch (JSONException e) {
      // A malformed queue ends the whole batch; handlers already called keep their effects, and
      // later messages are not dispatched.
      throw new IllegalArgumentException("bad bridge queue: " + queue, e);
    }
  }
}
