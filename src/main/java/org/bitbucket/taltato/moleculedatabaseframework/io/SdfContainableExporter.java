/*
 * Writes stored containables, looked up by id, as one SD-file to a writer the caller supplies.
 * Each containable's compound provides the Indigo molecule and the title. The containable's
 * selected properties and the compound's selected properties are merged into the record's data
 * fields. Up to 1000 ids are collected in memory; larger exports are staged in a temporary file,
 * copied line by line to the writer and deleted afterwards. IO and missing-field failures become
 * SdfExportException.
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
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;
import org.bitbucket.taltato.moleculedatabaseframework.service.ContainableService;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Exports selected Containables to SD-File.
 * 
 */
public class SdfContainableExporter<T extends Containable> {

    private static final XLogger logger = XLoggerFactory.getXLogger("SdfContainableExporter");
    private static final String FILE_PREFIX = "MDF-Export";
    private static final String FILE_SUFFIX = ".sdf";
    /**
     * The number of records above which a temporary file is used as buffer.
     */
    private static final int EXPORT_SIZE_THRESHHOLD = 1000;
    /**
     * Default format of Date Fields that are exported to SD-File.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Each exported id costs one getById call on this service.
     */
    private final ContainableService<T> containableService;

    /**
     * Export the containables with the provided Ids to a SD-File.
     *
     * @param containableIds ids of the containables to export
     * @param writer target of the SD-File
     * @param containablePropertyNames names of the containable properties to export
     * @param compoundPropertyNames names of the compound properties to export
     */
    @Transactional
    public void exportContainablesToSdf(Collection<Long> containableIds, Writer writer, Set<String> containablePropertyNames, Set<String> compoundPropertyNames) {
        exportContainablesToSdf(containableIds, writer, containablePropertyNames, compoundPropertyNames, DATE_FORMAT);
    }

    /**
     * Export the containables with the provided Ids to a SD-File.
     *
     * @param containableIds ids of the containables to export
     * @param writer target of the SD-File
     * @param containablePropertyNames names of the containable properties to export
     * @param compoundPropertyNames names of the compound properties to export
     * @param dateFormat The date format used to export dates.
     */
    @Transactional
    public void exportContainablesToSdf(Collection<Long> containableIds, Writer writer, Set<String> containablePropertyNames, Set<String> compoundPropertyNames, String dateFormat) {
        logger.entry(containableIds, writer, containablePropertyNames, compoundPropertyNames, dateFormat);

        // If the temporary file can't be created, the flag is reset and the export uses memory
        // instead.
        boolean useTempfile = false;
        File tempFile = null;
        // The comparison is strict: 1000 ids stay in memory, while 1001 use the file.
        if (containableIds.size() > EXPORT_SIZE_THRESHHOLD) {
            useTempfile = true;
            try {
                tempFile = File.createTempFile(FILE_PREFIX, FILE_SUFFIX);
            } catch (IOException ex) {
                useTempfile = false;
            }
        }

        // One Indigo instance creates the output and every molecule appended to it.
        Indigo indigo = new Indigo();
        IndigoObject buf;

        if (useTempfile) {
            logger.debug("Using temp file as buffer...");
            buf = indigo.writeFile(tempFile.getAbsolutePath());
        } else {
            logger.debug("Using memory as buffer...");
            buf = indigo.writeBuffer();
        }

        try {
            for (Long id : containableIds) {
                T containable = containableService.getById(id);
                // The structure always comes from the linked compound; the containable itself
                // supplies only data fields.
                IndigoObject mol = containable.getChemicalCompound().getIndigoMolecule(indigo);

                logger.debug("Setting properties for SDF-Export...");
                Map<String, String> allProperties = new HashMap<>();
                // Each object is looked up on its own runtime class with its own name set, and
                // dates in both use the same dateFormat.
                Map<String, String> containableProperties = PropertyGetter.getProperties(containable, containable.getClass(), containablePropertyNames, dateFormat);
                Map<String, String> compoundProperties = PropertyGetter.getProperties(containable.getChemicalCompound(), containable.getChemicalCompound().getClass(), compoundPropertyNames, dateFormat);
                allProperties.putAll(containableProperties);
                // Compound properties are put last, so if both sets yield the same key, the
                // compound's value is written. For example, a "name" field on both gives the
                // compound's name.
                allProperties.putAll(compoundProperties);
                for (Map.Entry<String, String> entry : allProperties.entrySet()) {
                    mol.setProperty(entry.getKey(), entry.getValue());
                }
                // The compound name becomes the record title, which RawSdfReader reads back as the
                // molfile name.
                // Indigo crashes the JVM on a null name; an unnamed compound gets an empty title.
                String name = containable.getChemicalCompound().getCompoundName();
                mol.setName(name == null ? "" : name);
                logger.debug("Writing Containable to SD-File...");
                buf.sdfAppend(mol);
            }

            if (useTempfile) {
                // Closing finishes the file output before it is read back.
                buf.close();
                logger.debug("Reading temp file into Writer...");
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
                logger.debug("Sending buffer to Writer...");
                // Called only in the memory branch, where the whole SD-file is held in the buffer.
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

    @ConstructorProperties({"containableService"})
    public SdfContainableExporter(ContainableService<T> containableService) {
        this.containableService = containableService;
    }
}
