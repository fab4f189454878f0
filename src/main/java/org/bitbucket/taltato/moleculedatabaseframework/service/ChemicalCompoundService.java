/*
 * Declares the secured, transactional service contract for one chemical compound type T. Callers
 * find compounds by id, CAS, predicate, exact or substructure match, or similarity, and get them
 * as entities, pages or id lists. The id lists can be fed back into getById(List) to load in
 * batches. Most read methods are gated by the role from getReadRole(), and writes by roles or
 * permissions built from getCompoundClassSimpleName(). Import, save and delete run in writable
 * transactions, and import and delete clear the structure-query caches so later structure searches
 * cannot return stale hits.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;
import com.mysema.query.types.path.PathBuilder;

import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundComposition;
import org.bitbucket.taltato.moleculedatabaseframework.io.EntityImportResult;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfRecord;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.SimilarityType;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.StructureSearchType;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface ChemicalCompoundService<T extends ChemicalCompound> extends
        Service<T> {

    /**
     * Returns the compound without initializing its compositions or structures.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    public T getById(Long id);
    
    /**
     * Returns fully loaded Compound (including structures and/or compositions if requested.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    public T getById(Long id, boolean initCompositions, boolean initCompounds);

    /**
     * This is the batch form of getById(Long), meant to take slices of the id list from getAllIds.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    public List<T> getById(List<Long> ids);
    
    /**
     * Returns fully loaded Compounds (including structures and/or compositions if requested.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    public List<T> getById(List<Long> ids, boolean initCompositions, boolean initCompounds);

    /** 
     * This method doesn't return initialized Compounds!
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    public T getByCas(String cas);

    /** 
     * Returns fully loaded Compound (including structures and/or compositions if requested.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    public T getByCas(String cas, boolean initCompositions, boolean initCompounds);

    /**
     * Returns list of all Ids of ChemicalCompounds matching a predicate
     * expression (filter). If no predicate is given (null) a list
     * of every Id will be returned. Ids can be used in
     * {@link #getById(java.util.List) } to load the ChemicalCompounds in batches.
     * @param predicate to filter list or null to not apply any filter conditions.
     * @return List containing all Ids matching predicate expression (filter).
     * @see #getById(java.util.List)
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    public List<Long> getAllIds(Predicate predicate);
    
    /**
     * Compositions can be looked up either from an entity or from a bare id; both forms need the
     * same read role.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    List<ChemicalCompoundComposition> getCompositions(T compound);

    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    List<ChemicalCompoundComposition> getCompositions(Long compoundId);

    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    T findOne(Predicate predicate);

    /**
     * The two flags choose what is loaded before the result is returned, as in the other flagged
     * overloads.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    public T findOne(Predicate predicate, boolean initCompositions, boolean initCompounds);

    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    List<T> findAll(Predicate predicate);

    /**
     * Returns fully loaded Compounds (including structures and/or compositions if requested.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    List<T> findAll(Predicate predicate, boolean initCompositions, boolean initCompounds);
    
    /**
     * orderSpecifiers is varargs, so callers may pass none, one or several sort orders.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    List<T> findAll(Predicate predicate, OrderSpecifier<?>... orderSpecifiers);
    
    /**
     * Returns fully loaded Compounds (including structures and/or compositions if requested.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    List<T> findAll(Predicate predicate, boolean initCompositions, boolean initCompounds, OrderSpecifier<?>... orderSpecifiers);

    /**
     * Pageable carries the page number, size and sort; the Page result also reports the total
     * count.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    Page<T> findAll(Predicate predicate, Pageable pageable);

    /**
     * Returns fully loaded Compounds (including structures and/or compositions if requested.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    Page<T> findAll(Predicate predicate, Pageable pageable, boolean initCompositions, boolean initCompounds);
    
    /**
     * Returns a page of chemical compounds matching the provided structure.
     *
     * @param structure structure representation string
     * @param searchType identifies which matching algorithm is used in the search
     * @param pageable properties of the desired page return object
     * @return page object with total pages, total number of items, and the list content.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable);


    /**
     * Each longer findByChemicalStructure overload adds one more input: a predicate to narrow the
     * hits, then structureBind, then the two load flags.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable, Predicate predicate);

    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable, Predicate predicate, String structureBind);
    
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    Page<T> findByChemicalStructure(String structure, StructureSearchType searchType, Pageable pageable, Predicate predicate, String structureBind, boolean initCompositions, boolean initCompounds);

    /**
     * Returns a list of chemical compound ids matching the provided structure.
     *
     * @param structure
     * @param searchType
     * @return list of ids for compounds that match the submitted structure.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    List<Long> findByChemicalStructure(String structure, StructureSearchType searchType);

    /**
     * These overloads return only ids, not a Page, so the hits can be loaded later through
     * getById(List).
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    List<Long> findByChemicalStructure(String structure, StructureSearchType searchType, Predicate predicate);

    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    List<Long> findByChemicalStructure(String structure, StructureSearchType searchType, Predicate predicate, OrderSpecifier<?>... orderSpecifiers);

    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    List<Long> findByChemicalStructure(String structure, StructureSearchType searchType, Predicate predicate, String structureBind, OrderSpecifier<?>... orderSpecifiers);

    /**
     * minimum and maximum bound the similarity score and are passed as boxed Double values.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    Page<T> findBySimilarStructure(String structure, SimilarityType similarityType, Double minimum, Double maximum, Pageable pageable);

    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    Page<T> findBySimilarStructure(String structure, SimilarityType similarityType, Double minimum, Double maximum, Pageable pageable, Predicate predicate);

    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    Page<T> findBySimilarStructure(String structure, SimilarityType similarityType, Double minimum, Double maximum, Pageable pageable, Predicate predicate, boolean initCompositions, boolean initCompounds);

    /**
     * The predicate has the same meaning as in findAll, but only the number of matches is
     * returned.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    public long count(Predicate predicate);

    /**
     * Access is checked with hasPermission against the compound argument itself. For a service
     * whose getCompoundClassSimpleName returns "Sample", the permission is "save_Sample". This
     * method clears no cache, unlike import and delete.
     */
    @Transactional(readOnly = false)
    @PreAuthorize(value = "hasPermission(#compound, 'save_' + #root.this.getCompoundClassSimpleName())")
    T save(T compound);
    
    /**
     * The caller needs the role "import_" plus the class simple name. When the method completes,
     * every entry in both named structure-query caches is cleared so that structure searches see
     * the imported records.
     */
    @Transactional(readOnly = false)
    @CacheEvict(value = {"containerStructureQuery", "compoundStructureQuery"}, allEntries = true)
    @PreAuthorize(value = "hasRole('import_' + #root.this.getCompoundClassSimpleName())")
    public EntityImportResult importSDF(Reader input, boolean updateExisting);
    
    /**
     * nameMapping is passed through to import, alongside the flag that controls whether existing
     * compounds are updated.
     */
    @Transactional(readOnly = false)
    @CacheEvict(value = {"containerStructureQuery", "compoundStructureQuery"}, allEntries = true)
    @PreAuthorize(value = "hasRole('import_' + #root.this.getCompoundClassSimpleName())")
    public EntityImportResult importSDF(Reader input, Map<String,String> nameMapping, boolean updateExisting);

    /**
     * This is the fullest importSDF overload: it also takes per-property unit conversion factors,
     * nested as a map of maps of Double, and a runId.
     */
    @Transactional(readOnly = false)
    @CacheEvict(value = {"containerStructureQuery", "compoundStructureQuery"}, allEntries = true)
    @PreAuthorize(value = "hasRole('import_' + #root.this.getCompoundClassSimpleName())")
    public EntityImportResult importSDF(Reader input, Map<String,String> nameMapping, Map<String,Map<String,Double>> unitConversions, String runId, boolean updateExisting);

    /**
     * This method declares no security or transaction annotation of its own, so it runs under the
     * type-level read-only default. commitAfterEachRecord is passed in by the caller.
     */
    public EntityImportResult batchImportSDF(Reader sdFile, Map<String,String> nameMapping, Map<String,Map<String,Double>> unitConversions, String sdFileName, boolean commitAfterEachRecord);

    /**
     * Export needs the role "export_" plus the class simple name and runs in the default read-only
     * transaction.
     */
    @PreAuthorize(value = "hasRole('export_' + #root.this.getCompoundClassSimpleName())")
    void exportSDF(Collection<Long> compoundIds, Writer writer);

    @PreAuthorize(value = "hasRole('export_' + #root.this.getCompoundClassSimpleName())")
    void exportSDF(Collection<Long> compoundIds, Writer writer, Set<String> propertyNames);

    /**
     * propertyNames selects which properties are written out, and runName is an extra input for
     * the export.
     */
    @PreAuthorize(value = "hasRole('export_' + #root.this.getCompoundClassSimpleName())")
    void exportSDF(Collection<Long> compoundIds, Writer writer, Set<String> propertyNames, String runName);

    /**
     * Unlike import, delete also clears containableStructureQuery, so three caches are emptied
     * after a deletion.
     */
    @Transactional(readOnly = false)
    @CacheEvict(value = {"containerStructureQuery", "containableStructureQuery", "compoundStructureQuery"}, allEntries = true)
    @PreAuthorize(value = "hasPermission(#compound, 'delete_' + #root.this.getCompoundClassSimpleName())")
    public void delete(T compound);

    /**
     * There is no entity to evaluate with hasPermission here, so a plain role check on "delete_"
     * plus the class simple name is used.
     */
    @Transactional(readOnly = false)
    @CacheEvict(value = {"containerStructureQuery", "containableStructureQuery", "compoundStructureQuery"}, allEntries = true)
    @PreAuthorize(value = "hasRole('delete_' + #root.this.getCompoundClassSimpleName())")
    public void deleteById(Long id);

    /**
     * The result is a UniquenesscheckResult for the given compound, checked under the read role.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    public UniquenesscheckResult checkUniqueness(T compound);

    /**
     * Returns an existing chemical compound matching the given SD-file record.
     * 
     * @param record
     * @param nameMapping
     * @return 
     */
    @PreAuthorize(value="hasRole('import_' + #root.this.getCompoundClassSimpleName())")
    public T getExistingCompound(SdfRecord record, Map<String,String> nameMapping);

    /**
     * Returns the Querydsl PathBuilder for T, which callers can use to build Predicate and
     * OrderSpecifier values for the find methods. It has no security annotation.
     */
    public PathBuilder<T> getPathBuilder();
    
    /**
     * Writes an image of the stored compound of width by height to out; the later overloads add
     * numbering and a highlighted substructure.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    public void renderChemicalCompound(Long compoundId, OutputStream out, int width, int height);

    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    public void renderChemicalCompound(Long compoundId, OutputStream out, int width, int height, boolean showNumbers);

    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    public void renderChemicalCompound(Long compoundId, OutputStream out, int width, int height, boolean showNumbers, String highlightedSubstructure);

    /**
     * This narrows the inherited Service method to return Class of T.
     */
    @Override
    public Class<T> getEntityClass();

    /**
     * Get generic parameterised class name of service type.
     */
    public String getCompoundClassSimpleName();

    /**
     * Every read-guarded method evaluates #root.this.getReadRole() before it runs, so this method
     * must return a valid role name. It carries no guard itself.
     */
    public String getReadRole();
    
    /**
     * This method carries no security annotation, unlike getExistingCompound, which takes the same
     * record and nameMapping.
     */
    public void mapCompoundName(SdfRecord record, Map<String,String> nameMapping);
}
