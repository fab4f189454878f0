/*
 * Each call creates a fresh Indigo instance, sets PNG output, the fixed image size and atom-id
 * visibility, loads the structure and, when a highlight query matches, draws the highlighted match
 * instead. The rendered bytes go to the caller's stream, and a write failure is rethrown as
 * MoleculeDatabaseFrameworkException.
 */
package org.bitbucket.taltato.moleculedatabaseframework.io;

import com.epam.indigo.Indigo;
import com.epam.indigo.IndigoObject;
import com.epam.indigo.IndigoRenderer;

import java.io.IOException;
import java.io.OutputStream;

import org.bitbucket.taltato.moleculedatabaseframework.MoleculeDatabaseFrameworkException;

/**
 * Draws a structure as a PNG image of a fixed size, optionally with atom numbers and a
 * highlighted substructure.
 */
public class IndigoMoleculeRenderer {

    private final int width;
    private final int height;
    private final boolean showNumbers;

    public IndigoMoleculeRenderer(int width, int height) {
        this(width, height, false);
    }

    public IndigoMoleculeRenderer(int width, int height, boolean showNumbers) {
        this.width = width;
        this.height = height;
        this.showNumbers = showNumbers;
    }

    public void renderChemicalStructure(String structureData, OutputStream out) {
        renderChemicalStructure(structureData, out, null);
    }

    /**
     * A highlighted substructure that is null, empty or not found leaves the image unhighlighted.
     */
    public void renderChemicalStructure(String structureData, OutputStream out, String highlightedSubstructure) {
        // A new Indigo per call keeps options and loaded molecules from carrying over between
        // renderings.
        Indigo indigo = new Indigo();
        IndigoRenderer renderer = new IndigoRenderer(indigo);
        indigo.setOption("render-output-format", "png");
        indigo.setOption("render-image-size", width, height);
        indigo.setOption("render-atom-ids-visible", showNumbers);
        IndigoObject molecule = indigo.loadMolecule(structureData);
        if (highlightedSubstructure != null && !highlightedSubstructure.isEmpty()) {
            // The match is null when the query is not found, and the plain molecule is then drawn.
            IndigoObject match = indigo.substructureMatcher(molecule).match(indigo.loadQueryMolecule(highlightedSubstructure));
            if (match != null) {
                molecule = match.highlightedTarget();
            }
        }
        try {
            // The stream is written but not closed; the caller owns it.
            out.write(renderer.renderToBuffer(molecule));
        } catch (IOException ex) {
            throw new MoleculeDatabaseFrameworkException(ex);
        }
    }
}
