package org.bitbucket.taltato.moleculedatabaseframework.io;

import org.bitbucket.taltato.moleculedatabaseframework.MoleculeDatabaseFrameworkException;

/**
 * Wraps a failure while writing an SD-file.
 */
public class SdfExportException extends MoleculeDatabaseFrameworkException {

    public SdfExportException(Throwable cause) {
        super(cause);
    }
}
