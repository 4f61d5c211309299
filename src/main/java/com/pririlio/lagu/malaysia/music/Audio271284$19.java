package com.pririlio.lagu.malaysia.music;

import android.widget.Toast;

final class Audio271284$19 implements Runnable {
    final Audio271284 audio;

    Audio271284$19(Audio271284 audio1) {
        super();
        this.audio = audio1;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
