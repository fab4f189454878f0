/*
 * Implements the compound service over ChemicalCompoundRepository for one compound class T, given
 * to the constructor. Structures of saved compounds go through ChemicalStructureService.save, so a
 * structure already stored is reused. SD-files are read with RawSdfReader, turned into compounds by
 * SdfCompoundCreator and written by SdfCompoundExporter.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import com.epam.indigo.Indigo;
import com.google.common.base.Preconditions;
import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;
import com.mysema.query.types.path.PathBuilder;

import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalCompoundFactory;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundComposition;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalStructure;
import org.bitbucket.taltato.moleculedatabaseframework.io.EntityImportResult;
import org.bitbucket.taltato.moleculedatabaseframework.io.IndigoMoleculeRenderer;
import org.bitbucket.taltato.moleculedatabaseframework.io.RawSdfReader;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfCompoundCreator;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfCompoundExporter;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfImportException;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfRecord;
import org.bitbucket.taltato.moleculedatabaseframework.repository.ChemicalCompoundCompositionRepository;
import org.bitbucket.taltato.moleculedatabaseframework.repository.ChemicalCompoundRepository;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.SimilarityType;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.StructureSearchType;
import org.hibernate.Hibernate;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Not a component: register one bean per compound class, built with that class.
 */
@Transactional(readOnly = true)
public class ChemicalCompoundServiceImpl<T extends ChemicalCompound> implements ChemicalCompoundService<T> {

    /**
     * Being static, this one logger, named "ChemicalCompoundService", is shared by the service
     * beans of every compound class.
     */
    private static final XLogger logger = XLoggerFactory.getXLogger("ChemicalCompoundService");
    /**
     * Property name of the compound name; mapCompoundName also uses it as the SD field name it
     * adds to a record.
     */
    private static final String COMPOUND_NAME = "compoundName";
    /**
     * Property name of the CAS number; getExistingCompound reads it from the mapped record
     * properties and checkUniqueness reports it as the conflicting field.
     */
    private static final String CAS = "cas";
    /**
     * The LinkedHashSet keeps cas before compoundName, the order handed to the exporter; the set
     * is unmodifiable because every default export shares this one instance.
     */
    private static final Set<String> DEFAULT_EXPORT_PROPERTIES = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList(CAS, COMPOUND_NAME)));
    /**
     * The caches import clears; batchImportSDF clears them itself as it has no @CacheEvict.
     */
    private static final String[] IMPORT_CACHES = {"containerStructureQuery", "compoundStructureQuery"};

    /**
     * Source of all compound reads, counts and searches; each search is given pathBuilder so its
     * query is rooted at the constructor's class.
     */
    @Autowired
    private ChemicalCompoundRepository<T> compoundRepository;

    /**
     * Picked by the bean name compositionRepository and used only by getCompositions.
     */
    @Autowired
    @Qualifier("compositionRepository")
    private ChemicalCompoundCompositionRepository compositionRepository;

    /**
     * Saves structures for save and computes the standard InChIKey that getExistingCompound looks
     * up.
     */
    @Autowired
    private ChemicalStructureService<ChemicalStructure> chemicalStructureService;

    /**
     * Drives the REQUIRES_NEW template of batchImportSDF and is passed to
     * UniqueConstraints.saveAndFlush.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Used only by batchImportSDF to clear the structure query caches.
     */
    @Autowired
    private CacheManager cacheManager;

    /**
     * The compound class this bean serves; getCompoundClassSimpleName and getReadRole derive from
     * it.
     */
    private final Class<T> entityClass;
    /**
     * Root path with the alias chemicalCompound; getPathBuilder hands out this same instance so
     * predicates can be built on the root the searches use.
     */
    private final PathBuilder<T> pathBuilder;
    /**
     * Passed to SdfCompoundCreator to build new compounds of the class from import records.
     */
    private final ChemicalCompoundFactory<T> compoundFactory;

    /**
     * The autowired fields are set only after construction, so the constructor touches none of
     * them.
     */
    public ChemicalCompoundServiceImpl(Class<T> compoundClass) {
        this.entityClass = compoundClass;
        this.pathBuilder = new PathBuilder<>(compoundClass, "chemicalCompound");
        this.compoundFactory = new ChemicalCompoundFactory<>(compoundClass);
    }

    /**
     * Loads nothing lazy; compositions of the result are then left uninitialized once the
     * transaction ends.
     */
    @Override
    public final T getById(Long id) {
        return getById(id, false, false);
    }

    @Override
    public final T getById(Long id, boolean initCompositions, boolean initCompounds) {
        logger.entry(id, initCompositions, initCompounds);
        // A null id fails here with NullPointerException before any query runs.
        Preconditions.checkNotNull(id);
        // findOne yields null for an unknown id; initialize returns at once on null, so null is
        // returned to the caller.
        T compound = compoundRepository.findOne(id);
        initialize(compound, initCompositions, initCompounds);
        logger.exit(compound);
        return compound;
    }

    @Override
    public final List<T> getById(List<Long> ids) {
        return getById(ids, false, false);
    }

    @Override
    public final List<T> getById(List<Long> ids, boolean initCompositions, boolean initCompounds) {
        logger.entry(ids, initCompositions, initCompounds);
        Preconditions.checkNotNull(ids);
        // Ids with no stored compound yield no element, so the list can be shorter than ids.
        List<T> compounds = compoundRepository.findAll(ids);
        initialize(compounds, initCompositions, initCompounds);
        logger.exit(compounds);
        return compounds;
    }

    @Override
    public final T getByCas(String cas) {
        return getByCas(cas, false, false);
    }

    @Override
    public final T getByCas(String cas, boolean initCompositions, boolean initCompounds) {
        logger.entry(cas, initCompositions, initCompounds);
        Preconditions.checkNotNull(cas);
        // Null when no compound holds the CAS; initialize passes null through.
        T compound = compoundRepository.findByCas(cas);
        initialize(compound, initCompositions, initCompounds);
        logger.exit(compound);
        return compound;
    }

    @Override
    public final List<Long> getAllIds(Predicate predicate) {
        logger.entry(predicate);
        // Returns ids only, no entities; pathBuilder fixes the entity class the ids come from.
        List<Long> ids = compoundRepository.findAll(predicate, pathBuilder);
        logger.exit(ids);
        return ids;
    }

    @Override
    public final List<ChemicalCompoundComposition> getCompositions(T compound) {
        Preconditions.checkNotNull(compound);
        // Goes through the id, so the compound's own collection need not be loaded; an unsaved
        // compound has a null id and fails the check in the overload below.
        return getCompositions(compound.getId());
    }

    @Override
    public final List<ChemicalCompoundComposition> getCompositions(Long compoundId) {
        logger.entry(compoundId);
        Preconditions.checkNotNull(compoundId);
        List<ChemicalCompoundComposition> compositions = compositionRepository.findByCompoundId(compoundId);
        logger.exit(compositions);
        return compositions;
    }

    @Override
    public final T findOne(Predicate predicate) {
        return findOne(predicate, false, false);
    }

    @Override
    public final T findOne(Predicate predicate, boolean initCompositions, boolean initCompounds) {
        logger.entry(predicate, initCompositions, initCompounds);
        // A null result is passed through, as initialize skips it.
        T compound = compoundRepository.findOne(predicate);
        initialize(compound, initCompositions, initCompounds);
        logger.exit(compound);
        return compound;
    }

    @Override
    public final List<T> findAll(Predicate predicate) {
        return findAll(predicate, false, false);
    }

    @Override
    public final List<T> findAll(Predicate predicate, boolean initCompositions, boolean initCompounds) {
        // The empty array stands for no order, which the overload below sends to the unordered
        // query.
        return findAll(predicate, initCompositions, initCompounds, new OrderSpecifier<?>[0]);
    }

    @Override
    public final List<T> findAll(Predicate predicate, OrderSpecifier<?>... orderSpecifiers) {
        return findAll(predicate, false, false, orderSpecifiers);
    }

    @Override
    public final List<T> findAll(Predicate predicate, boolean initCompositions, boolean initCompounds,
            OrderSpecifier<?>... orderSpecifiers) {
        logger.entry(predicate, initCompositions, initCompounds, orderSpecifiers);
        // The repository refuses an empty order.
        Iterable<T> found = orderSpecifiers == null || orderSpecifiers.length == 0 ? compoundRepository.findAll(predicate)
                : compoundRepository.findAll(predicate, orderSpecifiers);
        // Copies the Iterable into a list so the same compounds can be initialized and returned as
        // a List.
        List<T> compounds = new ArrayList<>();
        for (T compound : found) {
            compounds.add(compound);
        }
        initialize(compounds, initCompositions, initCompounds);
        logger.exit(compounds);
        return compounds;
    }

    @Override
    public final Page<T> findAll(Predicate predicate, Pageable pageable) {
        return findAll(predicate, pageable, false, false);
    }

    @Override
    public final Page<T> findAll(Predicate predicate, Pageable pageable, boolean initCompositions, boolean initCompounds) {
        logger.entry(predicate, pageable, initCompositions, initCompounds);
        // The page is read again only when something is to be loaded.
        Page<T> page = initialize(compoundRepository.findAll(predicate, pageable), pageable, initCompositions, initCompounds);
        logger.exit(page);
        return page;
    }

    @Override
    public final Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable) {
        return findByChemicalStructure(structure, searchType, pageable, null, null, false, false);
    }

    @Override
    public final Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable,
            Predicate predicate) {
        return findByChemicalStructure(structure, searchType, pageable, predicate, null, false, false);
    }

    @Override
    public final Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable,
            Predicate predicate, String structureBind) {
        return findByChemicalStructure(structure, searchType, pageable, predicate, structureBind, false, false);
    }

    @Override
    public final Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable,
            Predicate predicate, String structureBind, boolean initCompositions, boolean initCompounds) {
        logger.entry(structure, searchType, pageable, predicate, structureBind, initCompositions, initCompounds);
        // structureBind becomes the repository's searchOptions argument; the page's total counts
        // all matches, not only this page.
        Page<T> page = compoundRepository.findByChemicalStructure(structure, searchType, pageable, predicate,
                structureBind, pathBuilder);
        page = initialize(page, pageable, initCompositions, initCompounds);
        logger.exit(page);
        return page;
    }

    @Override
    public final List<Long> findByChemicalStructure(String structure, StructureSearchType searchType) {
        // The cast selects the overload taking a String structureBind with no orders; an uncast
        // null would instead bind to the OrderSpecifier array of the varargs overload.
        return findByChemicalStructure(structure, searchType, null, (String) null);
    }

    @Override
    public final List<Long> findByChemicalStructure(String structure, StructureSearchType searchType, Predicate predicate) {
        return findByChemicalStructure(structure, searchType, predicate, (String) null);
    }

    @Override
    public final List<Long> findByChemicalStructure(String structure, StructureSearchType searchType, Predicate predicate,
            OrderSpecifier<?>... orderSpecifiers) {
        return findByChemicalStructure(structure, searchType, predicate, null, orderSpecifiers);
    }

    @Override
    public final List<Long> findByChemicalStructure(String structure, StructureSearchType searchType, Predicate predicate,
            String structureBind, OrderSpecifier<?>... orderSpecifiers) {
        logger.entry(structure, searchType, predicate, structureBind, orderSpecifiers);
        // Each matching compound id appears once, in the order given; repeated identical calls may
        // be answered from the compoundStructureQuery cache.
        List<Long> ids = compoundRepository.findByChemicalStructure(structure, searchType, predicate, structureBind,
                pathBuilder, orderSpecifiers);
        logger.exit(ids);
        return ids;
    }

    @Override
    public final Page<T> findBySimilarStructure(String structure, SimilarityType similarityType, Double minimum,
            Double maximum, Pageable pageable) {
        return findBySimilarStructure(structure, similarityType, minimum, maximum, pageable, null, false, false);
    }

    @Override
    public final Page<T> findBySimilarStructure(String structure, SimilarityType similarityType, Double minimum,
            Double maximum, Pageable pageable, Predicate predicate) {
        return findBySimilarStructure(structure, similarityType, minimum, maximum, pageable, predicate, false, false);
    }

    @Override
    public final Page<T> findBySimilarStructure(String structure, SimilarityType similarityType, Double minimum,
            Double maximum, Pageable pageable, Predicate predicate, boolean initCompositions, boolean initCompounds) {
        logger.entry(structure, similarityType, minimum, maximum, pageable, predicate, initCompositions, initCompounds);
        // The repository rejects a null minimum and reads a null maximum as 1.0.
        Page<T> page = compoundRepository.findBySimilarStructure(structure, similarityType, minimum, maximum, pageable,
                predicate, pathBuilder);
        page = initialize(page, pageable, initCompositions, initCompounds);
        logger.exit(page);
        return page;
    }

    @Override
    public final long count(Predicate predicate) {
        logger.entry(predicate);
        long count = compoundRepository.count(predicate);
        logger.exit(count);
        return count;
    }

    /**
     * Saves the structures of the compositions through ChemicalStructureService.save (get-or-create
     * by structure key), then the compound with its compositions, and flushes. A unique constraint
     * the database refuses is reported as UniqueConstraintViolationException naming the fields
     * checkUniqueness finds; other integrity violations are rethrown unchanged.
     */
    @Override
    @Transactional(readOnly = false)
    @SuppressWarnings("unchecked")
    public final T save(T compound) {
        logger.entry(compound);
        Preconditions.checkNotNull(compound);
        // Compositions never loaded (a compound read without initCompositions) stay as stored.
        if (Hibernate.isInitialized(compound.getCompositions())) {
            // Each composition is handled before the compound is written, so the compound
            // references structures that are already stored.
            for (ChemicalCompoundComposition composition : (Set<ChemicalCompoundComposition>) compound.getCompositions()) {
                // Sets the back-reference so each composition belongs to this compound even when
                // it was built without one.
                composition.setCompound(compound);
                // Replaces the structure with the one save returns, so a structure whose key is
                // already stored is shared rather than inserted again.
                composition.setChemicalStructure(chemicalStructureService.save(composition.getChemicalStructure()));
            }
        }
        T result = UniqueConstraints.saveAndFlush(compoundRepository, compound, this, transactionManager);
        logger.exit(result);
        return result;
    }

    @Override
    @Transactional(readOnly = false)
    public final EntityImportResult importSDF(Reader input, boolean updateExisting) {
        // importRecord starts each record from an empty mapping, so only a compoundName taken from
        // a title line gets mapped.
        return importSDF(input, null, null, null, updateExisting);
    }

    @Override
    @Transactional(readOnly = false)
    public final EntityImportResult importSDF(Reader input, Map<String, String> nameMapping, boolean updateExisting) {
        return importSDF(input, nameMapping, null, null, updateExisting);
    }

    /**
     * runId is used for logging only.
     */
    @Override
    @Transactional(readOnly = false)
    public final EntityImportResult importSDF(Reader input, Map<String, String> nameMapping,
            Map<String, Map<String, Double>> unitConversions, String runId, boolean updateExisting) {
        logger.entry(input, nameMapping, unitConversions, runId, updateExisting);
        Preconditions.checkNotNull(input);
        logger.info("Starting SD-File import {}.", runId);
        // The counters are filled record by record and returned once the reader is exhausted.
        EntityImportResult result = new EntityImportResult();
        RawSdfReader reader = new RawSdfReader(input);
        // All records run in this method's transaction; SdfImportException, unchecked because
        // importRecord declares none, ends the loop and rolls back the records imported before it.
        while (reader.hasNext()) {
            importRecord(reader.next(), nameMapping, unitConversions, updateExisting, result);
        }
        logger.info("Finished SD-File import {}: {}", runId, result);
        logger.exit(result);
        return result;
    }

    /**
     * Imports like importSDF without updating existing compounds. The caller is already in the
     * read-only transaction of the type, so the import runs in a new writable transaction: one for
     * the whole file, or one per record when commitAfterEachRecord is set (then a failing record
     * ends the import but the records before it stay committed). As the method has no annotation
     * of its own, it clears the structure query caches itself.
     * sdFileName is used for logging only.
     */
    @Override
    public final EntityImportResult batchImportSDF(Reader sdFile, Map<String, String> nameMapping,
            Map<String, Map<String, Double>> unitConversions, String sdFileName, boolean commitAfterEachRecord) {
        logger.entry(sdFile, nameMapping, unitConversions, sdFileName, commitAfterEachRecord);
        Preconditions.checkNotNull(sdFile);
        logger.info("Starting batch import of SD-File {}.", sdFileName);
        EntityImportResult result = new EntityImportResult();
        RawSdfReader reader = new RawSdfReader(sdFile);
        // The template suspends the caller's read-only transaction while each callback runs.
        TransactionTemplate template = newTransactionTemplate();
        try {
            if (commitAfterEachRecord) {
                while (reader.hasNext()) {
                    // The record is read outside the transaction, so each execute covers the
                    // import of exactly one record.
                    SdfRecord record = reader.next();
                    template.execute(status -> {
                        // updateExisting is false, so a compound already stored is only counted as
                        // unchanged.
                        importRecord(record, nameMapping, unitConversions, false, result);
                        return null;
                    });
                }
            } else {
                template.execute(status -> {
                    // The reader is consumed inside the single transaction, so a record that fails
                    // rolls back every earlier record of the file.
                    while (reader.hasNext()) {
                        importRecord(reader.next(), nameMapping, unitConversions, false, result);
                    }
                    return null;
                });
            }
        } finally {
            // Runs even when the import throws, because in per-record mode records committed
            // before the failure already change the search results.
            for (String cacheName : IMPORT_CACHES) {
                Cache cache = cacheManager.getCache(cacheName);
                // A cache name the manager does not know yields null and is skipped.
                if (cache != null) {
                    cache.clear();
                }
            }
        }
        logger.info("Finished batch import of SD-File {}: {}", sdFileName, result);
        logger.exit(result);
        return result;
    }

    @Override
    public final void exportSDF(Collection<Long> compoundIds, Writer writer) {
        exportSDF(compoundIds, writer, null, null);
    }

    @Override
    public final void exportSDF(Collection<Long> compoundIds, Writer writer, Set<String> propertyNames) {
        exportSDF(compoundIds, writer, propertyNames, null);
    }

    /**
     * Without propertyNames (null) cas and compoundName are written. runName is used for logging
     * only. The compositions load lazily inside this transaction.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void exportSDF(Collection<Long> compoundIds, Writer writer, Set<String> propertyNames, String runName) {
        logger.entry(compoundIds, writer, propertyNames, runName);
        Preconditions.checkNotNull(compoundIds);
        Preconditions.checkNotNull(writer);
        logger.info("Exporting {} compounds to SD-File {}.", compoundIds.size(), runName);
        // The exporter receives this service and reads the compounds through it.
        SdfCompoundExporter exporter = new SdfCompoundExporter(this);
        exporter.exportCompoundsToSdf(compoundIds, writer, propertyNames == null ? DEFAULT_EXPORT_PROPERTIES : propertyNames);
        logger.exit();
    }

    @Override
    @Transactional(readOnly = false)
    public final void delete(T compound) {
        logger.entry(compound);
        Preconditions.checkNotNull(compound);
        compoundRepository.delete(compound);
        logger.exit();
    }

    @Override
    @Transactional(readOnly = false)
    public final void deleteById(Long id) {
        logger.entry(id);
        Preconditions.checkNotNull(id);
        // Deletes by id through the repository without loading the compound here first.
        compoundRepository.delete(id);
        logger.exit();
    }

    /**
     * Reports the CAS number as the conflicting field when another stored compound holds it. A
     * compound without CAS is unique.
     */
    @Override
    public UniquenesscheckResult checkUniqueness(T compound) {
        Preconditions.checkNotNull(compound);
        Map<String, Object> fields = new HashMap<>();
        if (compound.getCas() != null) {
            T result = compoundRepository.findByCas(compound.getCas());
            // An equal id means the stored compound is the one being checked, so no conflict; a
            // new compound has a null id, so any stored holder of its CAS counts as a conflict.
            if (result != null && !result.getId().equals(compound.getId())) {
                fields.put(CAS, compound.getCas());
            }
        }
        // The result is unique exactly when no conflicting field was recorded.
        return new UniquenesscheckResult(fields.isEmpty(), fields);
    }

    /**
     * By CAS when an SD field is mapped to cas and the record has a value for it (no fallback to
     * the structure then); otherwise the compound whose only composition has the standard
     * InChIKey of the record's molfile as structure key.
     */
    @Override
    public final T getExistingCompound(SdfRecord record, Map<String, String> nameMapping) {
        logger.entry(record, nameMapping);
        Preconditions.checkNotNull(record);
        // Only the value mapped to cas is read from the mapped properties.
        String cas = record.mapProperties(nameMapping, null, null).get(CAS);
        T existing = null;
        if (cas != null) {
            existing = compoundRepository.findByCas(cas);
        } else {
            String structureKey = chemicalStructureService.getStandardInChiKey(record.getMolfile());
            // With several matches the first is taken, so which compound counts as existing then
            // depends on the repository's order.
            List<T> found = compoundRepository.findBySingleStructureKey(structureKey);
            existing = found.isEmpty() ? null : found.get(0);
        }
        logger.exit(existing);
        return existing;
    }

    @Override
    public PathBuilder<T> getPathBuilder() {
        return pathBuilder;
    }

    @Override
    public void renderChemicalCompound(Long compoundId, OutputStream out, int width, int height) {
        renderChemicalCompound(compoundId, out, width, height, false, null);
    }

    @Override
    public void renderChemicalCompound(Long compoundId, OutputStream out, int width, int height, boolean showNumbers) {
        renderChemicalCompound(compoundId, out, width, height, showNumbers, null);
    }

    @Override
    public void renderChemicalCompound(Long compoundId, OutputStream out, int width, int height, boolean showNumbers,
            String highlightedSubstructure) {
        T compound = this.getById(compoundId);
        // An unknown id throws IllegalArgumentException with the id in its message instead of
        // returning null.
        Preconditions.checkArgument(compound != null, "No compound with id %s.", compoundId);
        // A new Indigo instance per call turns the compound's molecule into molfile text for the
        // renderer.
        String molfile = compound.getIndigoMolecule(new Indigo()).molfile();
        IndigoMoleculeRenderer renderer = new IndigoMoleculeRenderer(width, height, showNumbers);
        renderer.renderChemicalStructure(molfile, out, highlightedSubstructure);
    }

    @Override
    public Class<T> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getCompoundClassSimpleName() {
        return entityClass.getSimpleName();
    }

    @Override
    public String getReadRole() {
        // For a compound class with the simple name Compound this yields the role read_Compound.
        return "read_" + getCompoundClassSimpleName();
    }

    /**
     * When no SD field is mapped to compoundName and the record has a title line that is not
     * blank, adds the trimmed title as the record's SD field "compoundName" and maps that field
     * to compoundName. Both the record and nameMapping (which must be modifiable) change.
     */
    @Override
    public void mapCompoundName(SdfRecord record, Map<String, String> nameMapping) {
        Preconditions.checkNotNull(record);
        Preconditions.checkNotNull(nameMapping);
        String title = record.getMolfileName();
        // Values are checked, not keys, so an SD field already mapped to compoundName wins over
        // the title.
        if (!nameMapping.containsValue(COMPOUND_NAME) && title != null && !title.trim().isEmpty()) {
            record.addProperty(COMPOUND_NAME, title.trim());
            // Maps the added field to itself, so mapProperties takes the title as compoundName.
            nameMapping.put(COMPOUND_NAME, COMPOUND_NAME);
        }
    }

    /**
     * Creates the compound of one record (an invalid molecule is recorded by SdfCompoundCreator
     * and skipped), then stores it as new, or sets its mapped properties on the existing compound
     * when updateExisting is set (the stored structure stays), or counts it as unchanged.
     */
    private void importRecord(SdfRecord record, Map<String, String> nameMapping,
            Map<String, Map<String, Double>> unitConversions, boolean updateExisting, EntityImportResult result) {
        // A fresh copy per record keeps the caller's map unchanged and lets each record decide
        // anew whether its title supplies compoundName; a null mapping becomes an empty one.
        Map<String, String> recordMapping = nameMapping == null ? new HashMap<String, String>() : new HashMap<>(nameMapping);
        mapCompoundName(record, recordMapping);
        // Unit conversions are applied here; these values go to the new compound or, on update,
        // onto the existing one.
        Map<String, String> mappedProperties = record.mapProperties(recordMapping, null, unitConversions);
        try {
            T compound = new SdfCompoundCreator<>(record, compoundFactory, mappedProperties, null, result, false).call();
            if (compound == null) {
                return;
            }
            // Uses the same per-record mapping as the properties above, so the CAS lookup sees the
            // same mapped value.
            T existing = getExistingCompound(record, recordMapping);
            if (existing == null) {
                // save stores the structures too; a CAS conflict surfaces as
                // UniqueConstraintViolationException and ends the import.
                save(compound);
                result.addCreated();
            } else if (updateExisting) {
                ChemicalCompoundFactory.setProperties(existing, mappedProperties);
                save(existing);
                result.addUpdated();
            } else {
                result.addUnchanged();
            }
        } catch (ParseException | IllegalAccessException | NoSuchFieldException | InstantiationException ex) {
            throw new SdfImportException(ex);
        }
    }

    /**
     * Loads the compositions with their structures (initCompositions), and also each
     * composition's compound back-reference (initCompounds), before the transaction ends.
     */
    @SuppressWarnings("unchecked")
    private void initialize(T compound, boolean initCompositions, boolean initCompounds) {
        // Either flag loads the compositions; initCompounds alone still loads them, since the
        // back-references are reached through them.
        if (compound == null || !(initCompositions || initCompounds)) {
            return;
        }
        // Iterating the lazy set loads it while the session is open.
        for (ChemicalCompoundComposition composition : (Set<ChemicalCompoundComposition>) compound.getCompositions()) {
            Hibernate.initialize(composition.getChemicalStructure());
            if (initCompounds) {
                Hibernate.initialize(composition.getCompound());
            }
        }
    }

    /**
     * Null elements are skipped by the single-compound overload.
     */
    private void initialize(List<T> compounds, boolean initCompositions, boolean initCompounds) {
        for (T compound : compounds) {
            initialize(compound, initCompositions, initCompounds);
        }
    }

    /**
     * A page from the structure query cache holds detached compounds, so when something is to be
     * loaded each is read again in this transaction (no query when it is already managed).
     */
    private Page<T> initialize(Page<T> page, Pageable pageable, boolean initCompositions, boolean initCompounds) {
        if (!(initCompositions || initCompounds)) {
            return page;
        }
        List<T> content = new ArrayList<>();
        for (T compound : page.getContent()) {
            // Read by id so the entity belongs to the current persistence context before its
            // associations are loaded.
            T managed = compoundRepository.findOne(compound.getId());
            initialize(managed, initCompositions, initCompounds);
            content.add(managed);
        }
        // Keeps the cached total and the caller's pageable, so paging figures match those of the
        // original page.
        return new PageImpl<>(content, pageable, page.getTotalElements());
    }

    private TransactionTemplate newTransactionTemplate() {
        TransactionTemplate template = new TransactionTemplate(transactionManager);
        // Each execute starts its own writable transaction and commits when the callback returns.
        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        return template;
    }
}
