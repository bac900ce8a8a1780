package com.aldenor.orpheodroidui.presenters

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidutils.ImageFactory
import com.squareup.picasso.Picasso

import java.io.File

/**
 * Shows the images of assets: stores the asset's first source if needed, then loads its file.
 */
object AssetPresenter {

    /**
     * Receives the bitmap on the UI thread, null when the stored file is not an image.
     */
    fun interface BitmapListener {
        fun onBitmap(bitmap: Bitmap?)
    }

    /**
     * Posts every listener call and every off-thread Picasso load to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun loadBitmap(dataPersistence: IDataPersistence, context: Context, asset: Asset, listener: BitmapListener) {
        // The application context, so the download callback keeps no activity alive.
        val appContext = context.applicationContext
        DownloadManager.getInstance().downloadAsset(appContext, asset, dataPersistence) {
            // Only the first source is used. An asset with no sources passes a null uri.
            withStoredFile(dataPersistence, asset.sourceList.firstOrNull()?.uri) { path ->
                val bitmap = ImageFactory.createBitmapFromFilePath(appContext, path)
                mainHandler.post { listener.onBitmap(bitmap) }
            }
        }
    }

    /**
     * Shows the stored file of the source with this uri in the view (nothing when not stored).
     */
    fun loadBitmapInto(dataPersistence: IDataPersistence, uri: String?, imageView: ImageView) {
        withStoredFile(dataPersistence, uri) { path ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Picasso.get().load(File(path)).into(imageView)
            } else {
                mainHandler.post { Picasso.get().load(File(path)).into(imageView) }
            }
        }
    }

    fun loadBitmapInto(context: Context, dataPersistence: IDataPersistence, asset: Asset, imageView: ImageView) {
        DownloadManager.getInstance().downloadAsset(context, asset, dataPersistence) {
            loadBitmapInto(dataPersistence, asset.sourceList.firstOrNull()?.uri, imageView)
        }
    }

    private fun withStoredFile(dataPersistence: IDataPersistence, uri: String?, block: (String) -> Unit) {
        dataPersistence.getSourceByUri(uri, object : PersistenceHandler {
            override fun onSuccessLoadSource(source: SourceDB) {
                // Only success is handled: with no stored source the block never runs and no
                // listener is called.
                block(source.filePath)
            }
        })
    }
}
