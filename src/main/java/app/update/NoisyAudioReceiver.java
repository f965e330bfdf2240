/*
 * Pauses speech when Android reports that audio is becoming noisy, such as when headphones are
 * unplugged, by releasing audio focus and dispatching pause-tts.
 */
package app.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import land.deepseek.app.BackgroundTaskService;

public final class NoisyAudioReceiver extends BroadcastReceiver {
    public final BackgroundTaskService service;

    public NoisyAudioReceiver(BackgroundTaskService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action does nothing.
        boolean becomingNoisy = AudioManager.ACTION_AUDIO_BECOMING_NOISY
                .equals(intent != null ? intent.getAction() : null);
        if (becomingNoisy) {
            TtsReadState tts = BackgroundTaskService.taskState.speechState;
            // Nothing is sent when there is no speech state or it is already paused, so repeated
            // broadcasts cause no extra pause.
            if (tts != null && !tts.paused) {
                this.service.releaseAudioFocus();
                BackgroundTaskService.dispatchAction("pause-tts", "", "");
            }
        }
    }
}
