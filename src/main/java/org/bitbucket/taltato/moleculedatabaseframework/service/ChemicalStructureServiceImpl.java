/*
 * Implements the structure service over ChemicalStructureRepository, and converts InChI with a
 * ChemicalFormatConverter held by each service instance. Both save and update first check that
 * structureKey and structureData are present and non-empty. save is an idempotent get-or-create on
 * structureKey: an existing row wins. updateExistingStructure requires an existing id and turns
 * optimistic-lock failures on the structure into an EntityVersionConflictException that carries
 * both versions. Most methods log entry and exit through one shared XLogger.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import com.google.common.base.Preconditions;
import com.mysema.query.types.Predicate;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalFormatConverter;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundComposition;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalStructure;
import org.bitbucket.taltato.moleculedatabaseframework.io.IndigoMoleculeRenderer;
import org.bitbucket.taltato.moleculedatabaseframework.repository.ChemicalStructureRepository;
import org.bitbucket.taltato.moleculedatabaseframework.sql.EntityVersionConflictException;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.transaction.annotation.Transactional;

@org.springframework.stereotype.Service("chemicalStructureService")
@Transactional(readOnly=true)
public class ChemicalStructureServiceImpl<T extends ChemicalStructure> implements ChemicalStructureService<T> {
    /**
     * A single static logger, named after the interface, traces entry, exit and throws for every
     * instance.
     */
    private static final XLogger logger = XLoggerFactory.getXLogger("ChemicalStructureService");

    @Autowired
    @Qualifier("chemicalStructureRepository")
    private ChemicalStructureRepository<T> structureRepository;

    /**
     * The converter is created in the constructor and reused for all InChI calls on this instance.
     */
    private ChemicalFormatConverter formatConverter;
	
    public ChemicalStructureServiceImpl() {
        formatConverter = new ChemicalFormatConverter();
    }

    /**
     * checkNotNull throws NullPointerException for a null id before the repository is touched.
     */
    @Override
    public final T getById(Long id) {
        logger.entry(id);
        Preconditions.checkNotNull(id);

        T structure = structureRepository.findOne(id);
        logger.exit(structure);
        return structure;
    }

    @Override
    public final T getByStructureKey(String structureKey) {
        logger.entry(structureKey);
		
        Preconditions.checkNotNull(structureKey);

        T structure = structureRepository.findByStructureKey(structureKey);
        logger.exit(structure);
        return structure;
    }

    /**
     * Works as get-or-create: the key "K1" saved twice yields the row from the first call both
     * times, and the second argument's data is not written. Empty strings are rejected like nulls
     * with IllegalArgumentException, while a null structure fails on getStructureKey with
     * NullPointerException.
     */
    @Override
    @Transactional(readOnly=false)
    public final T save(T structure) {
        logger.entry(structure);
        Preconditions.checkArgument(structure.getStructureKey() != null,
                "structureKey can not be null.");
        Preconditions.checkArgument(!structure.getStructureKey().equals(""),
                "structureKey can not be an empty String.");

        Preconditions.checkArgument(structure.getStructureData() != null,
                "structureData can not be null.");
        Preconditions.checkArgument(!structure.getStructureData().equals(""),
                "structureData can not be an empty String.");

        // The lookup by key decides between creating a row and returning the one already stored.
        T result = structureRepository.findByStructureKey(structure.getStructureKey());

        if (result==null)
        {
            // make sure we are not trying to update an existing structure!
            structure.reset();
            // The value returned by the repository is handed back rather than the argument, so
            // callers get the persisted instance.
            structure = structureRepository.save(structure);
            logger.debug("Creating new ChemicalStructure with structureKey {}.",
                    structure.getStructureKey());
            logger.exit(structure);
            return structure;
        }
        else{
            // The existing entity is returned unchanged, and the argument is left unsaved.
            logger.debug("Found exsiting ChemicalStructure with structureKey {}.",
                    result.getStructureKey());
            logger.exit(result);
            return result;
        }
    }

    /**
     * Unlike save, this method requires an id, and it writes the given data over the stored row.
     * An unknown id is rejected with IllegalArgumentException before any save is attempted.
     */
    @Override
    @Transactional(readOnly=false)
    public final T updateExistingStructure(T structure) {
        logger.entry(structure);
        Preconditions.checkArgument(structure.getStructureKey() != null,
                "structureKey can not be null.");
        Preconditions.checkArgument(!structure.getStructureKey().equals(""),
                "structureKey can not be an empty String.");

        Preconditions.checkArgument(structure.getStructureData() != null,
                "structureData can not be null.");
        Preconditions.checkArgument(!structure.getStructureData().equals(""),
                "structureData can not be an empty String.");
        Preconditions.checkArgument(structure.getId()!=null, "ChemicalStructure must have an id.");

        // This lookup exists only to verify that the row is present; the stored entity itself is
        // not used further.
        T result = structureRepository.findOne(structure.getId());
        if (result==null) {
            IllegalArgumentException ex = new IllegalArgumentException(
                    "Given ChemicalStructure does not exist. It can't be updated.");
            logger.throwing(ex);
            throw ex;
        }
        try
        {
            logger.debug("Updating ChemicalStructure with structureKey {}.", structure.getStructureKey());
            structure = structureRepository.save(structure);
            logger.exit(structure);
            return structure;
        }
        catch (ObjectOptimisticLockingFailureException lockEx )
        {
            // Only a lock failure on this structure's own class is wrapped; failures on other
            // persistent classes are rethrown unchanged.
            if(lockEx.getPersistentClassName().equals(structure.getClass().getName()))
            {
                // The current stored version is reloaded so that the
                // EntityVersionConflictException carries both the stored state and the caller's
                // stale copy.
                T currentVersion = this.getById(structure.getId());
                throw new EntityVersionConflictException(lockEx, currentVersion, structure);
            }
            else
                throw lockEx;
        }
    }

    @Override
    public final long count(Predicate predicate){
        logger.entry(predicate);
        long count = structureRepository.count(predicate);
        logger.exit(count);
        return count;
    }

    @Override
    public final List<ChemicalCompound> getOccurences(ChemicalStructure structure) {
        logger.entry(structure);
        Preconditions.checkNotNull(structure);
        // Compounds are fetched by the structure entity itself; the Long overload below queries by
        // id instead.
        List<ChemicalCompound> result = structureRepository.getChemicalCompoundsByStructure(structure);
        logger.exit(result);
        return result;
    }

    @Override
    public final List<ChemicalCompoundComposition> getCompositions(ChemicalStructure structure) {
        logger.entry(structure);
        Preconditions.checkNotNull(structure);
        List<ChemicalCompoundComposition> result = structureRepository.getCompositionsByStructure(structure);
        // Each composition's compound is accessed here, while the transaction is still open.
        loadCompounds(result);
        logger.exit(result);
        return result;
    }

    @Override
    public final List<ChemicalCompound> getOccurences(Long structureId) {
        logger.entry(structureId);
        Preconditions.checkNotNull(structureId);
        List<ChemicalCompound> result = structureRepository.getChemicalCompoundsByStructureId(structureId);
        logger.exit(result);
        return result;
    }

    @Override
    public final List<ChemicalCompoundComposition> getCompositions(Long structureId) {
        logger.entry(structureId);
        Preconditions.checkNotNull(structureId);
        List<ChemicalCompoundComposition> result = structureRepository.getCompositionsByStructureId(structureId);
        loadCompounds(result);
        logger.exit(result);
        return result;
    }
    
    /**
     * Reports the key as the conflicting field. An existing key gives isUnique false and a map of
     * {"structureKey": key}; a new key gives true with an empty map. A null structure or key
     * throws NullPointerException.
     */
    @Override
    public UniquenesscheckResult checkUniqueness(T structure) {
        Preconditions.checkNotNull(structure);
        Preconditions.checkNotNull(structure.getStructureKey());
        
        // This self-call goes straight to the method, not through the Spring proxy, so the
        // @Cacheable result and the role check on getByStructureKey do not apply here.
        T result = this.getByStructureKey(structure.getStructureKey());
        HashMap<String,Object> fields = new HashMap<>();
        boolean isUnique = true;
        if (result != null) {
            fields.put("structureKey", structure.getStructureKey());
            isUnique=false;
        }
        return new UniquenesscheckResult(isUnique, fields);
    }

    @Override
    public void renderChemicalStructure(Long structureId, OutputStream out, int width, int height) {
        // A new renderer is built per call with the requested width and height; it draws the
        // structureData of the stored structure to out.
        IndigoMoleculeRenderer renderer = new IndigoMoleculeRenderer(width, height);
        renderer.renderChemicalStructure(this.getById(structureId).getStructureData(), out);
    }

    @Override
    public void renderChemicalStructure(Long structureId, OutputStream out, int width, int height, String highlightedSubstructure) {
        IndigoMoleculeRenderer renderer = new IndigoMoleculeRenderer(width, height);
        renderer.renderChemicalStructure(this.getById(structureId).getStructureData(), out, highlightedSubstructure);
    }

	@Override
	public final String getStandardInChi(String structureData) {
		logger.entry(structureData);
		Preconditions.checkNotNull(structureData);
		String inchi = formatConverter.toStandardInchi(structureData);
		logger.exit(inchi);
		return inchi;
	}

	@Override
	public final String getStandardInChiKey(String structureData) {
		logger.entry(structureData);
		Preconditions.checkNotNull(structureData);
		String inchiKey = formatConverter.toStandardInchikey(structureData);
		logger.exit(inchiKey);
		return inchiKey;
	}

	@Override
	public final String getInChi(String structureData, String options) {
		logger.entry(structureData, options);
		Preconditions.checkNotNull(structureData);
		// A null options value is replaced by an empty string before conversion.
		options = (options==null)?"":options;
		String inchi = formatConverter.toInchi(structureData,options);
		logger.exit(inchi);
		return inchi;
	}

	@Override
	public final String getInChiKey(String structureData, String options) {
		logger.entry(structureData, options);
		Preconditions.checkNotNull(structureData);
		options = (options==null)?"":options;
		// The key is derived in two steps: the InChI is first computed with the given options and
		// then converted to an InChIKey.
		String inchi = formatConverter.toInchi(structureData,options);
		String inchiKey = formatConverter.inchiToInchikey(inchi);
		logger.exit(inchiKey);
		return inchiKey;
	}

    /**
     * The role that every read of this service needs; the rendering guard asks for it.
     */
    public String getReadRole() {
        return "read_ChemicalStructure";
    }

    /**
     * Returns ChemicalStructure.class whatever T is bound to.
     */
    @Override
    public Class getEntityClass() {
        return ChemicalStructure.class;
    }

    /**
     * Initialize the ChemicalCompounds of the Compositions
     * @param compositions to load the compounds for
     */
    private void loadCompounds(List<ChemicalCompoundComposition> compositions)
    {
        // A null list is ignored; otherwise each composition's compound is read through
        // getCompound().getId().
        if (compositions == null) return;
        for (ChemicalCompoundComposition composition : compositions) {
            composition.getCompound().getId();
        }
    }
}
