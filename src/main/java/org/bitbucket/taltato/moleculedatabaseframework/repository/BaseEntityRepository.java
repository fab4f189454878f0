package org.bitbucket.taltato.moleculedatabaseframework.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * <p>JPA and Querydsl access shared by all entity repositories.</p>
 */
@NoRepositoryBean
public interface BaseEntityRepository<T> extends JpaRepository<T, Long>, QueryDslPredicateExecutor<T> {
}
