package com.torletro.layout;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.player.PlayerState;
import com.torletro.powerdvd.PDA111031_02.R;

/**
 * Touch handler for the video surface. It tells a tap from a horizontal seek gesture and from a
 * vertical gesture.
 */
final class VideoPlayerController$16
  implements View.OnTouchListener
{
  final VideoPlayerController controller;

  VideoPlayerController$16(VideoPlayerController paramVideoPlayerController)
  {
    this.controller = paramVideoPlayerController;
  }

  @Override
  public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
  {
    switch (paramMotionEvent.getAction())
    {
    // ACTION_DOWN records the start point and clears all gesture state. A new touch never carries
    // over an earlier direction.
    case 0:
    {
      this.controller.touchDownTime = System.currentTimeMillis();
      this.controller.touchDownX = paramMotionEvent.getX();
      this.controller.touchDownY = paramMotionEvent.getY();
      this.controller.horizontalGesture = false;
      this.controller.verticalGesture = false;
      this.controller.horizontalMoveCount = 0;
      this.controller.verticalMoveCount = 0;
      this.controller.touchReleased = false;
      VideoPlayerController.resetGestureState(this.controller);
      this.controller.resumeAfterSeek = false;
      break;
    }
    // ACTION_UP.
    case 1:
    {
      // Finishing a seek only applies to local media, because horizontal gestures never start on
      // streams.
      if (!this.controller.streamingUrl)
      {
        int i;
        if (this.controller.getCurState() == PlayerState.PLAYBACK_COMPLETED)
          i = 1;
        else
          i = 0;
        if (i != 0)
          this.controller.togglePlayPause(true);
        // After a horizontal seek, the control bar is released, or the seek bar animation is
        // scheduled if the screen is unlocked.
        if ((this.controller.getCurState() == PlayerState.PAUSED) && (this.controller.horizontalGesture))
        {
          if (this.controller.isControlBarShowUp())
            VideoPlayerController.holdControlBar(this.controller, false);
          else if (!this.controller.screenLocked)
            this.controller.mHandler.postDelayed(this.controller.PlaySeekBarAnimationRunnable, 200L);
          if ((((ImageButton)this.controller.playerUiView.findViewById(R.id.ImageButtonPause)).getVisibility() == 0) && (i == 0))
          {
            // A seek that landed exactly on the end stops the video instead of resuming it.
            if (this.controller.currentPosition == this.controller.getDuration())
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
      // These steps run after every release, whatever the gesture was.
      this.controller.touchReleased = true;
      if (this.controller.verticalGesture)
      {
        if (this.controller.isControlBarShowUp())
          VideoPlayerController.holdControlBar(this.controller, false);
        else if (!this.controller.screenLocked)
          this.controller.mHandler.postDelayed(this.controller.verticalGestureRunnable, 200L);
      }
      // a plain tap without any gesture
      if ((!this.controller.horizontalGesture) && (!this.controller.verticalGesture))
      {
        // While the screen is locked, a tap only offers the unlock button and then schedules its
        // hint to hide.
        if (this.controller.screenLocked)
        {
          ((TextView)this.controller.findViewById(R.id.textview_lock)).setText(R.string.Tap_to_unlock);
          ((ImageView)this.controller.findViewById(R.id.img_lock)).setImageDrawable(this.controller.getResources().getDrawable(R.drawable.state_controller_unlock));
          ((LinearLayout)this.controller.findViewById(R.id.btn_unlock)).setClickable(true);
          this.controller.showUnlockButton();
          VideoPlayerController.scheduleLockHintHide(this.controller);
        }
        else if (this.controller.isPlaybackControlsShown())
        {
          this.controller.showPlaybackControls();
        }
        else
        {
          VideoPlayerController.togglePlaybackControls(this.controller);
        }
      }
      // Both direction flags are cleared, so the next touch starts undecided.
      this.controller.horizontalGesture = false;
      this.controller.verticalGesture = false;
      // Progress updates are re-enabled even when no gesture ran.
      this.controller.progressUpdateEnabled = true;
      VideoPlayerController.endGesture(this.controller);
      VideoPlayerController.resetGestureUi(this.controller);
      break;
    }
    // ACTION_MOVE.
    case 2:
    {
      this.controller.touchMoveX = paramMotionEvent.getX();
      this.controller.touchMoveY = paramMotionEvent.getY();
      float f1 = Math.abs(this.controller.touchMoveX - this.controller.touchDownX);
      float f2 = Math.abs(this.controller.touchMoveY - this.controller.touchDownY);
      // The ratio is dy/dx, or -1 when there is no horizontal travel. For example, dx 40 and dy 10
      // give 0.25, which counts as horizontal.
      float f3 = -1.0F;
      if (f1 > 0.0F)
        f3 = f2 / f1;
      // a direction is taken after three consecutive moves along it
      if ((((f3 <= 0.5F) && (f3 > 0.0F)) || ((f2 == 0.0F) && (f1 > 10.0F))) && (this.controller.horizontalMoveCount < 3) && (!this.controller.horizontalGesture))
      {
        // Each qualifying move only counts. The move after the third starts the gesture, whichever
        // way it goes.
        this.controller.horizontalMoveCount = this.controller.horizontalMoveCount + 1;
        break;
      }
      // A direction is never started while the other is already locked. On streams, a horizontal
      // count falls through to the vertical checks.
      if ((((this.controller.horizontalMoveCount == 3) && (!this.controller.verticalGesture)) || (this.controller.horizontalGesture)) && (!this.controller.streamingUrl))
      {
        this.controller.horizontalGesture = true;
        this.controller.horizontalMoveCount = 0;
        this.controller.verticalMoveCount = 0;
        VideoPlayerController.startHorizontalGesture(this.controller);
        break;
      }
      // Vertical means a ratio of 2 or more, or more than 10 pixels of purely vertical travel.
      if (((f3 >= 2.0F) || ((f1 == 0.0F) && (f2 > 10.0F))) && (this.controller.verticalMoveCount < 3) && (!this.controller.verticalGesture))
      {
        this.controller.verticalMoveCount = this.controller.verticalMoveCount + 1;
        break;
      }
      if (((this.controller.verticalMoveCount == 3) && (!this.controller.horizontalGesture)) || (this.controller.verticalGesture))
      {
        this.controller.verticalGesture = true;
        this.controller.horizontalMoveCount = 0;
        this.controller.verticalMoveCount = 0;
        VideoPlayerController.startVerticalGesture(this.controller);
      }
      break;
    }
    default:
      break;
    }
    return true;
  }
}
