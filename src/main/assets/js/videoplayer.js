// The video player's page: it drives the host (HUFVIDEOCONTROLLER) through its playlist. The
// page parameter is {mediaResource, singlePlayback} for a video the player was given, or
// {playlist: [paths], index}. A video with a saved position is offered on the resume page first.
// A renderer's video is driven through the pipe that HUFPIPECONTROLLER names: its first message names
// the pipe that takes the player's state back to the main page (HUFPIPEMANAGER).
// The host calls huf.pal.VideoPlayer.<event>(...) here.
var huf = window.huf || {};
huf.pal = huf.pal || {};

huf.pal.VideoPlayer = {
	list: [],
	index: 0,
	url: null,
	duration: 0,
	position: 0,
	playing: false,
	seeking: false,
	resumeAt: 0,
	timer: null,
	status: "",
	reply: null,

	ctl: function (method) {
		return huf.callNative("HUFVIDEOCONTROLLER", method, Array.prototype.slice.call(arguments, 1));
	},
	// "m:ss", or "h:mm:ss" from an hour on.
	time: function (ms) {
		var s = Math.floor(ms / 1000), m = Math.floor(s / 60), h = Math.floor(m / 60);
		var two = function (n) { return (n < 10 ? "0" : "") + n; };
		return h > 0 ? h + ":" + two(m % 60) + ":" + two(s % 60) : m + ":" + two(s % 60);
	},
	title: function (url) {
		return url.substring(url.lastIndexOf("/") + 1);
	},

	start: function () {
		var param = JSON.parse(huf.getPageParam() || "{}");
		this.list = param.playlist || (param.mediaResource ? [param.mediaResource] : []);
		this.ctl("updateVideoCount", this.list.length);
		var pipe = huf.callNative("HUFPIPECONTROLLER", "getVideoPipeId", []);
		if (Number(pipe) >= 0)
			huf.callNative("HUFPIPEMANAGER", "read", [pipe, "huf.pal.VideoPlayer.onPipe"]);
		if (this.list.length > 0)
			this.open(param.index || 0);
	},
	// The renderer's commands act as the buttons do; Stop closes the player.
	onPipe: function (pipeId, data) {
		var self = huf.pal.VideoPlayer, d = JSON.parse(data);
		if (d.reply)
			self.reply = d.reply;
		if (d.command === "Play" && !self.playing)
			self.ctl("playPauseVideo");
		else if (d.command === "Pause")
			self.ctl("pauseVideo");
		else if (d.command === "Seek")
			self.ctl("seekTo", d.position);
		else if (d.command === "Stop")
			self.Stop();
	},
	// The player's status, and the position and duration (ms) of its last tick, to the renderer.
	report: function () {
		if (this.reply)
			huf.callNative("HUFPIPEMANAGER", "write", [this.reply,
				JSON.stringify({state: this.status, position: this.position, duration: this.duration})]);
	},
	// Opens the i'th video, from its saved position when the user wants it.
	open: function (i) {
		this.index = i;
		this.url = this.list[i];
		this.duration = this.position = 0;
		this.resumeAt = Number(huf.callNative("HUFPREFERENCESVIDEO", "getResumePoint", [this.url]));
		if (this.resumeAt > 0)
			this.ctl("showResumePage", this.title(this.url), this.time(this.resumeAt), this.url);
		else
			this.play(0);
	},
	play: function (seekMs) {
		this.ctl("playVideo", String(this.index), this.url, "", seekMs, "true", "true", "", "");
	},
	saveResume: function (position) {
		if (this.url && this.duration > 0)
			this.ctl("saveResumeInfo", this.url, this.duration, position);
	},
	tick: function () {
		var self = huf.pal.VideoPlayer;
		self.position = Number(self.ctl("getPosition"));
		self.duration = Number(self.ctl("getDuration"));
		if (!self.seeking)
			self.ctl("setTime", self.time(self.position), self.time(self.duration),
					String(self.duration > 0 ? self.position / self.duration : 0));
		self.report();
	},

	// The resume page's buttons: true resumes at the saved position, false starts over.
	onResumePageCallback: function (resume) {
		this.play(String(resume) == "true" ? this.resumeAt : 0);
	},
	onPrepared: function (duration) {
		this.duration = Number(duration);
		this.ctl("playPauseVideo");
		if (this.timer === null)
			this.timer = setInterval(this.tick, 500);
	},
	// While the user seeks (the bar or a drag) the player pauses, and the button keeps showing
	// Pause, so that the player plays on when the seek ends.
	onStatusChanged: function (status) {
		this.status = status;
		this.playing = status == "PLAYING";
		if (!this.seeking && this.ctl("isGestureSeeking") != "true")
			this.ctl("togglePlayPause", !this.playing);
		if (status == "PAUSED" || status == "STOPPED")
			this.saveResume(this.position);
		this.report();
	},
	// The video ended: it starts from the beginning next time, and the next one plays; a
	// renderer's video closes the player.
	onCompletion: function () {
		this.saveResume(0);
		if (this.index + 1 < this.list.length)
			this.Next(1, "false");
		else if (this.reply)
			this.ctl("onBackPressed");
		else
			this.ctl("togglePlayPause", true);
	},
	// The video could not be opened or played: the user is told, and the player closes.
	onError: function (code) {
		this.ctl("showToast", "Cannot play " + this.title(this.url || "") + " (" + code + ")", 1, 0, 0);
		this.ctl("onBackPressed");
	},
	onSeekCompleted: function () {
	},
	onVolumeKeyEvent: function () {
		this.ctl("setVolume", this.ctl("getVolumeLevel"));
	},
	onVolumeChange: function () {
	},

	// The controls' buttons.
	PlayPause: function () {
		if (this.playing)
			this.ctl("pauseVideo");
		else
			this.ctl("playPauseVideo");
	},
	// step: -1 the previous video, 1 the next; nothing beyond the list's ends.
	Next: function (step, byUser) {
		var i = this.index + Number(step);
		if (i < 0 || i >= this.list.length)
			return;
		this.saveResume(this.position);
		this.open(i);
	},
	Stop: function () {
		this.saveResume(this.position);
		this.ctl("stopVideo");
		this.ctl("onBackPressed");
	},
	// Dragging the seek bar: the host seeks local files itself, a stream once the drag ends.
	startSeeking: function (fraction, streaming) {
		this.seeking = true;
	},
	isSeeking: function (fraction, streaming) {
		this.seekFraction = Number(fraction);
	},
	endSeeking: function (streaming) {
		this.seeking = false;
		if (String(streaming) == "true")
			this.ctl("seekTo", Math.round(this.seekFraction * this.duration));
	}
};

window.addEventListener("load", function () {
	if (window.HUFBRIDGE)
		huf.pal.VideoPlayer.start();
});
