// Glue of the photo and music browsers: browses the device's library through DeviceBrowsePlugin
// (huf.pal.DeviceBrowse, spark.js) and feeds the results to the native browser controllers
// (HUFPHOTOBROWSERCONTROLLER, HUFMUSICBROWSERCONTROLLER); their events come back here as
// huf.<Controller>.<event>(...). The grid asks for each page itself (endOfDataHandler); the music
// list is given every item.
var huf = window.huf || {};
huf.pal = huf.pal || {};

huf.browsers = {
	PAGE: 50,
	// Library containers by "view by" name (the names the top bar sends).
	containers: {
		photo: { All: "all images", Date: "all images", Folder: "local media" },
		music: { Album: "music album", Artist: "music artist", All: "all music" }
	},

	make: function (nativeName, media, viewBy, browserType, type, captionType) {
		var b = {
			nativeName: nativeName,
			media: media,
			viewBy: viewBy,
			browserType: browserType,
			type: type,
			captionType: captionType,
			id: "",
			ids: {},
			pages: {},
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
		// Shows the container of the current "view by": the counts first, then the items.
		b.open = function () {
			b.id = huf.browsers.containers[b.media][b.viewBy];
			b.ids = {};
			b.pages = {};
			b.call("setTitle", b.viewBy);
			b.call("setBrowserType", b.browserType);
			b.call("setType", b.type);
			b.call("setCaptionType", b.captionType);
			b.call("resetData");
			b.call("showTextView", "Preparing_media_files", null);
			huf.pal.DeviceBrowse.browse(b.id, 0, huf.browsers.PAGE, b.thumbsPerCall(), b.onFirstPage);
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
			if (b.browserType === "list") {
				b.call("setTotalDataLength", b.total);
				b.feed(r, 0);
				b.call("showTextView", null, null);
				for (var start = huf.browsers.PAGE; start < b.total; start += huf.browsers.PAGE)
					b.browse(start, huf.browsers.PAGE);
			} else {
				// Kept until the grid asks for it.
				b.pages[0] = r;
				b.call("showTextView", null, null);
				b.call("reloadBrowser", String(b.total), "false");
			}
		};
		b.browse = function (start, count) {
			huf.pal.DeviceBrowse.browse(b.id, start, count, b.thumbsPerCall(), function (r) {
				if (r.bThumbnailUpdate)
					b.onThumbnails(r);
				else
					b.feed(r, start);
			});
		};
		// The last item of a page ends the batch the grid waits for.
		b.feed = function (r, start) {
			var items = r.result || [];
			for (var i = 0; i < items.length; i++) {
				var m = items[i].metadata || {};
				b.ids[items[i].attributes.id] = start + i;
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
			b.call("toggleEditMode", String(on));
			b.call("setBottomBarStyle", "BottomBar");
			b.call("showHideBottomBar", on);
		};
		// In edit mode a tap checks or unchecks; otherwise b.onOpenItem(index) may open it.
		b.onClickedItemByIndex = function (index, checked) {
			if (b.editing)
				b.call("setCheckedData", index, String(checked !== "true"));
			else if (b.onOpenItem)
				b.onOpenItem(Number(index));
		};
		b.onLongClickedItemByIndex = function (index) {
			if (!b.editing)
				b.setEditing(true);
			b.call("setCheckedData", index, "true");
		};
		b.onBottomBarItemClickListener = function (action) {
			var i;
			if (action === "selAll" || action === "deSelAll") {
				for (i = 0; i < b.total; i++)
					b.call("setCheckedData", String(i), String(action === "selAll"));
			} else if (b.onAction) {
				b.onAction(action);
			}
		};
		// A device picked in the bottom bar's list (play to, save to).
		b.onBottomListViewClickListener = function (position) {
			if (b.onDevice)
				b.onDevice(Number(position));
		};
		b.onViewByClickListener = function (name) {
			if (huf.browsers.containers[b.media][name]) {
				b.viewBy = name;
				b.open();
			}
		};
		b.onTopBarItemClickListener = function (action) {
			if (action === "back" && b.editing)
				b.setEditing(false);
			else if (action === "back" && huf.pages)
				huf.pages.show("Home");
		};
		return b;
	}
};

huf.PhotoBrowserController = huf.browsers.make("HUFPHOTOBROWSERCONTROLLER", "photo", "All", "grid",
	"photo_file", "title");
huf.PhotoBrowserController.cameraBtnClicked = function () {
	if (huf.pal.SysUtil)
		huf.pal.SysUtil.capture(false, huf.PhotoBrowserController.open);
};

huf.MusicBrowserController = huf.browsers.make("HUFMUSICBROWSERCONTROLLER", "music", "Album", "grid",
	"music_folder", "album");
// Albums and artists show as a grid of covers, all songs as the album list.
huf.MusicBrowserController.onViewByClickListener = function (name) {
	var b = huf.MusicBrowserController;
	if (!huf.browsers.containers.music[name])
		return;
	b.viewBy = name;
	b.browserType = name === "All" ? "list" : "grid";
	b.captionType = name === "Artist" ? "artist" : "album";
	b.open();
};
