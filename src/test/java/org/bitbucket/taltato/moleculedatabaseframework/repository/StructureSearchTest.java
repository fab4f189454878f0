/*
 * Stores one sample and one container per SMILES entry in a single transaction and keeps their ids
 * in static lists indexed by the compound constants, for the repository search tests. The static
 * lists make storage happen once per JVM across subclasses and test methods; the two
 * structure-query caches are then cleared. Helpers run jobs in transactions, select ids and check
 * argument rejection.
 */
package org.bitbucket.taltato.moleculedatabaseframework.repository;

import static org.junit.Assert.*;

import java.util.*;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.bitbucket.taltato.moleculedatabaseframework.DatabaseTest;
import org.bitbucket.taltato.moleculedatabaseframework.entity.*;
import org.bitbucket.taltato.moleculedatabaseframework.example.Sample;
import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.data.domain.Page;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** A sample and a container of each compound (the last a mixture), stored once. */
public abstract class StructureSearchTest extends DatabaseTest {
    /**
     * The last entry holds two space-separated SMILES, which store splits into a two-part mixture.
     */
    static final String[] SMILES = {"Oc1ccccc1", "Cc1ccccc1", "CCO", "OC(=O)c1ccccc1", "Oc1ccccc1 Cc1ccccc1"};
    /**
     * Indexes into SMILES and, since store appends in the same order, into samples and containers.
     */
    static final int PHENOL = 0, TOLUENE = 1, ETHANOL = 2, ACID = 3, MIX = 4;
    /**
     * Computed once when the class loads, so every subclass and test shares one prefix.
     */
    static final String prefix = unique("S");
    static List<Long> samples = new ArrayList<>(), containers = new ArrayList<>();

    @Autowired PlatformTransactionManager txManager;
    @Autowired CacheManager caches;
    @PersistenceContext EntityManager em;

    <R> R tx(Supplier<R> job) {
        // Runs the job inside a transaction from the injected manager with default settings and
        // returns its result.
        return new TransactionTemplate(txManager).execute(status -> job.get());
    }

    @Before
    public void store() {
        // A non-empty list means an earlier test already stored the fixture; static lists outlive
        // test instances.
        if (!samples.isEmpty()) {
            return;
        }
        tx(() -> {
            for (String smiles : SMILES) {
                ChemicalCompound<Sample> compound = new ChemicalCompound<>();
                for (String part : smiles.split(" ")) {
                    // Each part becomes its own persisted structure with a random key, linked to
                    // the compound with 100.0.
                    ChemicalStructure structure = new ChemicalStructure(unique("K"), part);
                    em.persist(structure);
                    compound.addComposition(new ChemicalCompoundComposition(compound, structure, 100.0));
                }
                Sample sample = new Sample(compound);
                // Sample numbers are prefix plus position, for example prefix followed by 0 for
                // phenol, which the subclasses' prefix predicate matches.
                sample.setSampleNumber(prefix + samples.size());
                em.persist(sample);
                ChemicalCompoundContainer<Sample> container = new ChemicalCompoundContainer<>();
                container.setBarcode(unique(prefix));
                container.setContainable(sample);
                em.persist(container);
                samples.add(sample.getId());
                containers.add(container.getId());
            }
            return null;
        });
        // as after a change of structures
        caches.getCache("containableStructureQuery").clear();
        caches.getCache("containerStructureQuery").clear();
    }

    static List<Long> pick(List<Long> ids, int... which) {
        // Maps compound indexes to stored ids: pick(samples, PHENOL, MIX) gives the first and
        // fifth sample ids in that order.
        return Arrays.stream(which).mapToObj(ids::get).collect(Collectors.toList());
    }

    static boolean has(List<Long> ids, List<Long> all, int in, int out) {
        // True when the id at index in is present and the id at index out is absent.
        return ids.contains(all.get(in)) && !ids.contains(all.get(out));
    }

    static List<Long> idsOf(Page<? extends BaseEntity> page) {
        return page.getContent().stream().map(BaseEntity::getId).collect(Collectors.toList());
    }

    /** The repository proxy wraps the IllegalArgumentException. */
    void assertRejected(Runnable... calls) {
        for (Runnable call : calls) {
            try {
                tx(() -> { call.run(); return null; });
                fail();
            } catch (InvalidDataAccessApiUsageException e) {
                assertTrue(e.getCause() instanceof IllegalArgumentException);
            }
        }
    }
}
