/*
 * Listens to interstitial ad events only to log them as warnings under this class's simple name;
 * close, load and load failure (with its error code) change no player state.
 */
package com.torletro.layout;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

final class InterstitialAdLogListener extends AdListener
{
  final VideoPlayerController controller;

  InterstitialAdLogListener(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void onAdClosed()
  {
    Log.w(getClass().getSimpleName(), "onAdClosed: ");
  }

  @Override
  public final void onAdFailedToLoad(int errorCode)
  {
    Log.w(getClass().getSimpleName(), "onAdFailedToLoad: " + errorCode);
  }

  @Override
  public final void onAdLoaded()
  {
    Log.w(getClass().getSimpleName(), "onAdLoaded: ");
  }
}
