/*
 * Spring Data repository for compositions; MANDATORY propagation makes every call fail unless a
 * transaction is already active.
 */
package org.bitbucket.taltato.moleculedatabaseframework.repository;

import java.util.List;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundComposition;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>Provides JPA functionality to <code>ChemicalCompoundComposition</code>.</p>
 */
@Transactional(propagation = Propagation.MANDATORY)
@Repository("compositionRepository")
public interface ChemicalCompoundCompositionRepository extends BaseEntityRepository<ChemicalCompoundComposition> {

    /**
     * Derived query on the compound's id; no matching composition gives an empty list.
     */
    public List<ChemicalCompoundComposition> findByCompoundId(Long compoundId);

    /**
     * Derived query on the chemical structure's id, listing each composition that uses that
     * structure.
     */
    public List<ChemicalCompoundComposition> findByChemicalStructureId(Long structureId);
}
