package app.update;

import android.media.AudioManager;

import land.deepseek.app.BackgroundTaskService;

/**
 * Pauses reading aloud when another app takes audio focus, permanently or for a while. As with
 * NoisyAudioReceiver, focus is given back before the pause is dispatched; the next resume asks for
 * it again.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final BackgroundTaskService service;

    public AudioFocusListener(BackgroundTaskService service) {
        this.service = service;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange != AudioManager.AUDIOFOCUS_LOSS
                && focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                && focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            return;
        }
        TtsReadState tts = BackgroundTaskService.taskState.speechState;
        if (tts != null && !tts.paused) {
            service.releaseAudioFocus();
            BackgroundTaskService.dispatchAction("pause-tts", "", "");
        }
    }
}
