package com.aldenor.orpheodroidmodel.tourml;

/**
 * A file of an asset: a uri without a scheme names a file of the bundled assets, one with a
 * scheme (http, https, file) is fetched from there.
 */
public class Source {

    private final String uri;

    public Source(String uri) {
        // Null when the Source element has no uri. Downloads skip such sources.
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
