/*
 * Tests CompositionService, which links a stored compound to a structure with a percentage. Before
 * each test, saveComposition logs in with composition and structure roles, persists a named
 * compound in its own transaction and saves a composition with a new structure. Every test
 * therefore starts from one stored composition, held in saved and reachable from the compound
 * field. The tests cover lookups, deletion, uniqueness of the compound and structure pair, and
 * role refusals.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import static org.junit.Assert.*;

import javax.persistence.*;
import org.bitbucket.taltato.moleculedatabaseframework.DatabaseTest;
import org.bitbucket.taltato.moleculedatabaseframework.entity.*;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class CompositionServiceTest extends DatabaseTest {
    @Autowired CompositionService service;
    @Autowired PlatformTransactionManager tm;
    @PersistenceContext EntityManager em;
    /**
     * This instance is shared with setup, and tests later read compositions from it. The service
     * must therefore update the in-memory compound as well as the database.
     */
    ChemicalCompound compound = new ChemicalCompound();
    ChemicalCompoundComposition saved;

    /**
     * Persists and commits the compound in a separate transaction so it gets an id, because the
     * service refuses compounds without one.
     */
    private ChemicalCompound stored(ChemicalCompound c) {
        new TransactionTemplate(tm).execute(t -> { em.persist(c); return null; });
        return c;
    }

    @Before
    public void saveComposition() {
        login("u", "read_Composition", "save_Composition", "delete_Composition", "save_ChemicalStructure", "read_ChemicalStructure");
        compound.setCompoundName(unique("N"));
        // The structure is not stored yet, so the save must store it too, as the first test
        // checks.
        saved = service.save(new ChemicalCompoundComposition(stored(compound), new ChemicalStructure(unique("K"), "CCO"), 40));
    }

    @Test
    public void savesWithStoredStructureAndAddsToCompound() {
        assertNotNull(saved.getId());
        assertNotNull(saved.getChemicalStructure().getId());
        // The service adds the composition to the compound's own collection, not only to the
        // database.
        assertTrue(compound.getCompositions().contains(saved));
        // A user with only read_Composition is refused when saving.
        login("v", "read_Composition");
        try { service.save(new ChemicalCompoundComposition(compound, new ChemicalStructure(unique("K"), "C"), 1)); fail(); }
        catch (AccessDeniedException ex) { }
    }

    @Test
    public void refusesCompoundNotStored() {
        // The compound was never persisted, so the save fails with IllegalArgumentException even
        // though the user holds save rights.
        try { service.save(new ChemicalCompoundComposition(new ChemicalCompound(), new ChemicalStructure("K", "C"), 1)); fail(); }
        catch (IllegalArgumentException ex) { }
    }

    @Test
    public void findsByCompoundStructureAndId() {
        assertEquals(saved.getId(), service.getByCompoundId(compound.getId()).get(0).getId());
        assertEquals(saved.getId(), service.getByStructureId(saved.getChemicalStructure().getId()).get(0).getId());
        ChemicalCompoundComposition c = service.getById(saved.getId());
        assertEquals(40, c.getPercentage(), 0);
        assertEquals(compound.getCompoundName(), c.getCompound().getCompoundName());
        // An unknown id yields null rather than an exception.
        assertNull(service.getById(-1L));
        QChemicalCompoundComposition q = QChemicalCompoundComposition.chemicalCompoundComposition;
        assertEquals(saved.getId(), service.findOne(q.id.eq(saved.getId())).getId());
        // findOne needs read_Composition; save rights alone are not enough.
        login("w", "save_Composition");
        try { service.findOne(q.id.eq(saved.getId())); fail(); } catch (AccessDeniedException ex) { }
    }

    @Test
    public void deletes() {
        service.delete(saved);
        assertTrue(service.getByCompoundId(compound.getId()).isEmpty());
        // Deleting also removes the composition from the in-memory compound.
        assertTrue(compound.getCompositions().isEmpty());
        ChemicalCompoundComposition other = service.save(new ChemicalCompoundComposition(compound, new ChemicalStructure(unique("K"), "C"), 1));
        service.deleteById(other.getId());
        assertTrue(service.getByCompoundId(compound.getId()).isEmpty());
        // Deleting an id that is already gone throws IllegalArgumentException.
        try { service.deleteById(other.getId()); fail(); } catch (IllegalArgumentException ex) { }
    }

    @Test
    public void deletesLoadedComposition() {
        // Delete must also work on a freshly loaded copy, not only on the instance saved in setup.
        service.delete(service.getById(saved.getId()));
        assertTrue(service.getByCompoundId(compound.getId()).isEmpty());
    }

    @Test
    public void sameCompoundAndStructureIsNotUnique() {
        UniquenesscheckResult r = service.checkUniqueness(new ChemicalCompoundComposition(compound, saved.getChemicalStructure(), 5));
        assertFalse(r.isUnique());
        // The violated constraint is reported under "chemicalStructure", with the structure as its
        // value. The same structure on another stored compound passes, so uniqueness applies per
        // compound and structure pair.
        assertEquals(saved.getChemicalStructure(), r.getViolatedContraints().get("chemicalStructure"));
        assertTrue(service.checkUniqueness(new ChemicalCompoundComposition(stored(new ChemicalCompound()), saved.getChemicalStructure(), 5)).isUnique());
    }
}
