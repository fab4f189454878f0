/*
 * Tests CompoundContainerService on containers that hold a Sample of a compound with a single
 * structure. Each test runs as "alice" with the full ROLES set unless it logs in again. Test data
 * comes from the container helper, whose barcode, sample number, compound name and CAS come from
 * unique. The tests cover the reading methods and their loading flags, exact, substructure and
 * similarity search with cached results, saving with creator tracking and role checks, barcode
 * uniqueness, deletion, and SDF import and export read back with RawSdfReader.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import static java.util.Arrays.asList;
import static java.util.Collections.*;
import static org.junit.Assert.*;

import com.epam.indigo.Indigo;
import com.mysema.query.types.Predicate;

import java.io.StringReader;
import java.io.StringWriter;

import org.bitbucket.taltato.moleculedatabaseframework.DatabaseTest;
import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalFormatConverter;
import org.bitbucket.taltato.moleculedatabaseframework.entity.*;
import org.bitbucket.taltato.moleculedatabaseframework.example.Sample;
import org.bitbucket.taltato.moleculedatabaseframework.io.EntityImportResult;
import org.bitbucket.taltato.moleculedatabaseframework.io.RawSdfReader;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfRecord;
import org.bitbucket.taltato.moleculedatabaseframework.sql.UniqueConstraintViolationException;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.SimilarityType;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.StructureSearchType;
import org.hibernate.Hibernate;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.AccessDeniedException;

public class CompoundContainerServiceTest extends DatabaseTest {
    /**
     * The entity name used to build the role names below, in the form action_Entity.
     */
    static final String C = "ChemicalCompoundContainer";
    /**
     * Holds every container right plus the rights needed to create and read the sample, compound
     * and structure that a new container brings along.
     */
    static final String[] ROLES = {"read_" + C, "create_" + C, "update_" + C, "delete_" + C, "export_" + C, "import_" + C,
        "create_Sample", "read_Sample", "create_ChemicalCompound", "read_ChemicalCompound", "save_ChemicalStructure", "read_ChemicalStructure"};
    static final QChemicalCompoundContainer Q = QChemicalCompoundContainer.chemicalCompoundContainer;

    @Autowired CompoundContainerService<ChemicalCompoundContainer> service;

    @Before
    public void in() {
        login("alice", ROLES);
    }

    /** A new container of a new sample of a new compound of that structure. */
    static ChemicalCompoundContainer container(String smiles) {
        ChemicalCompound c = new ChemicalCompound();
        c.setCas(unique("CAS"));
        c.setCompoundName(unique("N"));
        c.addComposition(new ChemicalCompoundComposition(c,
                new ChemicalStructure(new ChemicalFormatConverter().toStandardInchikey(smiles), smiles), 100));
        Sample s = new Sample(c);
        s.setSampleNumber(unique("S"));
        ChemicalCompoundContainer k = new ChemicalCompoundContainer();
        k.setBarcode(unique("B"));
        // The container reaches its compound only through the sample.
        k.setContainable(s);
        return k;
    }

    @Test
    public void reads() {
        ChemicalCompoundContainer k = service.save(container("Oc1ccccc1"));
        Long id = k.getId();
        Predicate mine = Q.barcode.eq(k.getBarcode());
        assertEquals(k.getBarcode(), service.getById(id).getBarcode());
        // Without flags, getById leaves the compound's compositions as an uninitialized
        // collection. The overloads with two boolean flags return them loaded, as the size check
        // on the next line shows.
        assertFalse(Hibernate.isInitialized(service.getById(id).getChemicalCompound().getCompositions()));
        assertEquals(1, service.getById(id, true, true).getChemicalCompound().getCompositions().size());
        assertEquals(id, service.getByBarcode(k.getBarcode()).getId());
        assertEquals(1, service.getByBarcode(k.getBarcode(), true, false).getChemicalCompound().getCompositions().size());
        assertEquals(id, service.getByContainable(k.getContainable().getId()).get(0).getId());
        assertEquals(id, service.findByCas(k.getChemicalCompound().getCas()).get(0).getId());
        assertEquals(1, service.findByCas(k.getChemicalCompound().getCas(), true, true).get(0).getChemicalCompound().getCompositions().size());
        assertEquals(id, service.findByChemicalCompound(k.getChemicalCompound()).get(0).getId());
        assertEquals(id, service.getById(singletonList(id)).get(0).getId());
        // The predicate mine restricts each query to this test's container by barcode, so rows
        // from other tests do not change the counts.
        assertEquals(singletonList(id), service.getAllIds(mine));
        assertEquals(id, service.findOne(mine).getId());
        assertEquals(1, service.findAll(mine).size());
        assertEquals(1, service.findAll(mine, Q.id.asc()).size());
        assertEquals(1, service.findAll(mine, new PageRequest(0, 5)).getTotalElements());
        assertEquals(1, service.count(mine));
        // A null predicate applies no filter, so the id is found among all ids.
        assertTrue(service.getAllIds(null).contains(id));
        // The stored container passes its own uniqueness check, so the check does not count the
        // row itself as a duplicate.
        assertTrue(service.checkUniqueness(k).isUnique());
    }

    @Test
    public void structureSearch() {
        ChemicalCompoundContainer k = container("Cc1ccccc1");
        Predicate mine = Q.barcode.eq(k.getBarcode());
        // The search runs before the save, so it finds nothing.
        assertTrue(service.findByChemicalStructure("Cc1ccccc1", StructureSearchType.EXACT, mine).isEmpty());
        k = service.save(k); // clears the cached search results
        assertEquals(singletonList(k.getId()), service.findByChemicalStructure("Cc1ccccc1", StructureSearchType.EXACT, mine));
        PageRequest page = new PageRequest(0, 5);
        // The trailing "barcode" names the sort property. The Page overloads return entities,
        // while the List overloads return ids.
        assertEquals(k.getId(), service.findByChemicalStructure("c1ccccc1", StructureSearchType.SUBSTRUCTURE, page, mine, "barcode").getContent().get(0).getId());
        service.findByChemicalStructure("Cc1ccccc1", StructureSearchType.EXACT, page, mine); // the next call comes from the cache
        // With both trailing flags set to true, the compositions come back loaded.
        assertEquals(1, service.findByChemicalStructure("Cc1ccccc1", StructureSearchType.EXACT, page, mine, null, true, true)
                .getContent().get(0).getChemicalCompound().getCompositions().size());
        // A query this container's structure does not contain gives an empty page.
        assertEquals(0, service.findByChemicalStructure("CCl", StructureSearchType.SUBSTRUCTURE, page, mine).getTotalElements());
        assertEquals(singletonList(k.getId()), service.findByChemicalStructure("c1ccccc1", StructureSearchType.SUBSTRUCTURE, mine, "barcode"));
        // With no predicate the search covers all containers, so the test only asserts that this
        // id is among the results.
        assertTrue(service.findByChemicalStructure("Cc1ccccc1", StructureSearchType.EXACT).contains(k.getId()));
        // Tanimoto similarity of at least 0.9 with no upper bound (null) finds the container's own
        // structure.
        assertEquals(1, service.findBySimilarStructure("Cc1ccccc1", SimilarityType.TANIMOTO, 0.9, null, page, mine).getTotalElements());
        assertEquals(1, service.findBySimilarStructure("Cc1ccccc1", SimilarityType.TANIMOTO, 0.9, null, page, mine, true, true)
                .getContent().get(0).getChemicalCompound().getCompositions().size());
        // This search sets an upper bound of 1.0, and the dissimilar query still gives an empty
        // page.
        assertEquals(0, service.findBySimilarStructure("CCCCCl", SimilarityType.TANIMOTO, 0.9, 1.0, page, mine).getTotalElements());
    }

    @Test
    public void savesAndUpdates() {
        ChemicalCompoundContainer k = service.save(container("CCO"));
        // createdBy is filled from the logged-in user.
        assertEquals("alice", k.getCreatedBy());
        // a second container of the stored sample needs no create_Sample
        login("bob", "create_" + C, "read_" + C);
        ChemicalCompoundContainer k2 = new ChemicalCompoundContainer();
        // The container reuses alice's stored sample, so bob needs only container rights.
        k2.setContainable(k.getContainable());
        k2 = service.save(k2);
        // Both containers now belong to the same sample.
        assertEquals(2, service.getByContainable(k.getContainable().getId()).size());
        try {
            // Saving k2 again updates a stored row, which bob's create right does not cover.
            service.save(k2);
            fail();
        } catch (AccessDeniedException expected) {
        }
        // The update right alone is enough to change and save an existing container.
        login("carol", "update_" + C, "read_" + C);
        k2.setBarcode(unique("B"));
        assertEquals(k2.getId(), service.save(k2).getId());
        assertNotNull(service.getByBarcode(k2.getBarcode()));
    }

    @Test
    public void refused() {
        // Bob holds the container, compound and structure rights but lacks create_Sample.
        login("bob", "create_" + C, "create_ChemicalCompound", "save_ChemicalStructure");
        try {
            service.save(container("CCN"));
            fail("create_Sample missing");
        } catch (AccessDeniedException expected) {
        }
        // Bob lacks the read, delete and export rights that these three calls need, so each must
        // throw AccessDeniedException.
        for (Runnable job : asList((Runnable) () -> service.getById(1L), () -> service.deleteById(1L),
                () -> service.exportSDF(emptyList(), new StringWriter(), null, null, null))) {
            try {
                job.run();
                fail();
            } catch (AccessDeniedException expected) {
            }
        }
    }

    @Test
    public void duplicateBarcode() {
        ChemicalCompoundContainer k = service.save(container("CCC"));
        ChemicalCompoundContainer k2 = container("CCC");
        k2.setBarcode(k.getBarcode());
        // The barcode clash is detected both by checkUniqueness and on save.
        assertFalse(service.checkUniqueness(k2).isUnique());
        try {
            service.save(k2);
            fail();
        } catch (UniqueConstraintViolationException ex) {
            // The exception maps each violated field name to the clashing value.
            assertEquals(singletonMap("barcode", k.getBarcode()), ex.getViolatedContraints());
        }
        // The refused save left no container stored for k2's sample.
        assertNull(service.findOne(Q.containable.id.eq(k2.getContainable().getId())));
    }

    @Test
    public void deletes() {
        ChemicalCompoundContainer k = service.save(container("CCCO"));
        ChemicalCompoundContainer k2 = service.save(container("CCCO"));
        // several matches are no error: the first one found
        assertTrue(asList(k.getId(), k2.getId()).contains(service.findOne(Q.barcode.in(k.getBarcode(), k2.getBarcode())).getId()));
        // Removes one container by entity and the other by id; getById then returns null for both.
        service.delete(k);
        service.deleteById(k2.getId());
        assertNull(service.getById(k.getId()));
        assertNull(service.getById(k2.getId()));
    }

    /**
     * Builds one SDF record: a molfile from Indigo, then BARCODE, sampleNumber and CAS data
     * fields, then the $$$$ terminator.
     */
    static String record(String smiles, String barcode, String sample, String cas) {
        return new Indigo().loadMolecule(smiles).molfile() + "\n> <BARCODE>\n" + barcode + "\n\n> <sampleNumber>\n" + sample
                + "\n\n> <CAS>\n" + cas + "\n\n$$$$\n";
    }

    @Test
    public void importsSdf() {
        // The first two records share sample number s and the third has its own, while all three
        // use one structure.
        String[] b = {unique("B"), unique("B"), unique("B")};
        String s = unique("S");
        // The last record has no valid molfile and is expected to become the only import error.
        String sdf = record("OC1CCCCC1", b[0], s, unique("CAS")) + record("OC1CCCCC1", b[1], s, unique("CAS"))
                + record("OC1CCCCC1", b[2], unique("S"), unique("CAS")) + "bad\nno molfile\n> <BARCODE>\n" + unique("B") + "\n\n$$$$\n";
        EntityImportResult r = importSdf(sdf, false);
        assertEquals(3, r.getCreatedCount());
        assertEquals(1, r.getImportErrors().size());
        ChemicalCompoundContainer k0 = service.getByBarcode(b[0]), k1 = service.getByBarcode(b[1]), k2 = service.getByBarcode(b[2]);
        // Records with the same sample number end up in one sample, and a different number makes a
        // new sample. All three still share one compound, matched by structure.
        assertEquals(k0.getContainable().getId(), k1.getContainable().getId());
        assertNotEquals(k0.getContainable().getId(), k2.getContainable().getId());
        assertEquals(k0.getChemicalCompound().getId(), k2.getChemicalCompound().getId());
        // The amount of 2.5 comes from the fixed defaults passed to the import, since the file has
        // no amount field.
        assertEquals(2.5, ((Sample) k0.getContainable()).getAmount(), 0);
        // Importing the same file again without update changes nothing, and all three valid
        // records count as unchanged.
        assertEquals(3, importSdf(sdf, false).getUnchangedCount());
        r = importSdf(sdf, true);
        assertEquals(3, r.getUpdatedCount());
        assertEquals(0, r.getCreatedCount());
        // With update, the three containers are updated and none are created, and the shared
        // sample still has exactly two containers.
        assertEquals(2, service.getByContainable(k0.getContainable().getId()).size());
    }

    /**
     * Maps the SDF field CAS to the property cas, creates ChemicalCompound and Sample entities,
     * uses sampleNumber as the sample field and sets amount to 2.5 by default. BARCODE is the
     * container key field, and update decides whether existing rows are rewritten.
     */
    EntityImportResult importSdf(String sdf, boolean update) {
        return service.importSDF(new StringReader(sdf), singletonMap("CAS", "cas"), ChemicalCompound.class, null, Sample.class,
                "sampleNumber", singletonMap("amount", "2.5"), null, "BARCODE", update);
    }

    @Test
    public void exportsSdf() {
        ChemicalCompoundContainer k = service.save(container("OCC(=O)O"));
        StringWriter out = new StringWriter();
        // Asks for the cas, sampleNumber and barcode properties. The checks below show that each
        // one becomes an SDF data field and that the molfile name line carries the compound name.
        service.exportSDF(singletonList(k.getId()), out, singleton("cas"), emptySet(), singleton("sampleNumber"), "barcode");
        RawSdfReader reader = new RawSdfReader(new StringReader(out.toString()));
        SdfRecord r = reader.next();
        // One id produces exactly one record.
        assertFalse(reader.hasNext());
        assertEquals(k.getChemicalCompound().getCompoundName(), r.getMolfileName());
        assertEquals(k.getBarcode(), r.getProperties().get("barcode"));
        assertEquals(k.getChemicalCompound().getCas(), r.getProperties().get("cas"));
        assertEquals(((Sample) k.getContainable()).getSampleNumber(), r.getProperties().get("sampleNumber"));
    }
}
