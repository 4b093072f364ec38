/*
 * Switches subtitles when an option's button becomes checked. The previously selected track is
 * turned off, then the track at index is turned on in the player, and the video overlay is set for
 * its kind: SubStation Alpha subtitles get an unstretched overlay with no padding, others get a
 * stretched one with subtitle padding.
 */
package com.torletro.layout;

import android.util.Log;
import android.widget.CompoundButton;

import com.torletro.player.SubtitleTrack;

final class SubtitleTrackCheckListener
  implements CompoundButton.OnCheckedChangeListener
{
  final VideoPlayerController controller;
  final int index;

  SubtitleTrackCheckListener(VideoPlayerController controller, int index)
  {
    this.controller = controller;
    this.index = index;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    if (isChecked)
    {
      Log.d(VideoPlayerController.TAG, "setOnSubtitleSelected index = " + this.index);
      // Both range tests need size - 1 > index; with 3 tracks only indices 0 and 1 pass, so index
      // 2 is never turned on or off here.
      if ((this.controller.subtitleTracks != null) && (-1 + this.controller.subtitleTracks.size() > this.controller.selectedSubtitleIndex))
        this.controller.mediaPlayer.setSubtitleTrack(((SubtitleTrack)this.controller.subtitleTracks.get(this.controller.selectedSubtitleIndex)).trackId, false);
      if ((this.controller.subtitleTracks != null) && (-1 + this.controller.subtitleTracks.size() > this.index))
      {
        this.controller.selectedSubtitleIndex = this.index;
        this.controller.mediaPlayer.setSubtitleTrack(((SubtitleTrack)this.controller.subtitleTracks.get(this.controller.selectedSubtitleIndex)).trackId, true);
        if (this.controller.videoView != null)
        {
          if (VideoPlayerController.isSubStationAlphaSubtitle(this.controller, this.index))
          {
            this.controller.videoView.setOverlayStretched(false);
            VideoPlayerController.clearOverlayPadding(this.controller);
          }
          else
          {
            this.controller.videoView.setOverlayStretched(true);
            VideoPlayerController.applySubtitlePadding(this.controller);
          }
        }
      }
      // This is set even when the index failed the range test, so it can differ from
      // selectedSubtitleIndex.
      this.controller.currentSubtitleIndex = this.index;
    }
  }
}
