/*
 * Provides a generic service for one container entity type. It covers lookups by id, barcode,
 * predicate, CAS number, compound, substructure and similarity, along with save, delete, SDF
 * import and export, and a barcode uniqueness check. Most reads go straight to the container
 * repository and then pass through the initialize overloads, which load lazy associations only
 * when a flag asks for it. save persists a new containable, and the structures of its new
 * compound, before the container itself. importSDF reads records one by one, builds each container
 * through SdfContainerCreator and calls save inside a fresh transaction per record. The
 * pathBuilder made in the constructor roots every predicate this class builds and is handed to the
 * repository's structure and id queries.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import com.epam.indigo.Indigo;
import com.epam.indigo.IndigoObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.mysema.query.jpa.impl.JPAQuery;
import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;
import com.mysema.query.types.path.PathBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalCompoundFactory;
import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalFormatConverter;
import org.bitbucket.taltato.moleculedatabaseframework.chemistry.FormatConversionException;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundComposition;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundContainer;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;
import org.bitbucket.taltato.moleculedatabaseframework.entity.QChemicalCompoundContainer;
import org.bitbucket.taltato.moleculedatabaseframework.io.ContainableFactory;
import org.bitbucket.taltato.moleculedatabaseframework.io.ContainerFactory;
import org.bitbucket.taltato.moleculedatabaseframework.io.EntityImportResult;
import org.bitbucket.taltato.moleculedatabaseframework.io.PropertyGetter;
import org.bitbucket.taltato.moleculedatabaseframework.io.RawSdfReader;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfContainerCreator;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfExportException;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfImportException;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfRecord;
import org.bitbucket.taltato.moleculedatabaseframework.repository.ChemicalCompoundRepository;
import org.bitbucket.taltato.moleculedatabaseframework.repository.CompoundContainerRepository;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.SimilarityType;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.StructureSearchType;
import org.hibernate.Hibernate;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Container service for one container class, created with that class (see ExampleConfiguration).
 * Reads run in the interface's read-only transaction; the initializeCompound and
 * initializeContainable flags load those associations before it ends.
 */
public class CompoundContainerServiceImpl<T extends ChemicalCompoundContainer> implements CompoundContainerService<T> {

    /**
     * Shared by all instances; each public method brackets its work with entry and exit calls, so
     * traces show arguments and results.
     */
    private static final XLogger logger = XLoggerFactory.getXLogger("CompoundContainerService");
    /**
     * Passed to PropertyGetter in exportSDF so date properties become text in this pattern in
     * every exported record.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Autowired
    private CompoundContainerRepository<T> containerRepository;

    @Autowired
    private ChemicalStructureService chemicalStructureService;

    @Autowired
    private ChemicalCompoundRepository<ChemicalCompound> compoundRepository;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Fixes the concrete container type; it drives the ContainerFactory in importSDF, the simple
     * name and the read role name.
     */
    private final Class<T> entityClass;
    /**
     * Root path under the alias "chemicalCompoundContainer"; the CAS and compound predicates are
     * built on it, and it is handed to the repository in getAllIds and both structure searches.
     */
    private final PathBuilder<T> pathBuilder;
    /**
     * Created once per service and used only by findCompound to turn a molfile into a structure
     * key.
     */
    private final ChemicalFormatConverter formatConverter;

    public CompoundContainerServiceImpl(Class<T> entityClass) {
        this.entityClass = entityClass;
        this.pathBuilder = new PathBuilder<>(entityClass, "chemicalCompoundContainer");
        this.formatConverter = new ChemicalFormatConverter();
    }

    @Override
    public List<T> getByContainable(Long containableId) {
        logger.entry(containableId);
        // Fails with a NullPointerException before any query is made.
        Preconditions.checkNotNull(containableId);
        List<T> result = containerRepository.findByContainableId(containableId);
        logger.exit(result);
        return result;
    }

    @Override
    public T getById(Long id) {
        return getById(id, false, false);
    }

    @Override
    public T getById(Long id, boolean initializeCompound, boolean initializeContainable) {
        logger.entry(id, initializeCompound, initializeContainable);
        Preconditions.checkNotNull(id);
        // A missing row gives null, which initialize passes over, so the caller receives null.
        T result = containerRepository.findOne(id);
        initialize(result, initializeCompound, initializeContainable);
        logger.exit(result);
        return result;
    }

    @Override
    public T getByBarcode(String barcode) {
        return getByBarcode(barcode, false, false);
    }

    @Override
    public T getByBarcode(String barcode, boolean initializeCompound, boolean initializeContainable) {
        logger.entry(barcode, initializeCompound, initializeContainable);
        Preconditions.checkNotNull(barcode);
        T result = containerRepository.findByBarcode(barcode);
        initialize(result, initializeCompound, initializeContainable);
        logger.exit(result);
        return result;
    }

    @Override
    public List<T> getById(List<Long> ids) {
        return getById(ids, false, false);
    }

    @Override
    public List<T> getById(List<Long> ids, boolean initializeCompound, boolean initializeContainable) {
        logger.entry(ids, initializeCompound, initializeContainable);
        Preconditions.checkNotNull(ids);
        // initialize then runs once per returned container, so with flags set the cost grows with
        // the list size.
        List<T> result = containerRepository.findAll(ids);
        initialize(result, initializeCompound, initializeContainable);
        logger.exit(result);
        return result;
    }

    @Override
    public List<Long> getAllIds(Predicate predicate) {
        logger.entry(predicate);
        // Returns ids only, so there is nothing to initialize.
        List<Long> result = containerRepository.findAll(predicate, pathBuilder);
        logger.exit(result);
        return result;
    }

    @Override
    public T findOne(Predicate predicate) {
        return findOne(predicate, false, false);
    }

    @Override
    public T findOne(Predicate predicate, boolean initializeCompound, boolean initializeContainable) {
        logger.entry(predicate, initializeCompound, initializeContainable);
        // A one-row page limits the query to the first match; with no order given, the database
        // decides which of several matches that is.
        List<T> found = containerRepository.findAll(predicate, new PageRequest(0, 1)).getContent();
        // An empty page gives null, which initialize tolerates.
        T result = found.isEmpty() ? null : found.get(0);
        initialize(result, initializeCompound, initializeContainable);
        logger.exit(result);
        return result;
    }

    @Override
    public List<T> findAll(Predicate predicate) {
        return findAll(predicate, false, false);
    }

    @Override
    public List<T> findAll(Predicate predicate, boolean initializeCompound, boolean initializeContainable) {
        logger.entry(predicate, initializeCompound, initializeContainable);
        // Copies the Iterable the repository returns into a List, which initialize and the return
        // type need.
        List<T> result = Lists.newArrayList(containerRepository.findAll(predicate));
        initialize(result, initializeCompound, initializeContainable);
        logger.exit(result);
        return result;
    }

    @Override
    public List<T> findAll(Predicate predicate, OrderSpecifier<?>... orderSpecifiers) {
        return findAll(predicate, false, false, orderSpecifiers);
    }

    @Override
    public List<T> findAll(Predicate predicate, boolean initializeCompound, boolean initializeContainable, OrderSpecifier<?>... orderSpecifiers) {
        logger.entry(predicate, initializeCompound, initializeContainable, orderSpecifiers);
        // The orders apply in the sequence given, the first being the primary sort.
        List<T> result = Lists.newArrayList(containerRepository.findAll(predicate, orderSpecifiers));
        initialize(result, initializeCompound, initializeContainable);
        logger.exit(result);
        return result;
    }

    @Override
    public Page<T> findAll(Predicate predicate, Pageable pageable) {
        return findAll(predicate, pageable, false, false);
    }

    @Override
    public Page<T> findAll(Predicate predicate, Pageable pageable, boolean initializeCompound, boolean initializeContainable) {
        logger.entry(predicate, pageable, initializeCompound, initializeContainable);
        Page<T> result = containerRepository.findAll(predicate, pageable);
        // Initializes the content in place and returns the repository's page object unchanged,
        // unlike the structure searches, which may rebuild their page.
        initialize(result.getContent(), initializeCompound, initializeContainable);
        logger.exit(result);
        return result;
    }

    @Override
    public List<T> findByCas(String cas) {
        return findByCas(cas, false, false);
    }

    @Override
    public List<T> findByCas(String cas, boolean initializeCompound, boolean initializeContainable) {
        Preconditions.checkNotNull(cas);
        // Wrapping pathBuilder lets the generated query type navigate from this container subclass
        // through its containable to the compound.
        QChemicalCompoundContainer container = new QChemicalCompoundContainer(pathBuilder);
        return findAll(container.containable.chemicalCompound.cas.eq(cas), initializeCompound, initializeContainable);
    }

    @Override
    public List<T> findByChemicalCompound(ChemicalCompound compound) {
        return findByChemicalCompound(compound, false, false);
    }

    @Override
    public List<T> findByChemicalCompound(ChemicalCompound compound, boolean initializeCompound, boolean initializeContainable) {
        Preconditions.checkNotNull(compound);
        // A transient compound has no id, so an equality on id could never match; this fails early
        // with a message instead.
        Preconditions.checkNotNull(compound.getId(), "ChemicalCompound must be an existing compound.");
        QChemicalCompoundContainer container = new QChemicalCompoundContainer(pathBuilder);
        return findAll(container.containable.chemicalCompound.id.eq(compound.getId()), initializeCompound, initializeContainable);
    }

    @Override
    public Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable) {
        // Each shorter overload fills in a null predicate, a null sortProperty and no
        // initialization before reaching the full method.
        return findByChemicalStructure(structure, searchType, pageable, null);
    }

    @Override
    public Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable, Predicate predicate) {
        return findByChemicalStructure(structure, searchType, pageable, predicate, null);
    }

    @Override
    public Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable, Predicate predicate, String sortProperty) {
        return findByChemicalStructure(structure, searchType, pageable, predicate, sortProperty, false, false);
    }

    /**
     * A sortProperty replaces the pageable's sort by an ascending sort on that property.
     */
    @Override
    public Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable, Predicate predicate,
            String sortProperty, boolean initializeCompound, boolean initializeContainable) {
        logger.entry(structure, searchType, pageable, predicate, sortProperty, initializeCompound, initializeContainable);
        // Only pageable is checked here; structure and searchType go to the repository as given.
        Preconditions.checkNotNull(pageable);
        if (sortProperty != null) {
            // For example, page 2 of size 20 sorted by barcode descending, with sortProperty
            // "name", becomes page 2 of size 20 sorted by name ascending.
            pageable = new PageRequest(pageable.getPageNumber(), pageable.getPageSize(), Sort.Direction.ASC, sortProperty);
        }
        Page<T> result = containerRepository.findByChemicalStructure(structure, searchType, pageable, predicate, null, pathBuilder);
        // The possibly rewritten pageable is passed on, so a rebuilt page reports the paging the
        // query actually used.
        result = initialize(result, pageable, initializeCompound, initializeContainable);
        logger.exit(result);
        return result;
    }

    @Override
    public List<Long> findByChemicalStructure(String structure, StructureSearchType searchType) {
        // The cast picks the Predicate overload; a bare null would also match the overload taking
        // a Pageable, and the call would not compile.
        return findByChemicalStructure(structure, searchType, (Predicate) null);
    }

    @Override
    public List<Long> findByChemicalStructure(String structure, StructureSearchType searchType, Predicate predicate) {
        // An explicit empty array targets the varargs overload; three plain arguments would
        // resolve to this same method again.
        return findByChemicalStructure(structure, searchType, predicate, new OrderSpecifier<?>[0]);
    }

    @Override
    public List<Long> findByChemicalStructure(String structure, StructureSearchType searchType, Predicate predicate, OrderSpecifier<?>... orderSpecifiers) {
        return findByChemicalStructure(structure, searchType, predicate, null, orderSpecifiers);
    }

    /**
     * A sortProperty puts an ascending order on that property before the given orders.
     */
    @Override
    public List<Long> findByChemicalStructure(String structure, StructureSearchType searchType, Predicate predicate, String sortProperty,
            OrderSpecifier<?>... orderSpecifiers) {
        logger.entry(structure, searchType, predicate, sortProperty, orderSpecifiers);
        List<OrderSpecifier<?>> orders = new ArrayList<>();
        if (sortProperty != null) {
            // The property is looked up by name on the root path, typed as Comparable so that it
            // can be sorted.
            orders.add(pathBuilder.getComparable(sortProperty, Comparable.class).asc());
        }
        // For example, sortProperty "barcode" with the orders [id desc] gives [barcode asc, id
        // desc].
        Collections.addAll(orders, orderSpecifiers);
        List<Long> result = containerRepository.findByChemicalStructure(structure, searchType, predicate, null, pathBuilder,
                orders.toArray(new OrderSpecifier<?>[orders.size()]));
        logger.exit(result);
        return result;
    }

    @Override
    public Page<T> findBySimilarStructure(String structure, SimilarityType similarityType, Double minSimilarity, Double maxSimilarity,
            Pageable pageable, Predicate predicate) {
        return findBySimilarStructure(structure, similarityType, minSimilarity, maxSimilarity, pageable, predicate, false, false);
    }

    @Override
    public Page<T> findBySimilarStructure(String structure, SimilarityType similarityType, Double minSimilarity, Double maxSimilarity,
            Pageable pageable, Predicate predicate, boolean initializeCompound, boolean initializeContainable) {
        logger.entry(structure, similarityType, minSimilarity, maxSimilarity, pageable, predicate, initializeCompound, initializeContainable);
        // Neither the bounds nor pageable are checked here; they reach the repository as given.
        Page<T> result = containerRepository.findBySimilarStructure(structure, similarityType, minSimilarity, maxSimilarity,
                pageable, predicate, pathBuilder);
        // Rebuilds the page only when a flag is set, in the same way as the paged substructure
        // search.
        result = initialize(result, pageable, initializeCompound, initializeContainable);
        logger.exit(result);
        return result;
    }

    @Override
    public long count(Predicate predicate) {
        logger.entry(predicate);
        long count = containerRepository.count(predicate);
        logger.exit(count);
        return count;
    }

    /**
     * A new containable is saved first, and with it a new compound, whose compositions get their
     * structures through the structure service (get-or-create). An existing compound of a new
     * containable is not changed. A barcode the database refuses as a duplicate gives a
     * UniqueConstraintViolationException.
     */
    @Override
    @CacheEvict(value = {"containerStructureQuery", "containableStructureQuery", "compoundStructureQuery"}, allEntries = true)
    public T save(T container) {
        logger.entry(container);
        Preconditions.checkNotNull(container);
        // Both checks run before anything is written, so a bad container leaves the database
        // untouched.
        Preconditions.checkNotNull(container.getContainable(), "A container must hold a containable.");
        Preconditions.checkNotNull(container.getChemicalCompound(), "The containable must have a chemical compound.");

        Containable containable = container.getContainable();
        // Only a new containable, one without an id, is written here; an existing one and its
        // compound are left as they are.
        if (containable.getId() == null) {
            ChemicalCompound compound = containable.getChemicalCompound();
            if (compound.getId() == null) {
                // Compositions come back as Object and are cast, so any element that is not a
                // ChemicalCompoundComposition throws a ClassCastException.
                for (Object composition : compound.getCompositions()) {
                    ChemicalCompoundComposition actual = (ChemicalCompoundComposition) composition;
                    // The composition is pointed at the instance returned by the structure service
                    // rather than the one it was built with.
                    actual.setChemicalStructure(chemicalStructureService.save(actual.getChemicalStructure()));
                }
            } else {
                // persisting the containable cascades to its compound, which must not be detached
                containable.setChemicalCompound(entityManager.find(ChemicalCompound.class, compound.getId()));
            }
            logger.debug("Saving new {}.", containable.getClass().getSimpleName());
            // Persisting comes before saving the container, so the container refers to a managed
            // containable when it is stored.
            entityManager.persist(containable);
        }
        // The same call serves new and existing containers; only the containable handling above
        // differs.
        T result = UniqueConstraints.saveAndFlush(containerRepository, container, this, transactionManager);
        logger.exit(result);
        return result;
    }

    /**
     * Each record is saved in its own writable transaction, since the interface's
     * read-only transaction can't write. The SD field idField holds the barcode; a container with
     * that barcode is given the record's containable only if updateExisting, and is otherwise
     * counted as unchanged. compoundFields maps SD field names to compound properties, the defaults
     * map properties to the values used where a record has none, and the containable's
     * containableField is read from the SD field of that name: a stored containable with that value
     * is reused, as is a stored compound of compoundClass with the record's structure as its only
     * composition. Invalid molecules are recorded in the result and skipped.
     */
    @Override
    @CacheEvict(value = {"containerStructureQuery", "containableStructureQuery", "compoundStructureQuery"}, allEntries = true)
    public <R extends ChemicalCompound, S extends Containable> EntityImportResult importSDF(Reader reader, Map<String, String> compoundFields,
            Class<R> compoundClass, Map<String, String> compoundDefaults, Class<S> containableClass, String containableField,
            Map<String, String> containableDefaults, Map<String, Map<String, Double>> valueMappings, String idField, boolean updateExisting) {
        logger.entry(reader, compoundFields, compoundClass, compoundDefaults, containableClass, containableField, containableDefaults,
                valueMappings, idField, updateExisting);
        Preconditions.checkNotNull(reader);
        Preconditions.checkNotNull(compoundClass);
        Preconditions.checkNotNull(containableClass);

        // Shared with every record's callback and with each SdfContainerCreator, so the created,
        // updated and unchanged counts and any invalid molecules add up across the whole file.
        EntityImportResult importResult = new EntityImportResult();
        // The factories are built once and reused for every record.
        ChemicalCompoundFactory<R> compoundFactory = new ChemicalCompoundFactory<>(compoundClass);
        ContainableFactory<S> containableFactory = new ContainableFactory<>(containableClass);
        ContainerFactory<T> containerFactory = new ContainerFactory<>(entityClass);
        // Maps the field to itself so that mapProperties copies the SD value under the same name;
        // for example, "lot" becomes {"lot": "lot"}. A null field gives a null map.
        Map<String, String> containableFields = containableField == null ? null : Collections.singletonMap(containableField, containableField);
        // One template serves the whole loop; because of REQUIRES_NEW, each execute runs and
        // commits its own transaction.
        TransactionTemplate transaction = newTransaction(false);

        RawSdfReader sdfReader = new RawSdfReader(reader);
        while (sdfReader.hasNext()) {
            SdfRecord record = sdfReader.next();
            // Property mapping runs outside the transaction, since it needs only the record.
            Map<String, String> compoundProperties = record.mapProperties(compoundFields, compoundDefaults, valueMappings);
            Map<String, String> containableProperties = record.mapProperties(containableFields, containableDefaults, valueMappings);
            // With no idField, or a record lacking that field, the barcode is null, so no existing
            // container is looked up and a new one is always created.
            String barcode = idField == null ? null : record.getProperties().get(idField);
            // Lets the creator set the barcode on the container it builds.
            Map<String, String> containerProperties = barcode == null ? null : Collections.singletonMap("barcode", barcode);

            // A runtime exception inside the callback rolls back only this record's transaction
            // and leaves importSDF, stopping the loop; records already committed stay stored.
            transaction.execute(status -> {
                T existing = barcode == null ? null : containerRepository.findByBarcode(barcode);
                // An existing container is counted as unchanged before any containable or compound
                // lookup, so skipped records cost a single query.
                if (existing != null && !updateExisting) {
                    importResult.addUnchanged();
                    return null;
                }
                S containable = findContainable(containableClass, containableField, containableProperties);
                // A matching stored containable brings its own compound; otherwise the record's
                // structure is looked up so that an existing compound can be reused.
                ChemicalCompound compound = containable != null ? containable.getChemicalCompound() : findCompound(compoundClass, record.getMolfile());
                SdfContainerCreator<T> creator = new SdfContainerCreator<>(record, compoundFactory, containableFactory, containerFactory,
                        compoundProperties, containableProperties, containerProperties, null, compound, containable, importResult, false);
                T container;
                try {
                    container = creator.call();
                } catch (Exception ex) {
                    // SdfImportException is thrown from inside the lambda, which declares no
                    // checked exceptions, so it is unchecked and triggers the rollback.
                    throw new SdfImportException(ex);
                }
                if (container == null) {
                    // A null container means the creator skipped the record; nothing is counted
                    // for it here.
                    return null;
                }
                if (existing == null) {
                    save(container);
                    importResult.addCreated();
                } else {
                    // The freshly built container only carries the new containable: it is taken
                    // out of that containable's container collection, and the existing container,
                    // keeping its id and barcode, takes the containable over.
                    container.getContainable().getContainers().remove(container);
                    existing.setContainable(container.getContainable());
                    // Goes through save, so a new containable and compound are persisted just as
                    // for a created container.
                    save(existing);
                    importResult.addUpdated();
                }
                return null;
            });
        }
        logger.exit(importResult);
        return importResult;
    }

    @Override
    public void exportSDF(List<Long> ids, Writer writer, Set<String> compoundProperties, Set<String> containerProperties,
            Set<String> containableProperties) {
        // Passes a null idField, so only the listed container properties are written.
        exportSDF(ids, writer, compoundProperties, containerProperties, containableProperties, null);
    }

    /**
     * Writes one record per container: its compound's molecule titled with the compound name, and
     * the chosen compound, containable and container properties (container ones win on equal
     * names). idField, a container property such as barcode, is added to the container properties.
     */
    @Override
    public void exportSDF(List<Long> ids, Writer writer, Set<String> compoundProperties, Set<String> containerProperties,
            Set<String> containableProperties, String idField) {
        logger.entry(ids, writer, compoundProperties, containerProperties, containableProperties, idField);
        Preconditions.checkNotNull(ids);
        Preconditions.checkNotNull(writer);
        // Copies the set so that adding idField never alters the caller's set; null counts as
        // empty.
        Set<String> containerPropertyNames = containerProperties == null ? new HashSet<String>() : new HashSet<>(containerProperties);
        if (idField != null) {
            containerPropertyNames.add(idField);
        }
        // A single Indigo instance serves the whole export; every molecule and buffer below is
        // created from it.
        Indigo indigo = new Indigo();
        try {
            for (Long id : ids) {
                // One lookup per id, and records are written in the order of the list.
                T container = containerRepository.findOne(id);
                Containable containable = container.getContainable();
                ChemicalCompound compound = container.getChemicalCompound();
                IndigoObject mol = compound.getIndigoMolecule(indigo);

                // Insertion order puts compound properties first, then containable, then container
                // ones. A key put again keeps its first position but takes the later value: a
                // "name" set by both compound and container appears where the compound put it,
                // holding the container's value.
                Map<String, String> allProperties = new LinkedHashMap<>();
                allProperties.putAll(PropertyGetter.getProperties(compound, compound.getClass(), compoundProperties, DATE_FORMAT));
                allProperties.putAll(PropertyGetter.getProperties(containable, containable.getClass(), containableProperties, DATE_FORMAT));
                allProperties.putAll(PropertyGetter.getProperties(container, container.getClass(), containerPropertyNames, DATE_FORMAT));
                for (Map.Entry<String, String> entry : allProperties.entrySet()) {
                    mol.setProperty(entry.getKey(), entry.getValue());
                }
                if (compound.getCompoundName() != null) {
                    mol.setName(compound.getCompoundName());
                }
                // A new buffer for each record means only one record's text is held at a time
                // before it goes to the writer.
                IndigoObject buffer = indigo.writeBuffer();
                buffer.sdfAppend(mol);
                writer.write(buffer.toString());
            }
            // The writer is flushed but not closed, so closing it remains with the caller.
            writer.flush();
        } catch (IOException | NoSuchFieldException ex) {
            throw new SdfExportException(ex);
        }
        logger.exit();
    }

    /**
     * Evicts only the container structure cache, whereas save and importSDF clear all three
     * caches.
     */
    @Override
    @CacheEvict(value = "containerStructureQuery", allEntries = true)
    public void delete(T container) {
        logger.entry(container);
        Preconditions.checkNotNull(container);
        containerRepository.delete(container);
        logger.exit();
    }

    @Override
    @CacheEvict(value = "containerStructureQuery", allEntries = true)
    public void deleteById(Long id) {
        logger.entry(id);
        Preconditions.checkNotNull(id);
        // Deletes by id without loading the container first.
        containerRepository.delete(id);
        logger.exit();
    }

    /**
     * The barcode must be unique; a stored container with the same barcode other than the given
     * one is reported as {"barcode": barcode}.
     */
    @Override
    public UniquenesscheckResult checkUniqueness(T container) {
        Preconditions.checkNotNull(container);
        // A null barcode skips the lookup, so such a container is always reported as unique.
        T existing = container.getBarcode() == null ? null : containerRepository.findByBarcode(container.getBarcode());
        Map<String, Object> fields = new HashMap<>();
        boolean isUnique = true;
        // Finding the container itself, as when an update keeps its barcode, is not a clash. A new
        // container has a null id, so equals gives false and any stored barcode counts as a
        // duplicate; for example, a new container with barcode "A1" clashes with a stored "A1".
        if (existing != null && !existing.getId().equals(container.getId())) {
            fields.put("barcode", container.getBarcode());
            isUnique = false;
        }
        return new UniquenesscheckResult(isUnique, fields);
    }

    @Override
    public PathBuilder<T> getPathBuilder() {
        return pathBuilder;
    }

    @Override
    public Class<T> getEntityClass() {
        return entityClass;
    }

    public String getContainerClassSimpleName() {
        return entityClass.getSimpleName();
    }

    public String getReadRole() {
        // For a container class named Vial this gives "read_Vial".
        return "read_" + entityClass.getSimpleName();
    }

    private TransactionTemplate newTransaction(boolean readOnly) {
        TransactionTemplate transaction = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW suspends any surrounding transaction, such as a read-only one, so writes
        // inside execute can commit independently.
        transaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        transaction.setReadOnly(readOnly);
        return transaction;
    }

    private <S extends Containable> S findContainable(Class<S> containableClass, String containableField, Map<String, String> properties) {
        // Without a field or a value there is nothing to match, so the creator builds a new
        // containable.
        if (containableField == null || properties.get(containableField) == null) {
            return null;
        }
        PathBuilder<S> containable = new PathBuilder<>(containableClass, "containable");
        // The value is compared as a string, so containableField must name a string property of
        // containableClass.
        return new JPAQuery(entityManager).from(containable)
                .where(containable.getString(containableField).eq(properties.get(containableField))).singleResult(containable);
    }

    /**
     * A compound of compoundClass made of the molfile's structure alone, or null (also for an
     * invalid molfile, which the container creator then reports).
     */
    private <R extends ChemicalCompound> R findCompound(Class<R> compoundClass, String molfile) {
        String structureKey;
        try {
            // Two molfiles of the same structure give the same standard InChIKey, which is the key
            // the compound repository searches on.
            structureKey = formatConverter.toStandardInchikey(molfile);
        } catch (FormatConversionException ex) {
            return null;
        }
        for (ChemicalCompound compound : compoundRepository.findBySingleStructureKey(structureKey)) {
            // Compounds of other subclasses that share the key are skipped; the first one of
            // compoundClass is returned.
            if (compoundClass.isInstance(compound)) {
                return compoundClass.cast(compound);
            }
        }
        return null;
    }

    private void initialize(List<T> containers, boolean initializeCompound, boolean initializeContainable) {
        for (T container : containers) {
            initialize(container, initializeCompound, initializeContainable);
        }
    }

    /**
     * A page from the structure query cache holds detached containers, so when something is to be
     * loaded each is read again in this transaction (no query when it is already managed).
     */
    private Page<T> initialize(Page<T> page, Pageable pageable, boolean initializeCompound, boolean initializeContainable) {
        // With no flag set, the page is returned as it is and no query is made.
        if (!(initializeCompound || initializeContainable)) {
            return page;
        }
        List<T> content = new ArrayList<>();
        for (T container : page.getContent()) {
            // Each container goes through getById, one lookup per entry, and the page keeps its
            // original order.
            content.add(getById(container.getId(), initializeCompound, initializeContainable));
        }
        // Keeps the original total, so paging figures stay correct even though only this page's
        // content was reloaded.
        return new PageImpl<>(content, pageable, page.getTotalElements());
    }

    /**
     * Loads the containable, and the compound with its compositions (and so their structures).
     */
    private void initialize(T container, boolean initializeCompound, boolean initializeContainable) {
        if (container == null) {
            return;
        }
        if (initializeContainable) {
            // Forces the lazy containable to load while the session is still open.
            Hibernate.initialize(container.getContainable());
        }
        if (initializeCompound) {
            Hibernate.initialize(container.getChemicalCompound());
            // Loading the compound does not load its lazy compositions collection, so that
            // collection is initialized separately.
            Hibernate.initialize(container.getChemicalCompound().getCompositions());
        }
    }
}
