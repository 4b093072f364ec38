/*
 * Applies the subtitle choice from a dialog. The last position turns subtitles off, and the other
 * positions select an entry of subtitleTracks.
 */
package com.torletro.layout;

import android.content.DialogInterface;

import com.torletro.player.SubtitleTrack;

final class SubtitleTrackDialogListener
  implements DialogInterface.OnClickListener
{
  final VideoPlayerController controller;

  SubtitleTrackDialogListener(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    if (which >= 0)
    {
      // The last index means off. The first track's id is passed with enable false, and that index
      // is recorded as current. For example, with three entries, picking 2 disables subtitles.
      if (which == this.controller.subtitleTracks.size() - 1)
      {
        this.controller.mediaPlayer.setSubtitleTrack(((SubtitleTrack)this.controller.subtitleTracks.get(0)).trackId, false);
        this.controller.currentSubtitleIndex = which;
        dialog.dismiss();
      }
      else
      {
        this.controller.selectedSubtitleIndex = which;
        // enable is true for any position inside subtitleTracks, which is every index that reaches
        // this branch from a list of that size.
        boolean enable = which < this.controller.subtitleTracks.size();
        // currentSubtitleIndex changes only when setSubtitleTrack returns true, so a refused
        // switch keeps the old index. The dialog closes either way.
        if ((this.controller.currentSubtitleIndex != this.controller.selectedSubtitleIndex) && (this.controller.mediaPlayer.setSubtitleTrack(((SubtitleTrack)this.controller.subtitleTracks.get(this.controller.selectedSubtitleIndex)).trackId, enable)))
          this.controller.currentSubtitleIndex = this.controller.selectedSubtitleIndex;
        dialog.dismiss();
      }
    }
  }
}
