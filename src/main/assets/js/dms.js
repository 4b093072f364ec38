// The media server (DMS): the page reaches UPnPDMSWrapper, registered as HUFUPNPDMS, through
// hufUPnPDMS.pal.UPnPMediaServer.call(name, args...), e.g. call("startDMS", "My phone", cb);
// the server's events come back to _onCallbackForUI(event, data) and go to the listeners.
var hufUPnPDMS = window.hufUPnPDMS || {};
hufUPnPDMS.pal = hufUPnPDMS.pal || {};

hufUPnPDMS.pal.UPnPMediaServer = {
	listeners: [],

	call: function (name) {
		var args = Array.prototype.slice.call(arguments, 1);
		return huf.callNative("HUFUPNPDMS", "callNativeUPnPMethod", [name, JSON.stringify(args)]);
	},

	addListener: function (fn) {
		this.listeners.push(fn);
	},

	_onCallbackForUI: function (event, data) {
		var server = hufUPnPDMS.pal.UPnPMediaServer;
		var value = data;
		try {
			value = JSON.parse(data);
		} catch (e) {
		}
		// With auto-allow on, a new device's request goes through at once.
		if (event === "AccessNotification" && server.call("isAutoAllowAccess") === "true")
			server.call("allowRequest", true);
		server.listeners.forEach(function (fn) {
			fn(event, value);
		});
	}
};
