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

// The renderer's playback: the user allows a control point's first Play; what SetAVTransportURI
// hands over then plays with the program's own players (a photo on the photo player page, music
// through HUFPALAUDIOPLAYER on the music player page, a video in the video player activity, whose
// state the page cannot follow), and their state goes back to the renderer.
hufUPnPDMR.player = {
	uri: "",
	kind: "",
	title: "",
	audio: function () {
		return huf.MusicPlayerController.audio.apply(null, arguments);
	},
	// The music player's state, position and duration (whole seconds) as the renderer reports them.
	report: function (status) {
		var state = {Playing: "PLAYING", Paused: "PAUSED_PLAYBACK", Stopped: "STOPPED"}[status];
		if (state)
			hufUPnPDMR.setPlayState(state);
		hufUPnPDMR.setDuration(Math.round(hufUPnPDMR.player.audio("getTotalDuration") / 1000));
		hufUPnPDMR.setPosition(Math.floor(hufUPnPDMR.player.audio("getCurrentPos") / 1000));
	},
	PlayNotification: function (d) {
		huf.pal.ask("Play on this device", (d.FriendlyName || d.DeviceName) + " wants to play on this device.",
			["Allow", "Deny"], function (button) {
				hufUPnPDMR.allowRequest(button === 0);
			});
	},
	SetAVTransportURI: function (d) {
		var self = hufUPnPDMR.player, what = d.CurrentURIMetaData + " " + d.CurrentURI;
		self.uri = d.CurrentURI;
		self.title = (/title&gt;([^&]*)&lt;/.exec(d.CurrentURIMetaData) || [])[1] || "";
		self.kind = /imageItem|image\/|\.(jpe?g|png|gif|bmp)\b/i.test(what) ? "photo"
			: /audioItem|audio\/|\.(mp3|m4a|aac|wav|wma|ogg|flac)\b/i.test(what) ? "music" : "video";
	},
	Play: function () {
		var self = hufUPnPDMR.player;
		if (self.kind !== "music") {
			if (self.kind === "photo")
				huf.PhotoPlayerController.play([self.uri], 0);
			else
				huf.callNative("HUFPALSYSUTIL", "playVideo", [self.uri]);
			hufUPnPDMR.setPlayState("PLAYING");
			hufUPnPDMR.setDuration(0);
			hufUPnPDMR.setPosition(0);
		} else if (self.audio("isPaused") === "true" && self.audio("getPlayingUri") === self.uri) {
			self.audio("resume");
		} else {
			huf.MusicPlayerController.play([{uri: self.uri, title: self.title}], 0);
			// The music player page's events, told to the renderer as well.
			var page = huf.MusicPlayerController.listener, listener = Object.create(page);
			["onStatusChange", "onSeekCompletion", "onTimerNotifiyPlayingPos"].forEach(function (name) {
				listener[name] = function (status) {
					if (page[name])
						page[name].apply(null, arguments);
					self.report(name === "onStatusChange" ? status : "");
				};
			});
			huf.pal.AudioPlayer.listener = listener;
		}
	},
	Pause: function () {
		if (hufUPnPDMR.player.kind === "music")
			hufUPnPDMR.player.audio("pause");
		else
			hufUPnPDMR.setPlayState("PAUSED_PLAYBACK");
	},
	Stop: function () {
		if (hufUPnPDMR.player.kind === "music")
			hufUPnPDMR.player.audio("stop");
		hufUPnPDMR.setPlayState("STOPPED");
	},
	Seek: function (d) {
		if (hufUPnPDMR.player.kind === "music")
			hufUPnPDMR.player.audio("seek", huf.VideoPlayerDMRController.seconds(d.Target) * 1000);
	},
	SetVolume: function (d) {
		hufUPnPDMR.player.audio("setVolumeRate", Number(d.DesiredVolume) / 100);
		hufUPnPDMR.setVolume(Number(d.DesiredVolume));
	},
	SetMute: function (d) {
		var mute = /^(1|true)$/i.test(d.DesiredMute);
		hufUPnPDMR.player.audio("setMute", mute);
		hufUPnPDMR.setMute(mute);
	}
};
hufUPnPDMR.addListener(function (name, data) {
	if (hufUPnPDMR.player[name])
		hufUPnPDMR.player[name](data);
});
