/*
 * JPA entity for one component of a salt, stored in its own table and carrying, on top of the
 * parent composition, a charged structure string, an integer ratio and a counter-ion flag. The
 * structure getters return chargedStructure as it is when the transient chemistryFormat already
 * matches the format asked for, and otherwise convert it through ChemicalFormatConverter. These
 * computed getters are ignored by Jackson, so serializing the entity never starts a conversion.
 */
package org.bitbucket.taltato.moleculedatabaseframework.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalFormatConverter;
import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemistryFormat;

@Entity
@Table(name ="salt_composition")
@EqualsAndHashCode(callSuper = true, of = {"chemistryFormat"})
@ToString(of = {"chargedStructure", "ratio", "isCounterIon", "chemistryFormat"})
@NoArgsConstructor
public class SaltComposition extends ChemicalCompoundComposition {
    
    @Column(name = "charged_structure")
    private String chargedStructure;

    @Column(name = "ratio")
    private Integer ratio;

    // Not null in the mapping; the full constructor always sets it, while the no-arg constructor
    // leaves it null until the fluent isCounterIon(Boolean) is called.
    @Column(name = "is_counter_ion", nullable = false)
    private Boolean isCounterIon;
    
    // Records the format in which chargedStructure is held; the structure getters compare against
    // it.
    @Transient
    @Getter
    @Setter
    private ChemistryFormat chemistryFormat;

    public SaltComposition(ChemicalCompound compound, ChemicalStructure structure, String chargedStructure, boolean isCounterIon, Integer ratio) {
        // The ratio is unboxed into the parent's third argument, so a ratio of 3 passes 3.0, and a
        // null ratio throws a NullPointerException before any field is set.
        super(compound, structure, ratio.doubleValue());
        this.chargedStructure = chargedStructure;
        this.ratio = ratio;
        this.isCounterIon = isCounterIon;
    }
    
    @Override
    @JsonIgnore
    public String getFormattedAmount() {
        // A ratio of 2 gives "2"; a null ratio throws a NullPointerException.
        return ratio.toString();
    }
    
    @Override
    @JsonIgnore
    public Double getOrderValue() {
        // Counter ions give 1.0 and the other components 0.0; a null flag throws on unboxing.
        return isCounterIon ? 1.0 : 0.0;
    }
    
    @Override
    @JsonIgnore
    public String getMolfile() {
        if(this.chemistryFormat == ChemistryFormat.MOL) {
            return this.chargedStructure;
        }
        // Reached for any format other than MOL, null included; a new converter is made on each
        // call.
        ChemicalFormatConverter converter = new ChemicalFormatConverter();
        return converter.toMol(chargedStructure);
    }

    @Override
    @JsonIgnore
    public String getMolfile(boolean aromatize) {
        // In this branch aromatize is ignored, and the stored text comes back as it is.
        if(this.chemistryFormat == ChemistryFormat.MOL) {
            return this.chargedStructure;
        }
        ChemicalFormatConverter converter = new ChemicalFormatConverter();
        return converter.toMol(chargedStructure, aromatize);
    }

    @Override
    @JsonIgnore
    public String getSmiles() {
        if(this.chemistryFormat == ChemistryFormat.SMI) {
            return this.chargedStructure;
        }
        // Reached for any format other than SMI, null included.
        ChemicalFormatConverter converter = new ChemicalFormatConverter();
        return converter.toSmiles(chargedStructure);
    }

    public String getChargedStructure() {
        return this.chargedStructure;
    }

    public Integer getRatio() {
        return this.ratio;
    }

    public Boolean isCounterIon() {
        return this.isCounterIon;
    }

    public void setChargedStructure(String chargedStructure) {
        this.chargedStructure = chargedStructure;
    }

    public void setRatio(Integer ratio) {
        this.ratio = ratio;
    }

    // Fluent setter that returns this so calls can be chained; it overloads the isCounterIon()
    // getter.
    public SaltComposition isCounterIon(Boolean isCounterIon) {
        this.isCounterIon = isCounterIon;
        return this;
    }
}
