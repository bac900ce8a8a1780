/*
 * Implements IDataPersistence over the app's bundled asset files and its private files folder.
 * getApplicationById opens "[id].xml", builds the whole Application model in one pass of a pull
 * parser and gives it to the handler on the caller's thread, only when opening and parsing both
 * succeed. getSourceFile maps each uri to one file under "sources", the same file DownloadManager
 * writes, and getSourceByUri answers only once that file exists. While parsing, the open tour,
 * stop and asset are kept as state, so each child element attaches to its innermost owner.
 */
package com.aldenor.orpheodroidcontroller.persistence.files;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Reads the application from its TourML content file in the bundled assets ("[id].xml"), and
 * keeps the sources' files under the app's files folder.
 */
public class DataFilesPersistence implements IDataPersistence {

    private static final String LOG_TAG = "DataFilesPersistence";

    private final Context context;

    public DataFilesPersistence(Context context) {
        // The application context is kept, not the one passed in, so holding this object does not
        // keep an activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public void getApplicationById(String id, PersistenceHandler handler) {
        // The handler is called inside the try, so it has run before this method returns, and the
        // stream is closed after it whether parsing succeeds or throws.
        try (InputStream in = context.getAssets().open(id + ".xml")) {
            handler.onSuccessLoadApplication(parse(in));
        } catch (IOException | XmlPullParserException e) {
            // No handler method is called here, keeping PersistenceHandler's success-only rule.
            Log.e(LOG_TAG, "Cannot load the content of application " + id, e);
        }
    }

    @Override
    public void getSourceByUri(String uri, PersistenceHandler handler) {
        if (uri == null) {
            return;
        }
        File file = getSourceFile(uri);
        // A missing file means the source is not stored yet, so nothing is answered.
        if (file.exists()) {
            handler.onSuccessLoadSource(new SourceDB(file.getPath()));
        }
    }

    @Override
    public File getSourceFile(String uri) {
        try {
            // URLEncoder flattens the whole uri into one file name, for example "img/a b.png"
            // becomes "img%2Fa+b.png". Slashes and colons therefore create no subfolders, and
            // distinct uris give distinct names.
            return new File(new File(context.getFilesDir(), "sources"), URLEncoder.encode(uri, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this only converts the checked exception.
            throw new IllegalStateException(e);
        }
    }

    private Application parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");

        // These hold the innermost open elements. properties holds the set opened most recently
        // and is never cleared.
        Application application = null;
        Tour tour = null;
        Stop stop = null;
        Asset asset = null;
        PropertySet properties = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Closing a Tour, Stop or Asset clears its slot, so the elements that follow attach to
            // the outer owner. For example, an AssetRef after </Stop> goes to the application's
            // theme refs.
            if (event == XmlPullParser.END_TAG) {
                switch (parser.getName()) {
                    case "Tour": tour = null; break;
                    case "Stop": stop = null; break;
                    case "Asset": asset = null; break;
                }
                continue;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "Application":
                    application = new Application(attr(parser, "id"), attr(parser, "lastModified"));
                    break;
                case "MenuAction":
                    application.getMenuActions().add(attr(parser, "name"));
                    break;
                case "HomeAction":
                    application.getHomeActions().add(attr(parser, "name"));
                    break;
                case "Tour":
                    tour = new Tour(attr(parser, "id"), attr(parser, "lang"));
                    application.getTours().add(tour);
                    break;
                case "Title":
                    // nextText reads the element's text and moves to its end tag. A Title inside a
                    // stop names the stop, otherwise the tour.
                    String title = parser.nextText();
                    if (stop != null) {
                        stop.setTitle(title);
                    } else {
                        tour.setTitle(title);
                    }
                    break;
                case "RootStopRef":
                    // Only the id is kept. Tour.getRootStop resolves it on each call, so the root
                    // may be declared before its stop.
                    tour.setRootStopId(attr(parser, "id"));
                    break;
                case "Stop":
                    stop = new Stop(attr(parser, "id"), attr(parser, "view"));
                    tour.getStops().add(stop);
                    break;
                case "Asset":
                    asset = new Asset(attr(parser, "id"));
                    (tour != null ? tour.getAssets() : application.getAssets()).add(asset);
                    break;
                case "Source":
                    // The source joins the Asset element that is open now.
                    asset.getSourceList().add(new Source(attr(parser, "uri")));
                    break;
                case "AssetRef":
                    AssetRef assetRef = new AssetRef(attr(parser, "id"), attr(parser, "usage"));
                    (stop != null ? stop.getAssetRefs() : application.getAssetRefs()).add(assetRef);
                    break;
                case "Connection":
                    // A missing priority counts as 0, which sorts before any positive priority in
                    // getNextStops.
                    String priority = attr(parser, "priority");
                    tour.getConnections().add(new Connection(attr(parser, "srcId"), attr(parser, "destId"),
                            priority == null ? 0 : Integer.parseInt(priority)));
                    break;
                case "PropertySet":
                    // The innermost open element owns the set: an asset, a stop, a tour's metadata
                    // or the application's theme.
                    properties = asset != null ? asset.getPropertySet()
                            : stop != null ? stop.getPropertySet()
                            : tour != null ? tour.getPropertySet()
                            : application.getPropertySet();
                    break;
                case "Property":
                    String name = attr(parser, "name");
                    // The value is the element's text. It goes to the set chosen by the latest
                    // PropertySet element.
                    properties.getList().add(new Property(name, parser.nextText()));
                    break;
            }
        }
        // This is null when the document has no Application element.
        return application;
    }

    private static String attr(XmlPullParser parser, String name) {
        // The null namespace matches unprefixed attributes, and null comes back when the attribute
        // is absent.
        return parser.getAttributeValue(null, name);
    }
}
