package com.torletro.layout;

import android.os.Handler;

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
  final String title;
  final String path;
  final String uri;
  final int position;
  final String tag;
  final String extra;

  PlayVideoPermissionCallback(VideoPlayerController paramVideoPlayerController, String paramString1, String paramString2, String paramString3, int paramInt, String paramString4, String paramString5)
  {
    this.controller = paramVideoPlayerController;
    this.title = paramString1;
    this.path = paramString2;
    this.uri = paramString3;
    this.position = paramInt;
    this.tag = paramString4;
    this.extra = paramString5;
  }

  @Override
  public final void onPermissionGranted()
  {
    Handler localHandler = this.controller.mHandler;
    PlayVideoRunnable localDeferredPlayTask = new PlayVideoRunnable(this.controller, this.title, this.path, this.uri, this.position, this.tag, this.extra);
    localHandler.post(localDeferredPlayTask);
  }

  @Override
  public final void onPermissionDenied(boolean paramBoolean)
  {
    PlayVideoRunnable localDeferredPlayTask = new PlayVideoRunnable(this.controller, this.title, this.path, this.uri, this.position, this.tag, this.extra);
    boolean bool = PermissionHelper.hasPermission(Permission.STORAGE, this.controller);
    // Only when the flag is true and storage is still not held does it go to the settings dialog.
    // The same task becomes the activity-result listener and is wrapped for the dialog's runnable.
    // Every other case posts the task at once.
    if ((paramBoolean) && (!bool))
    {
      VideoPlayerController.access$5500(this.controller);
      this.controller.setOnActivityResultListener(localDeferredPlayTask);
      this.controller.showGoToSettingsDialog(Permission.STORAGE, new PostPlayVideoRunnable(this, localDeferredPlayTask));
      return;
    }
    this.controller.mHandler.post(localDeferredPlayTask);
  }
}
