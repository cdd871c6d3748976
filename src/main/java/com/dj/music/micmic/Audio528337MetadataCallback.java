package com.dj.music.micmic;

final class Audio528337MetadataCallback implements ShoutcastInfoTask.Callback {
    final Audio528337 audio;
    final AudioItem item;

    Audio528337MetadataCallback(Audio528337 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio528337.applyStreamMetadata(this.audio, this.item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -1 and -3 are kept in lastError. Other codes are dropped.
        if (code == -3 || code == -1) {
            this.audio.lastError = message;
        }

    }
}
