// The page's half of WVJBWebView's bridge: callHandler queues a message and signals the app with a
// wvjbscheme url; the app fetches the queue and answers through _handleMessageFromNative.
(function () {
  if (window.WebViewJavascriptBridge) {
    return;
  }
  var queue = [];
  var callbacks = {};
  var nextId = 1;
  var frame = document.createElement('iframe');
  frame.style.display = 'none';
  document.documentElement.appendChild(frame);

  window.WebViewJavascriptBridge = {
    callHandler: function (handlerName, data, callback) {
      var message = { handlerName: handlerName, data: data };
      if (callback) {
        message.callbackId = 'cb_' + (nextId++);
        callbacks[message.callbackId] = callback;
      }
      queue.push(message);
      frame.src = 'wvjbscheme://__WVJB_QUEUE_MESSAGE__';
    },
    _fetchQueue: function () {
      var text = JSON.stringify(queue);
      queue = [];
      return text;
    },
    _handleMessageFromNative: function (text) {
      var message = JSON.parse(text);
      var callback = callbacks[message.responseId];
      if (callback) {
        delete callbacks[message.responseId];
        callback(message.responseData);
      }
    }
  };
  var ready = window.WVJBCallbacks || [];
  delete window.WVJBCallbacks;
  ready.forEach(function (callback) { callback(window.WebViewJavascriptBridge); });
})();
