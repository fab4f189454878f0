/*
 * Enumerates four structure search kinds; the constants carry no data beyond their names.
 */
package org.bitbucket.taltato.moleculedatabaseframework.structuresearch;

public enum StructureSearchType {

    EXACT,
    SUBSTRUCTURE,
    SMARTS,
    FORMULA
}
