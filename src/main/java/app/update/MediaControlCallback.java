/*
 * Maps media-session play, pause and stop to the resume-tts, pause-tts and stop-tts actions of
 * BackgroundTaskService, with empty strings for both extra arguments.
 */
package app.update;

import android.media.session.MediaSession;

import land.deepseek.app.BackgroundTaskService;

public final class MediaControlCallback extends MediaSession.Callback
{
    public MediaControlCallback()
    {
    }

    @Override
    public void onPlay()
    {
        BackgroundTaskService.dispatchAction("resume-tts","","");
    }

    @Override
    public void onPause()
    {
        BackgroundTaskService.dispatchAction("pause-tts","","");
    }

    @Override
    public void onStop()
    {
        BackgroundTaskService.dispatchAction("stop-tts","","");
    }
};
