/*
 * Hides the resume page and detaches the click listeners of its back and resume buttons. After
 * that, those buttons no longer reach the ShowResumePageRunnable that wired them.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.powerdvd.PDA111031_02.R;

final class HideResumePageRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  HideResumePageRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    final View resumePage = this.controller.playerUiView.findViewById(R.id.view_resume);
    // If the player UI has no resume view, nothing is changed.
    if (resumePage == null)
      return;
    resumePage.setVisibility(View.GONE);
    resumePage.findViewById(R.id.resume_top_back_button).setOnClickListener(null);
    resumePage.findViewById(R.id.btn_resume).setOnClickListener(null);
  }
}
