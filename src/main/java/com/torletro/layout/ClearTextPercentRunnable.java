package com.torletro.layout;

import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_02.R;

final class ClearTextPercentRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  ClearTextPercentRunnable(VideoPlayerController paramVideoPlayerController)
  {
    this.controller = paramVideoPlayerController;
  }

  @Override
  public final void run()
  {
    TextView localTextView = (TextView)this.controller.findViewById(R.id.textPercent);
    // The view may be absent from the current layout, so the text is cleared only when found.
    if (localTextView != null)
      localTextView.setText("");
  }
}
