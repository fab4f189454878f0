package org.bitbucket.taltato.moleculedatabaseframework.service;

import org.bitbucket.taltato.moleculedatabaseframework.entity.BaseEntity;
import org.bitbucket.taltato.moleculedatabaseframework.sql.UniqueConstraintViolationException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Saving with the database's unique constraints reported as UniqueConstraintViolationException.
 */
final class UniqueConstraints {

    private UniqueConstraints() {
    }

    /**
     * Saves and flushes the entity. When the database refuses it, the service's checkUniqueness
     * runs in a new read-only transaction (the failed one can only roll back): the fields it names
     * are reported with the cause in a UniqueConstraintViolationException; if it names none, the
     * database's error is rethrown.
     */
    static <T extends BaseEntity> T saveAndFlush(JpaRepository<T, Long> repository, T entity, Service<T> service,
            PlatformTransactionManager transactionManager) {
        try {
            return repository.saveAndFlush(entity);
        } catch (DataIntegrityViolationException ex) {
            TransactionTemplate transaction = new TransactionTemplate(transactionManager);
            transaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            transaction.setReadOnly(true);
            UniquenesscheckResult check = transaction.execute(status -> service.checkUniqueness(entity));
            if (check.isUnique()) {
                throw ex;
            }
            throw new UniqueConstraintViolationException(check.getViolatedContraints(), ex);
        }
    }
}
