// The media renderer's glue. hufUPnPDMR.<method>(...) calls the native renderer (HUFUPNPDMR) and
// returns its result; the renderer's events ("DMR Start", "DMR Stop", "PlayNotification", "Play",
// "SetVolume", ...) reach every function added with hufUPnPDMR.addListener(fn(name, data)).
var hufUPnPDMR = window.hufUPnPDMR || {};
hufUPnPDMR.pal = hufUPnPDMR.pal || {};
hufUPnPDMR.listeners = [];

hufUPnPDMR.call = function (func, args) {
	var r = huf.callNative("HUFUPNPDMR", "callNativeUPnPMethod", [func, JSON.stringify(args || [])]);
	return r === "" ? null : JSON.parse(r);
};

["stopDMR", "uninit", "restartDMR", "getDMRState", "modifyDMRName", "allowRequest",
	"setPlayState", "setPlayStatus", "setPlayStatusDetail", "setPlayMode", "setPlaySpeed",
	"setDuration", "setPosition", "setVolume", "setMute", "getPlayState", "getPlayStatus",
	"getPlayStatusDetail", "getPlayMode", "getPlaySpeed", "getDuration", "getPosition",
	"getVolume", "getMute"].forEach(function (name) {
	hufUPnPDMR[name] = function () {
		var args = Array.prototype.slice.call(arguments);
		// The getters take a callback name, which the renderer does not use.
		if (name.indexOf("get") === 0 && name !== "getDMRState" && args.length === 0)
			args.push("");
		return hufUPnPDMR.call(name, args);
	};
});

// The start's result comes back as a "DMR Start" event.
hufUPnPDMR.startDMR = function (name) {
	return hufUPnPDMR.call("startDMR", [name, "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI"]);
};

hufUPnPDMR.addListener = function (fn) {
	hufUPnPDMR.listeners.push(fn);
};

hufUPnPDMR.pal.UPnPMediaRenderer = {
	_onCallbackForUI: function (name, json) {
		var data = json;
		try {
			data = JSON.parse(json);
		} catch (e) {
		}
		hufUPnPDMR.listeners.forEach(function (fn) {
			fn(name, data);
		});
	}
};
