package org.bitbucket.taltato.moleculedatabaseframework;

import java.util.Arrays;
import java.util.UUID;

import org.bitbucket.taltato.moleculedatabaseframework.entity.Role;
import org.bitbucket.taltato.moleculedatabaseframework.entity.User;
import org.bitbucket.taltato.moleculedatabaseframework.example.ExampleConfiguration;
import org.junit.After;
import org.junit.runner.RunWith;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/** Base of the tests that run through the example wiring on PostgreSQL. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = ExampleConfiguration.class)
public abstract class DatabaseTest {

    /** Logs in a user, not stored, that holds exactly these roles. */
    protected static void login(String username, String... roles) {
        User user = new User(username, "secret");
        Arrays.stream(roles).forEach(role -> user.getRoles().add(new Role(role)));
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    }

    /** A value no other test run has used, for unique columns. */
    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    @After
    public void logout() {
        SecurityContextHolder.clearContext();
    }
}
