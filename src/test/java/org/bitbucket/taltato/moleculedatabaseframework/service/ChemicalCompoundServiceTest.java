/*
 * Exercises the compound service through the example wiring: saves with permission and unique-CAS
 * checks, lookups with and without eager loading, predicate and structure searches, deletion, SDF
 * import, batch import, export and PNG rendering. Each test starts logged in as alice with all
 * ROLES; tests that check refusals switch user and call setUp to restore alice. CAS values and
 * name prefixes are random so queries see only this test's rows even in a database that already
 * holds data.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import static org.junit.Assert.*;

import com.epam.indigo.Indigo;
import com.mysema.query.types.Predicate;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.*;

import org.bitbucket.taltato.moleculedatabaseframework.DatabaseTest;
import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalFormatConverter;
import org.bitbucket.taltato.moleculedatabaseframework.entity.*;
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
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.AccessDeniedException;

public class ChemicalCompoundServiceTest extends DatabaseTest {
    @Autowired ChemicalCompoundService<ChemicalCompound> service;
    /**
     * Querydsl metamodel used to build predicates and orderings on compounds.
     */
    static final QChemicalCompound C = QChemicalCompound.chemicalCompound;
    static final String[] ROLES = {"read_ChemicalCompound", "import_ChemicalCompound", "export_ChemicalCompound",
            "delete_ChemicalCompound", "create_ChemicalCompound", "update_ChemicalCompound",
            "save_ChemicalStructure", "read_ChemicalStructure"};

    @Before
    public void setUp() {
        login("alice", ROLES);
    }

    static String mol(String smiles) {
        // Builds a molfile from SMILES with a fresh Indigo instance, for structures and SD records
        // alike.
        return new Indigo().loadMolecule(smiles).molfile();
    }

    /**
     * Makes an unsaved compound with a random CAS and one composition whose structure key is the
     * molfile's standard InChIKey.
     */
    ChemicalCompound compound(String name, String smiles) {
        ChemicalCompound c = new ChemicalCompound();
        c.setCas(unique("CAS"));
        c.setCompoundName(name);
        String mol = mol(smiles);
        c.addComposition(new ChemicalCompoundComposition(c,
                new ChemicalStructure(new ChemicalFormatConverter().toStandardInchikey(mol), mol), 100));
        return c;
    }

    static String sdf(String title, String molfile, String... fields) {
        // Replaces the molfile's first line with title and keeps everything from the first newline
        // on.
        StringBuilder sb = new StringBuilder(title).append(molfile.substring(molfile.indexOf('\n')));
        // fields alternates names and values; each pair becomes a bracketed header, a value line
        // and a blank line, and the terminator ends the record. An odd count throws on the missing
        // value.
        for (int i = 0; i < fields.length; i += 2) {
            sb.append("> <").append(fields[i]).append(">\n").append(fields[i + 1]).append("\n\n");
        }
        return sb.append("$$$$\n").toString();
    }

    @Test
    public void getsByIdCasAndIdsWithAndWithoutInit() {
        ChemicalCompound saved = service.save(compound("phenol", "Oc1ccccc1"));
        Long id = saved.getId();
        assertEquals("alice", saved.getCreatedBy());
        // The one-argument getById leaves compositions uninitialised; the boolean overloads below
        // are used to reach them.
        assertFalse(Hibernate.isInitialized(service.getById(id).getCompositions()));
        ChemicalCompound c = service.getById(id, true, false);
        assertEquals(1, c.getCompositions().size());
        ChemicalCompoundComposition comp = (ChemicalCompoundComposition) c.getCompositions().iterator().next();
        assertNotNull(comp.getChemicalStructure().getStructureKey());
        c = service.getByCas(saved.getCas(), false, true);
        comp = (ChemicalCompoundComposition) c.getCompositions().iterator().next();
        assertEquals(id, comp.getCompound().getId());
        assertEquals(id, service.getByCas(saved.getCas()).getId());
        assertEquals(1, service.getById(Arrays.asList(id)).size());
        assertEquals(1, service.getById(Arrays.asList(id), true, true).get(0).getCompositions().size());
        assertEquals(1, service.getCompositions(id).size());
    }

    @Test
    public void findsAndCounts() {
        String prefix = unique("F");
        ChemicalCompound a = service.save(compound(prefix + "a", "CCO"));
        ChemicalCompound b = service.save(compound(prefix + "b", "CCCO"));
        Predicate p = C.compoundName.startsWith(prefix);
        // Both names share a random prefix, so the predicate sees exactly these two compounds.
        assertEquals(new HashSet<>(Arrays.asList(a.getId(), b.getId())), new HashSet<>(service.getAllIds(p)));
        assertTrue(service.getAllIds(null).contains(a.getId()));
        assertEquals(b.getId(), service.findOne(C.cas.eq(b.getCas())).getId());
        assertEquals(1, service.findOne(C.cas.eq(b.getCas()), true, false).getCompositions().size());
        assertEquals(2, service.findAll(p).size());
        // Descending name order puts the compound named with b first.
        assertEquals(b.getId(), service.findAll(p, C.compoundName.desc()).get(0).getId());
        Page<ChemicalCompound> page = service.findAll(p, new PageRequest(0, 1));
        // The page holds one row while its total still counts both matches.
        assertEquals(2, page.getTotalElements());
        assertEquals(1, page.getContent().size());
        assertEquals(2, service.count(p));
    }

    @Test
    public void searchesStructuresAndSimilarity() {
        String prefix = unique("S");
        ChemicalCompound phenol = service.save(compound(prefix + "p", "Oc1ccccc1"));
        service.save(compound(prefix + "c", "OC1CCCCC1"));
        Predicate p = C.compoundName.startsWith(prefix);
        PageRequest pr = new PageRequest(0, 10);
        // Phenol has an aromatic ring and cyclohexanol is saturated, so only phenol matches the
        // benzene substructure.
        Page<ChemicalCompound> page = service.findByChemicalStructure("c1ccccc1", StructureSearchType.SUBSTRUCTURE, pr, p);
        assertEquals(1, page.getTotalElements());
        assertEquals(phenol.getId(), page.getContent().get(0).getId());
        // the same query again comes from the cache; the flag still loads the compositions
        page = service.findByChemicalStructure("c1ccccc1", StructureSearchType.SUBSTRUCTURE, pr, p, null, true, false);
        assertEquals(1, page.getContent().get(0).getCompositions().size());
        assertEquals(Arrays.asList(phenol.getId()),
                service.findByChemicalStructure("c1ccccc1", StructureSearchType.SUBSTRUCTURE, p, C.compoundName.asc()));
        // An EXACT search with phenol written differently still finds it; with no predicate other
        // rows may appear too.
        assertTrue(service.findByChemicalStructure("c1ccc(O)cc1", StructureSearchType.EXACT).contains(phenol.getId()));
        // Tanimoto from 0.9 to 1.0 within the prefix must match phenol alone.
        page = service.findBySimilarStructure("Oc1ccccc1", SimilarityType.TANIMOTO, 0.9, 1.0, pr, p);
        assertEquals(1, page.getTotalElements());
        assertEquals(phenol.getId(), page.getContent().get(0).getId());
    }

    @Test
    public void saveChecksPermissionAndUniqueCas() {
        // bob lacks create_ChemicalCompound, so saving a new compound is refused.
        login("bob", "read_ChemicalCompound", "save_ChemicalStructure");
        try {
            service.save(compound("x", "CC"));
            fail();
        } catch (AccessDeniedException expected) {
        }
        // Restores alice with every role.
        setUp();
        ChemicalCompound first = service.save(compound("x", "CC"));
        ChemicalCompound dup = compound("y", "CCC");
        dup.setCas(first.getCas());
        try {
            service.save(dup);
            fail();
        } catch (UniqueConstraintViolationException ex) {
            // The exception maps the violated field name cas to the duplicated value.
            assertEquals(first.getCas(), ex.getViolatedContraints().get("cas"));
        }
        ChemicalCompound loaded = service.getById(first.getId());
        loaded.setCompoundName("z");
        // bob may create but not update, and loaded has an id, so this save is an update and is
        // refused.
        login("bob", "read_ChemicalCompound", "create_ChemicalCompound", "save_ChemicalStructure");
        try {
            service.save(loaded);
            fail();
        } catch (AccessDeniedException expected) {
        }
        setUp();
        // As alice the update succeeds, and the new name is read back by CAS.
        service.save(loaded);
        assertEquals("z", service.getByCas(first.getCas()).getCompoundName());
    }

    @Test
    public void deletes() {
        ChemicalCompound a = service.save(compound("d", "CCN"));
        ChemicalCompound b = service.save(compound("d", "CCCN"));
        // Both deletion routes are covered; afterwards getById returns null rather than throwing.
        service.delete(service.getById(a.getId()));
        service.deleteById(b.getId());
        assertNull(service.getById(a.getId()));
        assertNull(service.getById(b.getId()));
    }

    @Test
    public void importsNewExistingAndInvalid() {
        String cas = unique("CAS");
        Map<String, String> mapping = new HashMap<>();
        mapping.put("CAS", "cas");
        mapping.put("D", "compoundDescription");
        // Maps the compoundDescription field's text high to 99.0, which is stored as 99.
        Map<String, Map<String, Double>> units = Collections.singletonMap("compoundDescription",
                Collections.singletonMap("high", 99.0));
        // The second record is not a molfile, so it counts as an import error while the first is
        // created.
        String sd = sdf("T1", mol("Oc1ccccc1"), "CAS", cas, "D", "high") + "garbage\n$$$$\n";
        EntityImportResult r = service.importSDF(new StringReader(sd), mapping, units, "run", false);
        assertEquals(1, r.getCreatedCount());
        assertEquals(1, r.getImportErrors().size());
        ChemicalCompound c = service.getByCas(cas);
        // With no mapped name field, the SD title becomes the compound name.
        assertEquals("T1", c.getCompoundName());
        assertEquals("99", c.getCompoundDescription());

        // The second record has no title and no CAS, yet it too counts as unchanged.
        sd = sdf("T2", mol("Oc1ccccc1"), "CAS", cas) + sdf("", mol("Oc1ccccc1"));
        // With the last argument false the existing compound is left as it is, so T2 does not
        // replace T1.
        r = service.importSDF(new StringReader(sd), mapping, false);
        assertEquals(2, r.getUnchangedCount());
        assertEquals("T1", service.getByCas(cas).getCompoundName());
        // With true the same record updates the name.
        r = service.importSDF(new StringReader(sdf("T2", mol("Oc1ccccc1"), "CAS", cas)), mapping, true);
        assertEquals(1, r.getUpdatedCount());
        assertEquals("T2", service.getByCas(cas).getCompoundName());
    }

    @Test
    public void batchImports() {
        String cas1 = unique("CAS"), cas2 = unique("CAS");
        String sd = sdf("B1", mol("CCOC"), "CAS", cas1) + sdf("B2", mol("CCOCC"), "CAS", cas2);
        Map<String, String> mapping = Collections.singletonMap("CAS", "cas");
        // Batch import with true creates both compounds; repeating it with false leaves both
        // unchanged.
        assertEquals(2, service.batchImportSDF(new StringReader(sd), mapping, null, "f.sdf", true).getCreatedCount());
        assertEquals("B2", service.getByCas(cas2).getCompoundName());
        assertEquals(2, service.batchImportSDF(new StringReader(sd), mapping, null, "f.sdf", false).getUnchangedCount());
    }

    @Test
    public void exportsSdf() {
        ChemicalCompound c = service.save(compound("exported", "Oc1ccccc1"));
        StringWriter out = new StringWriter();
        // One id yields one record whose title is the compound name and whose CAS is a property
        // named cas.
        service.exportSDF(Arrays.asList(c.getId()), out);
        RawSdfReader reader = new RawSdfReader(new StringReader(out.toString()));
        SdfRecord record = reader.next();
        assertEquals("exported", record.getMolfileName());
        assertEquals(c.getCas(), record.getProperties().get("cas"));
        assertFalse(reader.hasNext());
    }

    @Test
    public void rendersPng() {
        Long id = service.save(compound("r", "Oc1ccccc1")).getId();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.renderChemicalCompound(id, out, 200, 150, true, "c1ccccc1");
        byte[] png = out.toByteArray();
        // Only the format marker after the first byte is checked, not the image size.
        assertEquals("PNG", new String(png, 1, 3));
    }

    @Test(expected = AccessDeniedException.class)
    public void readNeedsReadRole() {
        Long id = service.save(compound("n", "C")).getId();
        // eve holds no read_ChemicalCompound, so getById throws AccessDeniedException.
        login("eve", "read_ChemicalStructure");
        service.getById(id);
    }
}
