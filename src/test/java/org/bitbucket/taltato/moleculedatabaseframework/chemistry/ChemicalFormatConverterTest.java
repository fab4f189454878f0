/*
 * Checks ChemicalFormatConverter on phenol: its SMILES must give the expected standard InChI and
 * InChIKey, and text it cannot read must raise FormatConversionException that carries the input
 * unchanged.
 */
package org.bitbucket.taltato.moleculedatabaseframework.chemistry;

import static org.junit.Assert.*;

import org.junit.Test;

public class ChemicalFormatConverterTest {

    @Test
    public void phenolInchiAndKey() {
        ChemicalFormatConverter c = new ChemicalFormatConverter();
        assertEquals("InChI=1S/C6H6O/c7-6-4-2-1-3-5-6/h1-5,7H", c.toStandardInchi("Oc1ccccc1"));
        assertEquals("ISWSIDIOOBJBQZ-UHFFFAOYSA-N", c.toStandardInchikey("Oc1ccccc1"));
    }

    @Test
    public void unreadableStructureCarriesInput() {
        try {
            new ChemicalFormatConverter().toMol("not(a)structure");
            // Reached only if toMol accepted the text, which fails the test.
            fail();
        } catch (FormatConversionException ex) {
            assertEquals("not(a)structure", ex.getStructureData());
        }
    }
}
