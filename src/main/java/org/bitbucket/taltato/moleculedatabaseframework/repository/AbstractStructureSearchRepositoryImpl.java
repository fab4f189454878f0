package org.bitbucket.taltato.moleculedatabaseframework.repository;

import com.mysema.query.jpa.impl.JPAQuery;
import com.mysema.query.types.ConstantImpl;
import com.mysema.query.types.Order;
import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;
import com.mysema.query.types.expr.BooleanExpression;
import com.mysema.query.types.path.PathBuilder;
import com.mysema.query.types.template.BooleanTemplate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import lombok.Getter;
import lombok.Setter;

import org.bitbucket.taltato.moleculedatabaseframework.entity.QChemicalStructure;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.StructureSearchType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.data.domain.Sort;

/**
 * <p>What the structure search repositories share: the Bingo search expressions of the dialect,
 * counting, sorting and id lookups.</p>
 */
@Getter
@Setter
public abstract class AbstractStructureSearchRepositoryImpl<T> implements ChemicalStructureSearchRepository<T>, IdRepository<T> {

    @PersistenceContext
    protected EntityManager entityManager;

    @Autowired
    protected CacheManager cacheManager;

    /**
     * The name of the subclass's structure query cache.
     */
    private final String cacheName;

    /**
     * Whether a structure search page lists each entity once, even when several of its structures
     * match.
     */
    protected boolean selectDistinct = true;

    /**
     * Above this ratio of all structures to the rows a predicate leaves, the search uses the
     * match functions, which test only those rows, instead of the indexed operator.
     */
    protected long countDifferenceTH = 100;

    protected AbstractStructureSearchRepositoryImpl(String cacheName) {
        this.cacheName = cacheName;
    }

    protected AbstractStructureSearchRepositoryImpl(EntityManager entityManager, CacheManager cacheManager, String cacheName) {
        this(cacheName);
        this.entityManager = entityManager;
        this.cacheManager = cacheManager;
    }

    @Override
    public List<Long> findAll(Predicate predicate, PathBuilder<T> pathBuilder) {
        return new JPAQuery(entityManager).from(pathBuilder).where(predicate).list(pathBuilder.getNumber("id", Long.class));
    }

    /**
     * Counts the distinct entities named by alias among the rows of the query.
     */
    protected long getCount(JPAQuery query, String alias) {
        Long count = query.clone(entityManager).uniqueResult(new PathBuilder<Object>(Object.class, alias).countDistinct());
        return count == null ? 0 : count;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected JPAQuery applySorting(Sort sort, JPAQuery query, PathBuilder<T> pathBuilder) {
        if (sort == null) {
            return query;
        }
        for (Sort.Order order : sort) {
            Order direction = order.isAscending() ? Order.ASC : Order.DESC;
            query = query.orderBy(new OrderSpecifier(direction, pathBuilder.getComparable(order.getProperty(), Comparable.class)));
        }
        return query;
    }

    /**
     * The ids without duplicates, in their order: PostgreSQL refuses DISTINCT with an ORDER BY on an
     * unselected column, so the id searches drop duplicates here.
     */
    protected static List<Long> distinctInOrder(List<Long> ids) {
        return new ArrayList<>(new LinkedHashSet<>(ids));
    }

    /**
     * The number of stored structures, counted anew on each call: no cache eviction follows every
     * change of structures (compound import keeps the containable cache, saves keep all caches).
     */
    protected long getTotalStructureCount() {
        return new JPAQuery(entityManager).from(QChemicalStructure.chemicalStructure).count();
    }

    /**
     * The condition on QChemicalStructure.chemicalStructure for the search type. With a predicate
     * whose count difference factor passes countDifferenceTH, substructure, SMARTS and formula
     * searches use the match functions; otherwise, and always for exact searches, the indexed
     * operator.
     */
    protected BooleanExpression buildStructureSearchExpression(String structureData, StructureSearchType searchType,
            Predicate predicate, String searchOptions, long countDifferenceFactor) {
        boolean useMatchFunction = predicate != null && countDifferenceFactor > countDifferenceTH;
        String function;
        switch (searchType) {
            case EXACT:
                function = "isExactStructure";
                break;
            case SUBSTRUCTURE:
                function = useMatchFunction ? "matchSub" : "isSubstructure";
                break;
            case SMARTS:
                function = useMatchFunction ? "matchSmarts" : "matchesSmarts";
                break;
            case FORMULA:
                function = useMatchFunction ? "matchGross" : "matchesFormula";
                break;
            default:
                throw new IllegalArgumentException("Unknown structure search type " + searchType);
        }
        // hibernate cannot handle a boolean function on its own. Operator MUST be '='!!
        return BooleanTemplate.create(function + "({0},{1},{2}) = true", QChemicalStructure.chemicalStructure.structureData,
                ConstantImpl.create(structureData), ConstantImpl.create(searchOptions == null ? "" : searchOptions));
    }
}
