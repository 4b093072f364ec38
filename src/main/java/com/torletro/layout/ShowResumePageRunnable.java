/*
 * Shows the resume page for a video with its title, its saved position and, when one exists, a
 * captured frame, and wires the page's buttons. Each listener gets this runnable as outer to reach
 * the controller. The resume and restart listeners also get the page and their own button, so they
 * can hide one and detach the other. HideResumePageRunnable undoes the visibility and part of the
 * wiring.
 */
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

final class ShowResumePageRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final String title;
  /**
   * Shown after the localized "from" string.
   */
  final String positionText;
  /**
   * Used to build the file name of the captured frame.
   */
  final String mediaId;

  ShowResumePageRunnable(VideoPlayerController controller, String title, String positionText, String mediaId)
  {
    this.controller = controller;
    this.title = title;
    this.positionText = positionText;
    this.mediaId = mediaId;
  }

  @Override
  public final void run()
  {
    View resumePage = this.controller.playerUiView.findViewById(R.id.view_resume);
    // If the layout has no resume view, nothing is shown, wired or made fullscreen.
    if (resumePage != null)
    {
      resumePage.setVisibility(View.VISIBLE);
      // The touch listener returns false and the click listener is empty, which makes the page
      // clickable. Taps are then consumed by the page instead of passing to the player UI behind
      // it.
      resumePage.setOnTouchListener(new ResumePageTouchListener(this));
      resumePage.setOnClickListener(new ResumePageClickListener(this));
      resumePage.findViewById(R.id.resume_top_back_button).setOnClickListener(new ResumePageBackClickListener(this));
      Button resumeButton = (Button)resumePage.findViewById(R.id.btn_resume);
      resumeButton.setOnClickListener(new ResumeButtonClickListener(this, resumePage, resumeButton));
      Button restartButton = (Button)resumePage.findViewById(R.id.btn_restart);
      restartButton.setOnClickListener(new RestartButtonClickListener(this, resumePage, restartButton));
      ((TextView)resumePage.findViewById(R.id.resume_textview)).setText(this.title);
      ((TextView)resumePage.findViewById(R.id.resume_position_textview)).setText(this.controller.getString(R.string.from) + " " + this.positionText);
      // The frame is looked up as FrameCapture/<key>.png under the app's files directory, with the
      // key built by MediaUtils.buildResumeKey from the media id.
      String frameKey = MediaUtils.buildResumeKey(new String[] { this.mediaId });
      File frameDir = new File(this.controller.getFilesDir(), "FrameCapture");
      // When the FrameCapture directory is absent, the frame view keeps whatever visibility it
      // had.
      if (frameDir.exists())
      {
        File frameFile = new File(frameDir, frameKey + ".png");
        Log.d(VideoPlayerController.TAG, "showResumePage frameFile = " + frameFile);
        if (frameFile.exists())
        {
          // decodeFile returns null for a file it cannot decode, which leaves the view without a
          // bitmap.
          Bitmap frame = BitmapFactory.decodeFile(frameFile.getPath());
          ImageView frameView = (ImageView)resumePage.findViewById(R.id.view_resume_frame);
          frameView.setVisibility(View.VISIBLE);
          frameView.setImageBitmap(frame);
        }
        else
        {
          Log.d(VideoPlayerController.TAG, "showResumePage !frameFile.exists()");
          // INVISIBLE rather than GONE keeps the frame's space in the layout.
          resumePage.findViewById(R.id.view_resume_frame).setVisibility(View.INVISIBLE);
        }
      }
      // Runs only after the page is shown and wired.
      this.controller.setFullscreenUi();
    }
  }
}
