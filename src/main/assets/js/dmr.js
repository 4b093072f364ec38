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
// through HUFPALAUDIOPLAYER on the music player page, a video in the video player activity), and
// their state goes back to the renderer. The video player is reached through pipes: the renderer
// names the video's pipe (HUFPIPECONTROLLER) and writes its commands down it (HUFPIPEMANAGER); the
// pipe's first message names the pipe ("dmr" and its id) that brings the player's state back. The
// player sets the pipe's id back to -1 when it closes.
hufUPnPDMR.player = {
	uri: "",
	kind: "",
	title: "",
	pipe: 0,
	reply: null,
	videoUri: "",
	audio: function () {
		return huf.MusicPlayerController.audio.apply(null, arguments);
	},
	// A player's status (the music player's or the video player's), duration and position (ms) as
	// the renderer reports them (its transport state, whole seconds).
	report: function (status, duration, position) {
		var state = {PLAYING: "PLAYING", Playing: "PLAYING", PAUSED: "PAUSED_PLAYBACK", Paused: "PAUSED_PLAYBACK",
			STOPPED: "STOPPED", Stopped: "STOPPED", PLAYBACK_COMPLETED: "STOPPED"}[status];
		if (state)
			hufUPnPDMR.setPlayState(state);
		hufUPnPDMR.setDuration(Math.round(duration / 1000));
		hufUPnPDMR.setPosition(Math.floor(position / 1000));
	},
	// Whether the video player of the renderer's last video is open.
	videoOpen: function () {
		var self = hufUPnPDMR.player;
		return self.reply !== null && huf.callNative("HUFPIPECONTROLLER", "getVideoPipeId", []) === String(self.pipe);
	},
	// Writes a command ("Play", "Pause", "Seek" to position ms, "Stop") down the video's pipe.
	video: function (command, position) {
		huf.callNative("HUFPIPEMANAGER", "write", [String(hufUPnPDMR.player.pipe), JSON.stringify({command: command, position: position})]);
	},
	// Starts the video player on the URI with a new pipe; its close is seen once a second.
	openVideo: function () {
		var self = hufUPnPDMR.player;
		if (self.videoOpen())
			self.video("Stop");
		self.videoUri = self.uri;
		self.pipe++;
		self.reply = "dmr" + self.pipe;
		huf.callNative("HUFPIPECONTROLLER", "setVideoPipeId", [String(self.pipe)]);
		huf.callNative("HUFPIPEMANAGER", "read", [self.reply, "hufUPnPDMR.player.onVideo"]);
		huf.callNative("HUFPIPEMANAGER", "write", [String(self.pipe), JSON.stringify({reply: self.reply})]);
		huf.callNative("HUFPALSYSUTIL", "playVideo", [self.uri]);
		clearInterval(self.watch);
		self.watch = setInterval(function () {
			if (!self.videoOpen()) {
				clearInterval(self.watch);
				self.reply = null;
				hufUPnPDMR.setPlayState("STOPPED");
			}
		}, 1000);
	},
	// The video player's state (its status, position and duration in ms) from the reply pipe.
	onVideo: function (pipeId, data) {
		var self = hufUPnPDMR.player, d = JSON.parse(data);
		if (pipeId === self.reply)
			self.report(d.state, d.duration, d.position);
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
		if (self.kind === "video" && self.videoOpen() && self.videoUri === self.uri) {
			self.video("Play");
		} else if (self.kind !== "music") {
			if (self.kind === "photo")
				huf.PhotoPlayerController.play([self.uri], 0);
			else
				self.openVideo();
			self.report("PLAYING", 0, 0);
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
					self.report(name === "onStatusChange" ? status : "", self.audio("getTotalDuration"), self.audio("getCurrentPos"));
				};
			});
			huf.pal.AudioPlayer.listener = listener;
		}
	},
	Pause: function () {
		var self = hufUPnPDMR.player;
		if (self.kind === "music")
			self.audio("pause");
		else if (self.kind === "video")
			self.video("Pause");
		else
			hufUPnPDMR.setPlayState("PAUSED_PLAYBACK");
	},
	Stop: function () {
		var self = hufUPnPDMR.player;
		if (self.kind === "music")
			self.audio("stop");
		else if (self.kind === "video")
			self.video("Stop");
		hufUPnPDMR.setPlayState("STOPPED");
	},
	Seek: function (d) {
		var self = hufUPnPDMR.player, ms = huf.VideoPlayerDMRController.seconds(d.Target) * 1000;
		if (self.kind === "music")
			self.audio("seek", ms);
		else if (self.kind === "video")
			self.video("Seek", ms);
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
