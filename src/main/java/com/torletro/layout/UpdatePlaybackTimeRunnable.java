/*
 * Pushes preformatted current time, duration and progress text into the player UI. Each run
 * invalidates the UI while it exists. The labels and both seek bars are left alone while
 * progressUpdateEnabled is false, which SeekBarDragListener sets when a playing video is dragged.
 */
package com.torletro.layout;

import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_02.R;

final class UpdatePlaybackTimeRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final String currentTimeText;
  final String durationText;
  final String progressText;

  UpdatePlaybackTimeRunnable(VideoPlayerController controller, String currentTimeText, String durationText, String progressText)
  {
    this.controller = controller;
    this.currentTimeText = currentTimeText;
    this.durationText = durationText;
    this.progressText = progressText;
  }

  @Override
  public final void run()
  {
    if (this.controller.playerUiView != null)
    {
      VideoPlayerController.invalidatePlayerUi(this.controller);
      if (this.controller.progressUpdateEnabled)
      {
        TextView currentView = (TextView)this.controller.playerUiView.findViewById(R.id.textViewCurrent);
        if (currentView != null)
          currentView.setText(this.currentTimeText);
        TextView durationView = (TextView)this.controller.playerUiView.findViewById(R.id.textViewDuration);
        if (durationView != null)
          durationView.setText(this.durationText);
        try
        {
          // progressText is a fraction of the whole: 0.37 with a bar maximum of 1000 sets 370. A
          // null or malformed text throws here and is only logged, after the labels were already
          // set.
          double progress = Double.valueOf(this.progressText);
          // The controller's seekBar and simpleSeekBar fields are reassigned from the layout on
          // every run.
          this.controller.seekBar = ((SeekBar)this.controller.playerUiView.findViewById(R.id.seekBar));
          this.controller.seekBar.setProgress((int)(this.controller.seekBar.getMax() * progress));
          this.controller.simpleSeekBar = ((SeekBar)this.controller.playerUiView.findViewById(R.id.simpleSeekBar));
          this.controller.simpleSeekBar.setProgress((int)(progress * this.controller.simpleSeekBar.getMax()));
        }
        catch (Exception e)
        {
          Log.e(VideoPlayerController.TAG, "Cannot setTime", e);
        }
      }
    }
  }
}
