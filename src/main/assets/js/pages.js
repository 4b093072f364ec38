// Glue of the native pages: home, media server settings, photo player, music player and play-to.
// The page controllers (HUFHOMECONTROLLER ...) call huf.<Controller>.<event>(...) here; the glue
// answers through the controllers, the layout manager and the plug-ins.
var huf = window.huf || {};
huf.pal = huf.pal || {};

huf.pages = {
	// Calls a registered native object; an absent object or method is logged, not thrown.
	call: function (obj, method) {
		try {
			return huf.callNative(obj, method, Array.prototype.slice.call(arguments, 2));
		} catch (e) {
			console.log(e);
			return null;
		}
	},
	// A plug-in's JSON answer, or the plain text when it is not JSON.
	value: function (r) {
		try {
			return JSON.parse(r);
		} catch (e) {
			return r;
		}
	},
	upnp: function (obj, func, args) {
		return huf.pages.value(huf.pages.call(obj, "callNativeUPnPMethod", func, JSON.stringify(args || [])));
	},
	// "Home", "DMSSetting", "PhotoPlayer", "MusicPlayer", "VideoPlayerDMR", "PhotoBrowser" ...
	show: function (view) {
		huf.pages.switched = view;
		huf.pages.call("HUFLAYOUTMANAGER", "setNewView", view);
		huf.pages.call("HUFLAYOUTMANAGER", "showHideViewWithAnim");
		var ctrl = huf[view + "Controller"];
		if (ctrl && ctrl.open)
			ctrl.open();
	}
};

// LayoutManager calls these on every switch, each more than once (for the page leaving and the
// page starting); what the page on show needs after its switch (ctrl.shown) runs at the first end.
huf.LayoutManager = {
	animBeginCallback: function () {},
	animEndCallback: function () {
		var ctrl = huf[huf.pages.switched + "Controller"];
		huf.pages.switched = null;
		if (ctrl && ctrl.shown)
			ctrl.shown();
	}
};

huf.HomeController = {
	photoBtnClicked: function () { huf.pages.show("PhotoBrowser"); },
	musicBtnClicked: function () { huf.pages.show("MusicBrowser"); },
	videoBtnClicked: function () { huf.pages.show("VideoBrowser"); },
	aboutBtnClicked: function () { huf.pages.show("About"); },
	logoBtnClicked: function () { huf.pages.show("About"); },
	webcamBtnClicked: function () {
		if (huf.pal.SysUtil)
			huf.pal.SysUtil.capture(false, function () { huf.HomeController.icon("Photo"); });
	},
	// type "Photo", "Music" or "Video"; path a local image.
	setIcon: function (type, path) {
		huf.pages.call("HUFHOMECONTROLLER", "setIcon", type, path);
	},
	// The newest of the media the library offers for the home page; with none the default art stays.
	icon: function (type) {
		var kind = {Photo: "image", Music: "music", Video: "video"}[type];
		huf.pal.DeviceBrowse.browse("id_medialibrary_" + kind + "_home", 0, 1, 0, function (r) {
			var m = ((r.result || [])[0] || {}).metadata || {};
			if (m.albumArtURI)
				huf.HomeController.setIcon(type, m.albumArtURI);
		});
	},
	// The page starts each switch from the default art.
	shown: function () {
		["Photo", "Music", "Video"].forEach(function (type) { huf.HomeController.icon(type); });
	}
};

// The About page leads to the media server settings through LayoutManager: the settings page
// gets its state when About opens.
huf.AboutController = {
	open: function () { huf.DMSSettingController.open(); },
	backBtnClicked: function () { huf.pages.show("Home"); }
};

huf.DMSSettingController = {
	serverName: "Torletro Media",
	ui: function (method) {
		return huf.pages.call.apply(null, ["HUFDMSSETTINGCONTROLLER", method].concat(Array.prototype.slice.call(arguments, 1)));
	},
	dms: function (func, args) { return huf.pages.upnp("HUFUPNPDMS", func, args); },
	dmr: function (func, args) { return huf.pages.upnp("HUFUPNPDMR", func, args); },
	// Shows the current state of the server, the renderer and the shares.
	open: function () {
		var self = huf.DMSSettingController;
		self.ui("toggleDMSSettingEnable", self.dms("getDMSStatus") === "Started");
		self.ui("toggleRendererEnable", self.dmr("getDMRState") === "Started");
		self.showShares();
		self.ui("setFriendlyNameUI", self.serverName);
		self.ui("toggleNetworkInformationEnable");
		self.ui("setNetworkInformationTextViewUI", huf.pages.upnp("HUFUPNPNETWORK", "getSSID") || "");
	},
	// Starts or stops the server ("DMS") or the renderer ("DMR") and shows its new state.
	power: function (kind, status, uiMethod, events) {
		var self = huf.DMSSettingController, call = self[kind.toLowerCase()];
		var on = call(status) !== "Started";
		if (on)
			call("start" + kind, [self.serverName, events]);
		else
			call("stop" + kind);
		self.ui(uiMethod, on);
	},
	setDMS: function () {
		huf.DMSSettingController.power("DMS", "getDMSStatus", "toggleDMSSettingEnable", "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI");
	},
	setDMR: function () {
		huf.DMSSettingController.power("DMR", "getDMRState", "toggleRendererEnable", "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI");
	},
	// What the boxes show: what the server shares (nothing while it is stopped).
	shares: {},
	showShares: function () {
		var self = huf.DMSSettingController;
		[["Audio", "toggleMusicEnable"], ["Image", "togglePhotoEnable"], ["Video", "toggleVideoEnable"]].forEach(function (k) {
			self.shares[k[0]] = String(self.dms("getShare" + k[0], [true])) === "true";
			self.ui(k[1], self.shares[k[0]]);
		});
	},
	// A started server: its name and shares.
	onServerEvent: function (event, value) {
		var self = huf.DMSSettingController;
		if (event !== "DMS Start" || !value || value.Status !== "Success")
			return;
		self.serverName = value.Name || self.serverName;
		self.ui("setFriendlyNameUI", self.serverName);
		self.showShares();
	},
	// The controller flips the box on each click; the server follows it.
	share: function (kind) {
		var self = huf.DMSSettingController;
		self.shares[kind] = !self.shares[kind];
		self.dms("setShare" + kind, [self.shares[kind]]);
	},
	setShareAudio: function () { huf.DMSSettingController.share("Audio"); },
	setShareImage: function () { huf.DMSSettingController.share("Image"); },
	setShareVideo: function () { huf.DMSSettingController.share("Video"); },
	setFriendlyName: function () {
		var self = huf.DMSSettingController;
		var name = window.prompt("Server name", self.serverName);
		if (name) {
			self.serverName = name;
			self.dms("modifyServerName", [name]);
			self.dmr("modifyDMRName", [name]);
			self.ui("setFriendlyNameUI", name);
		}
	},
	onCleanAllowListClick: function () {
		huf.DMSSettingController.dms("blockAll");
	},
	networkInformationClick: function () {
		var net = function (f) { return huf.pages.upnp("HUFUPNPNETWORK", f) || ""; };
		huf.pages.call("HUFPALWIDGET", "showNetworkInformationDialog",
			net("getSSID"), net("getIpAddress"), net("getMacAddress"), net("getDefaultGateway"));
	},
	backBtnClicked: function () { huf.pages.show("Home"); }
};
if (window.hufUPnPDMS)
	hufUPnPDMS.pal.UPnPMediaServer.addListener(huf.DMSSettingController.onServerEvent);

// The photo player: open(list of paths or http urls, index) shows one photo at a time through the
// PhotoPlayer plug-in (HUFPHOTOPLAYER); the page controller animates and draws it.
huf.PhotoPlayerController = {
	list: [],
	index: 0,
	timer: null,
	ui: function (method) {
		return huf.pages.call.apply(null, ["HUFPHOTOPLAYERCONTROLLER", method].concat(Array.prototype.slice.call(arguments, 1)));
	},
	player: function (method) {
		return huf.pages.call.apply(null, ["HUFPHOTOPLAYER", method].concat(Array.prototype.slice.call(arguments, 1)));
	},
	play: function (list, index) {
		var self = huf.PhotoPlayerController;
		self.list = list;
		self.ui("updatePhotoCount", list.length);
		self.player("setupThreadPool");
		huf.pages.show("PhotoPlayer");
		self.go(index);
	},
	go: function (index) {
		var self = huf.PhotoPlayerController, path = self.list[index];
		if (path === undefined)
			return;
		self.index = index;
		self.ui("showHideLoading", true);
		self.ui("enableMagicButton", false);
		self.player("releaseAllImage");
		self.player("setupThreadPool");
		if (path.indexOf("http") !== 0)
			self.player("loadThumbImage", path, String(index));
		self.player("loadImage", path, String(index), path.indexOf("http") === 0);
	},
	slideshow: function (on) {
		var self = huf.PhotoPlayerController;
		clearInterval(self.timer);
		self.timer = on ? setInterval(function () { self.go((self.index + 1) % self.list.length); }, 3000) : null;
		self.ui("setPlayPauseButton", on ? "Play" : "Stop");
		self.ui("updatePlayState", on ? "Play" : "Stop");
	},
	enhance: function (type) {
		var self = huf.PhotoPlayerController;
		self.player("enhanceImage", String(self.index), type);
		["enablePhotoEnhanceSaveButton", "enablePhotoEnhanceSaveAsButton", "enablePhotoEnhanceResetButton"].forEach(function (m) {
			self.ui(m, true);
		});
		self.ui("startDrawPhotoCanvas", true);
	},
	saved: function (mode) {
		var self = huf.PhotoPlayerController;
		self.player("saveImage", String(self.index), mode);
		self.ui("showHidePhotoEnhancePopup", false);
	},
	onBackButtonClick: function () {
		huf.PhotoPlayerController.slideshow(false);
		huf.PhotoPlayerController.player("releaseAllImage");
		huf.pages.show("PhotoBrowser");
	},
	onPreviousButtonClick: function () { huf.PhotoPlayerController.go(huf.PhotoPlayerController.index - 1); },
	onNextButtonClick: function () { huf.PhotoPlayerController.go(huf.PhotoPlayerController.index + 1); },
	onScrollToNextPhoto: function (dir) { huf.PhotoPlayerController.go(huf.PhotoPlayerController.index + Number(dir)); },
	onPlayPauseButtonClick: function () { huf.PhotoPlayerController.slideshow(!huf.PhotoPlayerController.timer); },
	onStop: function () { if (huf.PhotoPlayerController.timer) huf.PhotoPlayerController.slideshow(false); },
	onMagicButtonClick: function () {
		var self = huf.PhotoPlayerController;
		self.ui("showHidePhotoEnhancePopup", self.ui("isPhotoEhancePopupShowed") !== "true");
	},
	onAutoFixButtonClick: function () { huf.PhotoPlayerController.enhance("FixAll"); },
	onAutoLightingButtonClick: function () { huf.PhotoPlayerController.enhance("Lighting"); },
	onAutoContrastButtonClick: function () { huf.PhotoPlayerController.enhance("Contrast"); },
	onAutoBalanceButtonClick: function () { huf.PhotoPlayerController.enhance("White_Balance"); },
	onResetButtonClick: function () {
		var self = huf.PhotoPlayerController;
		self.player("clearModifiedImg", String(self.index));
		["enablePhotoEnhanceSaveButton", "enablePhotoEnhanceSaveAsButton", "enablePhotoEnhanceResetButton"].forEach(function (m) {
			self.ui(m, false);
		});
		self.ui("startDrawPhotoCanvas", true);
	},
	onSaveButtonClick: function () { huf.PhotoPlayerController.saved("REPLACE"); },
	onSaveAsButtonClick: function () { huf.PhotoPlayerController.saved("NEW_JPEG"); },
	onPhotoEhancePopupDismissListener: function () {},
	onReloadImageCache: function () {}
};

huf.pal.PhotoPlayer = {
	// rotation: the photo's turn in half turns ("0.5" is a quarter).
	onImgLoadComplete: function (idx, rotation) {
		var ui = huf.PhotoPlayerController.ui;
		if (Number(idx) !== huf.PhotoPlayerController.index)
			return;
		var key = ui("createImageEffect", Number(idx));
		// The neighbours' slots (next, back), which a refit (reinitImageEffect) fits with it.
		var next = ui("createImageEffect", Number(idx) + 1), back = ui("createImageEffect", Number(idx) - 1);
		ui("setCurrImageEffect", Number(key), Number(next), Number(back), -1);
		ui("procImageEffectCommand", Number(key), "angle", "Assign", 0, rotation || "0");
		ui("procImageEffectCommand", Number(key), "updateBasicScale", "true", 0, "");
		ui("procImageEffectCommand", Number(key), "alpha", "Reset", 300, "1");
		ui("showHideLoading", false);
		ui("enableMagicButton", true);
		ui("startDrawPhotoCanvas", true);
	},
	onImgLoadFailure: function (idx, needRedraw) {
		if (needRedraw === "true")
			huf.pal.PhotoPlayer.onImgLoadComplete(idx, "0");
		else
			huf.PhotoPlayerController.ui("showHideLoading", false);
	},
	onImgSaveComplete: function (path) {
		huf.pages.call("HUFPALSYSUTIL", "scanMedia", path, "");
		huf.PhotoPlayerController.onResetButtonClick();
	},
	onSurfaceChanged: function () {
		huf.PhotoPlayerController.ui("reinitImageEffect");
		huf.PhotoPlayerController.ui("startDrawPhotoCanvas", true);
	}
};

// The music player: play(items [{uri, title, album, artist, art}], index) plays the list with the
// AudioPlayer plug-in (HUFPALAUDIOPLAYER) and shows it on the page.
huf.MusicPlayerController = {
	items: [],
	ui: function (method) {
		return huf.pages.call.apply(null, ["HUFMUSICPLAYERCONTROLLER", method].concat(Array.prototype.slice.call(arguments, 1)));
	},
	audio: function (method) {
		return huf.pages.call.apply(null, ["HUFPALAUDIOPLAYER", method].concat(Array.prototype.slice.call(arguments, 1)));
	},
	time: function (ms) {
		var s = Math.floor(Number(ms) / 1000);
		return Math.floor(s / 60) + ":" + ("0" + s % 60).slice(-2);
	},
	play: function (items, index) {
		var self = huf.MusicPlayerController;
		self.items = items;
		huf.pal.AudioPlayer.listener = self.listener;
		// The page's control bar starts from the volume it was given before it opens.
		self.ui("setVolume", String(self.audio("getVolumeRate") || 1));
		self.ui("clearAlbumArtList");
		items.forEach(function (item) { self.ui("setAlbumArtURI", item.art || "Unknown albumArtURI"); });
		self.ui("setCurrentIndex", String(index));
		huf.pages.show("MusicPlayer");
		self.ui("refreshDecorFlow");
		self.audio("setUriList", items.map(function (item) { return item.uri; }), index);
		self.audio("play", index);
		self.audio("enableNotifiyPlayingPosTimer", 500);
		self.item(index);
	},
	item: function (index) {
		var self = huf.MusicPlayerController, item = self.items[index] || {};
		self.ui("setPlayitemInfo", item.title || "", item.album || "", item.artist || "", item.art || "Unknown albumArtURI", "0");
		self.ui("setCurrentIndex", String(index));
	},
	toggle: function (getter, setter, uiMethod) {
		var on = huf.MusicPlayerController.audio(getter) !== "true";
		huf.MusicPlayerController.audio(setter, on);
		huf.MusicPlayerController.ui(uiMethod, String(on));
		huf.pages.call("HUFMUSICBROWSERCONTROLLER", uiMethod, String(on));
	},
	onBackButtonClick: function () { huf.pages.show("MusicBrowser"); },
	onPlayingAlbumartButtonClick: function () { huf.pages.show("MusicPlayer"); },
	onNextButtonClick: function () { huf.MusicPlayerController.audio("next"); },
	onPreviousButtonClick: function () { huf.MusicPlayerController.audio("prev"); },
	onPlayPauseButtonClick: function () {
		var self = huf.MusicPlayerController;
		self.audio(self.audio("isPlaying") === "true" ? "pause" : "resume");
	},
	onShuffleButtonClick: function () { huf.MusicPlayerController.toggle("getShuffle", "setShuffle", "setShuffleState"); },
	onRepeatButtonClick: function () { huf.MusicPlayerController.toggle("getRepeat", "setRepeat", "setRepeatState"); },
	onSeekBarChange: function (ms) { huf.MusicPlayerController.audio("seek", Number(ms)); },
	onVolumeBarChange: function (rate) { huf.MusicPlayerController.audio("setVolumeRate", Number(rate)); },
	onVolumeButtonClick: function () {},
	// The AudioPlayer's events.
	listener: {
		onStatusChange: function (state) {
			huf.MusicPlayerController.ui("setPlaybackStatus", state);
			huf.pages.call("HUFMUSICBROWSERCONTROLLER", "setPlaybackStatus", state);
		},
		// The next song as the repeat (the list loops) and shuffle states have it; the last ends the list.
		onPlayCompletion: function () {
			var self = huf.MusicPlayerController, n = self.items.length;
			var next = self.audio("getShuffle") === "true" ? Math.floor(Math.random() * n) : Number(self.audio("getPlayingIndex")) + 1;
			if (self.audio("getRepeat") === "true")
				next %= n;
			if (next < n)
				self.audio("play", next);
		},
		onPlayIndexChange: function (index) { huf.MusicPlayerController.item(Number(index)); },
		onVolumeChange: function (rate) { huf.MusicPlayerController.ui("setVolume", String(rate)); },
		onTimerNotifiyPlayingPos: function (pos, duration) {
			var ui = huf.MusicPlayerController.ui, time = huf.MusicPlayerController.time;
			ui("setDuration", String(duration));
			ui("setDurationText", time(duration));
			ui("setCurrentPositionText", time(pos));
			ui("setPlayingProgress", String(Number(duration) > 0 ? Number(pos) / Number(duration) : 0));
		}
	}
};

// The play-to page: playTo("video"|"music"|"photo", items [{uri, title, thumb}], index, renderer
// {name, avt, rc: its AVTransport and RenderingControl control URLs}) plays the items on a renderer
// through the control point (hufUPnPDMC).
huf.VideoPlayerDMRController = {
	items: [],
	index: 0,
	repeat: false,
	random: false,
	renderer: null,
	poller: null,
	ui: function (method) {
		return huf.pages.call.apply(null, ["HUFVIDEOPLAYERDMRCONTROLLER", method].concat(Array.prototype.slice.call(arguments, 1)));
	},
	soap: function (service, action, args, cb) {
		var r = huf.VideoPlayerDMRController.renderer, a = {InstanceID: 0};
		for (var k in args || {})
			a[k] = args[k];
		if (window.hufUPnPDMC && r)
			hufUPnPDMC.soap(service === "AVTransport" ? r.avt : r.rc, "urn:schemas-upnp-org:service:" + service + ":1",
				action, a, cb || function () {});
	},
	seconds: function (hms) {
		return String(hms || "0").split(":").reduce(function (t, v) { return t * 60 + Number(v); }, 0);
	},
	hms: function (s) {
		s = Math.floor(s);
		return Math.floor(s / 3600) + ":" + ("0" + Math.floor(s / 60) % 60).slice(-2) + ":" + ("0" + s % 60).slice(-2);
	},
	playTo: function (module, items, index, renderer) {
		var self = huf.VideoPlayerDMRController;
		self.items = items;
		self.renderer = renderer;
		self.ui("setCurrentModule", module);
		self.ui("setPlayList", items.length);
		self.ui("setPlayFromTitle", "This device");
		self.ui("setPlayToTitle", renderer.name);
		huf.pages.show("VideoPlayerDMR");
		self.go(index);
		clearInterval(self.poller);
		self.poller = setInterval(self.poll, 1000);
	},
	go: function (index) {
		var self = huf.VideoPlayerDMRController, item = self.items[index];
		if (!item)
			return;
		self.index = index;
		if (item.thumb)
			self.ui("refreshUI", item.thumb);
		self.soap("AVTransport", "SetAVTransportURI", {CurrentURI: item.uri, CurrentURIMetaData: ""}, function (status) {
			if (status === 200)
				return self.playClicked();
			self.ui("togglePlayPause", true);
			self.ui("hideArrowAnimation");
			huf.pal.ask(self.renderer.name, "Cannot play " + (item.title || item.uri) + " there.", ["OK"]);
		});
	},
	// The renderer's position: the time line and the arrow.
	poll: function () {
		var self = huf.VideoPlayerDMRController;
		self.ui("drawArrow");
		self.soap("AVTransport", "GetPositionInfo", {}, function (status, body) {
			var rel = /<RelTime>([^<]*)</.exec(body || ""), dur = /<TrackDuration>([^<]*)</.exec(body || "");
			if (!rel || !dur)
				return;
			self.ui("setCurrent", rel[1]);
			self.ui("setDuration", dur[1]);
			if (self.seconds(dur[1]) > 0)
				self.ui("setPosition", self.seconds(rel[1]) / self.seconds(dur[1]));
		});
	},
	step: function (dir) {
		var self = huf.VideoPlayerDMRController, n = self.items.length;
		var next = self.random ? Math.floor(Math.random() * n) : self.index + dir;
		if (self.repeat)
			next = (next + n) % n;
		self.go(next);
	},
	playClicked: function () {
		huf.VideoPlayerDMRController.soap("AVTransport", "Play", {Speed: 1});
		huf.VideoPlayerDMRController.ui("togglePlayPause", false);
		huf.VideoPlayerDMRController.ui("showArrowAnimation");
	},
	pauseClicked: function () {
		huf.VideoPlayerDMRController.soap("AVTransport", "Pause");
		huf.VideoPlayerDMRController.ui("togglePlayPause", true);
		huf.VideoPlayerDMRController.ui("hideArrowAnimation");
	},
	nextPressed: function () { huf.VideoPlayerDMRController.step(1); },
	previousPressed: function () { huf.VideoPlayerDMRController.step(-1); },
	repeatPressed: function () {
		var self = huf.VideoPlayerDMRController;
		self.repeat = !self.repeat;
		self.ui("setIsRepeatPressed", self.repeat);
	},
	randomPressed: function () {
		var self = huf.VideoPlayerDMRController;
		self.random = !self.random;
		self.ui("setIsRandomPressed", self.random);
	},
	updateSeek: function (fraction) {
		var self = huf.VideoPlayerDMRController;
		self.soap("AVTransport", "GetPositionInfo", {}, function (status, body) {
			var dur = /<TrackDuration>([^<]*)</.exec(body || "");
			if (dur)
				self.soap("AVTransport", "Seek", {Unit: "REL_TIME", Target: self.hms(self.seconds(dur[1]) * Number(fraction))});
		});
	},
	updateVolume: function (volume) {
		huf.VideoPlayerDMRController.soap("RenderingControl", "SetVolume", {Channel: "Master", DesiredVolume: volume});
	},
	onTopBarItemClickListener: function (item) {
		if (item !== "back")
			return;
		var self = huf.VideoPlayerDMRController;
		clearInterval(self.poller);
		self.soap("AVTransport", "Stop");
		huf.pages.show("Home");
	}
};

// A tapped photo, song or video in the browsers (browsers.js hands it to onOpenItem) opens its
// player with the media around it.
huf.pages.media = function (browser, index, make) {
	var list = [], at = 0;
	browser.items.forEach(function (item, i) {
		if (!item || item.type === "container")
			return;
		var m = item.metadata || {}, res = m.res || {};
		res = res[0] || res;
		if (i === index)
			at = list.length;
		list.push(make(res.filepath || res.url || res.localurl || "", m));
	});
	return {list: list, at: at};
};
window.addEventListener("load", function () {
	huf.pages.show("Home");
	if (huf.PhotoBrowserController)
		huf.PhotoBrowserController.onOpenItem = function (index) {
			var m = huf.pages.media(huf.PhotoBrowserController, index, function (path) { return path; });
			huf.PhotoPlayerController.play(m.list, m.at);
		};
	if (huf.MusicBrowserController)
		huf.MusicBrowserController.onOpenItem = function (index) {
			var m = huf.pages.media(huf.MusicBrowserController, index, function (path, meta) {
				return {uri: path, title: meta.title, album: meta.album, artist: meta.artist, art: meta.albumArtURI};
			});
			huf.MusicPlayerController.play(m.list, m.at);
		};
	if (huf.VideoBrowserController)
		huf.VideoBrowserController.onOpenItem = function (index) {
			var m = huf.pages.media(huf.VideoBrowserController, index, function (path) { return path; });
			huf.callNative("HUFPALSYSUTIL", "playVideo", [m.list, m.at]);
		};
});
