package com.torletro.spark.audioplayer;

/**
 * The events an audio player reports to its UI.
 */
public interface onAudioPlayerListener {
  public void onPrepareNotify(String curState);

  public void onPlayCompletion(String curState);

  public void onSeekCompletion(String curState);

  public void onStatusChange(String curState);

  public void onPlayIndexChange(int playlingIndex);

  public void onPlaybackError(String errorMsg);

  public void onVolumeChange(float curVolumeRate);

  public void onMuteChange(boolean curMute);
}
