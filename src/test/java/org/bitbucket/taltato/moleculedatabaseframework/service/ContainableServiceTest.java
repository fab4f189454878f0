/*
 * Tests ContainableService with Sample as the containable type. Samples are created through the
 * two sample helpers, which save via the service under the user currently logged in. newSmiles
 * gives each test a fresh chain structure, so structure searches and compound matching see only
 * this test's rows. The tests cover queries by id and predicate, structure and similarity search
 * with cache eviction on save, update rights tied to the creator, sample-number uniqueness,
 * deletion, and SDF import and export.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

import com.epam.indigo.Indigo;
import com.mysema.query.types.path.PathBuilder;
import com.mysema.query.types.path.StringPath;
import java.io.*;
import java.util.*;
import org.bitbucket.taltato.moleculedatabaseframework.DatabaseTest;
import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalFormatConverter;
import org.bitbucket.taltato.moleculedatabaseframework.entity.*;
import org.bitbucket.taltato.moleculedatabaseframework.example.Sample;
import org.bitbucket.taltato.moleculedatabaseframework.io.*;
import org.bitbucket.taltato.moleculedatabaseframework.sql.UniqueConstraintViolationException;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.*;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.*;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class ContainableServiceTest extends DatabaseTest {
    @Autowired ContainableService<Sample> service;
    @Autowired ChemicalCompoundService<ChemicalCompound> compounds;
    @Autowired PlatformTransactionManager tm;
    /**
     * A string path to sampleNumber on an alias named "containable", used to build filters and
     * sort orders on samples.
     */
    static final StringPath NO = new PathBuilder<>(Sample.class, "containable").getString("sampleNumber");
    /**
     * Holds the sample rights plus the rights needed to create and read the compound and structure
     * that a new sample brings.
     */
    static final String[] ROLES = {"read_Sample", "create_Sample", "create_ChemicalCompound", "delete_Sample",
        "save_ChemicalStructure", "read_ChemicalStructure", "import_Sample", "export_Sample", "read_ChemicalCompound"};

    /** A chain molecule no earlier run has stored. */
    static String newSmiles() {
        StringBuilder s = new StringBuilder("C");
        // Maps each of the first 16 hex characters of a random UUID to C, N or O by its character
        // code modulo 3, after a leading carbon, giving 17 atom symbols. For example, '0' has code
        // 48, and 48 % 3 = 0, so it appends C.
        for (char c : UUID.randomUUID().toString().replace("-", "").substring(0, 16).toCharArray()) s.append("CNO".charAt(c % 3));
        return s.toString();
    }

    Sample sample(String number, String smiles) {
        ChemicalCompound c = new ChemicalCompound();
        // Adds one composition at 100 percent whose structure key is the InChIKey computed from
        // the SMILES.
        c.addComposition(new ChemicalCompoundComposition(c, new ChemicalStructure(new ChemicalFormatConverter().toStandardInchikey(smiles), smiles), 100));
        return sample(number, c);
    }

    Sample sample(String number, ChemicalCompound c) {
        Sample s = new Sample(c);
        s.setSampleNumber(number);
        // Saves with the current user's rights, so callers must log in first.
        return service.save(s);
    }

    @Test
    public void reads() {
        login("a", ROLES);
        String p = unique("R");
        // b is saved first with a new compound and a reuses that compound. This gives two samples
        // of one compound, numbered p+"a" and p+"b".
        Sample b = sample(p + "b", newSmiles()), a = sample(p + "a", b.getChemicalCompound());
        assertEquals(p + "a", service.getById(a.getId()).getSampleNumber());
        assertEquals(2, service.getById(asList(a.getId(), b.getId())).size());
        assertEquals(2, service.getByChemicalCompound(b.getChemicalCompound()).size());
        assertEquals(2, service.getByChemicalCompoundId(b.getChemicalCompound().getId()).size());
        // getContainables is read inside a transaction on the compound loaded by the compound
        // service.
        assertEquals(2, (int) new TransactionTemplate(tm).execute(t -> compounds.getById(b.getChemicalCompound().getId()).getContainables().size()));
        assertTrue(service.getAllIds(NO.startsWith(p)).containsAll(asList(a.getId(), b.getId())));
        assertEquals(b.getId(), service.findOne(NO.eq(p + "b")).getId());
        assertNotNull(service.findOne(NO.startsWith(p)));
        assertEquals(2, service.findAll(NO.startsWith(p)).size());
        // Ascending sample number puts p+"a" before p+"b".
        assertEquals(a.getId(), service.findAll(NO.startsWith(p), NO.asc()).get(0).getId());
        // A descending page of size one holds only b, while the total still counts both samples.
        Page<Sample> page = service.findAll(NO.startsWith(p), new PageRequest(0, 1, Sort.Direction.DESC, "sampleNumber"));
        assertEquals(b.getId(), page.getContent().get(0).getId());
        assertEquals(2, page.getTotalElements());
        assertEquals(2, service.count(NO.startsWith(p)));
        login("b", "read_ChemicalStructure");
        // read_ChemicalStructure alone does not allow reading samples.
        try { service.getById(a.getId()); fail(); } catch (AccessDeniedException expected) { }
    }

    @Test
    public void searchesStructures() {
        login("a", ROLES);
        String x = newSmiles(), p = unique("S");
        Sample b = sample(p + "b", x);
        assertEquals(asList(b.getId()), service.findByChemicalStructure(x, StructureSearchType.EXACT));
        Sample a = sample(p + "a", b.getChemicalCompound());
        // the save evicted the cached search
        assertEquals(2, service.findByChemicalStructure(x, StructureSearchType.EXACT).size());
        // A substructure search with the exact structure matches both samples, sorted by
        // sampleNumber, so a comes first.
        assertEquals(asList(a.getId(), b.getId()), service.findByChemicalStructure(x, StructureSearchType.SUBSTRUCTURE, NO.startsWith(p), "sampleNumber"));
        service.findByChemicalStructure(x, StructureSearchType.EXACT, new PageRequest(0, 1), null, "sampleNumber");
        // served from the structure query cache, filled by the call above
        Page<Sample> page = service.findByChemicalStructure(x, StructureSearchType.EXACT, new PageRequest(0, 1), null, "sampleNumber", true);
        assertEquals(a.getId(), page.getContent().get(0).getId());
        assertEquals(2, page.getTotalElements());
        assertTrue(page.getContent().get(0).getContainers().isEmpty());
        // Similarity of at least 0.99 to the structure both samples share finds both.
        page = service.findBySimilarStructure(x, SimilarityType.TANIMOTO, 0.99, null, new PageRequest(0, 5), NO.startsWith(p), true);
        assertEquals(2, page.getTotalElements());
        assertTrue(page.getContent().get(1).getContainers().isEmpty());
    }

    @Test
    public void savesByRoleAndCreator() {
        login("a", "create_Sample", "save_ChemicalStructure");
        // The user lacks create_ChemicalCompound, which is needed because the sample brings a new
        // compound.
        try { sample(unique("P"), newSmiles()); fail("needs create_ChemicalCompound"); } catch (AccessDeniedException expected) { }
        login("a", ROLES);
        Sample s = sample(unique("P"), newSmiles());
        assertEquals("a", s.getCreatedBy());
        s.setAmount(2.0);
        // With update_created_Sample, only the creator may update. User b is refused, and user a,
        // who created s, is allowed.
        login("b", "update_created_Sample");
        try { service.save(s); fail("not the creator"); } catch (AccessDeniedException expected) { }
        login("a", "update_created_Sample", "read_Sample");
        service.save(s);
        assertEquals(2.0, service.getById(s.getId()).getAmount(), 0);
    }

    @Test
    public void refusesDuplicateSampleNumber() {
        login("a", ROLES);
        String n = unique("D");
        sample(n, newSmiles());
        try {
            // This sample has a different structure but the same number, so the save is refused
            // and the violation is reported under sampleNumber.
            sample(n, newSmiles());
            fail();
        } catch (UniqueConstraintViolationException ex) {
            assertEquals(singletonMap("sampleNumber", n), ex.getViolatedContraints());
        }
    }

    @Test
    public void deletes() {
        login("a", ROLES);
        Sample a = sample(unique("X"), newSmiles()), b = sample(unique("X"), a.getChemicalCompound());
        // Removes one sample by entity and the other by id; both rows are gone afterwards.
        service.delete(a);
        service.deleteById(b.getId());
        assertNull(service.getById(a.getId()));
        assertNull(service.getById(b.getId()));
    }

    /**
     * Builds one SDF record: a molfile from Indigo, or a non-molfile line when smiles is null.
     * Name and value pairs follow, taken from props two at a time, then $$$$.
     */
    static String record(String smiles, String... props) {
        String r = smiles == null ? "garbage\n" : new Indigo().loadMolecule(smiles).molfile() + "\n";
        for (int i = 0; i < props.length; i += 2) r += "> <" + props[i] + ">\n" + props[i + 1] + "\n\n";
        return r + "$$$$\n";
    }

    @Test
    public void importsSdf() {
        login("a", ROLES);
        String u = newSmiles(), o = newSmiles(), p = unique("I");
        PageRequest pr = new PageRequest(0, 5);
        // Before old is saved, no compound has structure o.
        assertEquals(0, compounds.findByChemicalStructure(o, StructureSearchType.EXACT, pr).getTotalElements());
        Sample old = sample(p + "3", o);
        // saving and importing samples with new compounds clear the compound search cache
        assertEquals(1, compounds.findByChemicalStructure(o, StructureSearchType.EXACT, pr).getTotalElements());
        assertEquals(0, compounds.findByChemicalStructure(u, StructureSearchType.EXACT, pr).getTotalElements());
        // Records p+"1" and p+"2" share the new structure u, and p+"2" gives AMOUNT as "high".
        // Record p+"3" targets the existing sample old, and p+"4" has no molecule.
        String sdf = record(u, "SAMPLE", p + "1") + record(u, "SAMPLE", p + "2", "AMOUNT", "high")
            + record(o, "SAMPLE", p + "3", "AMOUNT", "4")
            + record(null, "SAMPLE", p + "4");
        Map<String, String> fields = new HashMap<>();
        fields.put("SAMPLE", "sampleNumber");
        fields.put("AMOUNT", "amount");
        // Amount defaults to 1 for records without AMOUNT, and the value map turns "high" into
        // 5.0. SAMPLE is the key field, and true allows existing samples to be updated.
        EntityImportResult r = service.importSDF(new StringReader(sdf), fields, singletonMap("amount", "1"),
            singletonMap("amount", singletonMap("high", 5.0)), "SAMPLE", true);
        // The counts are two created, old updated, none unchanged and one error for the broken
        // record.
        assertEquals(asList(2, 1, 0, 1), asList(r.getCreatedCount(), r.getUpdatedCount(), r.getUnchangedCount(), r.getImportErrors().size()));
        assertEquals(1, compounds.findByChemicalStructure(u, StructureSearchType.EXACT, pr).getTotalElements());
        Sample one = service.findOne(NO.eq(p + "1")), two = service.findOne(NO.eq(p + "2"));
        assertEquals(1.0, one.getAmount(), 0);
        assertEquals(5.0, two.getAmount(), 0);
        // Both new samples share one compound, matched by their common structure.
        assertEquals(one.getChemicalCompound().getId(), two.getChemicalCompound().getId());
        assertEquals(4.0, service.getById(old.getId()).getAmount(), 0);
        // Without defaults or update, the three valid records count as unchanged and the broken
        // one still fails.
        r = service.importSDF(new StringReader(sdf), fields, null, null, "SAMPLE", false);
        assertEquals(asList(0, 0, 3, 1), asList(r.getCreatedCount(), r.getUpdatedCount(), r.getUnchangedCount(), r.getImportErrors().size()));
    }

    @Test
    public void exportsSdf() {
        login("a", ROLES);
        Sample s = sample(unique("E"), newSmiles());
        StringWriter out = new StringWriter();
        // Exports amount and sampleNumber for one sample. The reader finds sampleNumber as a data
        // field in the single record.
        service.exportSDF(asList(s.getId()), out, Collections.singleton("amount"), null, "sampleNumber");
        RawSdfReader reader = new RawSdfReader(new StringReader(out.toString()));
        SdfRecord record = reader.next();
        assertEquals(s.getSampleNumber(), record.getProperties().get("sampleNumber"));
        assertFalse(reader.hasNext());
    }
}
