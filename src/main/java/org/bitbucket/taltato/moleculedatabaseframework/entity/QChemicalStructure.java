/*
 * Querydsl query type for ChemicalStructure, exposing its name, weight, key and structure data as
 * string and number paths, plus the list of compositions it appears in. It holds no single-valued
 * association, so it takes no PathInits: each constructor passes only a type and metadata to the
 * base class, and every field is ready once the field initializers have run.
 */
package org.bitbucket.taltato.moleculedatabaseframework.entity;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.EntityPathBase;
import com.mysema.query.types.path.ListPath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.PathInits;
import com.mysema.query.types.path.StringPath;

public class QChemicalStructure extends EntityPathBase<ChemicalStructure> {

    private static final long serialVersionUID = -1847154912;

    public static final QChemicalStructure chemicalStructure = new QChemicalStructure("chemicalStructure");

    /**
     * Declared ahead of the audit fields that read it, because instance fields initialize in
     * textual order.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final DateTimePath<java.util.Date> created = _super.created;

    public final StringPath createdBy = _super.createdBy;

    //inherited
    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath iupacName = createString("iupacName");

    public final DateTimePath<java.util.Date> lastModified = _super.lastModified;

    public final StringPath lastModifiedBy = _super.lastModifiedBy;

    public final NumberPath<Double> molecularWeight = createNumber("molecularWeight", Double.class);

    /**
     * A list path, whereas the compound side holds its compositions in a set path; elements are
     * typed by QChemicalCompoundComposition.
     */
    public final ListPath<ChemicalCompoundComposition, QChemicalCompoundComposition> occurence = this.<ChemicalCompoundComposition, QChemicalCompoundComposition>createList("occurence", ChemicalCompoundComposition.class, QChemicalCompoundComposition.class, PathInits.DIRECT);

    public final StringPath structureData = createString("structureData");

    public final StringPath structureKey = createString("structureKey");

    //inherited
    public final NumberPath<Long> version = _super.version;

    public QChemicalStructure(String variable) {
        super(ChemicalStructure.class, PathMetadataFactory.forVariable(variable));
    }

    public QChemicalStructure(Path<? extends ChemicalStructure> path) {
        // Keeps the type of the path passed in, so a path of a subtype stays that subtype.
        super(path.getType(), path.getMetadata());
    }

    public QChemicalStructure(PathMetadata<?> metadata) {
        super(ChemicalStructure.class, metadata);
    }

}
