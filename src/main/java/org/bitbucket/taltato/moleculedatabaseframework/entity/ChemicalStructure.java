/*
 * Persistent structure text with a unique key; equality and hash use only that key, so saved and
 * unsaved instances with the same key are equal and a set keeps only one of them. occurence lists
 * the compositions that use the structure and is hidden from JSON.
 */
package org.bitbucket.taltato.moleculedatabaseframework.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A stored structure, unique by its structure key (the standard InChIKey when created on import).
 */
@Entity
@Table(name = "chemical_structure")
@Data
@EqualsAndHashCode(of = {"structureKey"}, callSuper = false)
@ToString(of = {"id", "structureKey"})
@NoArgsConstructor
public class ChemicalStructure extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "structure_seq_gen")
    @SequenceGenerator(name = "structure_seq_gen", sequenceName = "seq_chemical_structure", allocationSize = 50)
    @Column(name = "id")
    private Long id;

    @Column(name = "structure_key", nullable = false, unique = true)
    private String structureKey;

    // Holds the text as given, a molfile when ChemicalCompoundFactory creates it; converters parse
    // it again whenever another format is asked for.
    @Column(name = "structure_data", nullable = false, columnDefinition = "text")
    private String structureData;

    @Column(name = "iupac_name", columnDefinition = "text")
    private String iupacName;

    @Column(name = "molecular_weight")
    private Double molecularWeight;

    // Inverse side: adding here writes nothing, since the composition's chemicalStructure column
    // holds the link.
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "chemicalStructure")
    private List<ChemicalCompoundComposition> occurence = new ArrayList<>();

    public ChemicalStructure(String structureKey, String structureData) {
        this.structureKey = structureKey;
        this.structureData = structureData;
    }

    /**
     * Turns this instance into an unsaved copy: no id and no version.
     */
    public void reset() {
        // Audit fields, key and text keep their values; a copy saved with the same key would clash
        // with the unique structure_key column.
        this.id = null;
        setVersion(null);
    }
}
