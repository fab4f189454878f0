package org.bitbucket.taltato.moleculedatabaseframework.chemistry;

/**
 * The text formats a stored structure can be in.
 */
public enum ChemistryFormat {
    MOL,
    SMI
}
