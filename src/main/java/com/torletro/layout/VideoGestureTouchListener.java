/*
 * Turns touches on the video area into seeking, volume changes or taps. A down event records the
 * start point and resets the gesture state. Move events classify the drag as horizontal or
 * vertical and, after three matching moves, call seekByDrag or changeVolumeByDrag. The up event
 * finishes a gesture or handles a plain tap. The flags, counters and coordinates are fields on the
 * controller, so they persist from one event to the next.
 */
package com.torletro.layout;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.player.PlayerState;
import com.torletro.powerdvd.PDA111031_02.R;

final class VideoGestureTouchListener
  implements View.OnTouchListener
{
  final VideoPlayerController controller;

  VideoGestureTouchListener(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event)
  {
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
    {
      this.controller.lastSeekTime = System.currentTimeMillis();
      this.controller.touchStartX = event.getX();
      this.controller.volumeTouchStartY = event.getY();
      this.controller.gestureSeeking = false;
      this.controller.gestureVolume = false;
      this.controller.seekAccumulated = 0;
      this.controller.volumeAccumulated = 0;
      this.controller.touchReleased = false;
      // Seek mode and resumeAfterSeek are reset so each touch starts a new gesture.
      VideoPlayerController.resetSeekMode(this.controller);
      this.controller.resumeAfterSeek = false;
      break;
    }
    case MotionEvent.ACTION_UP:
    {
      // Streaming sources skip the playback handling that follows a seek.
      if (!this.controller.streamingUrl)
      {
        // Read before togglePlayPause changes the state, so a video that had finished is not also
        // resumed below.
        int completed;
        if (this.controller.getCurState() == PlayerState.PLAYBACK_COMPLETED)
          completed = 1;
        else
          completed = 0;
        if (completed != 0)
          this.controller.togglePlayPause(true);
        // After a seek gesture on a paused video, the control bar is hidden if it is up.
        // Otherwise, unless the screen is locked, the seek message is hidden 200 ms later.
        if ((this.controller.getCurState() == PlayerState.PAUSED) && (this.controller.gestureSeeking))
        {
          if (this.controller.isControlBarShowUp())
            VideoPlayerController.setControlBarVisible(this.controller, false);
          else if (!this.controller.screenLocked)
            this.controller.mHandler.postDelayed(this.controller.seekMessageHideRunnable, 200L);
          if ((this.controller.playerUiView.findViewById(R.id.ImageButtonPause).getVisibility() == View.VISIBLE) && (completed == 0))
          {
            // A seek that ends exactly at the duration calls seekToStopVideo instead of resuming.
            // Otherwise resumeAfterSeek is set before playPauseVideo.
            if (this.controller.getPosition() == this.controller.getDuration())
            {
              this.controller.seekToStopVideo();
            }
            else
            {
              this.controller.resumeAfterSeek = true;
              this.controller.playPauseVideo(false);
            }
          }
        }
      }
      this.controller.touchReleased = true;
      // After a volume gesture, the volume indicator is hidden the same way, 200 ms later, unless
      // the control bar is up or the screen is locked.
      if (this.controller.gestureVolume)
      {
        if (this.controller.isControlBarShowUp())
          VideoPlayerController.setControlBarVisible(this.controller, false);
        else if (!this.controller.screenLocked)
          this.controller.mHandler.postDelayed(this.controller.volumeIndicatorHideRunnable, 200L);
      }
      // a plain tap without any gesture
      if ((!this.controller.gestureSeeking) && (!this.controller.gestureVolume))
      {
        // On a locked screen, a tap shows the unlock prompt and makes the unlock button clickable
        // instead of touching the controls.
        if (this.controller.screenLocked)
        {
          ((TextView)this.controller.findViewById(R.id.textview_lock)).setText(R.string.Tap_to_unlock);
          ((ImageView)this.controller.findViewById(R.id.img_lock)).setImageDrawable(this.controller.getResources().getDrawable(R.drawable.state_controller_unlock));
          this.controller.findViewById(R.id.btn_unlock).setClickable(true);
          this.controller.refreshUnlockButton();
          this.controller.refreshUnlockButton();
        }
        else if (this.controller.isControlBarShowUp())
        {
          // Otherwise a tap calls showPlaybackControls when the control bar is up, and shows the
          // bar when it is not.
          this.controller.showPlaybackControls();
        }
        else
        {
          VideoPlayerController.setControlBarVisible(this.controller, true);
        }
      }
      // Every release clears both gesture flags, turns progress updates back on, and resets the
      // seek delta and start position.
      this.controller.gestureSeeking = false;
      this.controller.gestureVolume = false;
      this.controller.progressUpdateEnabled = true;
      VideoPlayerController.resetSeekDelta(this.controller);
      VideoPlayerController.resetSeekStartPosition(this.controller);
      break;
    }
    case MotionEvent.ACTION_MOVE:
    {
      this.controller.touchCurrentX = event.getX();
      this.controller.volumeTouchCurrentY = event.getY();
      // Distances are measured from the down point, not from the previous move, so the ratio
      // reflects the whole drag so far.
      float dx = Math.abs(this.controller.touchCurrentX - this.controller.touchStartX);
      float dy = Math.abs(this.controller.volumeTouchCurrentY - this.controller.volumeTouchStartY);
      // ratio stays -1 when there is no horizontal movement, which fails every ratio test. The
      // explicit zero checks cover pure horizontal or vertical drags beyond 10 pixels.
      float ratio = -1.0F;
      if (dx > 0.0F)
        ratio = dy / dx;
      // a direction is taken after three consecutive moves along it
      if ((((ratio <= 0.5F) && (ratio > 0.0F)) || ((dy == 0.0F) && (dx > 10.0F))) && (this.controller.seekAccumulated < 3) && (!this.controller.gestureSeeking))
      {
        // A move with dy at most half of dx counts as horizontal. For example, dx 40 and dy 10
        // give 0.25. Only the counter advances until it reaches 3.
        this.controller.seekAccumulated = this.controller.seekAccumulated + 1;
        break;
      }
      // Once seeking is chosen, it stays chosen until release. Streaming sources never enter it,
      // so their horizontal drags do nothing.
      if ((((this.controller.seekAccumulated == 3) && (!this.controller.gestureVolume)) || (this.controller.gestureSeeking)) && (!this.controller.streamingUrl))
      {
        this.controller.gestureSeeking = true;
        // Both counters are cleared on every gesture step. While a gesture is active, the counting
        // tests are skipped.
        this.controller.seekAccumulated = 0;
        this.controller.volumeAccumulated = 0;
        VideoPlayerController.seekByDrag(this.controller);
        break;
      }
      // A move with dy at least twice dx counts as vertical. For example, dx 5 and dy 60 give 12.
      // Ratios between 0.5 and 2 advance neither counter.
      if (((ratio >= 2.0F) || ((dx == 0.0F) && (dy > 10.0F))) && (this.controller.volumeAccumulated < 3) && (!this.controller.gestureVolume))
      {
        this.controller.volumeAccumulated = this.controller.volumeAccumulated + 1;
        break;
      }
      // Volume is chosen after three vertical moves when seeking is not active, and stays chosen
      // until release.
      if (((this.controller.volumeAccumulated == 3) && (!this.controller.gestureSeeking)) || (this.controller.gestureVolume))
      {
        this.controller.gestureVolume = true;
        this.controller.seekAccumulated = 0;
        this.controller.volumeAccumulated = 0;
        VideoPlayerController.changeVolumeByDrag(this.controller);
      }
      break;
    }
    default:
      break;
    }
    // Returning true for the down event is what lets this listener receive the following move and
    // up events.
    return true;
  }
}
