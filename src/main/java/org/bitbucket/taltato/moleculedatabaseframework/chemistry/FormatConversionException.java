package org.bitbucket.taltato.moleculedatabaseframework.chemistry;

import org.bitbucket.taltato.moleculedatabaseframework.MoleculeDatabaseFrameworkException;

/**
 * Raised when a structure can not be read or converted; carries the structure text.
 */
public class FormatConversionException extends MoleculeDatabaseFrameworkException {

    private final String structureData;

    public FormatConversionException(String structureData, Throwable cause) {
        super(cause.getMessage(), cause);
        this.structureData = structureData;
    }

    public String getStructureData() {
        return structureData;
    }
}
