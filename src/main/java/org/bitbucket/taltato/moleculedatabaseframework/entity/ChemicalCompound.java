/*
 * Persistent compound that owns its compositions: addComposition sets each one's back-reference,
 * saving or deleting the compound cascades to them, and a composition dropped from the set is
 * deleted as an orphan. containables is the inverse side of each containable's link and is
 * read-only from here; both it and readRole are left out of JSON. getIndigoMolecule merges all
 * composition structures into one Indigo molecule.
 */
package org.bitbucket.taltato.moleculedatabaseframework.entity;

import com.epam.indigo.Indigo;
import com.epam.indigo.IndigoObject;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A registered compound made of one or more compositions. Subclasses add their own properties in
 * the same table.
 */
@Entity
@Table(name = "chemical_compound")
@Getter
@Setter
@ToString(of = {"id", "cas", "compoundName"})
@NoArgsConstructor
public class ChemicalCompound<T extends Containable> extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "compound_seq_gen")
    @SequenceGenerator(name = "compound_seq_gen", sequenceName = "seq_chemical_compound", allocationSize = 50)
    @Column(name = "id")
    private Long id;

    @Column(name = "cas", unique = true)
    private String cas;

    @Column(name = "compound_name", columnDefinition = "text")
    private String compoundName;

    @Column(name = "compound_description", columnDefinition = "text")
    private String compoundDescription;

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "compound", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<ChemicalCompoundComposition> compositions = new HashSet<>();

    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "chemicalCompound", targetEntity = Containable.class)
    private Set<T> containables = new HashSet<>();

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    private Role readRole;

    // The back-reference is set before adding because equality and hash use compound and
    // structure; adding first would file it under the old hash. A second composition with the same
    // structure is not added.
    public void addComposition(ChemicalCompoundComposition composition) {
        composition.setCompound(this);
        compositions.add(composition);
    }

    /**
     * Builds one molecule from the molfiles of all compositions, in ascending order value.
     */
    public IndigoObject getIndigoMolecule(Indigo indigo) {
        // A set has no order, so a list copy is sorted; with every plain getOrderValue at 0.0 all
        // keys tie, and the stable List.sort keeps the set's iteration order.
        List<ChemicalCompoundComposition> ordered = new ArrayList<>(compositions);
        ordered.sort(Comparator.comparing(ChemicalCompoundComposition::getOrderValue));
        IndigoObject molecule = indigo.createMolecule();
        for (ChemicalCompoundComposition composition : ordered) {
            molecule.merge(indigo.loadMolecule(composition.getMolfile()));
        }
        return molecule;
    }
}
