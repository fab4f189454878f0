/*
 * Checks that the sequence generator, once wired from the Spring context, returns ids that match
 * the given pattern, with numbers rising over three calls.
 */
package org.bitbucket.taltato.moleculedatabaseframework.sql;

import static org.junit.Assert.*;

import org.bitbucket.taltato.moleculedatabaseframework.DatabaseTest;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class PostgreSqlSequenceGeneratorTest extends DatabaseTest {
    @Autowired ApplicationContext context;

    @Test
    public void formatsIncreasingIdsAcrossBatches() {
        PostgreSqlSequenceGenerator g = new PostgreSqlSequenceGenerator("seq_containable", "%06d", 2, "MOL", "-", "X", "/");
        // The generator is created with new rather than by Spring, so its dependencies are
        // injected here.
        context.getAutowireCapableBeanFactory().autowireBean(g);
        long last = 0;
        for (int i = 0; i < 3; i++) {
            String id = g.next();
            assertTrue(id, id.matches("MOL-\\d{6,}/X"));
            // Cuts "MOL-" and "/X" off the ends, so "MOL-000001/X" gives 1.
            long number = Long.parseLong(id.substring(4, id.length() - 2));
            assertTrue(number > last);
            last = number;
        }
    }
}
