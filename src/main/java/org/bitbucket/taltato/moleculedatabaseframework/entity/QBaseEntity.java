/*
 * Typed Querydsl paths for the audit and version fields; baseEntity is a ready default variable.
 * The three constructors make a root path from a variable name, reuse a given path's type and
 * metadata, or attach to supplied metadata.
 */
package org.bitbucket.taltato.moleculedatabaseframework.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * Querydsl path type for BaseEntity. The entity path types use it as their _super for the audit
 * and version paths.
 */
public class QBaseEntity extends EntityPathBase<BaseEntity> {

    private static final long serialVersionUID = -1106264452;

    public static final QBaseEntity baseEntity = new QBaseEntity("baseEntity");

    /**
     * Path names follow the Java field names, not the column names, because Querydsl builds JPQL
     * over the entity model.
     */
    public final DateTimePath<java.util.Date> created = createDateTime("created", java.util.Date.class);

    public final StringPath createdBy = createString("createdBy");

    public final DateTimePath<java.util.Date> lastModified = createDateTime("lastModified", java.util.Date.class);

    public final StringPath lastModifiedBy = createString("lastModifiedBy");

    public final NumberPath<Long> version = createNumber("version", Long.class);

    public QBaseEntity(String variable) {
        super(BaseEntity.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Keeps the caller's subclass type and metadata, so a _super built from QRole or QUser names
     * the same query variable.
     */
    public QBaseEntity(Path<? extends BaseEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    public QBaseEntity(PathMetadata<?> metadata) {
        super(BaseEntity.class, metadata);
    }

}
