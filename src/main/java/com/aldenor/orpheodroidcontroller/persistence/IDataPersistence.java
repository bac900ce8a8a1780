package com.aldenor.orpheodroidcontroller.persistence;

import java.io.File;

/**
 * Gives the application content and the locally stored files of its sources.
 */
public interface IDataPersistence {

    /**
     * The handler is called only on success. A failed load leaves it uncalled.
     */
    void getApplicationById(String id, PersistenceHandler handler);

    /**
     * Answers with the source's SourceDB once its file is stored, and not at all before.
     */
    void getSourceByUri(String uri, PersistenceHandler handler);

    /**
     * @return the local file where the source of this uri is stored
     */
    File getSourceFile(String uri);
}
