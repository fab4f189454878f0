/*
 * Persistent role whose unique name becomes one Spring Security authority for each user holding
 * it; users is the inverse side of User.roles, so membership is written through User, and it is
 * left out of JSON.
 */
package org.bitbucket.taltato.moleculedatabaseframework.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A role name as the security expressions compare it, for example read_ChemicalStructure.
 */
@Entity
@Table(name = "role")
@Getter
@Setter
@ToString(of = {"id", "roleName"})
@NoArgsConstructor
public class Role extends BaseEntity {

    // No named generator, so the provider's default sequence supplies ids, unlike the compound
    // entities.
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    @Column(name = "id")
    private Long id;

    @Column(name = "role_name", nullable = false, unique = true)
    private String roleName;

    @JsonIgnore
    @ManyToMany(mappedBy = "roles")
    private Set<User> users = new HashSet<>();

    public Role(String roleName) {
        this.roleName = roleName;
    }
}
