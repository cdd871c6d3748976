package com.dj.music.micmic;

final class Audio528337TrackInfoCallback implements TrackInfoListener {
    final Audio528337 audio;
    final AudioItem item;

    Audio528337TrackInfoCallback(Audio528337 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and genre
        // empty.
        this.audio.removeDialog(3);
        Audio528337.clearTrackFields(this.audio);
        this.audio.trackName = this.item.name;
        if(info != null) {
            this.audio.artist = info.artist;
            this.audio.album = info.album;
            this.audio.genre = info.genre;
        } else {
            this.audio.artist = "";
            this.audio.album = "";
            this.audio.genre = "";
        }

        this.audio.coverUrl = "";
        this.audio.trackPath = this.item.path;
        Audio528337.refreshTrackDisplay(this.audio);
        // Fields are filled and the display is refreshed before listeners are notified.
        this.audio.trackReady = true;
        Audio528337.notifyTrackChanged(this.audio);
        this.audio.showDialog(2);
    }
}
