package org.bitbucket.taltato.moleculedatabaseframework.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * What an SD-file import did: how many entities it created, updated or left as they were, and
 * the records it could not import.
 */
@Getter
@ToString
public class EntityImportResult {

    private int createdCount;
    private int updatedCount;
    private int unchangedCount;
    private final List<CompoundImportError> importErrors = Collections.synchronizedList(new ArrayList<CompoundImportError>());

    public void addImportError(CompoundImportError importError) {
        importErrors.add(importError);
    }

    public synchronized void addCreated() {
        createdCount++;
    }

    public synchronized void addUpdated() {
        updatedCount++;
    }

    public synchronized void addUnchanged() {
        unchangedCount++;
    }
}
