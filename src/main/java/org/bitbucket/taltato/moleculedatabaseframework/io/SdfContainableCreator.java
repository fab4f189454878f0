/*
 * Builds one containable from an SD-file record as a Callable task. If no compound was supplied,
 * call first creates one from the record using the compound mapping and the percentages. The
 * compound, the containable mapping and the record's raw properties then go to the containable
 * factory. A structure conversion failure is either rethrown or recorded in the shared import
 * result, in which case call returns null.
 */
package org.bitbucket.taltato.moleculedatabaseframework.io;

import java.beans.ConstructorProperties;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.Callable;

import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalCompoundFactory;
import org.bitbucket.taltato.moleculedatabaseframework.chemistry.FormatConversionException;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Handles the creation of a Containable from an SDF Record.
 * 
 * @param <T> the type of containable to create
 */
public class SdfContainableCreator<T extends Containable> implements Callable<T> {
    
	private final static XLogger logger = XLoggerFactory.getXLogger("SdfContainableImporter");    
	
	private final SdfRecord sdfRecord;
	
    /**
     * Used only when no compound was supplied.
     */
    private final ChemicalCompoundFactory chemicalCompoundFactory;
    
    private final ContainableFactory<T> containableFactory;
    /**
     * The compound mapping goes to the compound factory and the containable mapping to the
     * containable factory; both read the same record.
     */
    private final Map<String, String> mappedCompoundProperties;
    private final Map<String, String> mappedContainableProperties;
    private final Map<String, Double> percentages;
    
    /**
     * Not final: call stores a newly created compound here, so a later call on the same task
     * reuses it instead of building another.
     */
    private ChemicalCompound compound;    
    
    /**
     * Receives one error entry for every record this task skips.
     */
    private final EntityImportResult importResult;
    private final boolean abortOnError;

    /**
     * Creates the containable, creating its compound first if none was given. Invalid structures
     * are recorded as import errors and yield null, unless abortOnError is set.
     */
    @Override
    public T call() throws ParseException, IllegalAccessException, NoSuchFieldException, InstantiationException, NoSuchMethodException {
        logger.entry();
        try {
        	
        	// With a supplied compound, the record's structure is not converted here, and the
        	// percentages and compound mapping go unused.
        	if(compound == null) {
        		compound = chemicalCompoundFactory.createChemicalCompound(sdfRecord, percentages, mappedCompoundProperties);
        	}
            
            // The factory receives all raw record properties, not only the mapped ones.
            T containable = containableFactory.createContainable(compound, mappedContainableProperties, sdfRecord.getProperties());
            logger.exit(containable);
            return containable;
        } catch (FormatConversionException ex) {
            // With abortOnError set, the exception leaves call. A compound already created above
            // stays stored in the field.
            if (abortOnError) {
                throw ex;
            }
            CompoundImportError importError = new CompoundImportError(ex.getMessage(), ex.getStructureData());
            importResult.addImportError(importError);
            logger.warn("Found invalid molecule with molfilename {} while importing SD-File.", sdfRecord.getMolfileName());
            return null;
        }
    }

    /**
     * The names must stay in parameter order; compound may be null, in which case it is created
     * from the record.
     */
    @ConstructorProperties({"sdfRecord", "chemicalCompoundFactory", "containableFactory", 
    			"mappedCompoundProperties", "mappedContainableProperties", "percentages", "compound",
    			 "importResult", "abortOnError"})
    public SdfContainableCreator(SdfRecord sdfRecord, ChemicalCompoundFactory chemicalCompoundFactory, 
    		ContainableFactory<T> containableFactory, Map<String, String> mappedCompoundProperties, 
    		Map<String, String> mappedContainableProperties, Map<String, Double> percentages,
    		ChemicalCompound compound, EntityImportResult importResult, boolean abortOnError) {
    	
        this.sdfRecord = sdfRecord;
        this.chemicalCompoundFactory = chemicalCompoundFactory;
        this.containableFactory = containableFactory;
        this.mappedCompoundProperties = mappedCompoundProperties;
        this.mappedContainableProperties = mappedContainableProperties;
        this.percentages = percentages;
        this.compound = compound;
        this.importResult = importResult;
        this.abortOnError = abortOnError;
    }
}
