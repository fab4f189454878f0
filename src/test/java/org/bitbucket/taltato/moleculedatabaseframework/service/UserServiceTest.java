/*
 * Tests the user service against the database, starting each test from a user holding one freshly
 * saved role. That user is saved under a login with manage_User. The tests then check
 * authentication lookup, which roles may read or write users, deletion, and the uniqueness check.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import static org.junit.Assert.*;

import com.google.common.collect.Lists;
import org.bitbucket.taltato.moleculedatabaseframework.DatabaseTest;
import org.bitbucket.taltato.moleculedatabaseframework.entity.*;
import org.bitbucket.taltato.moleculedatabaseframework.repository.RoleRepository;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class UserServiceTest extends DatabaseTest {
    @Autowired UserService<User> service;
    @Autowired RoleRepository roles;
    @Autowired PlatformTransactionManager tm;
    String role = unique("R");
    User user = new User(unique("U"), "pw");

    @Before
    public void saveUserWithRole() {
        // The role is saved and read back inside its own transaction, so the user is given a
        // persisted Role before it is saved.
        user.getRoles().add(new TransactionTemplate(tm).execute(t -> {
            roles.save(new Role(role));
            return roles.findByRoleName(role);
        }));
        login("admin", "manage_User");
        // Keeps the instance returned by save, so later tests can compare against its id.
        user = service.save(user);
    }

    @Test
    public void loadsOnlyUsersWithRoles() {
        assertEquals(role, service.loadUserByUsername(user.getUsername()).getAuthorities().iterator().next().getAuthority());
        // This user is saved without roles, so loading it must fail just like a username that was
        // never saved.
        String name = service.save(new User(unique("U"), "pw")).getUsername();
        for (String n : new String[] {name, unique("none")}) {
            try { service.loadUserByUsername(n); fail(); } catch (UsernameNotFoundException ex) { }
        }
    }

    @Test
    public void readsWithReadRoleOrManageRole() {
        assertEquals(user.getId(), service.findByUsername(user.getUsername()).getId());
        // From here on only read_User is held, so the finds below must succeed and the save must
        // be refused.
        login("reader", "read_User");
        QUser q = QUser.user;
        assertEquals(user.getId(), service.findOne(q.username.eq(user.getUsername())).getId());
        assertEquals(1, Lists.newArrayList(service.findAll(q.roles.any().roleName.eq(role))).size());
        try { service.save(new User(unique("U"), "pw")); fail(); } catch (AccessDeniedException ex) { }
        // A login holding only another entity's read role must be denied even a lookup by
        // username.
        login("nobody", "read_Sample");
        try { service.findByUsername(user.getUsername()); fail(); } catch (AccessDeniedException ex) { }
    }

    @Test
    public void deletes() {
        service.delete(user);
        assertNull(service.findByUsername(user.getUsername()));
    }

    @Test
    public void checkUniqueness() {
        UniquenesscheckResult r = service.checkUniqueness(new User(user.getUsername(), "x"));
        assertFalse(r.isUnique());
        // The violated constraint is reported under the key "userName", with the clashing value.
        assertEquals(user.getUsername(), r.getViolatedContraints().get("userName"));
        assertTrue(service.checkUniqueness(new User(unique("U"), "x")).isUnique());
    }
}
