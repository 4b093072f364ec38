/*
 * Refreshes the volume button icon from the controller's current volume level on every received
 * broadcast; the intent is not inspected, so the registration decides what triggers it.
 */
package com.torletro.layout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class RingerModeChangedReceiver extends BroadcastReceiver
{
  final VideoPlayerController controller;

  RingerModeChangedReceiver(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void onReceive(Context context, Intent intent)
  {
    this.controller.setVolumeIcon(this.controller.volumeButton, this.controller.getVolumeLevel());
  }
}
