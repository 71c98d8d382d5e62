// Document-start bridge of the host view: the page asks the native host through ZukuHost, and each
// request resolves with the reply that carries its requestId.
(function () {
  var pending = {};
  ZukuHost.onmessage = function (event) {
    var reply = JSON.parse(event.data);
    var resolve = pending[reply.requestId];
    if (resolve) {
      delete pending[reply.requestId];
      resolve(reply);
    }
  };
  window.zukuHost = Object.freeze({
    platform: '__ZUKU_PLATFORM__',
    request: function (message) {
      var requestId = crypto.randomUUID();
      return new Promise(function (resolve) {
        pending[requestId] = resolve;
        ZukuHost.postMessage(JSON.stringify(Object.assign({}, message, { requestId: requestId })));
      });
    }
  });
})();
