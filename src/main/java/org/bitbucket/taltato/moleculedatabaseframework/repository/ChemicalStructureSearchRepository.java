/*
 * Declares the structure and similarity searches a repository of T offers, each in two forms: one
 * returns a page of entities for a Pageable together with the total of all hits, the other returns
 * the ids of all hits in the order of the given OrderSpecifiers. The PathBuilder gives the root of
 * the query. NoRepositoryBean keeps Spring Data from creating a repository bean for this interface
 * alone.
 */
package org.bitbucket.taltato.moleculedatabaseframework.repository;

import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;
import com.mysema.query.types.path.PathBuilder;

import java.util.List;

import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.SimilarityType;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.StructureSearchType;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * <p>Structure and similarity search of entities of type <code>T</code> through their
 * compound's structures; the optional predicate narrows the hits.</p>
 */
@NoRepositoryBean
public interface ChemicalStructureSearchRepository<T> {

    public Page<T> findByChemicalStructure(String structureData, StructureSearchType searchType,
            Pageable pageable, Predicate predicate, String searchOptions, PathBuilder<T> pathBuilder);

    public List<Long> findByChemicalStructure(String structureData, StructureSearchType searchType,
            Predicate predicate, String searchOptions, PathBuilder<T> pathBuilder, OrderSpecifier<?>... orders);

    public Page<T> findBySimilarStructure(String structureData, SimilarityType similarityType, Double lowerBound,
            Double upperBound, Pageable pageable, Predicate predicate, PathBuilder<T> pathBuilder);

    /**
     * lowerBound is required; the compound implementation reads a null upperBound as 1.0.
     */
    public List<Long> findBySimilarStructure(String structureData, SimilarityType similarityType, Double lowerBound,
            Double upperBound, Predicate predicate, PathBuilder<T> pathBuilder, OrderSpecifier<?>... orders);
}
