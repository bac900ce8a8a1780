package com.aldenor.orpheodroidcontroller.persistence;

import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Receives what an IDataPersistence loads; each method is called only on success, never with
 * null.
 */
public interface PersistenceHandler {

    /**
     * Default no-op methods let a handler override only the callback it expects.
     */
    default void onSuccessLoadApplication(Application application) {
    }

    default void onSuccessLoadSource(SourceDB source) {
    }
}
