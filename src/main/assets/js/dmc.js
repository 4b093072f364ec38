// Control point (DMC) and network information: the page's side of HUFUPNPDMC and HUFUPNPNETWORK.
// Java calls back into hufUPnPDMC.pal; the page listens through the hufUPnPDMC.on... hooks.
var hufUPnPDMC = {
	devices: {},     // usn -> SSDP headers (location, st, usn, ...) of the servers and renderers found
	httpServer: null, // {ip, port} of the server the devices send their events to
	requests: {},    // id -> {cb: function (status, body, headers), poll: true while polled}
	nextId: 1,
	onDeviceAdd: null, onDeviceRemove: null, onNetworkChange: null, onEvent: null,

	call: function (func, args) {
		return huf.callNative("HUFUPNPDMC", "callNativeUPnPMethod", [func, JSON.stringify(args || [])]);
	},

	// method: GET, POST, SUBSCRIBE or UNSUBSCRIBE; headers: an object; cb(status, body, headers).
	// A Browse answer's body is the parsed result {numberReturned, totalMatches, updateId, mediaArray}.
	request: function (url, method, contentType, body, headers, cb, pollInterval) {
		var id = hufUPnPDMC.nextId++;
		var args = [id, url, method, contentType || "", body || "", JSON.stringify(headers || {})];
		hufUPnPDMC.requests[id] = {cb: cb, poll: !!pollInterval};
		if (pollInterval)
			args.splice(1, 0, pollInterval);
		hufUPnPDMC.call(pollInterval ? "startPollingRequest" : "sendXmlHttpRequest", args);
		return id;
	},

	stopPolling: function (id) {
		delete hufUPnPDMC.requests[id];
		hufUPnPDMC.call("stopPollingRequest", [id]);
	},

	// A SOAP action; args holds the action's arguments in order, e.g. {InstanceID: 0, Speed: 1}.
	soap: function (controlURL, serviceType, action, args, cb, pollInterval) {
		var body = '<?xml version="1.0" encoding="utf-8"?>' +
			'<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">' +
			'<s:Body><u:' + action + ' xmlns:u="' + serviceType + '">';
		for (var name in args)
			body += "<" + name + ">" + hufUPnPDMC.escape(String(args[name])) + "</" + name + ">";
		body += "</u:" + action + "></s:Body></s:Envelope>";
		return hufUPnPDMC.request(controlURL, "POST", 'text/xml; charset="utf-8"', body,
			{SOAPACTION: '"' + serviceType + "#" + action + '"'}, cb, pollInterval);
	},

	// Events then come to onEvent(sid, values); the SID is in the answer's headers.sid.
	subscribe: function (eventURL, cb) {
		var s = hufUPnPDMC.httpServer;
		return hufUPnPDMC.request(eventURL, "SUBSCRIBE", "", "",
			{CALLBACK: "<http://" + s.ip + ":" + s.port + "/>", NT: "upnp:event", TIMEOUT: "Second-1800"}, cb);
	},

	unsubscribe: function (eventURL, sid, cb) {
		return hufUPnPDMC.request(eventURL, "UNSUBSCRIBE", "", "", {SID: sid}, cb);
	},

	escape: function (s) {
		return s.replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;").replace(/"/g, "&quot;");
	},

	pal: {
		_httpServerCallback: function (ip, port) {
			hufUPnPDMC.httpServer = {ip: ip, port: port};
		},
		_httpCallback: function (id, status, body, headers) {
			var r = hufUPnPDMC.requests[id];
			if (!r)
				return;
			if (!r.poll)
				delete hufUPnPDMC.requests[id];
			if (r.cb)
				r.cb(Number(status), body, JSON.parse(headers));
		},
		_subscriptionNotifyCallback: function (sid, values) {
			if (hufUPnPDMC.onEvent)
				hufUPnPDMC.onEvent(sid, JSON.parse(values));
		},
		UPnPDiscovery: {
			_onSSDPRspAdd: function (json) {
				var d = JSON.parse(json);
				hufUPnPDMC.devices[d.usn] = d;
				if (hufUPnPDMC.onDeviceAdd)
					hufUPnPDMC.onDeviceAdd(d);
			},
			_onSSDPRspRemove: function (json) {
				var d = JSON.parse(json);
				delete hufUPnPDMC.devices[d.usn];
				if (hufUPnPDMC.onDeviceRemove)
					hufUPnPDMC.onDeviceRemove(d);
			},
			_onNetworkChange: function (connected) {
				if (hufUPnPDMC.onNetworkChange)
					hufUPnPDMC.onNetworkChange(connected === "true");
			}
		}
	}
};

// getIpAddress, getMacAddress, getSSID or getDefaultGateway.
var hufUPnPNetwork = {
	call: function (func) {
		return huf.callNative("HUFUPNPNETWORK", "callNativeUPnPMethod", [func, "[]"]);
	}
};

// Play to, the browsers' play-to action: finds the renderers through the control point, lists them
// in the bottom bar's device list, and plays the checked items, served by the program's own media
// server, on the one picked (huf.VideoPlayerDMRController.playTo).
huf.playTo = {
	browser: null,
	renderers: [],
	seen: {},
	renderer: null,
	modules: {HUFPHOTOBROWSERCONTROLLER: ["photo", "Image"], HUFMUSICBROWSERCONTROLLER: ["music", "Audio"],
		HUFVIDEOBROWSERCONTROLLER: ["video", "Video"]},
	start: function (browser) {
		var self = huf.playTo;
		self.browser = browser;
		self.renderers = [];
		self.seen = {};
		browser.onDevice = self.pick;
		browser.call("setBottomListDataProvider", "[]");
		browser.call("setDomVisibility", "this.doms.bottomDevice", true);
		hufUPnPDMC.onDeviceAdd = self.found;
		hufUPnPDMC.call("startDiscovery", ["1"]);
	},
	// A renderer's description gives its name and its control URLs.
	found: function (d) {
		var self = huf.playTo;
		if (!/::urn:schemas-upnp-org:device:MediaRenderer:/.test(d.usn) || self.seen[d.usn])
			return;
		self.seen[d.usn] = true;
		hufUPnPDMC.request(d.location, "GET", "", "", {}, function (status, body) {
			var host = /^http:\/\/[^\/]+/.exec(d.location)[0], name = /<friendlyName>([^<]*)</.exec(body || "");
			var control = function (service) {
				var m = new RegExp("service:" + service + ":1</serviceType>[\\s\\S]*?<controlURL>([^<]*)<").exec(body);
				return m && (m[1].indexOf("http") === 0 ? m[1] : host + (m[1].charAt(0) === "/" ? "" : "/") + m[1]);
			};
			if (status !== 200 || !name || !control("AVTransport"))
				return;
			self.renderers.push({name: name[1], avt: control("AVTransport"), rc: control("RenderingControl")});
			self.browser.call("appendBottomListDataProvider", JSON.stringify([name[1]]));
		});
	},
	// The server's HTTP side serves the items, also while the media server itself is off.
	pick: function (position) {
		huf.playTo.renderer = huf.playTo.renderers[position];
		hufUPnPDMS.pal.UPnPMediaServer.call("startHTTPServer", "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", false);
	},
	serve: function (event) {
		var self = huf.playTo, b = self.browser, items = [];
		if (event !== "HTTP Server Start" || !self.renderer)
			return;
		var module = self.modules[b.nativeName];
		Object.keys(b.checked).forEach(function (index) {
			var item = b.items[index], m = (item && item.metadata) || {}, res = m.res || {};
			res = res[0] || res;
			if (b.checked[index] && item && item.type !== "container")
				items.push({uri: huf.pages.upnp("HUFUPNPDMS", "getLocalPlayToUri", [module[1], String(res.url).split("$")[1]]),
					title: m.title, thumb: m.albumArtURI});
		});
		if (items.length)
			huf.VideoPlayerDMRController.playTo(module[0], items, 0, self.renderer);
		self.renderer = null;
	}
};
hufUPnPDMS.pal.UPnPMediaServer.addListener(huf.playTo.serve);
