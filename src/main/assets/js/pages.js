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
		huf.pages.call("HUFLAYOUTMANAGER", "setNewView", view);
		huf.pages.call("HUFLAYOUTMANAGER", "showHideViewWithAnim");
		var ctrl = huf[view + "Controller"];
		if (ctrl && ctrl.open)
			ctrl.open();
	}
};

huf.HomeController = {
	photoBtnClicked: function () { huf.pages.show("PhotoBrowser"); },
	musicBtnClicked: function () { huf.pages.show("MusicBrowser"); },
	videoBtnClicked: function () { huf.pages.show("VideoBrowser"); },
	aboutBtnClicked: function () { huf.pages.show("About"); },
	logoBtnClicked: function () { huf.pages.show("About"); },
	webcamBtnClicked: function () { huf.pages.call("HUFPALSYSUTIL", "captureImage"); },
	// type "Photo", "Music" or "Video"; path a local image.
	setIcon: function (type, path) {
		huf.pages.call("HUFHOMECONTROLLER", "setIcon", type, path);
	}
};

huf.DMSSettingController = {
	serverName: "Torletro Media",
	ui: function (method, value) {
		huf.pages.call("HUFDMSSETTINGCONTROLLER", method, value);
	},
	dms: function (func, args) { return huf.pages.upnp("HUFUPNPDMS", func, args); },
	dmr: function (func, args) { return huf.pages.upnp("HUFUPNPDMR", func, args); },
	// Shows the current state of the server, the renderer and the shares.
	open: function () {
		var self = huf.DMSSettingController;
		self.ui("toggleDMSSettingEnable", self.dms("getDMSStatus") === "Started");
		self.ui("toggleRendererEnable", self.dmr("getDMRState") === "Started");
		self.ui("toggleMusicEnable", String(self.dms("getShareAudio", [true])) === "true");
		self.ui("togglePhotoEnable", String(self.dms("getShareImage", [true])) === "true");
		self.ui("toggleVideoEnable", String(self.dms("getShareVideo", [true])) === "true");
		self.ui("setFriendlyNameUI", self.serverName);
		self.ui("toggleNetworkInformationEnable");
		self.ui("setNetworkInformationTextViewUI", huf.pages.upnp("HUFUPNPNETWORK", "getSSID") || "");
	},
	setDMS: function () {
		var self = huf.DMSSettingController;
		var on = self.dms("getDMSStatus") !== "Started";
		if (on)
			self.dms("startDMS", [self.serverName, "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI"]);
		else
			self.dms("stopDMS");
		self.ui("toggleDMSSettingEnable", on);
	},
	setDMR: function () {
		var self = huf.DMSSettingController;
		var on = self.dmr("getDMRState") !== "Started";
		if (on)
			self.dmr("startDMR", [self.serverName, "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI"]);
		else
			self.dmr("stopDMR");
		self.ui("toggleRendererEnable", on);
	},
	// The controller has already flipped the box; the server follows it.
	share: function (kind) {
		var self = huf.DMSSettingController;
		self.dms("setShare" + kind, [String(self.dms("getShare" + kind, [true])) !== "true"]);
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
