/*
 * Defines the secured, transactional service contract for compound compositions, with lookup by
 * id, by compound id or by structure id. It uses fixed role names for reading, saving and
 * deleting. Every write runs in a writable transaction and clears all three structure-query
 * caches.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import com.mysema.query.types.Predicate;

import java.util.List;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundComposition;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface CompositionService extends Service<ChemicalCompoundComposition> {
    @PreAuthorize(value="hasRole('read_Composition')")
    public ChemicalCompoundComposition getById(Long id);
    
    @PreAuthorize(value="hasRole('read_Composition')")
    public List<ChemicalCompoundComposition> getByCompoundId(Long id);

    @PreAuthorize(value="hasRole('read_Composition')")
    public List<ChemicalCompoundComposition> getByStructureId(Long id);
    
    @PreAuthorize(value="hasRole('read_Composition')")
    public ChemicalCompoundComposition findOne(Predicate predicate);

    /**
     * Saving a composition clears containableStructureQuery as well as the other two caches,
     * because a composition change can change structure-search results.
     */
    @Transactional(readOnly = false)
    @PreAuthorize(value="hasRole('save_Composition')")
    @CacheEvict(value = {"containerStructureQuery", "containableStructureQuery", "compoundStructureQuery"}, allEntries = true)
    public ChemicalCompoundComposition save(ChemicalCompoundComposition composition);

    @Transactional(readOnly = false)
    @PreAuthorize(value="hasRole('delete_Composition')")
    @CacheEvict(value = {"containerStructureQuery", "containableStructureQuery", "compoundStructureQuery"}, allEntries = true)
    public void deleteById(Long id);

    @Transactional(readOnly = false)
    @PreAuthorize(value="hasRole('delete_Composition')")
    @CacheEvict(value = {"containerStructureQuery", "containableStructureQuery", "compoundStructureQuery"}, allEntries = true)
    public void delete(ChemicalCompoundComposition composition);
}
