// The page's side of the host: huf.callNative reaches a native object registered with the host,
// and window.<NAME>.<method>(...) is a proxy made for every registered object.
var huf = window.huf || {};
huf.pal = huf.pal || {};

huf.callNative = function (obj, func, args) {
	var r = window.HUFBRIDGE.callNative(obj, func, JSON.stringify(Array.prototype.slice.call(args || [])));
	if (r === null || r === undefined)
		throw new Error("404 Not Found: " + obj + "." + func);
	return r;
};

huf.loadPlugins = function () {
	var plugins = JSON.parse(window.HUFBRIDGE.loadPlugins());
	Object.keys(plugins).forEach(function (name) {
		var proxy = window[name] = window[name] || {};
		plugins[name].forEach(function (method) {
			proxy[method] = function () { return huf.callNative(name, method, arguments); };
		});
	});
};

huf.getPageParam = function () {
	return window.HUFBRIDGE.getPageParam();
};

// Events from the web view itself: _onGesture and _onSizeChanged.
huf.pal.nativeCallbacks = {};
function HUFPALNATIVECALLBACK(name) {
	var cb = huf.pal.nativeCallbacks[name];
	if (cb)
		cb.apply(null, Array.prototype.slice.call(arguments, 1));
}

window.addEventListener("load", function () {
	if (window.HUFBRIDGE)
		huf.loadPlugins();
});
