package org.bitbucket.taltato.moleculedatabaseframework.service;

import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;
import com.mysema.query.types.path.PathBuilder;

import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundContainer;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;
import org.bitbucket.taltato.moleculedatabaseframework.io.EntityImportResult;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.SimilarityType;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.StructureSearchType;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base interface for all chemical compound container services. Provides read,
 * write, import and export methods for containers.
 *
 */
@Transactional(readOnly = true)
public interface CompoundContainerService<T extends ChemicalCompoundContainer> extends Service<T> {


    /**
     * Every read method is guarded by the role name that getReadRole() returns on the service bean
     * itself (#root.this), so each implementation sets its own read role. The interface-level
     * readOnly transaction applies to all methods that do not override it. This method returns the
     * containers that hold the containable with the given id.
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<T> getByContainable(Long containableId);

    /**
     * @param id
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    T getById(Long id);

    /**
     * @param id
     * @param initializeCompound
     * @param initializeContainable
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    T getById(Long id, boolean initializeCompound, boolean initializeContainable);

    /**
     * @param barcode
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    T getByBarcode(String barcode);

    /**
     * @param barcode
     * @param initializeCompound
     * @param initializeContainable
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    T getByBarcode(String barcode, boolean initializeCompound, boolean initializeContainable);

    /**
     * @param ids
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<T> getById(List<Long> ids);

    /**
     * @param ids
     * @param initializeCompound
     * @param initializeContainable
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<T> getById(List<Long> ids, boolean initializeCompound, boolean initializeContainable);

    /**
     * @param predicate
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<Long> getAllIds(Predicate predicate);

    /**
     * Find single entity
     *
     * @param predicate
     * @return the first entity found (which does not have to be the first one as no order specifiers were provided)
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    T findOne(Predicate predicate);

    /**
     * @param predicate
     * @param initializeCompound
     * @param initializeContainable
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    T findOne(Predicate predicate, boolean initializeCompound, boolean initializeContainable);

    /**
     * @param predicate
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<T> findAll(Predicate predicate);

    /**
     * @param predicate
     * @param initializeCompound
     * @param initializeContainable
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<T> findAll(Predicate predicate, boolean initializeCompound, boolean initializeContainable);

    /**
     *
     * @param predicate
     * @param orderSpecifiers
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<T> findAll(Predicate predicate, OrderSpecifier<?>... orderSpecifiers);

    /**
     * @param predicate
     * @param initializeCompound
     * @param initializeContainable
     * @param orderSpecifiers
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<T> findAll(Predicate predicate, boolean initializeCompound, boolean initializeContainable, OrderSpecifier<?>... orderSpecifiers);


    /***
     *
     * @param predicate
     * @param pageable
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    Page<T> findAll(Predicate predicate, Pageable pageable);

    /**
     * @param predicate
     * @param pageable
     * @param initializeCompound
     * @param initializeContainable
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    Page<T> findAll(Predicate predicate, Pageable pageable, boolean initializeCompound, boolean initializeContainable);

    /**
     * Convenience method.
     *
     * @param cas
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<T> findByCas(String cas);

    /**
     * @param cas
     * @param initializeCompound
     * @param initializeContainable
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<T> findByCas(String cas, boolean initializeCompound, boolean initializeContainable);

    /**
     *
     * @param compound
     * @return
     */
    @PreAuthorize("hasRole('read_' + #root.this.getContainerClassSimpleName()) and hasRole('read_' + T(org.springframework.util.ClassUtils).getShortName(#compound.class))")
    List<T> findByChemicalCompound(ChemicalCompound compound);

    /**
     * @param compound
     * @param initializeCompound
     * @param initializeContainable
     * @return
     */
    @PreAuthorize("hasRole('read_' + #root.this.getContainerClassSimpleName()) and hasRole('read_' + T(org.springframework.util.ClassUtils).getShortName(#compound.class))")
    List<T> findByChemicalCompound(ChemicalCompound compound, boolean initializeCompound, boolean initializeContainable);

    /**
     *
     * @param structure
     * @param searchType
     * @param pageable
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable);

    /**
     *
     * @param structure
     * @param searchType
     * @param pageable
     * @param predicate
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable, Predicate predicate);

    /**
     *
     * @param structure
     * @param searchType
     * @param pageable
     * @param predicate
     * @param sortProperty
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable, Predicate predicate, String sortProperty);

    /**
     *
     * @param structure
     * @param searchType
     * @param pageable
     * @param predicate
     * @param sortProperty
     * @param initializeCompound
     * @param initializeContainable
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable, Predicate predicate, String sortProperty, boolean initializeCompound, boolean initializeContainable);

    /**
     *
     * @param structure
     * @param searchType
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<Long> findByChemicalStructure(String structure, StructureSearchType searchType);

    /**
     *
     * @param structure
     * @param searchType
     * @param predicate
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<Long> findByChemicalStructure(String structure, StructureSearchType searchType, Predicate predicate);

    /**
     *
     * @param structure
     * @param searchType
     * @param predicate
     * @param orderSpecifiers
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<Long> findByChemicalStructure(String structure, StructureSearchType searchType, Predicate predicate, OrderSpecifier<?>... orderSpecifiers);

    /**
     * @param structure
     * @param searchType
     * @param predicate
     * @param sortProperty
     * @param orderSpecifiers
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<Long> findByChemicalStructure(String structure, StructureSearchType searchType, Predicate predicate, String sortProperty, OrderSpecifier<?>... orderSpecifiers);

    /**
     * Paged similarity search, narrowed by predicate and guarded by the same read role as the
     * other reads. minSimilarity and maxSimilarity are passed through together with
     * similarityType.
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    Page<T> findBySimilarStructure(String structure, SimilarityType similarityType, Double minSimilarity, Double maxSimilarity, Pageable pageable, Predicate predicate);
    /**
     * Same search with the initializeCompound and initializeContainable flags used by the other
     * overloads. The flags choose whether those associations are loaded before the read-only
     * transaction ends.
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    Page<T> findBySimilarStructure(String structure, SimilarityType similarityType, Double minSimilarity, Double maxSimilarity, Pageable pageable, Predicate predicate, boolean initializeCompound, boolean initializeContainable);

    /**
     *
     * @param predicate
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    long count(Predicate predicate);
    ///////////////////////////////END READ methods /////////////////////////////////

    /**
     *
     * @param container
     * @return
     */
    @Transactional(readOnly = false)
    @PreAuthorize("hasPermission(#container, 'save_' + #root.this.getContainerClassSimpleName())")
    T save(T container);

    /**
     * @param reader
     * @param compoundFields
     * @param compoundClass
     * @param compoundDefaults
     * @param containableClass
     * @param containableField
     * @param containableDefaults
     * @param valueMappings
     * @param idField
     * @param updateExisting
     * @return
     */
    <R extends ChemicalCompound, S extends Containable> EntityImportResult importSDF(
            Reader reader, Map<String, String> compoundFields, Class<R> compoundClass, Map<String, String> compoundDefaults,
            Class<S> containableClass, String containableField, Map<String, String> containableDefaults,
            Map<String /* property */, Map<String /* src value */, Double /* dest value*/>> valueMappings, String idField, boolean updateExisting);

    /**
     * @param ids T ids
     * @param writer
     * @param compoundProperties
     * @param containerProperties
     * @param containableProperties
     */
    @PreAuthorize("hasRole('export_' + #root.this.getContainerClassSimpleName())")
    void exportSDF(List<Long> ids, Writer writer,
                   Set<String> compoundProperties, Set<String> containerProperties, Set<String> containableProperties);

    /**
     * @param ids T ids
     * @param writer
     * @param compoundProperties
     * @param containerProperties
     * @param containableProperties
     * @param idField
     */
    @PreAuthorize("hasRole('export_' + #root.this.getContainerClassSimpleName())")
    void exportSDF(List<Long> ids, Writer writer,
                   Set<String> compoundProperties, Set<String> containerProperties, Set<String> containableProperties, String idField);

    /**
     * This is an object-level check: the permission evaluator receives the container itself and
     * the permission 'delete_' + container class simple name. For a container class Foo that is
     * "delete_Foo". The write transaction overrides the interface's readOnly default.
     */
    @Transactional(readOnly = false)
    @PreAuthorize("hasPermission(#container, 'delete_' + #root.this.getContainerClassSimpleName())")
    void delete(T container);

    /**
     * Only an id is available here, so this checks a plain role, with the same 'delete_' + simple
     * name pattern, instead of a permission on the object.
     */
    @Transactional(readOnly = false)
    @PreAuthorize("hasRole('delete_' + #root.this.getContainerClassSimpleName())")
    void deleteById(Long id);


    /**
     * This queries existing containers, so it needs the read role.
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    UniquenesscheckResult checkUniqueness(T container);

    PathBuilder<T> getPathBuilder();
}
