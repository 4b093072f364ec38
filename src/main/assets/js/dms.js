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

// A new device asks to browse the server: the user allows it (it joins the allow list) or denies it.
hufUPnPDMS.pal.UPnPMediaServer.addListener(function (event, value) {
	var server = hufUPnPDMS.pal.UPnPMediaServer;
	if (event === "AccessNotification" && server.call("isAutoAllowAccess") !== "true")
		huf.pal.ask("Media server", (value.FriendlyName || value.DeviceName) + " asks to browse your media.",
			["Allow", "Deny"], function (button) {
				server.call("allowRequest", button === 0);
			});
});

// The page's questions to the user, one at a time through HUFPALWIDGET's dialog; done(index of
// the button pressed) follows huf.pal.onDlgJAVACallback.
huf.pal.asks = [];
huf.pal.ask = function (title, message, buttons, done) {
	huf.pal.asks.push(arguments);
	if (huf.pal.asks.length === 1)
		huf.pal.showAsk();
};
huf.pal.showAsk = function () {
	var a = huf.pal.asks[0];
	huf.callNative("HUFPALWIDGET", "showDialog", [a[0], a[1], "false",
		JSON.stringify(a[2].map(function (text) { return {text: text}; }))]);
};
huf.pal.onDlgJAVACallback = function (index) {
	var done = (huf.pal.asks.shift() || [])[3];
	if (huf.pal.asks.length)
		huf.pal.showAsk();
	if (done)
		done(Number(index));
};
