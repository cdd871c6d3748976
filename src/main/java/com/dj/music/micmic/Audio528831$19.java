package com.dj.music.micmic;

import android.widget.Toast;

final class Audio528831$19
  implements Runnable
{
  final Audio528831 this$0;

  Audio528831$19(Audio528831 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is the long toast length.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
