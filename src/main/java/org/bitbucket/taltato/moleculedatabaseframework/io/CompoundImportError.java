package org.bitbucket.taltato.moleculedatabaseframework.io;

import lombok.Value;

/**
 * A record that could not be imported: why, and the structure it carried.
 */
@Value
public class CompoundImportError {

    private final String message;
    private final String structureData;
}
