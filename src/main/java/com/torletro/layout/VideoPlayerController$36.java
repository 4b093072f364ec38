package com.torletro.layout;

import android.os.Handler;

import com.torletro.permission.helper.PermissionCallback;
import com.torletro.permission.helper.PermissionHelper;
import com.torletro.permission.helper.PermissionType;

/**
 * Permission callback whose every path ends with a DeferredPlayTask for the given item, either
 * posted or handed on.
 */
final class VideoPlayerController$36
  implements PermissionCallback
{
  final VideoPlayerController controller;
  final String title;
  final String path;
  final String uri;
  final int position;
  final String tag;
  final String extra;

  VideoPlayerController$36(VideoPlayerController paramVideoPlayerController, String paramString1, String paramString2, String paramString3, int paramInt, String paramString4, String paramString5)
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
    DeferredPlayTask localDeferredPlayTask = new DeferredPlayTask(this.controller, this.title, this.path, this.uri, this.position, this.tag, this.extra);
    localHandler.post(localDeferredPlayTask);
  }

  @Override
  public final void onPermissionDenied(boolean paramBoolean)
  {
    DeferredPlayTask localDeferredPlayTask = new DeferredPlayTask(this.controller, this.title, this.path, this.uri, this.position, this.tag, this.extra);
    boolean bool = PermissionHelper.hasPermission(PermissionType.STORAGE, this.controller);
    // Only when the flag is true and storage is still not held does it go to the settings dialog.
    // The same task becomes the activity-result listener and is wrapped for the dialog's runnable.
    // Every other case posts the task at once.
    if ((paramBoolean) && (!bool))
    {
      VideoPlayerController.prepareStoragePermission(this.controller);
      this.controller.setOnActivityResultListener(localDeferredPlayTask);
      this.controller.showGoToSettingsDialog(PermissionType.STORAGE, new VideoPlayerController$36$1(this, localDeferredPlayTask));
      return;
    }
    this.controller.mHandler.post(localDeferredPlayTask);
  }
}
