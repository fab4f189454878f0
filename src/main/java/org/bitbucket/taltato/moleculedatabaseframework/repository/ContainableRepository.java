/*
 * Spring Data repository for Containable subtypes that combines structure search, id lookups and
 * base entity operations. Propagation.MANDATORY requires every call to run inside an existing
 * transaction.
 */
package org.bitbucket.taltato.moleculedatabaseframework.repository;

import java.util.List;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>This class provides structure search methods for subclasses of {@link Containable}.</p>
 * 
 */
@Transactional(propagation = Propagation.MANDATORY)
@Repository
public interface ContainableRepository<T extends Containable> extends ChemicalStructureSearchRepository<T>, 
    IdRepository<T>, BaseEntityRepository<T>{
	
    public List<T> findByChemicalCompound(ChemicalCompound<T> chemicalCompound);

    /**
     * Looks up containables by the compound's id, so the compound does not have to be loaded
     * first.
     */
    public List<T> findByChemicalCompoundId(Long chemicalCompoundId);
}
