package com.dj.music.micmic;

final class Audio528337TrackFallbackTask implements Runnable {
    final Audio528337 audio;
    final AudioItem item;

    Audio528337TrackFallbackTask(Audio528337 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo. Here, however, listeners are notified right after
        // clearing, before the new fields are set.
        this.audio.removeDialog(3);
        Audio528337.clearTrackFields(this.audio);
        Audio528337.notifyTrackChanged(this.audio);
        this.audio.trackName = this.item.name;
        this.audio.artist = "";
        this.audio.album = "";
        this.audio.genre = "";
        this.audio.coverUrl = "";
        this.audio.trackPath = this.item.path;
        Audio528337.refreshTrackDisplay(this.audio);
        this.audio.trackReady = true;
        this.audio.showDialog(2);
    }
}
