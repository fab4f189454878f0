/*
 * Reads structure text through one Indigo session per instance and writes it back as molfile,
 * SMILES, InChI or InChIKey. toStandardInchikey builds the InChI via toStandardInchi, which calls
 * toInchi with empty options, and then turns that InChI into a key. Indigo errors in load, the
 * aromatizing toMol, toInchi and inchiToInchikey become FormatConversionException holding the
 * input text. load and the InChI methods lock the instance because the session and its
 * inchi-options setting are shared.
 */
package org.bitbucket.taltato.moleculedatabaseframework.chemistry;

import com.epam.indigo.Indigo;
import com.epam.indigo.IndigoException;
import com.epam.indigo.IndigoInchi;
import com.epam.indigo.IndigoObject;

/**
 * Converts structures (molfile, SMILES or any other format Indigo reads) to molfile, SMILES,
 * InChI and InChIKey. Each instance holds its own Indigo session.
 */
public class ChemicalFormatConverter {

    private final Indigo indigo = new Indigo();
    private final IndigoInchi indigoInchi = new IndigoInchi(indigo);

    public String toMol(String structureData) {
        return load(structureData).molfile();
    }

    /**
     * Changes the freshly loaded molecule to aromatic or Kekulé form before writing, so the
     * caller's text is untouched.
     */
    public String toMol(String structureData, boolean aromatize) {
        IndigoObject molecule = load(structureData);
        try {
            if (aromatize) {
                molecule.aromatize();
            } else {
                molecule.dearomatize();
            }
            return molecule.molfile();
        } catch (IndigoException ex) {
            throw new FormatConversionException(structureData, ex);
        }
    }

    public String toSmiles(String structureData) {
        return load(structureData).smiles();
    }

    public String toStandardInchi(String structureData) {
        return toInchi(structureData, "");
    }

    public String toStandardInchikey(String structureData) {
        return inchiToInchikey(toStandardInchi(structureData));
    }

    /**
     * Setting the option and reading the InChI share one lock, so another thread on this converter
     * cannot change options in between.
     */
    public synchronized String toInchi(String structureData, String options) {
        IndigoObject molecule = load(structureData);
        try {
            indigo.setOption("inchi-options", options);
            return indigoInchi.getInchi(molecule);
        } catch (IndigoException ex) {
            throw new FormatConversionException(structureData, ex);
        }
    }

    public synchronized String inchiToInchikey(String inchi) {
        try {
            return indigoInchi.getInchiKey(inchi);
        } catch (IndigoException ex) {
            throw new FormatConversionException(inchi, ex);
        }
    }

    private synchronized IndigoObject load(String structureData) {
        try {
            return indigo.loadMolecule(structureData);
        } catch (IndigoException ex) {
            throw new FormatConversionException(structureData, ex);
        }
    }
}
