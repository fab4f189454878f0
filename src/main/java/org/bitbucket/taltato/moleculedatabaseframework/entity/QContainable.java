/*
 * Querydsl query type for the abstract Containable entity: paths for its compound, its container
 * set, its read role and the audit fields. The last constructor builds compound and readRole only
 * when the PathInits mark them. QChemicalCompoundContainer feeds it deeper inits through its
 * containable argument, and the compound path built here passes its own share on to
 * QChemicalCompound.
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

public class QContainable extends EntityPathBase<Containable<? extends ChemicalCompound>> {

    private static final long serialVersionUID = 1424955661;

    /**
     * Read by the static instance below, so it has to be declared first.
     */
    private static final PathInits INITS = PathInits.DIRECT;

    public static final QContainable containable = new QContainable("containable");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final QChemicalCompound chemicalCompound;

    /**
     * Element type is QChemicalCompoundContainer, whose containable path leads back to this type.
     */
    public final SetPath<ChemicalCompoundContainer<?>, QChemicalCompoundContainer> containers = this.<ChemicalCompoundContainer<?>, QChemicalCompoundContainer>createSet("containers", ChemicalCompoundContainer.class, QChemicalCompoundContainer.class, PathInits.DIRECT);

    public final DateTimePath<java.util.Date> created = _super.created;

    public final StringPath createdBy = _super.createdBy;

    //inherited
    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final DateTimePath<java.util.Date> lastModified = _super.lastModified;

    public final StringPath lastModifiedBy = _super.lastModifiedBy;

    public final QRole readRole;

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QContainable(String variable) {
        // The raw cast is needed because Containable<? extends ChemicalCompound> has no class
        // literal.
        this((Class) Containable.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QContainable(Path<? extends Containable> path) {
        // A nested path gets DEFAULT, leaving chemicalCompound and readRole null.
        this((Class) path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QContainable(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QContainable(PathMetadata<?> metadata, PathInits inits) {
        this((Class) Containable.class, metadata, inits);
    }

    public QContainable(Class<? extends Containable<? extends ChemicalCompound>> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // With the inits that QChemicalCompoundContainer passes in, inits.get("chemicalCompound")
        // holds readRole.users, so the compound's readRole gets built; with DIRECT at a root that
        // share is DEFAULT, and the compound's readRole stays null.
        this.chemicalCompound = inits.isInitialized("chemicalCompound") ? new QChemicalCompound(forProperty("chemicalCompound"), inits.get("chemicalCompound")) : null;
        this.readRole = inits.isInitialized("readRole") ? new QRole(forProperty("readRole")) : null;
    }

}
