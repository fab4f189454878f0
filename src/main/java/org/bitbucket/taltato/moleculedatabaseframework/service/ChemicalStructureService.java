/*
 * Defines the service contract for stored chemical structures, which are keyed by structureKey.
 * The contract covers lookup, saving, updating, finding the compounds and compositions that use a
 * structure, rendering, and InChI conversion. Reads need the fixed role read_ChemicalStructure.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import com.mysema.query.types.Predicate;

import java.io.OutputStream;
import java.util.List;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundComposition;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalStructure;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface ChemicalStructureService<T extends ChemicalStructure> extends Service<T> {
    @PreAuthorize(value="hasRole('read_ChemicalStructure')")
    public T getById(Long id);

    /**
     * Results are cached in "chemicalStructure" keyed by structureKey, so repeated lookups of the
     * same key skip the repository. A miss is not cached, so a structure saved later is found.
     */
    @PreAuthorize(value="hasRole('read_ChemicalStructure')")
    @Cacheable(value = "chemicalStructure", unless = "#result == null")
    public T getByStructureKey(String structureKey);

    @Transactional(readOnly = false)
    @PreAuthorize(value="hasRole('save_ChemicalStructure')")
    public T save(T structure);

    /**
     * Updating clears the structure cache and both structure-query caches, because changed
     * structure data can change earlier lookup and search results.
     */
    @Transactional(readOnly = false)
    @PreAuthorize(value="hasRole('update_ChemicalStructure')")
    @CacheEvict(value = {"chemicalStructure", "containerStructureQuery", "compoundStructureQuery"}, allEntries = true)
    public T updateExistingStructure(T structure);

    @PreAuthorize(value="hasRole('read_ChemicalStructure')")
    public long count(Predicate predicate);

    @PreAuthorize(value="hasRole('read_ChemicalStructure')")
    public List<ChemicalCompound> getOccurences(ChemicalStructure structure);

    @PreAuthorize(value="hasRole('read_ChemicalStructure')")
    public List<ChemicalCompoundComposition> getCompositions(ChemicalStructure structure);
    
    @PreAuthorize(value="hasRole('read_ChemicalStructure')")
    public List<ChemicalCompound> getOccurences(Long structureId);

    @PreAuthorize(value="hasRole('read_ChemicalStructure')")
    public List<ChemicalCompoundComposition> getCompositions(Long structureId);
    
    /**
     * This method declares no security annotation of its own.
     */
    public UniquenesscheckResult checkUniqueness(T structure);

    /**
     * Unlike the other reads, rendering is guarded by getReadRole() on the target service rather
     * than the fixed role name.
     */
    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    public void renderChemicalStructure(Long structureId, OutputStream out, int width, int height);

    @PreAuthorize(value="hasRole(#root.this.getReadRole())")
    public void renderChemicalStructure(Long structureId, OutputStream out, int width, int height, String highlightedSubstructure);

    /**
     * The InChI conversions need only an authenticated user, not a specific role.
     */
    @PreAuthorize(value="isAuthenticated()")
    public String getStandardInChi(String structureData);
    @PreAuthorize(value="isAuthenticated()")
    public String getStandardInChiKey(String structureData);
    @PreAuthorize(value="isAuthenticated()")
    public String getInChi(String structureData, String options);
    @PreAuthorize(value="isAuthenticated()")
    public String getInChiKey(String structureData, String options);
}
