/*
 * Repository of compound containers that combines the structure searches, id queries and base
 * entity operations, and adds two lookups derived from their method names, by containable id and
 * by barcode, each needing an open transaction.
 */
package org.bitbucket.taltato.moleculedatabaseframework.repository;

import java.util.List;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundContainer;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>This class provides structure search methods for subclasses of
 * {@link ChemicalCompoundContainer}.</p>
 */
@Transactional(propagation = Propagation.MANDATORY)
@Repository
public interface CompoundContainerRepository<T extends ChemicalCompoundContainer> extends ChemicalStructureSearchRepository<T>,
    IdRepository<T>, BaseEntityRepository<T> {

    public List<T> findByContainableId(Long containableId);

    public T findByBarcode(String barcode);
}
