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

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.QChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.QChemicalCompoundComposition;
import org.bitbucket.taltato.moleculedatabaseframework.entity.QChemicalStructure;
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
public class ChemicalCompoundRepositoryImpl<T extends ChemicalCompound> extends AbstractStructureSearchRepositoryImpl<T> {
    
    /**
     * The logger is looked up by the name "ChemicalCompoundRepository", not by this class, so its
     * output is configured under that name.
     */
    private static final XLogger logger = XLoggerFactory.getXLogger("ChemicalCompoundRepository");
    private static final String STRUCTURE_QUERY_CACHE = "compoundStructureQuery";
	
    /**
     * <p>Default constructor, used when the class is created by a Spring 
     * {@link org.springframework.data.jpa.repository.support.JpaRepositoryFactoryBean}.</p>
     * 
     */
    public ChemicalCompoundRepositoryImpl(){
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
    public ChemicalCompoundRepositoryImpl(EntityManager entityManager, CacheManager cacheManager){
    	super(entityManager, cacheManager, STRUCTURE_QUERY_CACHE);
    }    
    
	@Override
	@Cacheable(STRUCTURE_QUERY_CACHE)
    @SuppressWarnings("unchecked")
	public Page<T> findByChemicalStructure(String structureData, StructureSearchType searchType, 
			Pageable pageable, Predicate predicate, String searchOptions, PathBuilder<T> pathBuilder){
		logger.entry(structureData, searchType, pageable, predicate, searchOptions, pathBuilder);
		// Paging is required here; the list variants below take no Pageable.
		checkArgument(pageable != null);
		
		// The count runs on the same query before limit and offset are set, so the total covers
		// all matches rather than one page.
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
        	result = finalQuery.distinct().list(pathBuilder);
        } else {
        	result = finalQuery.list(pathBuilder);
        }
		
    	// The total comes from the unpaged count, not from the size of this page.
    	PageImpl<T> page = new PageImpl<T>(result, pageable, count);
    	logger.exit(page);
    	return page;		
	}
    
	@Override
	@Cacheable(STRUCTURE_QUERY_CACHE)
	@SuppressWarnings("unchecked")
	public List<Long> findByChemicalStructure(String structureData, StructureSearchType searchType,
			Predicate predicate, String searchOptions, PathBuilder<T> compoundPathBuilder, OrderSpecifier<?>... orders) {
		logger.entry(structureData, searchType, predicate, searchOptions, compoundPathBuilder, orders);

		JPAQuery jpaQuery = buildStructureQuery(structureData, searchType, predicate, searchOptions, compoundPathBuilder);
		// The orders are applied as given; with none, the order of the ids is undefined.
		jpaQuery = jpaQuery.orderBy(orders);
		// The id path is built from the property name "id" and expects that property to hold a
		// Long.
		NumberPath<Long> idPath = new NumberPath(Long.class, compoundPathBuilder, "id");
    	// Distinct is always applied, so each id appears once even when several structures of one
    	// compound match.
    	List<Long> ids = distinctInOrder(jpaQuery.list(compoundPathBuilder.get(idPath)));
    	logger.exit(ids);
    	return ids;
	}    
	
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
        
        // Similarity pages are always distinct, whatever selectDistinct says.
        List<T> result = finalQuery.distinct().list(pathBuilder);
		
    	PageImpl<T> page = new PageImpl<T>(result, pageable, count);
    	logger.exit(page);
    	return page;
		
	}
	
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
	    
	private JPAQuery buildStructureQuery(String structureData, StructureSearchType searchType,
			Predicate predicate, String searchOptions, PathBuilder<T> pathBuilder) {

		// The predicate and searchOptions are optional; the other three arguments must be
		// non-null.
		checkArgument(structureData != null);
    	checkArgument(searchType != null);
    	checkArgument(pathBuilder != null);
    	
        JPAQuery baseQuery = new JPAQuery(entityManager);
        
        // Here the compound is the query root itself, so the joins start at its compositions.
        final QChemicalCompound compound = new QChemicalCompound(pathBuilder);
        final QChemicalCompoundComposition composition = QChemicalCompoundComposition.chemicalCompoundComposition;
        final QChemicalStructure structure = QChemicalStructure.chemicalStructure;        
        
        // DIRTY HACK of using global setting
        long countDifferenceFactor = 0;
        // Without a predicate the factor stays 0. With one, it is the integer quotient of total
        // structures over matching rows. For example, 50000 structures and 200 rows give 250.
        if(predicate != null){
        	// we need to query for the objects (compounds) matching the predicate to calculate count difference, then get total structure count
        	JPAQuery countQuery = new JPAQuery(entityManager);
        	countQuery=countQuery.from(pathBuilder)
    			    .innerJoin(compound.compositions, composition)
    			    .innerJoin(composition.chemicalStructure, structure)
    			    .where(predicate);
        	// TODO warning if predicate matches a big set of compounds, this is potentially resource intensive
        	long predicateCount = getCount(countQuery, pathBuilder.toString());
        	long totalStructures = getTotalStructureCount();
        	// The check avoids division by zero. An empty match set gets countDifferenceTH + 1,
        	// which places it past the threshold.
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
        
        // Inner joins leave out compounds with no composition or structure, so those are never
        // returned.
        baseQuery=baseQuery.from(pathBuilder)
			.innerJoin(compound.compositions, composition)
			.innerJoin(composition.chemicalStructure, structure)
			.where(matchesStructureQuery.and(predicate));
   	
		return baseQuery;
	}
	
	private JPAQuery buildSimilarityQuery(String structureData, SimilarityType similarityType, Double lowerBound,
			Double upperBound, Predicate predicate, PathBuilder<T> pathBuilder) {

		checkArgument(structureData != null);
    	checkArgument(pathBuilder != null);
    	checkArgument(similarityType != null);
    	checkArgument(lowerBound != null);
        // A missing upper bound means 1.0; a missing lower bound is rejected.
        if (upperBound == null) {
            upperBound = 1.0;
        }

        JPAQuery baseQuery = new JPAQuery(entityManager);

        final QChemicalCompound compound = new QChemicalCompound(pathBuilder);
        final QChemicalCompoundComposition composition = QChemicalCompoundComposition.chemicalCompoundComposition;
        final QChemicalStructure structure = QChemicalStructure.chemicalStructure;        
        
        // hibernate mysql dialect cannot handle boolean values. Operator MUST be '='!!
        // boolean template        
        BooleanExpression isSimilarStructure = BooleanTemplate.create("isSimilarStructure({0},{1},{2},{3},{4}) = true",
                structure.structureData, NumberTemplate.create(Double.class, lowerBound.toString()), 
                NumberTemplate.create(Double.class, upperBound.toString()), ConstantImpl.create(structureData), 
                ConstantImpl.create(similarityType.getMetric()));

        baseQuery=baseQuery.from(pathBuilder)
			.innerJoin(compound.compositions, composition)
			.innerJoin(composition.chemicalStructure, structure)
			.where(isSimilarStructure.and(predicate));
    	
		return baseQuery;
	}

}
