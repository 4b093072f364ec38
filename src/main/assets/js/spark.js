// The media library's plug-ins (spark): DeviceBrowsePlugin, SysUtil, AudioPlayer, DownloadManager
// and Update, registered by MainPage as HUFPALDEVICEBROWSE, HUFPALSYSUTIL, HUFPALAUDIOPLAYER,
// HUFPALDOWNLOADMANAGER and HUFPALUPDATE. Java answers a request by calling the function named in
// it with one JSON string; the ticket inside routes it to the page's function.
var huf = window.huf || {};
huf.pal = huf.pal || {};

huf.pal.spark = {
	_next: 0,
	_pending: {},
	// Keeps done under a new ticket and returns the ticket.
	ticket: function (done) {
		var t = "spark" + (++huf.pal.spark._next);
		huf.pal.spark._pending[t] = done;
		return t;
	},
	// Browse results and thumbnail batches carry remainingCallbackCount; downloads report
	// progress with errCode 102. The last answer for a ticket releases it.
	onResult: function (json) {
		var r = JSON.parse(json);
		var done = huf.pal.spark._pending[r.ticket];
		var last = r.remainingCallbackCount ? Number(r.remainingCallbackCount) <= 0 : r.errCode !== "102";
		if (last)
			delete huf.pal.spark._pending[r.ticket];
		if (done)
			done(r);
	},
	call: function (obj, method, args) {
		return huf.callNative(obj, method, args);
	}
};

huf.pal.DeviceBrowse = {
	// thumbsPerCall: thumbnails per later callback (0: made at once, inside the result).
	browse: function (id, start, count, thumbsPerCall, done) {
		var t = huf.pal.spark.ticket(done);
		huf.pal.spark.call("HUFPALDEVICEBROWSE", "browse",
			[id, String(start), String(count), t, "huf.pal.spark.onResult", String(thumbsPerCall), "0"]);
		return t;
	},
	getThumbnails: function (ids, thumbsPerCall, done) {
		var t = huf.pal.spark.ticket(done);
		huf.pal.spark.call("HUFPALDEVICEBROWSE", "getThumbnails",
			[JSON.stringify(ids), t, "huf.pal.spark.onResult", String(thumbsPerCall)]);
		return t;
	},
	cancel: function (ticket) {
		huf.pal.spark.call("HUFPALDEVICEBROWSE", "cancelRequest", [ticket, "huf.pal.spark.onResult"]);
	},
	// id: a playlist container (create, add, remove, rename) or a folder (delete media).
	createObject: function (id, ids, done) {
		huf.pal.spark.call("HUFPALDEVICEBROWSE", "createObject",
			[id, JSON.stringify(ids), huf.pal.spark.ticket(done), "huf.pal.spark.onResult"]);
	},
	destroyObject: function (id, ids, done) {
		huf.pal.spark.call("HUFPALDEVICEBROWSE", "destroyObject",
			[id, JSON.stringify(ids), huf.pal.spark.ticket(done), "huf.pal.spark.onResult"]);
	},
	updateObject: function (id, name, done) {
		huf.pal.spark.call("HUFPALDEVICEBROWSE", "updateObject",
			[id, name, huf.pal.spark.ticket(done), "huf.pal.spark.onResult"]);
	},
	search: function (id, criteria, start, count, done) {
		huf.pal.spark.call("HUFPALDEVICEBROWSE", "search",
			[id, criteria, String(start), String(count), huf.pal.spark.ticket(done), "huf.pal.spark.onResult"]);
	},
	getSendToList: function (mimetype, count, done) {
		huf.pal.spark.call("HUFPALDEVICEBROWSE", "getSendToList",
			[mimetype, String(count), huf.pal.spark.ticket(done), "huf.pal.spark.onResult"]);
	},
	// urls: the items' content uris.
	startSendTo: function (packageName, className, mimetype, urls) {
		huf.pal.spark.call("HUFPALDEVICEBROWSE", "startSendTo", [packageName, className, mimetype, urls.join(";")]);
	}
};

huf.pal.DownloadManager = {
	// onExists: 1 replace, 2 a new name, 3 skip; interval: ms between progress reports (0: none).
	downloadMedia: function (url, filename, mimetype, onExists, interval, done) {
		var t = huf.pal.spark.ticket(done);
		huf.pal.spark.call("HUFPALDOWNLOADMANAGER", "downloadMedia",
			[url, filename, mimetype, t, String(onExists), String(interval), "huf.pal.spark.onResult", "false"]);
		return t;
	},
	downloadThumbnail: function (url, done) {
		var t = huf.pal.spark.ticket(done);
		huf.pal.spark.call("HUFPALDOWNLOADMANAGER", "downloadThumbnail", [url, t, "huf.pal.spark.onResult"]);
		return t;
	},
	// A cancelled download gets no last answer: its ticket ends here.
	cancel: function (ticket) {
		delete huf.pal.spark._pending[ticket];
		huf.pal.spark.call("HUFPALDOWNLOADMANAGER", "cancel", [ticket]);
	}
};

// Set by the page; AudioPlayer calls these by name.
huf.pal.AudioPlayer = {
	listener: {},
	_fire: function (name, args) {
		var f = huf.pal.AudioPlayer.listener[name];
		if (f)
			f.apply(null, args);
	}
};
["onPrepareNotify", "onPlayCompletion", "onSeekCompletion", "onStatusChange", "onPlayIndexChange",
	"onPlaybackError", "onVolumeChange", "onMuteChange", "onTimerNotifiyPlayingPos"].forEach(function (name) {
	huf.pal.AudioPlayer[name] = function () {
		huf.pal.AudioPlayer._fire(name, arguments);
	};
});

huf.pal.SysUtil = {
	_done: {},
	_callback: function (name, done) {
		huf.pal.SysUtil._done[name] = done;
		return "huf.pal.SysUtil._done." + name;
	},
	scanMedia: function (path, done) {
		huf.pal.spark.call("HUFPALSYSUTIL", "scanMedia",
			[path, huf.pal.SysUtil._callback("scan", function (json) { done(JSON.parse(json)); })]);
	},
	getHTTPStatus: function (url, done) {
		huf.pal.spark.call("HUFPALSYSUTIL", "getHTTPStatus",
			["", url, huf.pal.SysUtil._callback("http", function (json) { done(JSON.parse(json)); })]);
	},
	startWifiSettings: function (done) {
		huf.pal.spark.call("HUFPALSYSUTIL", "startWifiSettings", [huf.pal.SysUtil._callback("wifi", done)]);
	},
	// done is called when the camera returns.
	capture: function (video, done) {
		huf.pal.spark.call("HUFPALSYSUTIL", "setOnCameraFinishCallback", [huf.pal.SysUtil._callback("camera", done)]);
		return huf.pal.spark.call("HUFPALSYSUTIL", video ? "captureVideo" : "captureImage", []) === "true";
	}
};

huf.pal.Update = {
	_ok: null,
	_fail: null,
	// ok(status, statusText) when the market answered (404: not listed), fail(...) otherwise.
	autoCheck: function (ok, fail) {
		huf.pal.Update._ok = ok;
		huf.pal.Update._fail = fail;
		huf.pal.spark.call("HUFPALUPDATE", "increLaunchTimes", []);
		huf.pal.spark.call("HUFPALUPDATE", "autoCheck", ["", "huf.pal.Update._ok", "huf.pal.Update._fail"]);
	},
	checkDevice: function (ok, fail) {
		huf.pal.Update._ok = ok;
		huf.pal.Update._fail = fail;
		huf.pal.spark.call("HUFPALUPDATE", "checkDevice", ["huf.pal.Update._ok", "huf.pal.Update._fail"]);
	}
};
