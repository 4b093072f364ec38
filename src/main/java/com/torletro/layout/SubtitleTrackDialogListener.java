package com.torletro.layout;

import android.content.DialogInterface;

import com.torletro.player.SubtitleTrack;

/**
 * Dialog handler that switches the subtitle track.
 */
final class SubtitleTrackDialogListener
  implements DialogInterface.OnClickListener
{
  final VideoPlayerController controller;

  SubtitleTrackDialogListener(VideoPlayerController paramVideoPlayerController)
  {
    this.controller = paramVideoPlayerController;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Negative values are dialog buttons, not list items.
    if (paramInt >= 0)
    {
      // The last entry passes the first track's id with false instead of selecting a track. The
      // current index moves whatever the player returns.
      if (paramInt == this.controller.subtitleTracks.size() - 1)
      {
        this.controller.mediaPlayer.setSubtitleTrack(((SubtitleTrack)this.controller.subtitleTracks.get(0)).trackId, false);
        this.controller.currentSubtitleIndex = paramInt;
        paramDialogInterface.dismiss();
      }
      else
      {
        this.controller.selectedSubtitleIndex = paramInt;
        boolean bool = paramInt < this.controller.subtitleTracks.size();
        // Other entries update the current index only when the player accepts the change.
        if ((this.controller.currentSubtitleIndex != this.controller.selectedSubtitleIndex) && (this.controller.mediaPlayer.setSubtitleTrack(((SubtitleTrack)this.controller.subtitleTracks.get(this.controller.selectedSubtitleIndex)).trackId, bool)))
          this.controller.currentSubtitleIndex = this.controller.selectedSubtitleIndex;
        paramDialogInterface.dismiss();
      }
    }
  }
}
