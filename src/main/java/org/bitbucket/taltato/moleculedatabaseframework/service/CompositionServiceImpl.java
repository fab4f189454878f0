/*
 * Reads, saves and deletes compositions, which are records that link a compound to a chemical
 * structure, through a Spring Data repository. Every method runs in a read-only transaction except
 * save, delete and deleteById. The lookup methods touch each result's compound so that it is
 * loaded while the session is still open. save persists the structure through the structure
 * service, then saves the composition, adds it to its compound and flushes. deleteById loads the
 * composition and passes it to delete, and checkUniqueness builds a Querydsl predicate and passes
 * it to findOne.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import com.google.common.base.Preconditions;
import com.mysema.query.types.Predicate;

import java.util.HashMap;
import java.util.List;

import javax.persistence.Persistence;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundComposition;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalStructure;
import org.bitbucket.taltato.moleculedatabaseframework.entity.QChemicalCompoundComposition;
import org.bitbucket.taltato.moleculedatabaseframework.repository.ChemicalCompoundCompositionRepository;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

@org.springframework.stereotype.Service("compositionService")
@Transactional(readOnly = true)
public class CompositionServiceImpl implements CompositionService {
    /**
     * Each public method logs entry and exit with this logger, and the log name is fixed rather
     * than taken from the class.
     */
    private final static XLogger logger = XLoggerFactory.getXLogger("CompositionService");
    private final static String OPT_LOCK_EX_MESSAGE = "Could not update composition with id %d due to a concurrent modification. " +
            "Call getCurrentVersion()for an updated version of the conflicting entity.";

    @Autowired
    @Qualifier("compositionRepository")
    private ChemicalCompoundCompositionRepository repository;

    @Autowired
    private ChemicalStructureService chemicalStructureService;

    /**
     * Expects a non-null ID.
     * @param id
     * @return the composition, or null if none has this id
     */
    @Override
    public ChemicalCompoundComposition getById(Long id) {
        logger.entry(id);
        // A null id throws NullPointerException before the repository is queried, but an unknown
        // id returns null.
        Preconditions.checkNotNull(id);
        ChemicalCompoundComposition result = repository.findOne(id);
        //initialize lazy compound
        if (result != null) {
            result.getCompound().getId();
        }
        logger.exit(result);
        return result;
    }

    @Override
    public List<ChemicalCompoundComposition> getByCompoundId(Long compoundId) {
        logger.entry(compoundId);
        Preconditions.checkNotNull(compoundId);

        logger.debug("Fetching Composition...");
        // An empty result skips the loop below and is returned as an empty list.
        List<ChemicalCompoundComposition> result = repository.findByCompoundId(compoundId);
        logger.debug("Initializing Compositions lazy set of compounds...");
        for (ChemicalCompoundComposition composition : result) {
            composition.getCompound().getId();
        }

        logger.exit(result);
        return result;
    }

    @Override
    public List<ChemicalCompoundComposition> getByStructureId(Long structureId) {
        logger.entry(structureId);
        Preconditions.checkNotNull(structureId);

        logger.debug("Fetching Composition...");
        List<ChemicalCompoundComposition> result = repository.findByChemicalStructureId(structureId);
        logger.debug("Initializing Compositions lazy set of compounds...");
        for (ChemicalCompoundComposition composition : result) {
            composition.getCompound().getId();
        }

        logger.exit(result);
        return result;
    }

    @Override
    public ChemicalCompoundComposition findOne(Predicate predicate) {
        logger.entry(predicate);
        // The predicate goes straight to the repository without a null check, and there is no
        // lazy-compound initialization here, unlike the id-based lookups.
        ChemicalCompoundComposition result = repository.findOne(predicate);
        logger.exit(result);
        return result;
    }

    /**
     * Saves the composition's chemical structure, then the composition, and adds the
     * saved composition to its compound.
     *
     * @param composition composition of an existing compound
     * @return the saved composition
     */
    @Override
    @Transactional(readOnly = false)
    public ChemicalCompoundComposition save(ChemicalCompoundComposition composition) {
        logger.entry(composition);
        Preconditions.checkNotNull(composition);
        Preconditions.checkNotNull(composition.getChemicalStructure());
        Preconditions.checkNotNull(composition.getCompound());
        // The compound must already have an id, so an unsaved compound fails here with
        // IllegalArgumentException before anything is written.
        Preconditions.checkArgument(composition.getCompound().getId() != null,
                "ChemicalCompound must be an existing compound.");

        ChemicalStructure structure = composition.getChemicalStructure();
        // The structure service returns the structure instance to use, so the composition is
        // pointed at that returned instance before it is saved.
        ChemicalStructure actualStructure = chemicalStructureService.save(structure);
        composition.setChemicalStructure(actualStructure);

        ChemicalCompoundComposition result = repository.save(composition);
        logger.debug("Expiclitly adding new composition to compound.");
        // Adding the composition to the compound's in-memory collection lets callers that hold the
        // compound see the new composition without reloading it.
        result.getCompound().addComposition(result);
        // Flushing writes the pending inserts within this transaction, so database constraint
        // errors surface here rather than at commit.
        repository.flush();

        logger.exit(result);
        return result;
    }

    @Override
    @Transactional(readOnly = false)
    public void deleteById(Long compositionId) {
        logger.entry(compositionId);
        Preconditions.checkNotNull(compositionId);

        ChemicalCompoundComposition composition = getById(compositionId);
        // A missing id fails with IllegalArgumentException, and the id is filled into the message,
        // for example "No composition with id 42 exists."
        Preconditions.checkArgument(composition != null, "No composition with id %s exists.", compositionId);
        delete(composition);

        logger.exit();
    }

    @Override
    @Transactional(readOnly = false)
    public void delete(ChemicalCompoundComposition composition) {
        logger.entry(composition);
        Preconditions.checkNotNull(composition);

        repository.delete(composition);
        // keep the compound's side of the association in sync; a composition loaded by an earlier
        // call has a compound whose compositions were never loaded and cannot be outside a session
        if (Persistence.getPersistenceUtil().isLoaded(composition.getCompound(), "compositions")) {
            composition.getCompound().getCompositions().remove(composition);
        }
        logger.exit();
    }

    @Override
    public Class<ChemicalCompoundComposition> getEntityClass() {
        return ChemicalCompoundComposition.class;
    }

    @Override
    public UniquenesscheckResult checkUniqueness(ChemicalCompoundComposition entity) {
        // Composition is unique if compound + structure combination is unique

        QChemicalCompoundComposition qComposition = QChemicalCompoundComposition.chemicalCompoundComposition;

        // The predicate matches on both structure and compound by entity equality, so it uses only
        // this pair and not the entity's own id.
        Predicate predicate = qComposition.chemicalStructure.eq(entity.getChemicalStructure())
                .and(qComposition.compound.eq(entity.getCompound()));

        ChemicalCompoundComposition existing = findOne(predicate);

        HashMap<String, Object> fields = new HashMap<String, Object>();
        boolean isUnique = true;
        // If a match is found, fields maps "compound" and "chemicalStructure" to the existing
        // row's values and the result is not unique. With no match, the map stays empty and
        // isUnique stays true.
        if(existing != null){
            fields.put("compound", existing.getCompound());
            fields.put("chemicalStructure", existing.getChemicalStructure());
            isUnique = false;
        }

        return new UniquenesscheckResult(isUnique, fields);
    }
}
