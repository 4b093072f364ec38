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
