package com.aldenor.orpheodroidui.stop.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.stop.player.MediaController;
import com.aldenor.orpheodroidui.stop.player.controller.ExoMediaPlayerController;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;

import java.io.File;

/**
 * The audio of a stop (its "audio_media" asset) with its media controller: the file is stored,
 * then played from the start once ready, unless paused before.
 */
public class StopAudioComponent {

    public static final String AUDIO_USAGE = "audio_media";

    protected final IDataPersistence dataPersistence;
    protected Asset audio;
    protected IMediaPlayerController mediaPlayerController;
    protected MediaController mediaController;
    /**
     * Stays true until pause. A pause that comes before the file is ready keeps it from starting
     * once ready.
     */
    protected boolean playWhenPrepared = true;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public StopAudioComponent(IDataPersistence dataPersistence) {
        this.dataPersistence = dataPersistence;
    }

    /**
     * Finds the stop's audio; when it has one, makes its player and controller and loads it.
     */
    public void init(Context context, Tour tour, Stop stop) {
        audio = TourMLManager.getInstance().getAsset(tour, stop, AUDIO_USAGE);
        // With no asset or no source, audio is null and no player or controller is made.
        // getMediaController and getDescription then return null.
        if (audio == null || audio.getSourceList().isEmpty()) {
            audio = null;
            return;
        }
        // An audio needs no surface: the player's view is never shown.
        mediaPlayerController = new ExoMediaPlayerController(new SurfaceView(context));
        mediaController = new MediaController(context);
        mediaController.setMediaPlayer(mediaPlayerController);
        // At the end the player is paused and the controller refreshed, so it shows the stopped
        // state.
        mediaPlayerController.setOnCompletionListener(() -> {
            mediaPlayerController.pause();
            mediaController.refresh();
        });

        // Only the first source of the asset is played.
        final String uri = audio.getSourceList().get(0).getUri();
        DownloadManager.getInstance().downloadAsset(context, audio, dataPersistence, downloadAsset ->
                dataPersistence.getSourceByUri(uri, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB source) {
                        // load always runs on the main thread, whichever thread the persistence
                        // callback comes on.
                        mainHandler.post(() -> load(new File(source.getFilePath())));
                    }
                }));
    }

    private void load(File file) {
        // When release came before the download finished, nothing is loaded.
        if (mediaPlayerController == null) {
            return;
        }
        // The prepared listener is given before the data source is set.
        mediaPlayerController.prepare(() -> {
            if (playWhenPrepared) {
                mediaPlayerController.start();
            }
            mediaController.refresh();
        });
        mediaPlayerController.setDataSource(file, null);
    }

    /**
     * @return the controller of the audio, null when the stop has none
     */
    public MediaController getMediaController() {
        return mediaController;
    }

    /**
     * @return the transcription (HTML) of the audio: its "description" property, null when none
     */
    public String getDescription() {
        return audio == null ? null : audio.getPropertySet().getProperty("description");
    }

    public void pause() {
        // Clearing the flag also cancels a start that is still waiting for the file.
        playWhenPrepared = false;
        if (mediaPlayerController != null) {
            mediaPlayerController.pause();
            mediaController.refresh();
        }
    }

    public void release() {
        if (mediaPlayerController != null) {
            mediaPlayerController.release();
            // Nulling the player makes later pause, load and release calls do nothing. Because of
            // that, clear and onDestroy may both release.
            mediaPlayerController = null;
        }
    }
}
