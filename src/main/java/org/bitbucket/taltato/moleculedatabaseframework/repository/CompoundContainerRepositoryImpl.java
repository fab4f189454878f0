/*
 * Runs chemical structure and similarity searches over container entities. Each container is
 * joined through its containable, chemical compound and compositions down to chemical structures,
 * and rows are filtered with a database-side function written into the query text. Two private
 * builders assemble that shared join query. The public methods then either count, page and sort it
 * into a Page, or order it and project it to a de-duplicated list of container ids. When a caller
 * predicate is given, the structure builder first counts the predicate matches and sets them
 * against the total structure count before building the search expression.
 */
package org.bitbucket.taltato.moleculedatabaseframework.repository;

import static com.google.common.base.Preconditions.checkArgument;

import com.mysema.query.jpa.impl.JPAQuery;
import com.mysema.query.types.ConstantImpl;
import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;
import com.mysema.query.types.expr.BooleanExpression;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathBuilder;
import com.mysema.query.types.template.BooleanTemplate;
import com.mysema.query.types.template.NumberTemplate;

import java.util.List;

import javax.persistence.EntityManager;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundContainer;
import org.bitbucket.taltato.moleculedatabaseframework.entity.QChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.QChemicalCompoundComposition;
import org.bitbucket.taltato.moleculedatabaseframework.entity.QChemicalCompoundContainer;
import org.bitbucket.taltato.moleculedatabaseframework.entity.QChemicalStructure;
import org.bitbucket.taltato.moleculedatabaseframework.entity.QContainable;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.SimilarityType;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.StructureSearchType;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * <p>This class contains the custom structure search methods.</p>
 * 
 */
public class CompoundContainerRepositoryImpl<T extends ChemicalCompoundContainer> extends AbstractStructureSearchRepositoryImpl<T> {
    
    /**
     * Fixed-name logger used for entry/exit tracing of every public search and for debug lines
     * before the data queries run.
     */
    private static final XLogger logger = XLoggerFactory.getXLogger("CompoundContainerRepository");
    private static final String STRUCTURE_QUERY_CACHE = "containerStructureQuery";    
	
    /**
     * <p>Default constructor, must be called by a Spring 
     * {@link org.springframework.data.jpa.repository.support.JpaRepositoryFactoryBean} 
     * (using Spring java config or XML).</p>
     *<p><b>Attention:</b> Without an {@link javax.persistence.EntityManager} this 
     *calls will <b>NOT WORK</b>and throw a <code>NullPointerException</code>!</p> 
     * 
     */    
    public CompoundContainerRepositoryImpl(){
    	super(STRUCTURE_QUERY_CACHE);
    }
    
    /**
     * <p>Constructor that needs to be used if the class is used without Spring 
     * {@link org.springframework.data.jpa.repository.support.JpaRepositoryFactoryBean}.
     * Otherwise, set parameters using setters.</p>
     * @param entityManager <code>EntityManager</code> for JPA 2.0 step.
     * @param cacheManager <code>Spring CacheManager</code>.
     * 
     */
    public CompoundContainerRepositoryImpl(EntityManager entityManager, CacheManager cacheManager){
    	super(entityManager, cacheManager, STRUCTURE_QUERY_CACHE);
    }    
    
	/**
	 * Results are cached by argument values, so a repeat call with equal arguments can be answered
	 * without touching the database. The count is taken on baseQuery before limit and offset are
	 * added. JPAQuery builder calls change and return the same object, so counting afterwards
	 * would count only one page. For example, pageSize 20 on page 2 gives offset 40 and rows 41 to
	 * 60, while count still holds the full total.
	 */
	@Override
	@Cacheable(STRUCTURE_QUERY_CACHE)
    @SuppressWarnings("unchecked")
	public Page<T> findByChemicalStructure(String structureData, StructureSearchType searchType, 
			Pageable pageable, Predicate predicate, String searchOptions, PathBuilder<T> pathBuilder){
		logger.entry(structureData, searchType, pageable, predicate, searchOptions, pathBuilder);
		checkArgument(pageable != null);
		
		JPAQuery baseQuery = buildStructureQuery(structureData, searchType, predicate, searchOptions, pathBuilder);
		
		// Count Query
		long count = getCount(baseQuery, pathBuilder.toString());

		// data query
		JPAQuery finalQuery = baseQuery.limit(pageable.getPageSize()).offset(pageable.getOffset());
    	finalQuery = applySorting(pageable.getSort(), finalQuery, pathBuilder);
    	logger.debug("Executing chemical structure Query...");
    	List<T> result;
    	// needs to be in this order. Applying distinct() loses all metamodel typing
        if(selectDistinct){
        	// selectDistinct is an inherited flag. A container can appear once per matching
        	// structure because of the composition join, and distinct() folds those repeats into
        	// one row.
        	result = finalQuery.distinct().list(pathBuilder);
        } else {
        	result = finalQuery.list(pathBuilder);
        }
		
    	// The total comes from the unpaged count, so the Page reports all matches even though
    	// result holds one page.
    	PageImpl<T> page = new PageImpl<T>(result, pageable, count);
    	logger.exit(page);
    	return page;		
	}
    
	/**
	 * Unpaged variant: orders the whole match set and returns container ids only. distinctInOrder
	 * runs on the already ordered list, so any repeats from several matching structures are
	 * removed after sorting.
	 */
	@Override
	@Cacheable(STRUCTURE_QUERY_CACHE)
	@SuppressWarnings("unchecked")
	public List<Long> findByChemicalStructure(String structureData, StructureSearchType searchType,
			Predicate predicate, String searchOptions, PathBuilder<T> containerPathBuilder, OrderSpecifier<?>... orders) {
		logger.entry(structureData, searchType, predicate, searchOptions, containerPathBuilder, orders);

		JPAQuery jpaQuery = buildStructureQuery(structureData, searchType, predicate, searchOptions, containerPathBuilder);
		jpaQuery = jpaQuery.orderBy(orders);
		// Builds a Long path to the root's id property. Creating it from a raw NumberPath is what
		// needs the unchecked suppression.
		NumberPath<Long> idPath = new NumberPath(Long.class, containerPathBuilder, "id");
    	List<Long> ids = distinctInOrder(jpaQuery.list(containerPathBuilder.get(idPath)));
    	logger.exit(ids);
    	return ids;
	}    
	
	/**
	 * Same count-before-limit order as the paged structure search, but the data query always
	 * applies distinct().
	 */
	@Override
	@Cacheable(STRUCTURE_QUERY_CACHE)
    @SuppressWarnings("unchecked")
	public Page<T> findBySimilarStructure(String structureData, SimilarityType similarityType, Double lowerBound,
			Double upperBound, Pageable pageable, Predicate predicate, PathBuilder<T> pathBuilder) {
		logger.entry(structureData, similarityType, lowerBound, upperBound, pageable, predicate, pathBuilder);
		checkArgument(pageable != null);		
		
		JPAQuery baseQuery = buildSimilarityQuery(structureData, similarityType, lowerBound, upperBound, predicate, pathBuilder);
		long count = getCount(baseQuery, pathBuilder.toString());
		
		// data query
		JPAQuery finalQuery = baseQuery.limit(pageable.getPageSize()).offset(pageable.getOffset());
    	finalQuery = applySorting(pageable.getSort(), finalQuery, pathBuilder);
    	
        logger.debug("Executing Similarity Query...");
        
        // distinct() is unconditional here and ignores selectDistinct.
        List<T> result = finalQuery.distinct().list(pathBuilder);
		
    	PageImpl<T> page = new PageImpl<T>(result, pageable, count);
    	logger.exit(page);
    	return page;
		
	}
	
	/**
	 * Similarity counterpart of the id-list structure search: builds the similarity query, applies
	 * the caller's orders, and de-duplicates the projected ids.
	 */
	@Override
	@Cacheable(STRUCTURE_QUERY_CACHE)
	@SuppressWarnings("unchecked")
	public List<Long> findBySimilarStructure(String structureData, SimilarityType similarityType, Double lowerBound,
			Double upperBound, Predicate predicate, PathBuilder<T> pathBuilder, OrderSpecifier<?>... orders) {
		logger.entry(structureData, similarityType, lowerBound, upperBound, predicate, pathBuilder, orders);

		JPAQuery jpaQuery = buildSimilarityQuery(structureData, similarityType, lowerBound, upperBound, predicate, pathBuilder);
        jpaQuery = jpaQuery.orderBy(orders);				
		NumberPath<Long> idPath = new NumberPath(Long.class, pathBuilder, "id");
    	List<Long> ids = distinctInOrder(jpaQuery.list(pathBuilder.get(idPath)));
    	logger.exit(ids);
    	return ids;
	}
    
	/**
	 * Returns an unexecuted query that callers extend with a count, limit, sorting or projection.
	 * All joins are inner joins, so a container with no containable, compound, composition or
	 * structure can never match.
	 */
	private JPAQuery buildStructureQuery(String structureData, StructureSearchType searchType,
			Predicate predicate, String searchOptions, PathBuilder<T> pathBuilder) {

		checkArgument(structureData != null);
    	checkArgument(searchType != null);
    	checkArgument(pathBuilder != null);
    	
        JPAQuery baseQuery = new JPAQuery(entityManager);
        
        final QChemicalCompoundContainer basicContainer = new QChemicalCompoundContainer(pathBuilder);
        final QContainable containable = QContainable.containable;
        final QChemicalCompound compound = QChemicalCompound.chemicalCompound;
        final QChemicalCompoundComposition composition = QChemicalCompoundComposition.chemicalCompoundComposition;
        final QChemicalStructure structure = QChemicalStructure.chemicalStructure;
        
        // DIRTY HACK of using global setting
        long countDifferenceFactor = 0;
        // Only when a predicate is given, countQuery repeats the join chain filtered by that
        // predicate alone. The factor is totalStructures / predicateCount using long division. For
        // example, 50000 structures and 200 matching rows give 250, while 50000 and 80000 give 0,
        // the same as the no-predicate default.
        if(predicate != null){
        	// we need to query for the objects (containers) matching the predicate to calculate count difference, then get total structure count
        	JPAQuery countQuery = new JPAQuery(entityManager);
        	countQuery=countQuery.from(pathBuilder)
        			.innerJoin(basicContainer.containable, containable)
        			.innerJoin(containable.chemicalCompound, compound)
    			    .innerJoin(compound.compositions, composition)
    			    .innerJoin(composition.chemicalStructure, structure)
    			    .where(predicate);
        	// TODO warning if predicate matches a big set of containers, this is potentially resource intensive
        	long predicateCount = getCount(countQuery, pathBuilder.toString());
        	long totalStructures = getTotalStructureCount();
        	// A zero count would divide by zero. That case instead takes countDifferenceTH + 1,
        	// one above the inherited threshold.
        	if(predicateCount != 0){
        	  countDifferenceFactor = totalStructures/predicateCount;
        	} else{
        	  // if empty match set use high value
        		countDifferenceFactor = countDifferenceTH + 1;
        	}        	
        }
        
        // hibernate mysql dialect cannot handle boolean values. Operator MUST be '='!!
        BooleanExpression matchesStructureQuery = buildStructureSearchExpression(structureData, searchType, predicate, 
        		searchOptions, countDifferenceFactor);
        
        // The main query reuses the same aliases the search expression refers to. Querydsl's and()
        // accepts a null right side and then returns matchesStructureQuery unchanged.
        baseQuery=baseQuery.from(pathBuilder)
			.innerJoin(basicContainer.containable, containable)
			.innerJoin(containable.chemicalCompound, compound)
			.innerJoin(compound.compositions, composition)
			.innerJoin(composition.chemicalStructure, structure)
			.where(matchesStructureQuery.and(predicate));
   	
		return baseQuery;
	}
	
	/**
	 * lowerBound is required, and a null upperBound defaults to 1.0.
	 */
	private JPAQuery buildSimilarityQuery(String structureData, SimilarityType similarityType, Double lowerBound,
			Double upperBound, Predicate predicate, PathBuilder<T> pathBuilder) {

		checkArgument(structureData != null);
    	checkArgument(pathBuilder != null);
    	checkArgument(similarityType != null);
    	checkArgument(lowerBound != null);
        if (upperBound == null) {
            upperBound = 1.0;
        }

        JPAQuery baseQuery = new JPAQuery(entityManager);

    	final QChemicalCompoundContainer basicContainer = new QChemicalCompoundContainer(pathBuilder);
        final QContainable containable = QContainable.containable;
        final QChemicalCompound compound = QChemicalCompound.chemicalCompound;
        final QChemicalCompoundComposition composition = QChemicalCompoundComposition.chemicalCompoundComposition;
        // In the template below, both bounds are written into the query text through toString() as
        // number literals, for example 0.75 becomes 0.75. The search structure and the similarity
        // type's metric go in as constants. isSimilarStructure receives the five arguments in that
        // order, and its result is compared with '=' as the existing note demands.
        final QChemicalStructure structure = QChemicalStructure.chemicalStructure;
        
        // hibernate mysql dialect cannot handle boolean values. Operator MUST be '='!!
        // boolean template
        BooleanExpression isSimilarStructure = BooleanTemplate.create("isSimilarStructure({0},{1},{2},{3},{4}) = true",
                structure.structureData, NumberTemplate.create(Double.class, lowerBound.toString()), 
                NumberTemplate.create(Double.class, upperBound.toString()), ConstantImpl.create(structureData), 
                ConstantImpl.create(similarityType.getMetric()));

        // Same inner join chain as the structure search, filtered by the similarity condition plus
        // the optional predicate.
        baseQuery=baseQuery.from(pathBuilder)
			.innerJoin(basicContainer.containable, containable)
			.innerJoin(containable.chemicalCompound, compound)
			.innerJoin(compound.compositions, composition)
			.innerJoin(composition.chemicalStructure, structure)
			.where(isSimilarStructure.and(predicate));
    	
		return baseQuery;
	}

}
