package com.aldenor.orpheodroidmodel;

/**
 * A source that is stored locally: the file that holds it.
 */
public class SourceDB {

    private final String filePath;

    public SourceDB(String filePath) {
        // The path of a file that existed when this object was made.
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
