/*
 * Querydsl query type for ChemicalCompound: each public final field is a typed path that query
 * code combines into predicates and orderings, rooted at the static chemicalCompound instance or
 * at a path passed in. Audit and version paths are borrowed from a QBaseEntity built on this same
 * path, so they name the same query variable. Every constructor ends in the last one, which calls
 * the base class first and then builds readRole only when the PathInits mark it.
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

public class QChemicalCompound extends EntityPathBase<ChemicalCompound<? extends Containable>> {

    /**
     * Fixed identifier for Java serialization of this path object.
     */
    private static final long serialVersionUID = 306243166;

    /**
     * Must stay above the static instance: static fields initialize in textual order, and the
     * instance's constructor reads INITS, which would still be null if it came later.
     */
    private static final PathInits INITS = PathInits.DIRECT;

    public static final QChemicalCompound chemicalCompound = new QChemicalCompound("chemicalCompound");

    /**
     * Declared before the fields that read it, because instance fields initialize in textual
     * order; placed below them, _super would still be null there and those initializers would
     * throw.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final StringPath cas = createString("cas");

    public final SetPath<ChemicalCompoundComposition, QChemicalCompoundComposition> compositions = this.<ChemicalCompoundComposition, QChemicalCompoundComposition>createSet("compositions", ChemicalCompoundComposition.class, QChemicalCompoundComposition.class, PathInits.DIRECT);

    public final StringPath compoundDescription = createString("compoundDescription");

    public final StringPath compoundName = createString("compoundName");

    public final SetPath<Containable<?>, QContainable> containables = this.<Containable<?>, QContainable>createSet("containables", Containable.class, QContainable.class, PathInits.DIRECT);

    public final DateTimePath<java.util.Date> created = _super.created;

    public final StringPath createdBy = _super.createdBy;

    //inherited
    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final DateTimePath<java.util.Date> lastModified = _super.lastModified;

    public final StringPath lastModifiedBy = _super.lastModifiedBy;

    /**
     * Null unless the inits handed to the last constructor mark readRole.
     */
    public final QRole readRole;

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QChemicalCompound(String variable) {
        // The raw Class cast is needed because a generic type such as ChemicalCompound<? extends
        // Containable> has no class literal of its own.
        this((Class) ChemicalCompound.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QChemicalCompound(Path<? extends ChemicalCompound> path) {
        // A path passed in keeps its own type and metadata; only a root path gets DIRECT, while a
        // nested one gets DEFAULT and so ends with readRole null.
        this((Class) path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QChemicalCompound(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QChemicalCompound(PathMetadata<?> metadata, PathInits inits) {
        this((Class) ChemicalCompound.class, metadata, inits);
    }

    public QChemicalCompound(Class<? extends ChemicalCompound<? extends Containable>> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // Runs after super(...) because forProperty needs this path already set up; for example,
        // new QChemicalCompound("c") uses DIRECT, which marks every direct property, so readRole
        // becomes a QRole for c.readRole.
        this.readRole = inits.isInitialized("readRole") ? new QRole(forProperty("readRole")) : null;
    }

}
