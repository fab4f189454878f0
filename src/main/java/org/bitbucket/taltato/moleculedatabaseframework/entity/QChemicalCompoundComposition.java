/*
 * Querydsl query type for ChemicalCompoundComposition, exposing its percentage, its compound and
 * structure associations, and audit paths borrowed from a QBaseEntity on the same path. All
 * constructors end in the last one, which builds the two association paths only when the PathInits
 * mark them. QSaltComposition wraps an instance of this class as its _super and copies its paths,
 * so a change here reaches that type too.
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

public class QChemicalCompoundComposition extends EntityPathBase<ChemicalCompoundComposition> {

    private static final long serialVersionUID = -1527331732;

    /**
     * Read by the static instance below, so it must stay declared above it.
     */
    private static final PathInits INITS = PathInits.DIRECT;

    public static final QChemicalCompoundComposition chemicalCompoundComposition = new QChemicalCompoundComposition("chemicalCompoundComposition");

    public final QBaseEntity _super = new QBaseEntity(this);

    /**
     * Null whenever the inits passed in do not mark chemicalStructure; compound below follows the
     * same rule.
     */
    public final QChemicalStructure chemicalStructure;

    public final QChemicalCompound compound;

    public final DateTimePath<java.util.Date> created = _super.created;

    public final StringPath createdBy = _super.createdBy;

    //inherited
    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final DateTimePath<java.util.Date> lastModified = _super.lastModified;

    public final StringPath lastModifiedBy = _super.lastModifiedBy;

    public final NumberPath<Double> percentage = createNumber("percentage", Double.class);

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QChemicalCompoundComposition(String variable) {
        // No raw cast is needed here, since ChemicalCompoundComposition is not generic.
        this(ChemicalCompoundComposition.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QChemicalCompoundComposition(Path<? extends ChemicalCompoundComposition> path) {
        // A nested path gets DEFAULT, so both association fields end up null.
        this(path.getType(), path.getMetadata(), path.getMetadata().isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QChemicalCompoundComposition(PathMetadata<?> metadata) {
        this(metadata, metadata.isRoot() ? INITS : PathInits.DEFAULT);
    }

    public QChemicalCompoundComposition(PathMetadata<?> metadata, PathInits inits) {
        this(ChemicalCompoundComposition.class, metadata, inits);
    }

    public QChemicalCompoundComposition(Class<? extends ChemicalCompoundComposition> type, PathMetadata<?> metadata, PathInits inits) {
        super(type, metadata, inits);
        this.chemicalStructure = inits.isInitialized("chemicalStructure") ? new QChemicalStructure(forProperty("chemicalStructure")) : null;
        // compound receives its own share of the inits through inits.get; with DIRECT at a root
        // that share is DEFAULT, so for new QChemicalCompoundComposition("x") the path x.compound
        // is built but x.compound.readRole is null.
        this.compound = inits.isInitialized("compound") ? new QChemicalCompound(forProperty("compound"), inits.get("compound")) : null;
    }

}
