/*
 * Checks that SaltComposition returns its stored text unchanged when the requested form matches
 * the chemistry format set on it, and converts between SMILES and molfile otherwise, including
 * when no format is set.
 */
package org.bitbucket.taltato.moleculedatabaseframework.entity;

import static org.junit.Assert.*;

import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemistryFormat;
import org.junit.Test;

public class SaltCompositionTest {

    private static SaltComposition salt(String s, ChemistryFormat f) {
        SaltComposition c = new SaltComposition(null, null, s, true, 1);
        c.setChemistryFormat(f);
        return c;
    }

    @Test
    public void storedFormatIsReturnedAsIs() {
        // The stored text is not a valid structure, so equality shows no parsing or conversion
        // took place.
        assertEquals("any molfile", salt("any molfile", ChemistryFormat.MOL).getMolfile());
        assertEquals("any molfile", salt("any molfile", ChemistryFormat.MOL).getMolfile(true));
        assertEquals("not smiles", salt("not smiles", ChemistryFormat.SMI).getSmiles());
    }

    @Test
    public void otherFormatsAreConverted() {
        SaltComposition smi = salt("[Na+]", ChemistryFormat.SMI);
        assertTrue(smi.getMolfile().contains("Na"));
        assertTrue(smi.getMolfile(false).contains("M  END"));
        String mol = smi.getMolfile();
        assertEquals("[Na+]", salt(mol, ChemistryFormat.MOL).getSmiles());
        // A null format still yields the same SMILES and a molfile containing sodium.
        assertEquals("[Na+]", salt("[Na+]", null).getSmiles());
        assertTrue(salt("[Na+]", null).getMolfile().contains("Na"));
    }
}
