package com.dj.music.micmic;

/**
 * Copies stream metadata into the activity for item val$a, and updates the stream name on some
 * status codes.
 */
final class Audio528831$16
  implements ShoutcastInfoTask.Listener
{
  final Audio528831 this$0;
  final AudioItem val$a;

  Audio528831$16(Audio528831 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    Audio528831.applyMetadata(this.this$0, this.val$a, metadata);
  }

  @Override
  public final void onStatus(String name, int code)
  {
    // Only codes -3 and -1 store the name; every other code leaves streamName unchanged.
    if ((code != -3) && (code != -1))
      return;
    this.this$0.streamName = name;
  }
}
