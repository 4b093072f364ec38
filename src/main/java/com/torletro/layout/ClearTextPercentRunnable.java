/*
 * Clears the percent label when run; the view is looked up through the controller each time, and a
 * missing textPercent view is skipped.
 */
package com.torletro.layout;

import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_02.R;

final class ClearTextPercentRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  ClearTextPercentRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    TextView percentText = this.controller.findViewById(R.id.textPercent);
    if (percentText != null)
      percentText.setText("");
  }
}
