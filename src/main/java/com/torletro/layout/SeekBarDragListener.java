package com.torletro.layout;

import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.player.PlayerState;
import com.torletro.powerdvd.PDA111031_02.R;

/**
 * Seek bar listener: it reports drags to the script side and seeks local media.
 */
final class SeekBarDragListener
  implements SeekBar.OnSeekBarChangeListener
{
  final VideoPlayerController controller;

  SeekBarDragListener(VideoPlayerController paramVideoPlayerController)
  {
    this.controller = paramVideoPlayerController;
  }

  @Override
  public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
  {
    // Progress set from code, such as periodic time updates, is not treated as a seek.
    if (paramBoolean)
    {
      // Fraction of the bar being dragged to.
      double d = paramInt / this.controller.maxSeekValue;
      String[] arrayOfString = new String[2];
      arrayOfString[0] = String.valueOf(d);
      // The script side is told whether the source is a stream. Streams only report the drag and
      // never seek here.
      if (this.controller.streamingUrl)
        arrayOfString[1] = "true";
      else
        arrayOfString[1] = "false";
      this.controller.CallJSFunction("huf.pal.VideoPlayer.isSeeking", arrayOfString);
      if (!this.controller.streamingUrl)
      {
        int k = this.controller.getDuration();
        // Clamped to the range 0 to the duration. For example, a duration of 120000 and a fraction
        // of 0.25 give 30000.
        int n = Math.max(0, Math.min(k, (int)(d * k)));
        // While a seek is already in flight, only the latest target is kept and nothing new is
        // started.
        if (this.controller.isSeeking)
        {
          this.controller.pendingSeekPosition = n;
        }
        else
        {
          // Playback is paused during the drag. Progress updates stay off until the touch ends.
          if (this.controller.getCurState() == PlayerState.PLAYING)
          {
            this.controller.progressUpdateEnabled = false;
            this.controller.pauseVideo(false, true);
          }
          this.controller.seekTo(n, true);
        }
        TextView localTextView = (TextView)this.controller.playerUiView.findViewById(R.id.textViewCurrent);
        if (localTextView != null)
        {
          // For example, 3725000 gives "1:02:05" and 65000 gives "1:05".
          int m = n / 1000;
          int i = m / 60;
          int j = i / 60;
          int seconds = m % 60;
          int minutes = i % 60;
          // h:mm:ss when there are hours, otherwise m:ss
          String secondsText = seconds > 9 ? String.valueOf(seconds) : "0" + seconds;
          if (j == 0)
            localTextView.setText(minutes + ":" + secondsText);
          else
            localTextView.setText(j + ":" + (minutes > 9 ? String.valueOf(minutes) : "0" + minutes) + ":" + secondsText);
        }
      }
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar paramSeekBar)
  {
    // Clears the resume flag so a drag never inherits an earlier resume request.
    this.controller.touchReleased = false;
    this.controller.resumeAfterSeek = false;
    String[] arrayOfString = new String[2];
    arrayOfString[0] = String.valueOf(paramSeekBar.getProgress() / this.controller.maxSeekValue);
    arrayOfString[1] = "false";
    this.controller.CallJSFunction("huf.pal.VideoPlayer.startSeeking", arrayOfString);
    // Keeps the control bar on screen while the thumb is held.
    VideoPlayerController.access$10400(this.controller, true);
  }

  @Override
  public final void onStopTrackingTouch(SeekBar paramSeekBar)
  {
    String[] arrayOfString = new String[1];
    if (this.controller.streamingUrl)
      arrayOfString[0] = "true";
    else
      arrayOfString[0] = "false";
    this.controller.CallJSFunction("huf.pal.VideoPlayer.endSeeking", arrayOfString);
    // Streams do not seek. They only bring the controls back.
    if (!this.controller.streamingUrl)
    {
      int i;
      if (this.controller.getCurState() == PlayerState.PLAYBACK_COMPLETED)
        i = 1;
      else
        i = 0;
      // After playback has completed, a seek restarts play through the toggle.
      if (i != 0)
        this.controller.togglePlayPause(true);
      // Playback resumes only when it is paused, the pause button is visible, and it had not
      // completed.
      if ((this.controller.getCurState() == PlayerState.PAUSED) && (((ImageButton)this.controller.playerUiView.findViewById(R.id.ImageButtonPause)).getVisibility() == 0) && (i == 0))
      {
        this.controller.resumeAfterSeek = true;
        this.controller.playPauseVideo(false);
      }
      // Turns back on the progress updates that were switched off when the drag paused playback.
      this.controller.progressUpdateEnabled = true;
      if (this.controller.isControlBarShowUp())
        VideoPlayerController.access$10400(this.controller, false);
    }
    else
    {
      this.controller.showPlaybackControls();
    }
  }
}
