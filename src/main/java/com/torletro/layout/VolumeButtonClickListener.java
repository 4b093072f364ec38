/*
 * Opens the system volume panel for the music stream on click. ADJUST_SAME leaves the level
 * unchanged, and FLAG_SHOW_UI makes the panel appear.
 */
package com.torletro.layout;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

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
    ((AudioManager)this.controller.getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
  }
}
