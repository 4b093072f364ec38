/*
 * Turns drags on the seek bar into script notifications and, for non-streaming sources, player
 * seeks. Starting a drag reports startSeeking and shows the control bar. Each user move reports
 * isSeeking, then seeks or parks the target and writes the new time. Release reports endSeeking
 * and may call togglePlayPause or playPauseVideo. progressUpdateEnabled is cleared when a playing
 * video is dragged and set again on release, so UpdatePlaybackTimeRunnable leaves the bar alone
 * meanwhile.
 */
package com.torletro.layout;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.player.PlayerState;
import com.torletro.powerdvd.PDA111031_02.R;

final class SeekBarDragListener
  implements SeekBar.OnSeekBarChangeListener
{
  final VideoPlayerController controller;

  SeekBarDragListener(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Only user drags act here. Progress set from code, such as by UpdatePlaybackTimeRunnable,
    // arrives with fromUser false.
    if (fromUser)
    {
      // The fraction sent to the script and used for the seek is progress divided by maxSeekValue.
      double fraction = progress / this.controller.maxSeekValue;
      String[] args = new String[2];
      args[0] = String.valueOf(fraction);
      if (this.controller.streamingUrl)
        args[1] = "true";
      else
        args[1] = "false";
      this.controller.CallJSFunction("huf.pal.VideoPlayer.isSeeking", args);
      // Streaming sources are only reported to the script. Seeking in the player happens below
      // just for other sources.
      if (!this.controller.streamingUrl)
      {
        int duration = this.controller.getDuration();
        // The target is clamped to 0..duration. With fraction 0.25 and duration 120000 ms, it is
        // 30000.
        int position = Math.max(0, Math.min(duration, (int)(fraction * duration)));
        // While an earlier seek is still running, the target is parked in pendingSeekPosition
        // instead of starting another seek.
        if (this.controller.isSeeking)
        {
          this.controller.pendingSeekPosition = position;
        }
        else
        {
          // A playing video is paused before seeking, and progress updates are switched off so
          // timed updates do not move the thumb.
          if (this.controller.getCurState() == PlayerState.PLAYING)
          {
            this.controller.progressUpdateEnabled = false;
            this.controller.pauseVideo(false, true);
          }
          this.controller.seekTo(position, true);
        }
        // The label is written from the drag position because timed updates may be off. For
        // example, 3725000 ms shows 1:02:05 and 65000 ms shows 1:05.
        TextView currentView = (TextView)this.controller.playerUiView.findViewById(R.id.textViewCurrent);
        if (currentView != null)
        {
          int totalSeconds = position / 1000;
          int totalMinutes = totalSeconds / 60;
          int hours = totalMinutes / 60;
          int seconds = totalSeconds % 60;
          int minutes = totalMinutes % 60;
          // h:mm:ss when there are hours, otherwise m:ss
          String secondsText = seconds > 9 ? String.valueOf(seconds) : "0" + seconds;
          if (hours == 0)
            currentView.setText(minutes + ":" + secondsText);
          else
            currentView.setText(hours + ":" + (minutes > 9 ? String.valueOf(minutes) : "0" + minutes) + ":" + secondsText);
        }
      }
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar)
  {
    // Both flags are cleared so the new drag starts without a pending resume.
    this.controller.touchReleased = false;
    this.controller.resumeAfterSeek = false;
    String[] args = new String[2];
    // The start position goes to the script as a fraction with "false" as the second argument.
    // isSeeking and endSeeking pass the streaming flag there instead.
    args[0] = String.valueOf(seekBar.getProgress() / this.controller.maxSeekValue);
    args[1] = "false";
    this.controller.CallJSFunction("huf.pal.VideoPlayer.startSeeking", args);
    VideoPlayerController.setControlBarVisible(this.controller, true);
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar)
  {
    String[] args = new String[1];
    if (this.controller.streamingUrl)
      args[0] = "true";
    else
      args[0] = "false";
    this.controller.CallJSFunction("huf.pal.VideoPlayer.endSeeking", args);
    if (!this.controller.streamingUrl)
    {
      int completed;
      // The completed state is read before togglePlayPause can change it, so a finished video
      // skips the resume step below.
      if (this.controller.getCurState() == PlayerState.PLAYBACK_COMPLETED)
        completed = 1;
      else
        completed = 0;
      if (completed != 0)
        this.controller.togglePlayPause(true);
      // A paused video with the pause button visible gets resumeAfterSeek set, then playPauseVideo
      // is called with false.
      if ((this.controller.getCurState() == PlayerState.PAUSED) && (this.controller.playerUiView.findViewById(R.id.ImageButtonPause).getVisibility() == View.VISIBLE) && (completed == 0))
      {
        this.controller.resumeAfterSeek = true;
        this.controller.playPauseVideo(false);
      }
      this.controller.progressUpdateEnabled = true;
      // The control bar shown when the drag started is hidden again.
      if (this.controller.isControlBarShowUp())
        VideoPlayerController.setControlBarVisible(this.controller, false);
    }
    else
    {
      // Streaming sources skip the local playback logic and only call showPlaybackControls.
      this.controller.showPlaybackControls();
    }
  }
}
