// The MRAID script of the SDK's own renderer. MraidWebView fills the {{...}} slots with JavaScript
// literals and puts the script first in the ad's page. The ad posts its calls to native code through
// window.CloudXMRAIDBridge.postMessage(JSON); native code calls back into window.mraid._internal.
(function () {
  if (window.mraid) return;
  var placementType = {{placementType}};
  var debug = {{rendererDebug}};
  var screenSize = { width: {{widthDp}}, height: {{heightDp}} };
  var features = { inlineVideo: {{supportsInlineVideo}} };
  var state = 'loading', viewable = false, ready = false, volume = null;
  var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
  var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
  var listeners = {};

  window.MRAID_ENV = { version: '3.0', sdk: 'CloudX', appId: {{appId}}, ifa: {{advertisingId}}, limitAdTracking: {{lat}} };

  function log(message) {
    if (debug && window.console) console.log('[mraid] ' + message);
  }

  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1);
    (listeners[event] || []).slice().forEach(function (listener) {
      try { listener.apply(null, args); } catch (e) { log(event + ' listener failed: ' + e); }
    });
  }

  function post(message) {
    var bridge = window.CloudXMRAIDBridge;
    if (bridge) bridge.postMessage(JSON.stringify(message));
    else log('no bridge for ' + message.action);
  }

  function copy(o) {
    return { x: o.x, y: o.y, width: o.width, height: o.height };
  }

  function notSupported(action) {
    return function () { fire('error', action + ' is not supported', action); };
  }

  window.mraid = {
    getVersion: function () { return '3.0'; },
    getState: function () { return state; },
    getPlacementType: function () { return placementType; },
    isViewable: function () { return viewable; },
    getAudioVolume: function () { return volume; },
    supports: function (feature) { return features[feature] === true; },
    addEventListener: function (event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
    },
    removeEventListener: function (event, listener) {
      var list = listeners[event];
      if (!list) return;
      if (!listener) { delete listeners[event]; return; }
      var i = list.indexOf(listener);
      if (i >= 0) list.splice(i, 1);
    },
    open: function (url) { post({ action: 'open', url: url }); },
    close: function () { post({ action: 'close' }); },
    expand: function () { post({ action: 'expand' }); },
    resize: function () { post({ action: 'resize' }); },
    useCustomClose: function () {},
    getDefaultPosition: function () { return copy(defaultPosition); },
    getCurrentPosition: function () { return copy(currentPosition); },
    getMaxSize: function () { return { width: screenSize.width, height: screenSize.height }; },
    getScreenSize: function () { return { width: screenSize.width, height: screenSize.height }; },
    getExpandProperties: function () {
      return { width: screenSize.width, height: screenSize.height, useCustomClose: false, isModal: true };
    },
    setExpandProperties: function () {},
    getResizeProperties: function () { return {}; },
    setResizeProperties: function () {},
    getOrientationProperties: function () { return { allowOrientationChange: true, forceOrientation: 'none' }; },
    setOrientationProperties: function () {},
    getLocation: function () { return -1; },
    playVideo: function (url) { window.mraid.open(url); },
    storePicture: notSupported('storePicture'),
    createCalendarEvent: notSupported('createCalendarEvent'),
    _internal: {
      nativeCallComplete: function () {},
      markReady: function () {
        if (ready) return;
        ready = true;
        state = 'default';
        fire('ready');
        fire('stateChange', state);
      },
      setDefaultPosition: function (x, y, width, height) {
        defaultPosition = { x: x, y: y, width: width, height: height };
      },
      setCurrentPosition: function (x, y, width, height) {
        var resized = width !== currentPosition.width || height !== currentPosition.height;
        currentPosition = { x: x, y: y, width: width, height: height };
        if (resized && ready) fire('sizeChange', width, height);
      },
      onStateChange: function (newState) {
        state = newState;
        fire('stateChange', state);
      },
      onViewableChange: function (isViewable) {
        if (isViewable === viewable) return;
        viewable = isViewable;
        fire('viewableChange', viewable);
      },
      onExposureChange: function (exposure) {
        fire('exposureChange', exposure.exposedPercentage, exposure.visibleRectangle, exposure.occlusionRectangles);
      },
      onAudioVolumeChange: function (percent) {
        volume = percent;
        fire('audioVolumeChange', percent);
      },
      onError: function (message, action) { fire('error', message, action); },
      dispose: function () { listeners = {}; }
    }
  };

  // Media that fails to load is reported once per element: img as "image", a picture's source as
  // "image-source", anything else by its tag name.
  window.addEventListener('error', function (e) {
    var el = e.target;
    if (!el || !el.tagName) return;
    var tag = el.tagName.toLowerCase();
    var parent = el.parentNode && el.parentNode.tagName;
    var mediaType = tag === 'img' ? 'image' : (tag === 'source' && parent === 'PICTURE' ? 'image-source' : tag);
    post({ action: 'contentError', mediaType: mediaType, src: String(el.currentSrc || el.src || ''), error: 'Failed to load' });
  }, true);
})();
