package com.dj.music.micmic;

final class Audio528831$17
  implements TrackInfoListener
{
  final Audio528831 this$0;
  final AudioItem val$a;

  Audio528831$17(Audio528831 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Audio528831.dismissProgress(this.this$0);
    this.this$0.title = this.val$a.title;
    // A null track info still completes loading, with artist, album and genre blanked so no
    // earlier values remain.
    if (trackInfo != null)
    {
      this.this$0.artist = trackInfo.artist;
      this.this$0.album = trackInfo.album;
      this.this$0.genre = trackInfo.genre;
    }
    else
    {
      this.this$0.artist = "";
      this.this$0.album = "";
      this.this$0.genre = "";
    }
    this.this$0.comment = "";
    this.this$0.imageUrl = this.val$a.imageUrl;
    Audio528831.refreshTrackInfo(this.this$0);
    // Set after refreshTrackInfo but before the change notification and dialog 2.
    this.this$0.loaded = true;
    Audio528831.notifyTrackChanged(this.this$0);
    this.this$0.showDialog(2);
  }
}
