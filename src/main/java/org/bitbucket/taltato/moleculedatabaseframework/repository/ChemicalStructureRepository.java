/*
 * Declares the Spring Data JPA queries on structures of type T: a lookup by structure key, derived
 * from the method name, and JPQL queries over ChemicalCompoundComposition that start from one
 * structure, given as entity or by id, and return the compositions holding it or their compounds.
 * With MANDATORY propagation each call must join a transaction that is already open, or Spring
 * throws.
 */
package org.bitbucket.taltato.moleculedatabaseframework.repository;

import java.util.List;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundComposition;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalStructure;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>Provides JPA functionality to <code>ChemicalStructure</code> and finds where a structure
 * occurs.</p>
 */
@Transactional(propagation = Propagation.MANDATORY)
@Repository("chemicalStructureRepository")
public interface ChemicalStructureRepository<T extends ChemicalStructure> extends BaseEntityRepository<T> {

    public T findByStructureKey(String structureKey);

    /**
     * distinct lists a compound once even when several of its compositions hold the structure.
     */
    @Query("select distinct c.compound from ChemicalCompoundComposition c where c.chemicalStructure = ?1")
    public List<ChemicalCompound> getChemicalCompoundsByStructure(ChemicalStructure structure);

    @Query("select distinct c.compound from ChemicalCompoundComposition c where c.chemicalStructure.id = ?1")
    public List<ChemicalCompound> getChemicalCompoundsByStructureId(Long structureId);

    @Query("select c from ChemicalCompoundComposition c where c.chemicalStructure = ?1")
    public List<ChemicalCompoundComposition> getCompositionsByStructure(ChemicalStructure structure);

    /**
     * Matching on the id means no structure entity has to be loaded first.
     */
    @Query("select c from ChemicalCompoundComposition c where c.chemicalStructure.id = ?1")
    public List<ChemicalCompoundComposition> getCompositionsByStructureId(Long structureId);
}
