/*
 * Querydsl query type for ChemicalCompoundContainer, with a barcode path, the containable
 * association and audit paths taken from a QBaseEntity on the same path. Unlike DIRECT, its root
 * inits reach several levels deep, so a query from the static instance can go through containable
 * into the compound and role paths without meeting a null field.
 */
package org.bitbucket.taltato.moleculedatabaseframework.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

public class QChemicalCompoundContainer extends EntityPathBase<ChemicalCompoundContainer<? extends Containable>> {

    private static final long serialVersionUID = -2092118077;

    /**
     * The "*" entry builds the direct properties, here containable; the dotted entries travel down
     * through inits.get, so containable receives chemicalCompound.readRole.users, readRole.users
     * and id, and both its own readRole and its compound's readRole get built. It must stay above
     * the static instance that reads it.
     */
    private static final PathInits INITS = new PathInits("*", "containable.chemicalCompound.readRole.users", "containable.readRole.users", "containable.id");

    public static final QChemicalCompoundContainer chemicalCompoundContainer = new QChemicalCompoundContainer("chemicalCompoundContainer");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final StringPath barcode = createString("barcode");

    public final QContainable containable;

    public final DateTimePath<java.util.Date> created = _super.created;

    public final StringPath createdBy = _super.createdBy;

    //inherited
    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final DateTimePath<java.util.Date> lastModified = _super.lastModified;

    public final StringPath lastModifiedBy = _super.lastModifiedBy;

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QChemicalCompoundContainer(String variable) {
        // The raw cast stands in for the missing class literal of the generic type
        // ChemicalCompoundContainer<? extends Containable>.
        this((Class) ChemicalCompoundContainer.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QChemicalCompoundContainer(Path<? extends ChemicalCompoundContainer> path) {
        // A nested path gets DEFAULT, so containable is null on it.
        this((Class) path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QChemicalCompoundContainer(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QChemicalCompoundContainer(PathMetadata<?> metadata, PathInits inits) {
        this((Class) ChemicalCompoundContainer.class, metadata, inits);
    }

    public QChemicalCompoundContainer(Class<? extends ChemicalCompoundContainer<? extends Containable>> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // Hands the containable share of the inits on, which is what lets the deeper entries of
        // INITS take effect.
        this.containable = inits.isInitialized("containable") ? new QContainable(forProperty("containable"), inits.get("containable")) : null;
    }

}
