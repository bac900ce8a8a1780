/*
 * Stand-in for the support library's android.support.media.ExifInterface, which Picasso 2.71828
 * calls and whose artifact is not served: it hands on to the platform's android.media.ExifInterface.
 */
package android.support.media;

import java.io.IOException;

public class ExifInterface extends android.media.ExifInterface {

    public ExifInterface(String filename) throws IOException {
        super(filename);
    }
}
