package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores the sources of assets as local files, one download at a time on a background thread.
 */
public class DownloadManager {

    private static final String LOG_TAG = "DownloadManager";
    private static final DownloadManager instance = new DownloadManager();

    /**
     * One worker runs the tasks in the order they were submitted, so two downloads never write the
     * same file at once. It is a daemon thread, so it does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, LOG_TAG);
        thread.setDaemon(true);
        return thread;
    });

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * Stores every source of the asset that is not stored yet, then calls the handler, off the UI
     * thread. A source that fails is logged and stays unstored.
     */
    public void downloadAsset(Context context, Asset asset, IDataPersistence dataPersistence, DownloadAssetHandler handler) {
        // The application context is captured instead of the caller's, so the queued task does not
        // hold on to an activity.
        final Context appContext = context.getApplicationContext();
        executor.execute(() -> {
            for (Source source : asset.getSourceList()) {
                if (source.getUri() == null) {
                    continue;
                }
                File file = dataPersistence.getSourceFile(source.getUri());
                // An existing file is complete, because store only creates it by renaming a
                // finished temporary file.
                if (file.exists()) {
                    continue;
                }
                try {
                    store(appContext, source.getUri(), file);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Cannot store " + source.getUri(), e);
                }
            }
            // This runs on the worker thread, so a handler that touches views must post to the UI
            // thread.
            handler.onDownloadedAsset(new DownloadAsset(asset));
        });
    }

    /**
     * Copies through a temporary file, so that the file exists only once complete.
     */
    private void store(Context context, String uri, File file) throws IOException {
        File parent = file.getParentFile();
        // Creates the sources folder on first use.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        File tmp = new File(file.getPath() + ".tmp");
        // A uri without a scheme is a path into the bundled assets, e.g. "img/a.jpg". Any other
        // uri is opened through URL.
        try (InputStream in = Uri.parse(uri).getScheme() == null ? context.getAssets().open(uri) : new URL(uri).openStream();
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        // The rename makes the finished file appear in one step. If it fails, the temporary file
        // is removed.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot rename " + tmp);
        }
    }
}
