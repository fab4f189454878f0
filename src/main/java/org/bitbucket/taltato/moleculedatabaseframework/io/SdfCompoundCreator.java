/*
 * Turns one parsed SD-file record into a compound as a Callable task, so records can be submitted
 * for execution one task each. call hands the record, the property mapping and the percentages to
 * the compound factory. A structure that fails conversion is either rethrown or recorded in the
 * shared import result and answered with null, so whoever collects the results must skip nulls.
 */
package org.bitbucket.taltato.moleculedatabaseframework.io;

import java.beans.ConstructorProperties;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.Callable;

import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalCompoundFactory;
import org.bitbucket.taltato.moleculedatabaseframework.chemistry.FormatConversionException;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Handles the creation of a ChemicalCompound from an SDF Record.
 * 
 * @param <T> the type of compound to create
 */
public class SdfCompoundCreator<T extends ChemicalCompound> implements Callable<T> {
    
	private final static XLogger logger = XLoggerFactory.getXLogger("SdfCompoundImporter");
		
	private final SdfRecord sdfRecord;
    private final ChemicalCompoundFactory<T> chemicalCompoundFactory;
    /**
     * Passed to the factory unchanged; the factory decides how its keys and values are used.
     */
    private final Map<String, String> mappedProperties;
    private final Map<String, Double> percentages;
    /**
     * Receives one error entry for every record this task skips.
     */
    private final EntityImportResult importResult;
    private final boolean abortOnError;

    /**
     * Creates the compound. Invalid structures are recorded as import errors and yield null,
     * unless abortOnError is set.
     */
    @Override
    public T call() throws ParseException, IllegalAccessException, NoSuchFieldException, InstantiationException {
        logger.entry();
        try {
            T chemicalCompound = chemicalCompoundFactory.createChemicalCompound(this.sdfRecord, percentages, mappedProperties);
            logger.exit(chemicalCompound);
            return chemicalCompound;
        } catch (FormatConversionException ex) {
            // With abortOnError set, the conversion failure propagates out of call instead of
            // being recorded.
            if (abortOnError) {
                throw ex;
            }
            // The error carries the failing structure data along with the message, so the skipped
            // record can be reported.
            CompoundImportError importError = new CompoundImportError(ex.getMessage(), ex.getStructureData());
            importResult.addImportError(importError);
            // The molfile name is the record's first line, which identifies the skipped record in
            // the log.
            logger.warn("Found invalid molecule with molfilename {} while importing SD-File.", sdfRecord.getMolfileName());
            return null;
        }
    }

    /**
     * Lets bean frameworks map constructor arguments by name, so the names must stay in parameter
     * order.
     */
    @ConstructorProperties({"sdfRecord", "chemicalCompoundFactory", "mappedProperties", "percentages", "importResult", "abortOnError"})
    public SdfCompoundCreator(SdfRecord sdfRecord, ChemicalCompoundFactory<T> chemicalCompoundFactory, Map<String, String> mappedProperties, Map<String, Double> percentages, EntityImportResult importResult, boolean abortOnError) {
        this.sdfRecord = sdfRecord;
        this.chemicalCompoundFactory = chemicalCompoundFactory;
        this.mappedProperties = mappedProperties;
        this.percentages = percentages;
        this.importResult = importResult;
        this.abortOnError = abortOnError;
    }
}
