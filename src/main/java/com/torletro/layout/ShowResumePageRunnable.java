package com.torletro.layout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.util.MediaUtils;

import java.io.File;

/**
 * Runnable that shows the resume page with the title, the saved position and a captured frame when
 * one exists.
 */
final class ShowResumePageRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final String title;
  final String positionText;
  final String mediaId;

  ShowResumePageRunnable(VideoPlayerController paramVideoPlayerController, String paramString1, String paramString2, String paramString3)
  {
    this.controller = paramVideoPlayerController;
    this.title = paramString1;
    this.positionText = paramString2;
    this.mediaId = paramString3;
  }

  @Override
  public final void run()
  {
    // Nothing happens when the layout has no resume page.
    View localView = this.controller.playerUiView.findViewById(R.id.view_resume);
    if (localView != null)
    {
      localView.setVisibility(0);
      // The overlay's own listeners let it take taps without passing them to the player beneath.
      localView.setOnTouchListener(new ResumePageTouchListener(this));
      localView.setOnClickListener(new ResumePageClickListener(this));
      ((Button)localView.findViewById(R.id.resume_top_back_button)).setOnClickListener(new ResumePageBackClickListener(this));
      // Resume and restart both hide the page and report the choice through onResumePageCallback.
      Button localButton1 = (Button)localView.findViewById(R.id.btn_resume);
      localButton1.setOnClickListener(new ResumeButtonClickListener(this, localView, localButton1));
      Button localButton2 = (Button)localView.findViewById(R.id.btn_restart);
      localButton2.setOnClickListener(new RestartButtonClickListener(this, localView, localButton2));
      ((TextView)localView.findViewById(R.id.resume_textview)).setText(this.title);
      ((TextView)localView.findViewById(R.id.resume_position_textview)).setText(this.controller.getString(R.string.from) + " " + this.positionText);
      // The frame file is named by hashing the media id, under FrameCapture in the data directory,
      // with a ".png" suffix.
      String str = MediaUtils.buildResumeKey(new String[] { this.mediaId });
      File localFile1 = new File(this.controller.getFilesDir(), "FrameCapture");
      // When the FrameCapture folder is missing, the frame view keeps whatever visibility it had.
      if (localFile1.exists())
      {
        File localFile2 = new File(localFile1, str + ".png");
        Log.d(VideoPlayerController.TAG, "showResumePage frameFile = " + localFile2);
        if (localFile2.exists())
        {
          // decodeFile returns null for an unreadable file, which leaves the image empty.
          Bitmap localBitmap = BitmapFactory.decodeFile(localFile2.getPath());
          ImageView localImageView = (ImageView)localView.findViewById(R.id.view_resume_frame);
          localImageView.setVisibility(0);
          localImageView.setImageBitmap(localBitmap);
        }
        else
        {
          // INVISIBLE keeps the frame's space in the layout, so the other views do not shift.
          Log.d(VideoPlayerController.TAG, "showResumePage !frameFile.exists()");
          ((ImageView)localView.findViewById(R.id.view_resume_frame)).setVisibility(4);
        }
      }
      this.controller.setFullscreenUi();
    }
  }
}
