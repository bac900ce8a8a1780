/*
 * Checks under Robolectric that DownloadManager stores each source of an asset and records it in
 * the file persistence, so that it can then be looked up by its URI and read back. find turns the
 * callback lookup into a return value; downloadAndRead builds a one-source asset, waits for the
 * completion callback, then reads the stored file. One test covers a path bundled in the app's
 * assets, the other a file: URL.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final IDataPersistence persistence = new DataFilesPersistence(context);

    /**
     * The result is read right after the call, so this holds only when the handler runs before
     * getSourceByUri returns; an unknown URI leaves null. The one-slot array lets the anonymous
     * handler write to a local.
     */
    private SourceDB find(String uri) {
        SourceDB[] found = new SourceDB[1];
        persistence.getSourceByUri(uri, new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB source) {
                found[0] = source;
            }
        });
        return found[0];
    }

    private byte[] downloadAndRead(String uri) throws Exception {
        Asset asset = new Asset("asset");
        asset.getSourceList().add(new Source(uri));
        // The latch lets the test wait for the completion callback whichever thread runs it; after
        // 10 s the assertion fails instead of hanging.
        CountDownLatch done = new CountDownLatch(1);
        DownloadManager.getInstance().downloadAsset(context, asset, persistence, downloaded -> done.countDown());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Throws a NullPointerException when the download recorded no source for this URI.
        return Files.readAllBytes(new File(find(uri).getFilePath()).toPath());
    }

    @Test
    public void bundledSourceIsStoredThenFound() throws Exception {
        // Nothing is recorded before the download, so the later match proves the download stored
        // it.
        assertNull(find("media/abbey.png"));
        byte[] bundled;
        try (InputStream in = context.getAssets().open("media/abbey.png")) {
            bundled = new byte[in.available()];
            in.read(bundled);
        }
        assertArrayEquals(bundled, downloadAndRead("media/abbey.png"));
        // Only the requested source is stored: another bundled path stays unknown.
        assertNull(find("media/forest.png"));
    }

    @Test
    public void sourceWithAFileUrlIsReadFromThere() throws Exception {
        // The temporary file stands for the remote server; toURI turns its path into a file: URL.
        File remote = File.createTempFile("remote", ".srt");
        Files.write(remote.toPath(), "1\n00:00:00,000 --> 00:00:01,000\nHello\n".getBytes("UTF-8"));
        String uri = remote.toURI().toURL().toString();
        assertNull(find(uri));
        assertArrayEquals(Files.readAllBytes(remote.toPath()), downloadAndRead(uri));
    }
}
