package org.bitbucket.taltato.moleculedatabaseframework.repository;

import java.util.List;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>This class provides structure search methods for subclasses of {@link ChemicalCompound}.</p>
 * 
 */
@Transactional(propagation = Propagation.MANDATORY)
@Repository
public interface ChemicalCompoundRepository<T extends ChemicalCompound> extends ChemicalStructureSearchRepository<T>, 
    IdRepository<T>, BaseEntityRepository<T>{

    /**
     * Returns the compound with this CAS number (unique) or null.
     */
    public T findByCas(String cas);

    /**
     * Returns the compounds whose only composition has the structure of this key.
     */
    @Query("select c from ChemicalCompound c join c.compositions composition"
            + " where composition.chemicalStructure.structureKey = ?1 and size(c.compositions) = 1")
    public List<T> findBySingleStructureKey(String structureKey);
}
