/*
 * Typed Querydsl paths for Role: id, roleName and users are made here, while the audit and version
 * paths are copied from _super, which shares this path's metadata, so role.createdBy and
 * role._super.createdBy are the same expression. role is the default query variable.
 */
package org.bitbucket.taltato.moleculedatabaseframework.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.SetPath;
import com.mysema.query.types.path.StringPath;

/**
 * Querydsl path type for Role. Its users are a set path, so no inits are needed to reach them.
 */
public class QRole extends EntityPathBase<Role> {

    private static final long serialVersionUID = 1547235561;

    public static final QRole role = new QRole("role");

    /**
     * Must stay above the fields that copy from it: instance fields initialise in order, so moving
     * it down would leave them null.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final DateTimePath<java.util.Date> created = _super.created;

    public final StringPath createdBy = _super.createdBy;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final DateTimePath<java.util.Date> lastModified = _super.lastModified;

    public final StringPath lastModifiedBy = _super.lastModifiedBy;

    public final StringPath roleName = createString("roleName");

    /**
     * Elements are typed as QUser, so conditions such as users.any().username.eq(name) type-check.
     */
    public final SetPath<User, QUser> users = this.<User, QUser>createSet("users", User.class, QUser.class, PathInits.DIRECT);

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QRole(String variable) {
        super(Role.class, PathMetadataFactory.forVariable(variable));
    }

    public QRole(Path<? extends Role> path) {
        super(path.getType(), path.getMetadata());
    }

    public QRole(PathMetadata<?> metadata) {
        super(Role.class, metadata);
    }

}
