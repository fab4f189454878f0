/*
 * Passes a message, a cause or both unchanged to RuntimeException, so this type and subclasses
 * like FormatConversionException need no throws clauses.
 */
package org.bitbucket.taltato.moleculedatabaseframework;

/**
 * Root of the library's unchecked exceptions.
 */
public class MoleculeDatabaseFrameworkException extends RuntimeException {

    public MoleculeDatabaseFrameworkException(String message) {
        super(message);
    }

    public MoleculeDatabaseFrameworkException(Throwable cause) {
        super(cause);
    }

    public MoleculeDatabaseFrameworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
