package org.bitbucket.taltato.moleculedatabaseframework.entity;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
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
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash code are those of the instance, as for the compound and the container, so the
 * containables of one compound stay distinct in its set. With TABLE_PER_CLASS each concrete
 * subclass has its own table, and ids come from one shared sequence.
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@Table(name ="containable")
@JsonIdentityInfo(generator=ObjectIdGenerators.IntSequenceGenerator.class, property="@id")
@Getter
@Setter
@ToString(of = {"id", "chemicalCompound", "containers", "readRole"})
@NoArgsConstructor
public abstract class Containable<T extends ChemicalCompound> extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator="containable_seq_gen")
    @SequenceGenerator(name="containable_seq_gen", sequenceName="seq_containable", allocationSize=1000)
    @Column(name = "id")
    private Long id;

    // The compound is required (nullable = false) and is loaded eagerly. Persist and refresh
    // cascade to it, but removal does not, so deleting a containable leaves its compound in place.
    @JoinColumn(name = "chemical_compound_id", nullable = false)
    @ManyToOne(fetch = FetchType.EAGER, cascade = {CascadeType.PERSIST, CascadeType.REFRESH}, targetEntity = ChemicalCompound.class)
    private T chemicalCompound;

    // orphanRemoval deletes a container once it is dropped from this set. Containers added here
    // must also point back via their containable field, because only that side writes the join
    // column.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "containable", targetEntity = ChemicalCompoundContainer.class, cascade = {CascadeType.PERSIST,CascadeType.REFRESH}, orphanRemoval = true)
    private Set<ChemicalCompoundContainer> containers = new HashSet<>();

    @JsonIgnore
    @OneToOne(fetch = FetchType.LAZY)
    private Role readRole;
    
    public Containable(Long id, T chemicalCompound) {
        this.id = id;
        this.chemicalCompound = chemicalCompound;
    }

    public Containable(T chemicalCompound) {
        this(null, chemicalCompound);
    }
    
    // This adds to the in-memory set only and does not set the container's back reference to this
    // containable.
    public void addChemicalCompoundContainer(ChemicalCompoundContainer container) {
        containers.add(container);
    }

    // This is kept explicit because the abstract base declares getId; Lombok's @Getter would
    // otherwise generate the same method.
    @Override
    public Long getId() {
        return this.id;
    }
}
