package com.dj.music.micmic;

final class Audio528831$18
  implements Runnable
{
  final Audio528831 this$0;
  final AudioItem val$a;

  Audio528831$18(Audio528831 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio528831.dismissProgress(this.this$0);
    // This path notifies before the fields are updated and before loaded is set.
    Audio528831.notifyTrackChanged(this.this$0);
    this.this$0.title = this.val$a.title;
    // Metadata is blanked so no values from an earlier track remain.
    this.this$0.artist = "";
    this.this$0.album = "";
    this.this$0.genre = "";
    this.this$0.comment = "";
    this.this$0.imageUrl = this.val$a.imageUrl;
    Audio528831.refreshTrackInfo(this.this$0);
    this.this$0.loaded = true;
    this.this$0.showDialog(2);
  }
}
