/*
 * Decides how a requested video starts once the storage permission result arrives. A grant posts a
 * PlayVideoRunnable built from the stored item fields to the controller's handler. A denial plays
 * as well, unless the user chose never to ask again and storage is still missing; then the
 * controller calls setKeepPlaying, registers the task as its activity-result listener, and shows a
 * go-to-settings dialog whose action posts the same task.
 */
package com.torletro.layout;

import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.Permission;

/**
 * Permission callback whose every path ends with a PlayVideoRunnable for the given item, either
 * posted or handed on.
 */
final class PlayVideoPermissionCallback
  implements PermissionCallback
{
  final VideoPlayerController controller;
  final String videoId;
  final String info;
  final String videoTitle;
  final int seekTimeMs;
  final String charset;
  final String videoSize;

  PlayVideoPermissionCallback(VideoPlayerController controller, String videoId, String info, String videoTitle, int seekTimeMs, String charset, String videoSize)
  {
    this.controller = controller;
    this.videoId = videoId;
    this.info = info;
    this.videoTitle = videoTitle;
    this.seekTimeMs = seekTimeMs;
    this.charset = charset;
    this.videoSize = videoSize;
  }

  @Override
  public final void onPermissionGranted()
  {
    this.controller.mHandler.post(new PlayVideoRunnable(this.controller, this.videoId, this.info, this.videoTitle, this.seekTimeMs, this.charset, this.videoSize));
  }

  @Override
  public final void onPermissionDenied(boolean neverAskAgain)
  {
    PlayVideoRunnable task = new PlayVideoRunnable(this.controller, this.videoId, this.info, this.videoTitle, this.seekTimeMs, this.charset, this.videoSize);
    // Storage is checked again here, so a denial while storage is already held still falls through
    // to posting the task.
    boolean hasStorage = PermissionHelper.hasPermission(Permission.STORAGE, this.controller);
    if ((neverAskAgain) && (!hasStorage))
    {
      VideoPlayerController.setKeepPlaying(this.controller);
      this.controller.setOnActivityResultListener(task);
      this.controller.showGoToSettingsDialog(Permission.STORAGE, new PostPlayVideoRunnable(this, task));
      return;
    }
    this.controller.mHandler.post(task);
  }
}
