/*
 * Exercises ChemicalStructureService against the test database: saving by structure key, updates
 * with version checks, lookups of the compounds and compositions that use a structure, uniqueness
 * checks, image rendering and the InChI helpers. Most tests start with the private save helper. It
 * logs in with structure and composition roles and stores a structure under a fresh key, so later
 * calls in the same test run with those roles. Role rules are tested by switching users with login
 * before a call and expecting AccessDeniedException or AuthenticationCredentialsNotFoundException.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import static org.junit.Assert.*;

import java.io.*;
import javax.persistence.*;
import org.bitbucket.taltato.moleculedatabaseframework.DatabaseTest;
import org.bitbucket.taltato.moleculedatabaseframework.entity.*;
import org.bitbucket.taltato.moleculedatabaseframework.sql.EntityVersionConflictException;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class ChemicalStructureServiceTest extends DatabaseTest {
    @Autowired ChemicalStructureService<ChemicalStructure> service;
    @Autowired CompositionService compositions;
    @Autowired PlatformTransactionManager tm;
    @PersistenceContext EntityManager em;

    /**
     * Logs in as "u" with save, read and update rights on structures plus save on compositions. It
     * then stores a structure whose key comes from unique, so it does not collide with rows from
     * other tests.
     */
    private ChemicalStructure save(String data) {
        login("u", "save_ChemicalStructure", "read_ChemicalStructure", "update_ChemicalStructure", "save_Composition");
        return service.save(new ChemicalStructure(unique("K"), data));
    }

    @Test
    public void saveReturnsStoredRowForKnownKey() {
        ChemicalStructure s = save("C");
        // Saving a second structure under an existing key neither inserts nor overwrites. The
        // service hands back the stored row, so the id matches and the data stays "C" rather than
        // "CC".
        ChemicalStructure again = service.save(new ChemicalStructure(s.getStructureKey(), "CC"));
        assertEquals(s.getId(), again.getId());
        assertEquals("C", again.getStructureData());
    }

    @Test
    public void updateRefusesUnknownIdAndStaleVersion() {
        ChemicalStructure s = save("C");
        s.setStructureData("CC");
        ChemicalStructure updated = service.updateExistingStructure(s);
        assertEquals("CC", service.getById(s.getId()).getStructureData());
        // s still carries the version it had before the first update, so a second update with it
        // is stale. The exception exposes the stored row, with the newer version, and the very
        // object that was passed in.
        try { service.updateExistingStructure(s); fail(); } catch (EntityVersionConflictException ex) {
            assertEquals(updated.getVersion(), ((ChemicalStructure) ex.getCurrentVersion()).getVersion());
            assertSame(s, ex.getConflictingVersion());
        }
        // The exception is built directly with a null current version. The test checks that
        // printing its stack trace does not throw and that getCause reports null.
        EntityVersionConflictException other = new EntityVersionConflictException(new IllegalStateException("x"), null, s);
        other.printStackTrace(new PrintWriter(new StringWriter()));
        assertNull(other.getCause());
        // An id that matches no row is refused with IllegalArgumentException instead of being
        // inserted.
        s.setId(-1L);
        try { service.updateExistingStructure(s); fail(); } catch (IllegalArgumentException ex) { }
    }

    @Test
    public void occurencesAndCompositions() {
        ChemicalStructure s = save("CO");
        ChemicalCompound c = new ChemicalCompound();
        c.setCompoundName(unique("N"));
        // The compound is persisted and committed in its own transaction, so it has an id before
        // the composition links it to the structure at 100 percent.
        new TransactionTemplate(tm).execute(t -> { em.persist(c); return null; });
        Long id = compositions.save(new ChemicalCompoundComposition(c, s, 100)).getId();
        // Each lookup is checked twice, once by entity and once by id.
        assertEquals(c.getId(), service.getOccurences(s).get(0).getId());
        assertEquals(c.getId(), service.getOccurences(s.getId()).get(0).getId());
        assertEquals(id, service.getCompositions(s).get(0).getId());
        assertEquals(c.getCompoundName(), service.getCompositions(s.getId()).get(0).getCompound().getCompoundName());
    }

    @Test
    public void checkUniqueness() {
        ChemicalStructure s = save("C");
        UniquenesscheckResult r = service.checkUniqueness(new ChemicalStructure(s.getStructureKey(), "C"));
        assertFalse(r.isUnique());
        assertEquals(s.getStructureKey(), r.getViolatedContraints().get("structureKey"));
        assertTrue(service.checkUniqueness(new ChemicalStructure(unique("K"), "C")).isUnique());
    }

    @Test
    public void rendersPngWithReadRoleOnly() {
        Long id = save("Oc1ccccc1").getId();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        service.renderChemicalStructure(id, out, 100, 80);
        service.renderChemicalStructure(id, out, 100, 80, "c1ccccc1");
        // Both renderings are written into the same stream, but only its first four bytes, read
        // big-endian, are compared.
        assertEquals(0x89504e47, java.nio.ByteBuffer.wrap(out.toByteArray()).getInt());
        // Without read_ChemicalStructure, rendering is refused even though the user may save
        // structures.
        login("v", "save_ChemicalStructure");
        try { service.renderChemicalStructure(id, out, 100, 80); fail(); } catch (AccessDeniedException ex) { }
    }

    @Test
    public void inchiNeedsAuthenticatedUser() {
        // This call runs before any login in this test, so no credentials exist at all.
        try { service.getStandardInChiKey("O"); fail(); } catch (AuthenticationCredentialsNotFoundException ex) { }
        // Any authenticated user passes; no role is granted.
        login("w");
        assertEquals("ISWSIDIOOBJBQZ-UHFFFAOYSA-N", service.getStandardInChiKey("Oc1ccccc1"));
        // "/FixedH" is passed as an option, and the result is expected to start with "InChI=1/"
        // followed by the formula layer.
        assertTrue(service.getInChi("Oc1ccccc1", "/FixedH").startsWith("InChI=1/C6H6O/"));
    }
}
