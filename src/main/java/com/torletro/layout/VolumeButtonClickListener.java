package com.torletro.layout;

import android.media.AudioManager;
import android.view.View;

/**
 * Click handler that shows the system volume panel.
 */
final class VolumeButtonClickListener
  implements View.OnClickListener
{
  final VideoPlayerController controller;

  VolumeButtonClickListener(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void onClick(View view)
  {
    ((AudioManager)this.controller.getSystemService("audio")).adjustStreamVolume(3, 0, 1);
  }
}
