/*
 * Persistent container with a unique barcode pointing at one containable, which is loaded eagerly
 * with it; getChemicalCompound walks from the containable to its compound.
 */
package org.bitbucket.taltato.moleculedatabaseframework.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A container, such as a vial, holding one containable. This side owns the link that
 * Containable.containers maps.
 */
@Entity
@Table(name = "chemical_compound_container")
@Getter
@Setter
@ToString(of = {"id", "barcode"})
@NoArgsConstructor
public class ChemicalCompoundContainer<T extends Containable> extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "container_seq_gen")
    @SequenceGenerator(name = "container_seq_gen", sequenceName = "seq_container", allocationSize = 50)
    @Column(name = "id")
    private Long id;

    @Column(name = "barcode", unique = true)
    private String barcode;

    // targetEntity is required because the field's type is the type variable T; nullable = false
    // makes the database reject a container saved without one.
    @ManyToOne(fetch = FetchType.EAGER, targetEntity = Containable.class)
    @JoinColumn(name = "containable_id", nullable = false)
    private T containable;

    // Null while no containable is set, as on a freshly built container.
    public ChemicalCompound getChemicalCompound() {
        return containable == null ? null : containable.getChemicalCompound();
    }
}
