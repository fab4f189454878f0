package org.bitbucket.taltato.moleculedatabaseframework.repository;

import com.mysema.query.types.Predicate;
import com.mysema.query.types.path.PathBuilder;

import java.util.List;

import org.springframework.data.repository.NoRepositoryBean;

/**
 * 
 * <p>Interface providing methods returning Ids instead of objects.</p>
 */
@NoRepositoryBean
public interface IdRepository<T> {
    
    /**
     * <p>Returns a {@link List} with ids of all entities of type <code>T</code> matching
     * the given <i>Querydsl</i> {@link Predicate} with the given {@link PathBuilder}.</p>
     * 
     * @param predicate {@link Predicate} for criteria such as property name, operators 
     * such as equals, between, like, ...
     * @param pathBuilder a <i>Querydsl</i> {@link PathBuilder}. 
     * @see com.mysema.query.jpa.impl.JPAQuery#list(com.mysema.query.types.Expression)
     */
    public List<Long> findAll(Predicate predicate, PathBuilder<T> pathBuilder);

}
