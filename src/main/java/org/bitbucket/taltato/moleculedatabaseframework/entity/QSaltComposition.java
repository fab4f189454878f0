/*
 * Querydsl query type for SaltComposition, the subclass of ChemicalCompoundComposition. Its own
 * paths are the charged structure, the ratio and the counter-ion flag. Every inherited path is
 * copied from a QChemicalCompoundComposition built with the same type, metadata and inits, so both
 * objects name the same query variable and the parent's association paths appear here unchanged,
 * null ones included.
 */
package org.bitbucket.taltato.moleculedatabaseframework.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

public class QSaltComposition extends EntityPathBase<SaltComposition> {

    private static final long serialVersionUID = -1846812461;

    private static final PathInits INITS = PathInits.DIRECT;

    public static final QSaltComposition saltComposition = new QSaltComposition("saltComposition");

    /**
     * Here _super is the parent composition type, not QBaseEntity, and it is assigned in the
     * constructor because it needs the constructor's arguments.
     */
    public final QChemicalCompoundComposition _super;

    public final StringPath chargedStructure = createString("chargedStructure");

    public final QChemicalStructure chemicalStructure;

    public final QChemicalCompound compound;

    /**
     * Final fields without an initializer: the last constructor must assign each of them exactly
     * once, or the class does not compile.
     */
    public final DateTimePath<java.util.Date> created;

    public final StringPath createdBy;

    //inherited
    public final NumberPath<Long> id;

    public final BooleanPath isCounterIon = createBoolean("isCounterIon");

    public final DateTimePath<java.util.Date> lastModified;

    public final StringPath lastModifiedBy;

    public final NumberPath<Double> percentage;

    public final NumberPath<Integer> ratio = createNumber("ratio", Integer.class);

    //inherited
    public final NumberPath<Long> version;

    public QSaltComposition(String variable) {
        this(SaltComposition.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QSaltComposition(Path<? extends SaltComposition> path) {
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QSaltComposition(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QSaltComposition(PathMetadata<?> metadata, PathInits inits) {
        this(SaltComposition.class, metadata, inits);
    }

    public QSaltComposition(Class<? extends SaltComposition> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        // Passes the subclass type on to the parent query type, so the wrapped copy describes a
        // SaltComposition path rather than a plain composition.
        this._super = new QChemicalCompoundComposition(type, metadata, inits);
        // Copied, not rebuilt: x.chemicalStructure and x._super.chemicalStructure are the same
        // object. For new QSaltComposition("s"), DIRECT builds s.compound, but s.compound.readRole
        // stays null.
        this.chemicalStructure = _super.chemicalStructure;
        this.compound = _super.compound;
        this.created = _super.created;
        this.createdBy = _super.createdBy;
        this.id = _super.id;
        this.lastModified = _super.lastModified;
        this.lastModifiedBy = _super.lastModifiedBy;
        this.percentage = _super.percentage;
        this.version = _super.version;
    }

}
