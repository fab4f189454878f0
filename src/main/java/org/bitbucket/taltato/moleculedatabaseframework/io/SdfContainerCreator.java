/*
 * Builds one container from an SD-file record as a Callable task. call creates the chain it needs
 * in order: first a compound from the record unless one was given, then a containable from that
 * compound unless one was given, then the container from the containable. Each factory gets its
 * own property mapping, and the containable and container factories also receive all raw record
 * properties. A structure conversion failure is either rethrown or recorded in the shared import
 * result, with null returned.
 */
package org.bitbucket.taltato.moleculedatabaseframework.io;

import java.beans.ConstructorProperties;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.Callable;

import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalCompoundFactory;
import org.bitbucket.taltato.moleculedatabaseframework.chemistry.FormatConversionException;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundContainer;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Handles the creation of a Container from an SDF Record.
 * 
 * @param <T> the type of container to create
 */
public class SdfContainerCreator<T extends ChemicalCompoundContainer> implements Callable<T> {
    
	private final static XLogger logger = XLoggerFactory.getXLogger("SdfContainerImporter");
		
	private final SdfRecord sdfRecord;	
	/**
	 * Used only when no compound was supplied.
	 */
	private final ChemicalCompoundFactory chemicalCompoundFactory;
	/**
	 * Used only when no containable was supplied.
	 */
	private final ContainableFactory containableFactory;
	private final ContainerFactory<T> containerFactory;
	private final Map<String, String> mappedCompoundProperties;
	private final Map<String, String> mappedContainableProperties;
	private final Map<String, String> mappedContainerProperties;
	private final Map<String, Double> percentages;
	
	/**
	 * Both fields are mutable: call stores objects it creates here, so a repeated call reuses
	 * them.
	 */
	private ChemicalCompound compound;
	private Containable containable;
	
	/**
	 * Receives one error entry for every record this task skips.
	 */
	private final EntityImportResult importResult;
	private final boolean abortOnError;

    /**
     * Creates the container, creating its compound and containable first if none were given.
     * Invalid structures are recorded as import errors and yield null, unless abortOnError is set.
     */
	@Override
	public T call() throws ParseException, IllegalAccessException, NoSuchFieldException, InstantiationException, NoSuchMethodException {
		logger.entry();
		try {
			
			// This check does not look at containable, so a supplied containable with no compound
			// still leads to a compound being created here.
			if(compound == null) {
        		compound = chemicalCompoundFactory.createChemicalCompound(sdfRecord, percentages, mappedCompoundProperties);
        	}
			
			// A newly created containable is built on the compound from the step above, so the two
			// steps must stay in this order.
			if(containable == null) {
				containable = containableFactory.createContainable(compound, mappedContainableProperties, sdfRecord.getProperties());
			}
            
            // The container factory gets the containable, its own mapping and every raw record
            // property.
            T container = containerFactory.createContainer(containable, mappedContainerProperties, sdfRecord.getProperties());
            logger.exit(container);
            return container;
        } catch (FormatConversionException ex) {
            // With abortOnError set, the exception leaves call. Any compound or containable
            // already created stays stored in its field.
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
     * The names must stay in parameter order; compound and containable may be null, in which case
     * call creates them.
     */
    @ConstructorProperties({"sdfRecord", "chemicalCompoundFactory", "containableFactory", "containerFactory",
    						"mappedCompoundProperties", "mappedContainableProperties", "mappedContainerProperties",
    						"percentages", "compound", "containable", "importResult", "abortOnError"})
    public SdfContainerCreator(SdfRecord sdfRecord, ChemicalCompoundFactory chemicalCompoundFactory, 
    		ContainableFactory containableFactory, ContainerFactory<T> containerFactory, 
    		Map<String, String> mappedCompoundProperties, Map<String, String> mappedContainableProperties, 
    		Map<String, String> mappedContainerProperties, Map<String, Double> percentages, ChemicalCompound compound, 
    		Containable containable, EntityImportResult importResult, boolean abortOnError) {
    	this.sdfRecord = sdfRecord;
        this.chemicalCompoundFactory = chemicalCompoundFactory;        
        this.containableFactory = containableFactory;
        this.containerFactory = containerFactory;
        this.mappedCompoundProperties = mappedCompoundProperties;
        this.mappedContainableProperties = mappedContainableProperties;
        this.mappedContainerProperties = mappedContainerProperties;
        this.percentages = percentages;
        this.compound = compound;
        this.containable = containable;
        this.importResult = importResult;
        this.abortOnError = abortOnError;
    }   

}
