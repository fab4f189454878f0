/*
 * Typed Querydsl paths for User's username, password, id and roles, with audit and version paths
 * copied from a _super built on the same metadata so both refer to one expression; user is the
 * default query variable.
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
 * Querydsl path type for User. Spring Data's Querydsl repositories look it up by name for
 * UserRepository.
 */
public class QUser extends EntityPathBase<User> {

    private static final long serialVersionUID = 846542477;

    public static final QUser user = new QUser("user");

    /**
     * Declared before the copies of its paths; moving it below them would make those fields null,
     * because instance fields initialise top to bottom.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final DateTimePath<java.util.Date> created = _super.created;

    public final StringPath createdBy = _super.createdBy;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final DateTimePath<java.util.Date> lastModified = _super.lastModified;

    public final StringPath lastModifiedBy = _super.lastModifiedBy;

    public final StringPath password = createString("password");

    /**
     * Elements are typed as QRole, so a condition like roles.any().roleName.eq(name) type-checks.
     */
    public final SetPath<Role, QRole> roles = this.<Role, QRole>createSet("roles", Role.class, QRole.class, PathInits.DIRECT);

    public final StringPath username = createString("username");

    //inherited
    public final NumberPath<Long> version = _super.version;

    /**
     * variable becomes the alias in the generated query, for example new QUser("u").
     */
    public QUser(String variable) {
        super(User.class, PathMetadataFactory.forVariable(variable));
    }

    public QUser(Path<? extends User> path) {
        super(path.getType(), path.getMetadata());
    }

    public QUser(PathMetadata<?> metadata) {
        super(User.class, metadata);
    }

}
