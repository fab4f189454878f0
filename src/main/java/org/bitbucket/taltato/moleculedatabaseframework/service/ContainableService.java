package org.bitbucket.taltato.moleculedatabaseframework.service;

import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;

import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;
import org.bitbucket.taltato.moleculedatabaseframework.io.EntityImportResult;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfRecord;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.SimilarityType;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.StructureSearchType;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base interface for all database containable services. Provides read,
 * write, import and export methods for containables.
 *
 */
@Transactional(readOnly = true)
public interface ContainableService<T extends Containable> extends Service<T> {

    ///////////////////////////////START READ methods /////////////////////////////////
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    T getById(Long id);

    /**
     * Same read role as the single-id getById. The role name comes from getReadRole() on the
     * service bean and is evaluated on every call.
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<T> getById(List<Long> ids);

    /**
     * @param chemicalCompound
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<T> getByChemicalCompound(ChemicalCompound<T> chemicalCompound);

    /**
     * Takes the compound id rather than the entity, so a caller needs no loaded
     * ChemicalCompound<T>. Same read role as getByChemicalCompound.
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<T> getByChemicalCompoundId(Long chemicalCompoundId);

    /**
     * Returns ids only, in the form that exportSDF(Collection<Long>, ...) and getById(List<Long>)
     * accept.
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
     *
     * @param predicate
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<T> findAll(Predicate predicate);

    /**
     *
     * @param predicate
     * @param orderSpecifiers
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    List<T> findAll(Predicate predicate, OrderSpecifier<?>... orderSpecifiers);

    /***
     *
     * @param predicate
     * @param pageable
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    Page<T> findAll(Predicate predicate, Pageable pageable);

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
     * @param initialize
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable, Predicate predicate, String sortProperty, boolean initialize);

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
     *
     * @param structure
     * @param similarityType
     * @param minSimilarity
     * @param maxSimilarity
     * @param pageable
     * @param predicate
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    Page<T> findBySimilarStructure(String structure, SimilarityType similarityType, Double minSimilarity, Double maxSimilarity, Pageable pageable, Predicate predicate);

    /**
     *
     * @param structure
     * @param similarityType
     * @param minSimilarity
     * @param maxSimilarity
     * @param pageable
     * @param predicate
     * @param initialize
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    Page<T> findBySimilarStructure(String structure, SimilarityType similarityType, Double minSimilarity, Double maxSimilarity, Pageable pageable, Predicate predicate, boolean initialize);

    /**
     *
     * @param predicate
     * @return
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    long count(Predicate predicate);
    ///////////////////////////////END READ methods /////////////////////////////////

    /**
     * Save containable.
     *
     * @param containable
     * @return
     */
    @Transactional(readOnly = false)
    @PreAuthorize("hasPermission(#containable, 'save_' + #root.this.getContainableClassSimpleName())")
    T save(T containable);

    /**
     *
     * @param reader
     * @param containableFields
     * @param containableDefaults
     * @param valueMappings
     * @param idField
     * @param updateExisting
     * @return
     */
    @Transactional(readOnly = false)
    @PreAuthorize("hasRole('import_' + #root.this.getContainableClassSimpleName())")
    EntityImportResult importSDF(Reader reader, Map<String, String> containableFields,
                                                       Map<String, String> containableDefaults, Map<String /* property */, Map<String /* src value */, Double /* dest value*/>> valueMappings, String idField, boolean updateExisting);

    /**
     *
     * @param ids
     * @param writer
     * @param containerProperties
     * @param compoundProperties
     */
    @PreAuthorize("hasRole('export_' + #root.this.getContainableClassSimpleName())")
    void exportSDF(Collection<Long> ids, Writer writer, Set<String> containerProperties, Set<String> compoundProperties);

    /**
     *
     * @param ids
     * @param writer
     * @param containerProperties
     * @param compoundProperties
     * @param idField
     */
    @PreAuthorize("hasRole('export_' + #root.this.getContainableClassSimpleName())")
    void exportSDF(Collection<Long> ids, Writer writer, Set<String> containerProperties, Set<String> compoundProperties, String idField);

    /**
     * Delete a containable.
     *
     * @param containable
     */
    @Transactional(readOnly = false)
    @PreAuthorize("hasPermission(#containable, 'delete_' + #root.this.getContainableClassSimpleName())")
    void delete(T containable);

    /**
     * Only an id is available, so this checks the role 'delete_' + containable class simple name.
     * delete(T) instead checks hasPermission on the containable object. Both run in a write
     * transaction that overrides the interface's readOnly default.
     */
    @Transactional(readOnly = false)
    @PreAuthorize("hasRole('delete_' + #root.this.getContainableClassSimpleName())")
    void deleteById(Long id);


    /**
     * This queries existing containables, so it is guarded by the read role rather than a save or
     * import role.
     */
    @PreAuthorize("hasRole(#root.this.getReadRole())")
    UniquenesscheckResult checkUniqueness(T entity);

    /**
     * Get existing Containable for SDF record.
     *
     * @param record
     * @param containableFields
     * @param containableDefaults
     * @return
     */
    @PreAuthorize("hasRole('import_' + #root.this.getContainableClassSimpleName())")
    T getExistingContainable(SdfRecord record, Map<String, String> containableFields, Map<String, String> containableDefaults);

}
