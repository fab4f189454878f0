/*
 * Persistent link from one compound to one structure with a percentage, unique per pair in the
 * table and equal by that same pair in Java. The molfile and SMILES getters reconvert the stored
 * structure text on each call and, like getFormattedAmount and getOrderValue, are hidden from
 * JSON.
 */
package org.bitbucket.taltato.moleculedatabaseframework.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalFormatConverter;

/**
 * One component of a compound: a structure and its percentage. SaltComposition maps its own
 * table, so ids come from one shared sequence.
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@Table(name = "chemical_compound_composition",
        uniqueConstraints = @UniqueConstraint(columnNames = {"compound_id", "chemical_structure_id"}))
@Data
@EqualsAndHashCode(of = {"compound", "chemicalStructure"}, callSuper = false)
@ToString(of = {"id", "chemicalStructure", "percentage"})
@NoArgsConstructor
public class ChemicalCompoundComposition extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "composition_seq_gen")
    @SequenceGenerator(name = "composition_seq_gen", sequenceName = "seq_composition", allocationSize = 50)
    @Column(name = "id")
    private Long id;

    // Lazy and hidden from JSON, so serialising a compound does not recurse back through its
    // compositions; targetEntity is given because ChemicalCompound is a generic class.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = ChemicalCompound.class)
    @JoinColumn(name = "compound_id", nullable = false)
    private ChemicalCompound compound;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "chemical_structure_id", nullable = false)
    private ChemicalStructure chemicalStructure;

    @Column(name = "percentage")
    private Double percentage;

    // Sets only this side; ChemicalCompound.addComposition also adds it to the compound's set. The
    // primitive percentage means this constructor never stores null.
    public ChemicalCompoundComposition(ChemicalCompound compound, ChemicalStructure chemicalStructure, double percentage) {
        this.compound = compound;
        this.chemicalStructure = chemicalStructure;
        this.percentage = percentage;
    }

    @JsonIgnore
    public String getFormattedAmount() {
        // A percentage of 25.0 gives 25.0%, a null one gives null%.
        return percentage + "%";
    }

    /**
     * Components are written in ascending order of this value; plain compositions keep their
     * order.
     */
    @JsonIgnore
    public Double getOrderValue() {
        // Subclasses override this to move their parts before or after the plain ones in
        // getIndigoMolecule.
        return 0.0;
    }

    @JsonIgnore
    public String getMolfile() {
        // A new converter, and with it a new Indigo session, is made on each call; unreadable text
        // raises FormatConversionException.
        return new ChemicalFormatConverter().toMol(chemicalStructure.getStructureData());
    }

    @JsonIgnore
    public String getMolfile(boolean aromatize) {
        return new ChemicalFormatConverter().toMol(chemicalStructure.getStructureData(), aromatize);
    }

    @JsonIgnore
    public String getSmiles() {
        return new ChemicalFormatConverter().toSmiles(chemicalStructure.getStructureData());
    }
}
