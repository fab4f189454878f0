/*
 * Writes stored compounds, looked up by id, as one SD-file to a writer the caller supplies. Each
 * compound is loaded from the service and turned into an Indigo molecule. The selected properties
 * become its SD data fields and its compound name becomes its title, then it is appended to an
 * Indigo output. Up to 1000 ids are collected in memory; larger exports go through a temporary
 * file that is copied line by line to the writer and deleted afterwards. IO and missing-field
 * failures become SdfExportException.
 */
package org.bitbucket.taltato.moleculedatabaseframework.io;

import com.epam.indigo.Indigo;
import com.epam.indigo.IndigoObject;

import java.beans.ConstructorProperties;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;
import org.bitbucket.taltato.moleculedatabaseframework.service.ChemicalCompoundService;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Exports selected Compounds to SD-File.
 * 
 */
public class SdfCompoundExporter<T extends ChemicalCompound<? extends Containable>> {

    private final static XLogger logger = XLoggerFactory.getXLogger("SdfCompoundExporter");
    /**
     * Default format of Date Fields that are exported to SD-File.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String FILE_PREFIX = "MDF-Export";
    private static final String FILE_SUFFIX = ".sdf";
    /**
     * The number of records above which a temporary file is used as buffer.
     */
    private static final int EXPORT_SIZE_THRESHHOLD = 1000;
    /**
     * Each exported id costs one getById call on this service.
     */
    private ChemicalCompoundService<T> compoundService;

    /**
     * Export the compounds with the provided Ids to a SD-File.
     *
     * @param compoundIds ids of the compounds to export
     * @param writer target of the SD-File
     * @param propertiesToExport names of the properties to export
     */
    @Transactional
    public void exportCompoundsToSdf(Collection<Long> compoundIds, Writer writer, Set<String> propertiesToExport) {
        exportCompoundsToSdf(compoundIds, writer, propertiesToExport, DATE_FORMAT);
    }

    /**
     * Export the compounds with the provided Ids to a SD-File.
     *
     * @param compoundIds ids of the compounds to export
     * @param writer target of the SD-File
     * @param propertiesToExport names of the properties to export
     * @param dateFormat The date format used to export dates.
     */
    @Transactional
    public void exportCompoundsToSdf(Collection<Long> compoundIds, Writer writer, Set<String> propertiesToExport, String dateFormat) {
        logger.entry(compoundIds, writer, propertiesToExport, dateFormat);

        // If the temporary file can't be created, the export falls back to the in-memory buffer
        // instead of failing.
        boolean useTempfile = false;
        File tempFile = null;
        // The comparison is strict: exactly 1000 ids still use memory, while 1001 switch to the
        // file.
        if (compoundIds.size() > EXPORT_SIZE_THRESHHOLD) {
            useTempfile = true;
            try {
                tempFile = File.createTempFile(FILE_PREFIX, FILE_SUFFIX);
            } catch (IOException ex) {
                useTempfile = false;
            }
        }

        // The same Indigo instance creates the output and every molecule appended to it.
        Indigo indigo = new Indigo();
        IndigoObject buf;

        if (useTempfile) {
            buf = indigo.writeFile(tempFile.getAbsolutePath());
        } else {
            buf = indigo.writeBuffer();
        }

        try {
            for (Long id : compoundIds) {
                T compound = compoundService.getById(id);
                IndigoObject mol = compound.getIndigoMolecule(indigo);

                logger.debug("Setting properties for SDF-Export...");
                // Properties are looked up on the compound's runtime class rather than on T. A
                // NoSuchFieldException here ends the export as SdfExportException.
                Map<String, String> compoundProperties = PropertyGetter.getProperties(compound, compound.getClass(), propertiesToExport, dateFormat);

                for (Map.Entry<String, String> entry : compoundProperties.entrySet()) {
                    mol.setProperty(entry.getKey(), entry.getValue());
                }
                
                // The name becomes the record's title line, which RawSdfReader reads back as the
                // molfile name.
                mol.setName(compound.getCompoundName() == null ? "" : compound.getCompoundName()); // Indigo crashes on null
                logger.debug("Writing Compound to SD-File...");

                buf.sdfAppend(mol);
            }

            if (useTempfile) {
                // Closing finishes the file output before it is read back into the writer.
                buf.close();
                try (BufferedReader reader = new BufferedReader(new FileReader(tempFile))) {
                    String line;
                    // readLine strips line endings, so each line is ended again with the platform
                    // separator.
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                        writer.write(System.getProperty("line.separator"));
                    }
                }
                logger.exit();
            } else {
                writer.write(buf.toString()); //We need to use toString() otherwise we get indigo object.
                logger.exit();
            }
        } catch (IOException | NoSuchFieldException ex) {
            throw new SdfExportException(ex);
        } finally {
            // The file output is closed on every path, including when an exception skipped the
            // close above. The temporary file is then deleted whether the export succeeded or not.
            if (useTempfile && buf != null) {
                buf.close();
            }
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    @ConstructorProperties({"compoundService"})
    public SdfCompoundExporter(ChemicalCompoundService<T> compoundService) {
        this.compoundService = compoundService;
    }

}
