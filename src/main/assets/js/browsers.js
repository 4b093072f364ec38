// Glue of the photo and music browsers: browses the device's library through DeviceBrowsePlugin
// (huf.pal.DeviceBrowse, spark.js) and feeds the results to the native browser controllers
// (HUFPHOTOBROWSERCONTROLLER, HUFMUSICBROWSERCONTROLLER); their events come back here as
// huf.<Controller>.<event>(...). The grid asks for each page itself (endOfDataHandler); the music
// list is given every item.
var huf = window.huf || {};
huf.pal = huf.pal || {};

huf.browsers = {
	PAGE: 50,

	// views: "view by" name (as the top bar sends it) -> [library container, browser type, grid type];
	// inside: how a container opened from the view is shown.
	make: function (nativeName, views, view, inside) {
		var b = {
			nativeName: nativeName,
			views: views,
			view: view,
			inside: inside,
			id: "",
			browserType: "grid",
			items: [],
			ids: {},
			pages: {},
			checked: {},
			editing: false,
			total: 0
		};
		b.call = function (method) {
			try {
				return huf.callNative(b.nativeName, method, Array.prototype.slice.call(arguments, 1));
			} catch (e) {
				console.log(e);
				return null;
			}
		};
		// Shows the current "view by".
		b.open = function () {
			var v = b.views[b.view];
			b.call("setTitle", b.view);
			b.load(v[0], v[1], v[2]);
		};
		// Shows a container: its count first, then its items.
		b.load = function (id, browserType, type) {
			b.id = id;
			b.browserType = browserType;
			b.type = type;
			b.items = [];
			b.ids = {};
			b.pages = {};
			b.checked = {};
			b.call("setBrowserType", browserType);
			b.call("setType", type);
			b.call("setCaptionType", "title");
			// The message hides the list, which stops it; resetData then starts it empty.
			b.call("showTextView", "Preparing_media_files", null);
			b.call("resetData");
			// An answer to an earlier load (a view left before it came) is dropped.
			var gen = b.gen = (b.gen || 0) + 1;
			huf.pal.DeviceBrowse.browse(id, 0, huf.browsers.PAGE, b.thumbsPerCall(), function (r) {
				if (gen === b.gen)
					b.onFirstPage(r);
			});
		};
		// The grid takes an item's thumbnail only once it holds the item, so its pages come with
		// their thumbnails; the list's follow in later answers (replaceData).
		b.thumbsPerCall = function () {
			return b.browserType === "list" ? huf.browsers.PAGE : 0;
		};
		b.onFirstPage = function (r) {
			if (r.bThumbnailUpdate)
				return b.onThumbnails(r);
			b.total = Number(r.totalMatches) || 0;
			if (b.total === 0) {
				b.call("showTextView", "there_are_no_media_items", null);
				return;
			}
			b.remember(r, 0);
			b.call("showTextView", null, null);
			if (b.browserType === "list") {
				if (b.batch)
					b.call("reloadBrowser", String(b.total), "false");
				b.call("setTotalDataLength", b.total);
				b.feed(r, 0);
				for (var start = huf.browsers.PAGE; start < b.total; start += huf.browsers.PAGE)
					b.browse(start, huf.browsers.PAGE);
			} else {
				// Kept until the grid asks for it.
				b.pages[0] = r;
				b.call("reloadBrowser", String(b.total), "false");
			}
		};
		b.browse = function (start, count) {
			var gen = b.gen;
			huf.pal.DeviceBrowse.browse(b.id, start, count, b.thumbsPerCall(), function (r) {
				if (gen !== b.gen)
					return;
				if (r.bThumbnailUpdate)
					return b.onThumbnails(r);
				b.remember(r, start);
				b.feed(r, start);
			});
		};
		b.remember = function (r, start) {
			(r.result || []).forEach(function (item, i) {
				b.items[start + i] = item;
				b.ids[item.attributes.id] = start + i;
			});
		};
		// The last item of a page ends the batch the grid waits for.
		b.feed = function (r, start) {
			var items = r.result || [];
			if (b.batch) {
				if (items.length)
					b.call("addData", false, start, JSON.stringify(items.map(b.batch)));
				return;
			}
			for (var i = 0; i < items.length; i++) {
				var m = items[i].metadata || {};
				b.call("addData", i === items.length - 1, m.albumArtURI || "", m.title || "",
					m.album || "", m.artist || "");
			}
		};
		b.onThumbnails = function (r) {
			(r.result || []).forEach(function (item) {
				var m = item.metadata || {};
				var index = b.ids[item.attributes.id];
				if (index !== undefined && m.albumArtURI)
					b.call("replaceData", String(index), m.albumArtURI, m.album || "", m.title || "");
			});
		};
		b.endOfDataHandler = function (start, end) {
			start = Number(start);
			var page = b.pages[start];
			if (page) {
				delete b.pages[start];
				b.feed(page, start);
			} else {
				b.browse(start, Math.min(Number(end), b.total) - start);
			}
		};
		b.setEditing = function (on) {
			b.editing = on;
			b.checked = {};
			b.call("toggleEditMode", String(on));
			b.call("setBottomBarStyle", "BottomBar");
			b.call("showHideBottomBar", on);
		};
		// In edit mode a tap checks or unchecks; otherwise a container opens and an item goes to
		// b.onOpenItem(index, item) when the page sets it (the players).
		b.onClickedItemByIndex = function (index, checked) {
			var item = b.items[Number(index)];
			if (b.editing)
				b.check(index, checked !== "true");
			else if (b.onOpen && b.onOpen(Number(index), item))
				return;
			else if (item && item.type === "container")
				b.load(item.attributes.id, b.inside[0], b.inside[1]);
			else if (b.onOpenItem)
				b.onOpenItem(Number(index), item);
		};
		b.onLongClickedItemByIndex = function (index) {
			if (!b.editing)
				b.setEditing(true);
			b.check(index, true);
		};
		b.check = function (index, on) {
			b.checked[index] = on;
			b.call("setCheckedData", String(index), String(on));
		};
		// The checked media (not containers) the page holds.
		b.checkedItems = function () {
			return Object.keys(b.checked).filter(function (i) {
				return b.checked[i] && b.items[i] && b.items[i].type !== "container";
			}).map(function (i) {
				return b.items[i];
			});
		};
		b.res = function (item) {
			var res = (item.metadata || {}).res || {};
			return res[0] || res;
		};
		// The bottom bar's actions on the checked items (play to is huf.playTo's, in dmc.js).
		b.onAction = function (action) {
			var items = b.checkedItems(), ids = items.map(function (item) { return item.attributes.id; });
			b.onPick = null;
			if (items.length === 0)
				return;
			if (action === "delete") {
				// The library deletes the listed media under an id below its containers (an "all"
				// container itself takes none): the first item's serves.
				huf.pal.DeviceBrowse.destroyObject(ids[0], ids, function () {
					b.setEditing(false);
					b.load(b.id, b.browserType, b.type);
				});
			} else if (action === "shareTo") {
				b.sendTo(items);
			} else if (action === "addPL") {
				b.addToPlaylist(ids);
			}
		};
		// Shows names in the bottom bar's list; the one picked goes to done(position).
		b.pick = function (names, done) {
			b.onPick = done;
			b.call("setBottomListDataProvider", JSON.stringify(names));
			b.call("setDomVisibility", "this.doms.bottomDevice", true);
		};
		b.sendTo = function (items) {
			var types = items.map(function (item) { return b.res(item).mimetype || ""; });
			var mime = types.every(function (t) { return t === types[0]; }) ? types[0] : types[0].split("/")[0] + "/*";
			huf.pal.DeviceBrowse.getSendToList(mime, items.length, function (r) {
				var apps = r.launchables || [];
				b.pick(apps.map(function (app) { return app.label; }), function (i) {
					huf.pal.DeviceBrowse.startSendTo(apps[i].packageName, apps[i].className, mime,
						items.map(function (item) { return b.res(item).localurl; }));
				});
			});
		};
		// The playlists of the library's media type, and a new one named by the user.
		b.addToPlaylist = function (ids) {
			var root = b.views[b.view][0].replace(/_(all|localmedia).*$/, "_playlist");
			huf.pal.DeviceBrowse.browse(root, 0, huf.browsers.PAGE, 0, function (r) {
				var lists = r.result || [];
				b.pick(lists.map(function (pl) { return pl.metadata.title; }).concat(["New playlist"]), function (i) {
					var name = lists[i] ? null : window.prompt("Playlist name", "");
					if (lists[i])
						huf.pal.DeviceBrowse.createObject(lists[i].attributes.id, ids, function () {});
					else if (name)
						huf.pal.DeviceBrowse.createObject(root, [name], function (made) {
							if ((made.result || [])[0])
								huf.pal.DeviceBrowse.createObject(made.result[0].attributes.id, ids, function () {});
						});
				});
			});
		};
		b.onBottomBarItemClickListener = function (action) {
			var i;
			if (action === "selAll" || action === "deSelAll") {
				for (i = 0; i < b.total; i++)
					b.check(i, action === "selAll");
			} else if (action === "playTo") {
				b.onPick = null;
				huf.playTo.start(b);
			} else if (b.onAction) {
				b.onAction(action);
			}
		};
		// A pick in the bottom bar's list: a send-to target or playlist (b.pick), or a device (play to, save to).
		b.onBottomListViewClickListener = function (position) {
			var pick = b.onPick;
			b.onPick = null;
			if (pick)
				pick(Number(position));
			else if (b.onDevice)
				b.onDevice(Number(position));
		};
		b.onViewByClickListener = function (name) {
			if (b.views[name]) {
				b.view = name;
				b.open();
			}
		};
		b.onTopBarItemClickListener = function (action) {
			huf.browsers.onTopBar(b, action);
		};
		return b;
	},
	onTopBar: function (b, action) {
		if (action === "back" && b.editing)
			b.setEditing(false);
		else if (action === "back" && b.id !== b.views[b.view][0])
			b.open();
		else if (action === "back" && huf.pages)
			huf.pages.show("Home");
	}
};

huf.PhotoBrowserController = huf.browsers.make("HUFPHOTOBROWSERCONTROLLER", {
	All: ["id_medialibrary_image_all", "grid", "photo_file"],
	Date: ["id_medialibrary_image_all", "grid", "photo_file"],
	Folder: ["id_medialibrary_image_localmedia", "grid", "photo_folder"]
}, "All", ["grid", "photo_file"]);
huf.PhotoBrowserController.cameraBtnClicked = function () {
	if (huf.pal.SysUtil)
		huf.pal.SysUtil.capture(false, huf.PhotoBrowserController.open);
};

// Albums and artists show as a grid of covers, their songs and all songs as the album list.
huf.MusicBrowserController = huf.browsers.make("HUFMUSICBROWSERCONTROLLER", {
	Album: ["id_medialibrary_music_localmedia_album", "grid", "music_folder"],
	Artist: ["id_medialibrary_music_localmedia_artist", "grid", "music_folder"],
	All: ["id_medialibrary_music_localmedia_all", "list", "music_file"]
}, "Album", ["list", "music_file"]);
// Its control bar, which leaving hides, shows while the music player has a list.
huf.MusicBrowserController.shown = function () {
	huf.MusicBrowserController.call("setMusicControlBarVisible", String(!!huf.MusicPlayerController && huf.MusicPlayerController.items.length > 0));
};

// The video page is the newer browser (browser.ContentBrowser): it takes a batch of items as JSON
// (addData(editable, start, items)), shows the grid or the list, keeps the last played video and
// folder in the layout manager, and its top bar's arrow switches between this device and the cloud.
huf.VideoBrowserController = huf.browsers.make("HUFVIDEOBROWSERCONTROLLER", {
	All: ["id_medialibrary_video_all", "grid", "video_file"],
	Folder: ["id_medialibrary_video_localmedia", "grid", "video_folder"],
	AllList: ["id_medialibrary_video_all", "list", "video_file"],
	FolderList: ["id_medialibrary_video_localmedia", "list", "video_folder"]
}, "All", ["grid", "video_file"]);
huf.VideoBrowserController.batch = function (item) {
	var m = item.metadata || {};
	var res = (m.res && m.res[0]) || m.res || {};
	return { title: m.title || "", thumbPath: m.albumArtURI || "", filePath: res.filepath || res.url || "" };
};
// Opening a video or a folder is remembered, so the list goes back to it.
huf.VideoBrowserController.onOpen = function (index, item) {
	huf.VideoBrowserController.call(item && item.type === "container" ? "setLastVideoFolderIndex" : "setLastPlaybackIndex", index);
};
huf.VideoBrowserController.onTopBarItemClickListener = function (action) {
	var b = huf.VideoBrowserController;
	if (action !== "arrow")
		return huf.browsers.onTopBar(b, action);
	if (b.call("getMediaSourceName") === "Local") {
		b.call("gotoCLCloud");
		b.call("changeArrow", false);
		b.call("doRefresh");
		// Nothing of the cloud is reached without a signed-in service.
		b.call("showTextView", "there_are_no_media_items", null);
	} else {
		b.call("gotoLocalDevice");
		b.call("changeArrow", true);
		b.open();
	}
};
