// The MRAID bridge MraidView puts into an ad's page: mraid.* calls become mraid://command?params
// navigations, which MraidView's WebViewClient runs one at a time; MraidView answers through
// mraidview.fireChangeEvent, fireErrorEvent and nativeCallComplete.
(function () {
  var state = 'loading', listeners = {}, queue = [], busy = false;
  var props = { expandProperties: { width: -1, height: -1, useCustomClose: false, isModal: true },
                orientationProperties: { allowOrientationChange: true, forceOrientation: 'none' },
                resizeProperties: {} };

  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1);
    (listeners[event] || []).slice().forEach(function (l) { l.apply(null, args); });
  }

  function call(command, params) {
    var query = [];
    for (var k in params || {}) {
      query.push(k + '=' + encodeURIComponent(params[k]));
    }
    queue.push('mraid://' + command + (query.length ? '?' + query.join('&') : ''));
    next();
  }

  function next() {
    if (!busy && queue.length) {
      busy = true;
      window.location = queue.shift();
    }
  }

  window.mraidview = {
    fireChangeEvent: function (change) {
      for (var k in change) {
        props[k] = change[k];
      }
      if (change.state && change.state !== state) {
        var ready = state === 'loading';
        state = change.state;
        if (ready) {
          fire('ready');
        }
        fire('stateChange', state);
      }
      if (change.screenSize) {
        fire('sizeChange', change.screenSize.width, change.screenSize.height);
      }
    },
    fireErrorEvent: function (message, action) {
      fire('error', message, action);
    },
    nativeCallComplete: function () {
      busy = false;
      next();
    }
  };

  window.mraid = {
    getVersion: function () { return '2.0'; },
    getState: function () { return state; },
    getPlacementType: function () { return 'inline'; },
    isViewable: function () { return state !== 'hidden'; },
    supports: function (feature) { return !!(props.supports || {})[feature]; },
    addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
    removeEventListener: function (event, listener) {
      listeners[event] = (listeners[event] || []).filter(function (l) { return listener && l !== listener; });
    },
    getExpandProperties: function () { return props.expandProperties; },
    setExpandProperties: function (p) { props.expandProperties = p; },
    getOrientationProperties: function () { return props.orientationProperties; },
    setOrientationProperties: function (p) {
      props.orientationProperties = p;
      call('setOrientationProperties', { orientationProperties: JSON.stringify(p) });
    },
    getResizeProperties: function () { return props.resizeProperties; },
    setResizeProperties: function (p) { props.resizeProperties = p; },
    getScreenSize: function () { return props.screenSize; },
    getDefaultPosition: function () { return props.defaultPosition; },
    getCurrentPosition: function () { return props.currentPosition || props.defaultPosition; },
    getMaxSize: function () { return props.expandProperties; },
    useCustomClose: function (b) { props.expandProperties.useCustomClose = b; },
    open: function (url) { call('open', { url: url }); },
    close: function () { call('close'); },
    expand: function (url) {
      call('expand', { url: url || '', expandProperties: JSON.stringify({
        expandProperties: props.expandProperties, orientationProperties: props.orientationProperties }) });
    },
    resize: function () { call('resize', { resizeProperties: JSON.stringify(props.resizeProperties) }); },
    storePicture: function (uri) { call('storePicture', { uri: uri }); },
    createCalendarEvent: function (p) { call('createCalendarEvent', { parameters: JSON.stringify(p) }); },
    playVideo: function (uri) { call('playVideo', { uri: uri }); }
  };
})();
