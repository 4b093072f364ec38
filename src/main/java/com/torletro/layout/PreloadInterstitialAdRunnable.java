/*
 * Starts loading the interstitial ad ahead of time, once playback is near the point where the ad
 * is due.
 */
package com.torletro.layout;

import android.util.Log;

final class PreloadInterstitialAdRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  PreloadInterstitialAdRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    // Preloads only when all four hold: adDisabled is set, no ad is held yet, playbackStartTime is
    // nonzero, and elapsed time exceeds adTriggerDuration minus adMinPlayDuration. For example,
    // with 600000 and 30000 it preloads after 570000 ms.
    if ((this.controller.adDisabled) && (this.controller.interstitialAd == null) && (System.currentTimeMillis() - this.controller.playbackStartTime > this.controller.adTriggerDuration - this.controller.adMinPlayDuration) && (this.controller.playbackStartTime != 0L))
    {
      Log.d(VideoPlayerController.TAG, "near the point of trigger interstitial ad, preload advertisment");
      VideoPlayerController.loadInterstitialAd(this.controller);
    }
  }
}
