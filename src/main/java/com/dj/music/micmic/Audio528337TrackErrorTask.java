package com.dj.music.micmic;

import android.widget.Toast;

final class Audio528337TrackErrorTask implements Runnable {
    final Audio528337 audio;

    Audio528337TrackErrorTask(Audio528337 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. Track fields are left untouched.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
