/*
 * Runs reads, searches, saves, deletes and SDF import and export for containables of one class T,
 * all through a single ContainableRepository; property names become query paths through one
 * PathBuilder built for T. Structure and similarity searches go to the repository, and can
 * optionally be re-read in the current persistence context so that their containers load. save
 * prepares the compound first: a new compound gets its structures through the structure service
 * and is persisted, while an existing one is attached. Then UniqueConstraints.saveAndFlush stores
 * the containable, and it receives this service for checkUniqueness. importSDF takes each record
 * and either updates or leaves a matching stored containable, or builds a new one and hands it to
 * save.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.mysema.query.types.Order;
import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;
import com.mysema.query.types.expr.BooleanExpression;
import com.mysema.query.types.path.PathBuilder;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalCompoundFactory;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundComposition;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalStructure;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;
import org.bitbucket.taltato.moleculedatabaseframework.io.ContainableFactory;
import org.bitbucket.taltato.moleculedatabaseframework.io.EntityImportResult;
import org.bitbucket.taltato.moleculedatabaseframework.io.PropertyGetter;
import org.bitbucket.taltato.moleculedatabaseframework.io.RawSdfReader;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfContainableCreator;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfContainableExporter;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfImportException;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfRecord;
import org.bitbucket.taltato.moleculedatabaseframework.repository.ChemicalCompoundRepository;
import org.bitbucket.taltato.moleculedatabaseframework.repository.ContainableRepository;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.SimilarityType;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.StructureSearchType;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.querydsl.QPageRequest;
import org.springframework.data.querydsl.QSort;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implements the containable service for one containable class T over the one
 * ContainableRepository, whose queries start at Containable; predicates and sorts use a
 * PathBuilder for T with the repository's alias "containable". Writes evict the containable
 * structure query cache, so structure searches see them.
 */
@Transactional(readOnly = true)
public class ContainableServiceImpl<T extends Containable> implements ContainableService<T> {

    /**
     * One logger shared by every instance; entry and exit trace each public call's arguments and
     * result.
     */
    private static final XLogger logger = XLoggerFactory.getXLogger("ContainableService");
    /**
     * Named in every CacheEvict here; save and importSDF also evict "compoundStructureQuery",
     * while both deletes evict only this cache.
     */
    private static final String STRUCTURE_QUERY_CACHE = "containableStructureQuery";

    @Autowired
    private ContainableRepository<T> repository;

    /**
     * Used only by save, to store or look up each structure of a compound that has no id yet.
     */
    @Autowired
    private ChemicalStructureService chemicalStructureService;

    /**
     * Used only by getExistingCompound, so that an import can reuse a stored compound with the
     * same single structure.
     */
    @Autowired
    private ChemicalCompoundRepository<ChemicalCompound> compoundRepository;

    /**
     * Handed only to UniqueConstraints.saveAndFlush in save.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Used by save to attach an existing compound and to persist a new one before the containable.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * T's class at run time, which generics cannot supply. It serves to make new instances
     * (factory, probe), to find entities, to reflect on unique columns and to form the read role
     * name.
     */
    private final Class<T> entityClass;
    /**
     * Root of every path built here; its alias "containable" has to match the alias the
     * repository's queries use.
     */
    private final PathBuilder<T> pathBuilder;

    /**
     * Injected fields are set only after construction, so the constructor only fixes the class and
     * its path builder.
     */
    public ContainableServiceImpl(Class<T> entityClass) {
        this.entityClass = entityClass;
        this.pathBuilder = new PathBuilder<>(entityClass, "containable");
    }

    @Override
    public final T getById(Long id) {
        logger.entry(id);
        // A null id fails here with NullPointerException before the repository is queried; the
        // result is null when no containable has the id.
        Preconditions.checkNotNull(id);
        T result = repository.findOne(id);
        logger.exit(result);
        return result;
    }

    @Override
    public final List<T> getById(List<Long> ids) {
        logger.entry(ids);
        Preconditions.checkNotNull(ids);
        // Ids that match no containable simply do not appear in the result.
        List<T> result = repository.findAll(ids);
        logger.exit(result);
        return result;
    }

    @Override
    public final List<T> getByChemicalCompound(ChemicalCompound<T> chemicalCompound) {
        logger.entry(chemicalCompound);
        Preconditions.checkNotNull(chemicalCompound);
        List<T> result = repository.findByChemicalCompound(chemicalCompound);
        logger.exit(result);
        return result;
    }

    @Override
    public final List<T> getByChemicalCompoundId(Long chemicalCompoundId) {
        logger.entry(chemicalCompoundId);
        Preconditions.checkNotNull(chemicalCompoundId);
        List<T> result = repository.findByChemicalCompoundId(chemicalCompoundId);
        logger.exit(result);
        return result;
    }

    @Override
    public final List<Long> getAllIds(Predicate predicate) {
        logger.entry(predicate);
        // Returns ids, not entities; a null predicate is passed through unchecked.
        List<Long> result = repository.findAll(predicate, pathBuilder);
        logger.exit(result);
        return result;
    }

    /**
     * The first containable found, or null; several matches are no error.
     */
    @Override
    public final T findOne(Predicate predicate) {
        logger.entry(predicate);
        // A page of one row keeps a query that matches many rows cheap. It has no sort, so the
        // database decides which match comes first.
        List<T> found = repository.findAll(predicate, new PageRequest(0, 1)).getContent();
        T result = found.isEmpty() ? null : found.get(0);
        logger.exit(result);
        return result;
    }

    @Override
    public final List<T> findAll(Predicate predicate) {
        logger.entry(predicate);
        // Copies the repository's Iterable into a List the caller can index.
        List<T> result = Lists.newArrayList(repository.findAll(predicate));
        logger.exit(result);
        return result;
    }

    @Override
    public final List<T> findAll(Predicate predicate, OrderSpecifier<?>... orderSpecifiers) {
        logger.entry(predicate, orderSpecifiers);
        List<T> result = Lists.newArrayList(repository.findAll(predicate, orderSpecifiers));
        logger.exit(result);
        return result;
    }

    /**
     * The repository checks a plain Sort against Containable, so its properties (which may be
     * those of T) become order specifiers on T's path.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final Page<T> findAll(Predicate predicate, Pageable pageable) {
        logger.entry(predicate, pageable);
        // Null pageables, null sorts and sorts that are already QSort go through unchanged. Only a
        // plain Sort gets rebuilt.
        if (pageable != null && pageable.getSort() != null && !(pageable.getSort() instanceof QSort)) {
            List<OrderSpecifier<?>> orders = new ArrayList<>();
            for (Sort.Order order : pageable.getSort()) {
                // getComparable returns a raw expression, which forces the raw OrderSpecifier and
                // the suppressed warnings. For example, Sort "name" DESC becomes containable.name
                // descending.
                orders.add(new OrderSpecifier(order.isAscending() ? Order.ASC : Order.DESC,
                        pathBuilder.getComparable(order.getProperty(), Comparable.class)));
            }
            // Keeps the page number and size and swaps only the sort for its Querydsl form.
            pageable = new QPageRequest(pageable.getPageNumber(), pageable.getPageSize(), new QSort(orders));
        }
        Page<T> result = repository.findAll(predicate, pageable);
        logger.exit(result);
        return result;
    }

    @Override
    public final Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable) {
        return findByChemicalStructure(structure, searchType, pageable, null, null, false);
    }

    @Override
    public final Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable,
            Predicate predicate) {
        return findByChemicalStructure(structure, searchType, pageable, predicate, null, false);
    }

    @Override
    public final Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable,
            Predicate predicate, String sortProperty) {
        return findByChemicalStructure(structure, searchType, pageable, predicate, sortProperty, false);
    }

    /**
     * A sortProperty sorts the page ascending on that property first, then by the pageable's own
     * sort. With initialize, the containers of each containable on the page are loaded.
     */
    @Override
    public final Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable,
            Predicate predicate, String sortProperty, boolean initialize) {
        logger.entry(structure, searchType, pageable, predicate, sortProperty, initialize);
        // Unlike findAll, a pageable is required here because its page number and size are read
        // below.
        Preconditions.checkNotNull(pageable);
        if (sortProperty != null) {
            // Example: sortProperty "name" with a pageable sorted by id DESC gives name ASC, then
            // id DESC.
            Sort sort = new Sort(Sort.Direction.ASC, sortProperty).and(pageable.getSort());
            // The rebuilt request keeps the page number and size of the original.
            pageable = new PageRequest(pageable.getPageNumber(), pageable.getPageSize(), sort);
        }
        Page<T> result = repository.findByChemicalStructure(structure, searchType, pageable, predicate, null, pathBuilder);
        if (initialize) {
            // Gets the rebuilt pageable, so the returned page reports the combined sort.
            result = initialize(result, pageable);
        }
        logger.exit(result);
        return result;
    }

    @Override
    public final List<Long> findByChemicalStructure(String structure, StructureSearchType searchType) {
        // No predicate, no sortProperty and an empty order array, so every matching id comes back
        // in the repository's own order.
        return findByChemicalStructure(structure, searchType, null, null, new OrderSpecifier<?>[0]);
    }

    @Override
    public final List<Long> findByChemicalStructure(String structure, StructureSearchType searchType, Predicate predicate) {
        return findByChemicalStructure(structure, searchType, predicate, null, new OrderSpecifier<?>[0]);
    }

    @Override
    public final List<Long> findByChemicalStructure(String structure, StructureSearchType searchType, Predicate predicate,
            OrderSpecifier<?>... orderSpecifiers) {
        return findByChemicalStructure(structure, searchType, predicate, null, orderSpecifiers);
    }

    /**
     * A sortProperty orders the ids ascending on that property before the given order specifiers.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final List<Long> findByChemicalStructure(String structure, StructureSearchType searchType, Predicate predicate,
            String sortProperty, OrderSpecifier<?>... orderSpecifiers) {
        logger.entry(structure, searchType, predicate, sortProperty, orderSpecifiers);
        // The list fixes precedence: the sortProperty order comes first, then the caller's
        // specifiers. For example, "name" with [id desc] gives [name asc, id desc].
        List<OrderSpecifier<?>> orders = new ArrayList<>();
        if (sortProperty != null) {
            orders.add(pathBuilder.getComparable(sortProperty, Comparable.class).asc());
        }
        // A null varargs array is tolerated and just adds no orders.
        if (orderSpecifiers != null) {
            orders.addAll(Arrays.asList(orderSpecifiers));
        }
        List<Long> result = repository.findByChemicalStructure(structure, searchType, predicate, null, pathBuilder,
                orders.toArray(new OrderSpecifier<?>[orders.size()]));
        logger.exit(result);
        return result;
    }

    @Override
    public final Page<T> findBySimilarStructure(String structure, SimilarityType similarityType, Double minSimilarity,
            Double maxSimilarity, Pageable pageable, Predicate predicate) {
        return findBySimilarStructure(structure, similarityType, minSimilarity, maxSimilarity, pageable, predicate, false);
    }

    @Override
    public final Page<T> findBySimilarStructure(String structure, SimilarityType similarityType, Double minSimilarity,
            Double maxSimilarity, Pageable pageable, Predicate predicate, boolean initialize) {
        logger.entry(structure, similarityType, minSimilarity, maxSimilarity, pageable, predicate, initialize);
        // Neither pageable nor the similarity bounds are checked here; they go to the repository
        // as given.
        Page<T> result = repository.findBySimilarStructure(structure, similarityType, minSimilarity, maxSimilarity,
                pageable, predicate, pathBuilder);
        if (initialize) {
            result = initialize(result, pageable);
        }
        logger.exit(result);
        return result;
    }

    @Override
    public final long count(Predicate predicate) {
        logger.entry(predicate);
        long count = repository.count(predicate);
        logger.exit(count);
        return count;
    }

    /**
     * A new compound is saved first: the structures of its compositions through the structure
     * service (get-or-create), then the compound itself. An existing compound is attached to this
     * persistence context. A unique constraint refused by the database becomes a
     * UniqueConstraintViolationException naming the fields that checkUniqueness finds taken.
     */
    @Override
    @Transactional(readOnly = false)
    @CacheEvict(value = {STRUCTURE_QUERY_CACHE, "compoundStructureQuery"}, allEntries = true)
    @SuppressWarnings("unchecked")
    public final T save(T containable) {
        logger.entry(containable);
        Preconditions.checkNotNull(containable);
        // Both the containable and its compound are required; a null compound fails before
        // anything is persisted.
        Preconditions.checkNotNull(containable.getChemicalCompound());

        ChemicalCompound compound = containable.getChemicalCompound();
        // A null id marks a compound that is not yet stored.
        if (compound.getId() == null) {
            // The compound is used raw, so its compositions come out as Object and have to be
            // cast.
            for (Object element : compound.getCompositions()) {
                ChemicalCompoundComposition composition = (ChemicalCompoundComposition) element;
                // The returned structure replaces the composition's own, so the compound points to
                // the stored structure and not to a duplicate.
                ChemicalStructure structure = (ChemicalStructure) chemicalStructureService.save(composition.getChemicalStructure());
                composition.setChemicalStructure(structure);
            }
            // Persisted ahead of the containable, so the compound is already managed when
            // saveAndFlush stores the containable.
            entityManager.persist(compound);
        } else {
            // persisting a new containable cascades to its compound, which must not be detached
            containable.setChemicalCompound(entityManager.find(ChemicalCompound.class, compound.getId()));
        }

        // The method returns whatever this call returns, and callers should keep that object.
        T result = UniqueConstraints.saveAndFlush(repository, containable, this, transactionManager);
        logger.exit(result);
        return result;
    }

    /**
     * Each record's containableFields are mapped (with containableDefaults and valueMappings) to
     * containable properties. A record whose idField value names a stored containable updates it
     * when updateExisting is set and leaves it unchanged otherwise. Any other record creates a new
     * containable, whose compound is an existing one with the record's structure key, or else a new
     * one from the record. Invalid molecules are recorded in the result and skipped.
     */
    @Override
    @Transactional(readOnly = false)
    @CacheEvict(value = {STRUCTURE_QUERY_CACHE, "compoundStructureQuery"}, allEntries = true)
    @SuppressWarnings("unchecked")
    public final EntityImportResult importSDF(Reader reader, Map<String, String> containableFields,
            Map<String, String> containableDefaults, Map<String, Map<String, Double>> valueMappings, String idField,
            boolean updateExisting) {
        logger.entry(reader, containableFields, containableDefaults, valueMappings, idField, updateExisting);
        Preconditions.checkNotNull(reader);
        // Only reader and containableFields are required; a null idField just turns off the lookup
        // of existing containables.
        Preconditions.checkNotNull(containableFields);

        EntityImportResult importResult = new EntityImportResult();
        // Both factories are made once per import and reused for every record.
        ChemicalCompoundFactory<ChemicalCompound> compoundFactory = new ChemicalCompoundFactory<>(ChemicalCompound.class);
        ContainableFactory<T> containableFactory = new ContainableFactory<>(entityClass);
        RawSdfReader sdfReader = new RawSdfReader(reader);
        try {
            while (sdfReader.hasNext()) {
                SdfRecord record = sdfReader.next();
                // The mapped property values serve both the update of an existing containable and
                // the creation of a new one.
                Map<String, String> mapped = record.mapProperties(containableFields, containableDefaults, valueMappings);

                T existing = null;
                // A lookup happens only when idField is one of the mapped SDF fields, and the
                // singleton map makes that field alone decide the match. For example, SDF field
                // "ID" mapped to "code" matches the stored containable whose code equals the
                // record's ID.
                if (idField != null && containableFields.containsKey(idField)) {
                    existing = getExistingContainable(record,
                            Collections.singletonMap(idField, containableFields.get(idField)), containableDefaults);
                }
                if (existing != null) {
                    if (updateExisting) {
                        ChemicalCompoundFactory.setProperties(existing, mapped);
                        // The existing compound has an id, so save only attaches it and does not
                        // create a new one.
                        save(existing);
                        importResult.addUpdated();
                    } else {
                        importResult.addUnchanged();
                    }
                    // A matched record never reaches creation, so it cannot yield a second
                    // containable.
                    continue;
                }

                SdfContainableCreator<T> creator = new SdfContainableCreator<>(record, compoundFactory,
                        containableFactory, null, mapped, null, null, importResult, false);
                T containable = creator.call();
                // A null result means no containable could be made from the record; nothing is
                // saved for it, and it is not counted as created.
                if (containable == null) {
                    continue;
                }
                // Reuses a stored compound with the same single structure key, so repeated
                // structures across records share one compound rather than creating copies.
                ChemicalCompound compound = getExistingCompound(containable.getChemicalCompound());
                if (compound != null) {
                    containable.setChemicalCompound(compound);
                }
                // For a compound that is still new, save stores its structures and the compound
                // before the containable.
                save(containable);
                importResult.addCreated();
            }
        } catch (ReflectiveOperationException | java.text.ParseException ex) {
            // The method declares no checked exceptions, so SdfImportException is unchecked. Under
            // Spring's default rule it rolls back everything this import saved so far.
            SdfImportException importEx = new SdfImportException(ex);
            logger.throwing(importEx);
            throw importEx;
        }
        logger.exit(importResult);
        return importResult;
    }

    @Override
    public final void exportSDF(Collection<Long> ids, Writer writer, Set<String> containerProperties,
            Set<String> compoundProperties) {
        // Same export, but with no id field.
        exportSDF(ids, writer, containerProperties, compoundProperties, null);
    }

    /**
     * containerProperties are the containable's properties to export; idField, when given, is
     * exported too.
     */
    @Override
    public final void exportSDF(Collection<Long> ids, Writer writer, Set<String> containerProperties,
            Set<String> compoundProperties, String idField) {
        logger.entry(ids, writer, containerProperties, compoundProperties, idField);
        // Builds a fresh set so that adding idField never changes the caller's set; {"name"} with
        // idField "code" gives {"name", "code"}.
        Set<String> containableProperties = new HashSet<>();
        if (containerProperties != null) {
            containableProperties.addAll(containerProperties);
        }
        if (idField != null) {
            containableProperties.add(idField);
        }
        // The exporter gets this service together with the ids and the two property sets.
        new SdfContainableExporter<>(this).exportContainablesToSdf(ids, writer, containableProperties, compoundProperties);
        logger.exit();
    }

    @Override
    @Transactional(readOnly = false)
    @CacheEvict(value = STRUCTURE_QUERY_CACHE, allEntries = true)
    public final void delete(T containable) {
        logger.entry(containable);
        Preconditions.checkNotNull(containable);
        // Unlike save, deletes leave the compound structure cache alone.
        repository.delete(containable);
        logger.exit();
    }

    @Override
    @Transactional(readOnly = false)
    @CacheEvict(value = STRUCTURE_QUERY_CACHE, allEntries = true)
    public final void deleteById(Long id) {
        logger.entry(id);
        Preconditions.checkNotNull(id);
        repository.delete(id);
        logger.exit();
    }

    /**
     * Looks at the columns of T (and its superclasses) marked unique: each one whose value another
     * stored containable already holds is named with that value.
     */
    @Override
    public UniquenesscheckResult checkUniqueness(T entity) {
        Preconditions.checkNotNull(entity);
        Map<String, Object> fields = new HashMap<>();
        // Walks up to Object, so unique columns declared in superclasses such as Containable are
        // checked too.
        for (Class<?> current = entityClass; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                // Only fields annotated with @Column(unique = true) are checked.
                if (column == null || !column.unique()) {
                    continue;
                }
                Object value = getFieldValue(field, entity);
                // A null value cannot clash with anything, so it costs no query.
                if (value == null) {
                    continue;
                }
                // The path uses the Java field name, so it must also be the entity's property
                // name.
                BooleanExpression sameValue = pathBuilder.get(field.getName()).eq(value);
                // A stored entity leaves itself out of the check. For example, id 5 with code "A"
                // counts only other rows that have code "A" and an id other than 5.
                if (entity.getId() != null) {
                    sameValue = sameValue.and(pathBuilder.getNumber("id", Long.class).ne(entity.getId()));
                }
                // Each unique, non-null field costs one count query.
                if (repository.count(sameValue) > 0) {
                    fields.put(field.getName(), value);
                }
            }
        }
        // Valid exactly when no field clashed; the map gives each taken field with its value.
        return new UniquenesscheckResult(fields.isEmpty(), fields);
    }

    /**
     * The stored containable whose properties mapped from containableFields (or their defaults)
     * all equal the record's values, or null when there is none or the record has no such value.
     */
    @Override
    public final T getExistingContainable(SdfRecord record, Map<String, String> containableFields,
            Map<String, String> containableDefaults) {
        logger.entry(record, containableFields, containableDefaults);
        // No value mappings here, so the values are compared as mapped from the record or its
        // defaults.
        Map<String, String> mapped = record.mapProperties(containableFields, containableDefaults, null);
        BooleanExpression predicate = null;
        try {
            // a probe containable converts the values to the types of its fields
            T probe = entityClass.newInstance();
            ChemicalCompoundFactory.setProperties(probe, mapped);
            // Iterates the property names (the map's values), not the SDF field names.
            for (String property : containableFields.values()) {
                Object value = getFieldValue(PropertyGetter.findField(entityClass, property), probe);
                // Properties left null on the probe are not compared. When all of them are null
                // the predicate stays null and no query runs.
                if (value != null) {
                    BooleanExpression sameValue = pathBuilder.get(property).eq(value);
                    predicate = predicate == null ? sameValue : predicate.and(sameValue);
                }
            }
        } catch (ReflectiveOperationException | java.text.ParseException ex) {
            throw new SdfImportException(ex);
        }
        T result = predicate == null ? null : repository.findOne(predicate);
        logger.exit(result);
        return result;
    }

    public String getReadRole() {
        // For entityClass Sample this gives "read_Sample".
        return "read_" + getContainableClassSimpleName();
    }

    public String getContainableClassSimpleName() {
        return entityClass.getSimpleName();
    }

    @Override
    public Class<T> getEntityClass() {
        return entityClass;
    }

    /**
     * A stored compound made of just the new compound's single structure, found by its structure
     * key, or null.
     */
    private ChemicalCompound getExistingCompound(ChemicalCompound newCompound) {
        // Compounds with zero or several compositions are never reused, so they always stay new.
        if (newCompound.getCompositions().size() != 1) {
            return null;
        }
        ChemicalCompoundComposition composition = (ChemicalCompoundComposition) newCompound.getCompositions().iterator().next();
        // With several stored matches, the first in the list is chosen.
        List<ChemicalCompound> found = compoundRepository.findBySingleStructureKey(composition.getChemicalStructure().getStructureKey());
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The page's containables as found in this persistence context, with their containers loaded.
     * A page served by the repository's structure query cache holds containables of an earlier,
     * closed session, whose containers could no longer be loaded.
     */
    private Page<T> initialize(Page<T> page, Pageable pageable) {
        List<T> content = new ArrayList<>();
        for (T containable : page) {
            // Re-reads each containable by id in the current persistence context, whatever session
            // first loaded the page.
            T current = entityManager.find(entityClass, containable.getId());
            // Calling size() loads the lazy container collection while the context is still open.
            current.getContainers().size();
            content.add(current);
        }
        // Keeps the original page's total count and the given pageable, so the paging data stays
        // the same.
        return new PageImpl<>(content, pageable, page.getTotalElements());
    }

    private static Object getFieldValue(Field field, Object target) {
        // Needed to read private fields; an IllegalAccessException becomes an unchecked
        // IllegalStateException.
        field.setAccessible(true);
        try {
            return field.get(target);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
