package org.bitbucket.taltato.moleculedatabaseframework.io;

import org.bitbucket.taltato.moleculedatabaseframework.MoleculeDatabaseFrameworkException;

/**
 * Wraps a failure while reading an SD-file.
 */
public class SdfImportException extends MoleculeDatabaseFrameworkException {

    public SdfImportException(Throwable cause) {
        super(cause);
    }
}
