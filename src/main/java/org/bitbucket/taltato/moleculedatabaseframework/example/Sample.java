/*
 * JPA entity on table sample that ties one ChemicalCompound to a unique sample number and an
 * amount; Lombok supplies the accessors and the no-argument constructor that reflective creation
 * needs.
 */
package org.bitbucket.taltato.moleculedatabaseframework.example;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;

/**
 * The example's containable: a sample of a compound, with its own sample number and amount.
 */
@Entity
@Table(name = "sample")
@Getter
@Setter
@NoArgsConstructor
public class Sample extends Containable<ChemicalCompound> {

    @Column(name = "sample_number", unique = true)
    private String sampleNumber;

    @Column(name = "amount")
    private Double amount;

    /**
     * Passes the compound to Containable, which holds the link.
     */
    public Sample(ChemicalCompound compound) {
        super(compound);
    }
}
