/*
 * Checks DefaultPermissionEvaluator without Spring: three permission objects share one role
 * hierarchy and are registered by target type. Strings of the form action_Target are granted or
 * refused by roles that depend on whether the object has an id and who created it. Containables
 * and containers also need rights on what they hold while it is unsaved. Malformed or unknown
 * strings must throw instead of returning false.
 */
package org.bitbucket.taltato.moleculedatabaseframework.security;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundContainer;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.access.hierarchicalroles.RoleHierarchyImpl;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;

public class DefaultPermissionEvaluatorTest {

    /**
     * A concrete Containable whose simple name Box is what the container check asks a create role
     * for.
     */
    static class Box extends Containable<ChemicalCompound> {
        Box(ChemicalCompound c) { super(c); }
    }

    private DefaultPermissionEvaluator evaluator;

    @Before
    public void setUp() {
        RoleHierarchyImpl h = new RoleHierarchyImpl();
        // admin implies update_ChemicalCompound, which is why admin may save another user's
        // compound.
        h.setHierarchy("admin > update_ChemicalCompound");
        AbstractPermission[] ps = {new ChemicalCompoundPermission(), new ContainablePermission(),
                new ChemicalCompoundContainerPermission()};
        Map<String, Permission> map = new HashMap<>();
        for (AbstractPermission p : ps) {
            p.setRoleHierarchy(h);
            map.put(p.getTargetType(), p);
        }
        evaluator = new DefaultPermissionEvaluator(map);
    }

    private static Authentication auth(String user, String... roles) {
        User u = new User(user, "pw", AuthorityUtils.createAuthorityList(roles));
        return new UsernamePasswordAuthenticationToken(u, "pw", u.getAuthorities());
    }

    private static ChemicalCompound compound(Long id, String creator) {
        ChemicalCompound c = new ChemicalCompound();
        c.setId(id);
        c.setCreatedBy(creator);
        return c;
    }

    private boolean can(Authentication a, Object o, String p) {
        return evaluator.hasPermission(a, o, p);
    }

    @Test
    public void compoundSave() {
        String p = "save_ChemicalCompound";
        assertTrue(can(auth("u", "create_ChemicalCompound"), compound(null, null), p));
        // A compound with an id counts as an update, so a create role alone is refused.
        assertFalse(can(auth("u", "create_ChemicalCompound"), compound(1L, "u"), p));
        assertFalse(can(auth("u", "other"), compound(null, null), p));
        // update_created_ covers only compounds whose createdBy equals the authenticated user
        // name.
        assertTrue(can(auth("u", "update_created_ChemicalCompound"), compound(1L, "u"), p));
        assertFalse(can(auth("u", "update_created_ChemicalCompound"), compound(1L, "v"), p));
        assertTrue(can(auth("u", "update_ChemicalCompound"), compound(1L, "v"), p));
        assertTrue(can(auth("u", "admin"), compound(1L, "v"), p));
        // A null authentication is refused rather than throwing.
        assertFalse(can(null, compound(null, null), p));
    }

    @Test
    public void compoundDelete() {
        String p = "delete_ChemicalCompound";
        assertTrue(can(auth("u", "delete_created_ChemicalCompound"), compound(1L, "u"), p));
        assertFalse(can(auth("u", "delete_created_ChemicalCompound"), compound(1L, "v"), p));
        assertTrue(can(auth("u", "delete_ChemicalCompound"), compound(1L, "v"), p));
        // Update rights do not grant deletion.
        assertFalse(can(auth("u", "update_ChemicalCompound"), compound(1L, "u"), p));
    }

    @Test
    public void containableAndContainerSave() {
        Box box = new Box(compound(null, null));
        // The held compound has no id, so saving the containable also needs
        // create_ChemicalCompound.
        assertFalse(can(auth("u", "create_Containable"), box, "save_Containable"));
        assertTrue(can(auth("u", "create_Containable", "create_ChemicalCompound"), box, "save_Containable"));
        Box saved = new Box(compound(1L, null));
        assertTrue(can(auth("u", "create_Containable"), saved, "save_Containable"));
        assertTrue(can(auth("u", "delete_Containable"), saved, "delete_Containable"));

        ChemicalCompoundContainer c = new ChemicalCompoundContainer();
        c.setContainable(saved);
        String p = "save_ChemicalCompoundContainer";
        // The held Box has no id yet, so the container also needs create_Box, built from the
        // containable's class name.
        assertTrue(can(auth("u", "create_ChemicalCompoundContainer", "create_Box"), c, p));
        assertFalse(can(auth("u", "create_ChemicalCompoundContainer"), c, p));
        saved.setId(5L);
        // Once the Box has an id, the container's own create role is enough.
        assertTrue(can(auth("u", "create_ChemicalCompoundContainer"), c, p));
        c.setId(2L);
        // With its own id the container is an update, which a create role does not cover.
        assertFalse(can(auth("u", "create_ChemicalCompoundContainer"), c, p));
    }

    @Test(expected = InvalidPermissionException.class)
    public void noUnderscore() {
        // A permission must hold exactly one underscore; none or two raise
        // InvalidPermissionException.
        can(auth("u"), compound(null, null), "save");
    }

    @Test(expected = InvalidPermissionException.class)
    public void twoUnderscores() {
        can(auth("u"), compound(null, null), "delete_created_ChemicalCompound");
    }

    @Test(expected = PermissionNotDefinedException.class)
    public void unknownTarget() {
        // A well-formed string whose target has no registered permission throws
        // PermissionNotDefinedException.
        can(auth("u"), compound(null, null), "save_Unknown");
    }

    @Test(expected = InvalidPermissionException.class)
    public void unknownType() {
        // read is not an action these permissions define, so the string counts as invalid.
        can(auth("u"), compound(null, null), "read_ChemicalCompound");
    }
}
