/*
 * Runs the sample repository's structure and similarity searches over the shared fixture, limited
 * to this run's samples by a sample-number prefix, and checks paging, sorting, distinct rows and
 * result caching. Expected ids come from pick over the samples list by compound index, each query
 * in its own transaction. One test constructs the implementation directly so searches use the
 * match-function path.
 */
package org.bitbucket.taltato.moleculedatabaseframework.repository;

import static org.bitbucket.taltato.moleculedatabaseframework.structuresearch.StructureSearchType.*;
import static org.junit.Assert.*;

import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;
import com.mysema.query.types.path.PathBuilder;

import java.util.*;

import org.bitbucket.taltato.moleculedatabaseframework.example.Sample;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.SimilarityType;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.*;

public class ContainableRepositoryTest extends StructureSearchTest {
    @Autowired ContainableRepository<Sample> repo;
    PathBuilder<Sample> path = new PathBuilder<>(Sample.class, "sample");
    Predicate mine = path.getString("sampleNumber").startsWith(prefix);
    OrderSpecifier<Long> byId = path.getNumber("id", Long.class).asc();

    @Test
    public void searchesPageDistinctSortedWithUnpagedTotal() {
        // Id descending over the four benzene-ring samples gives mixture, acid, toluene on page 0
        // of size 3; the total of 4 ignores paging, and the mixture, with two matching structures,
        // appears once.
        Page<Sample> page = tx(() -> repo.findByChemicalStructure("c1ccccc1", SUBSTRUCTURE,
                new PageRequest(0, 3, Sort.Direction.DESC, "id"), mine, null, path));
        assertEquals(4, page.getTotalElements());
        assertEquals(pick(samples, MIX, ACID, TOLUENE), idsOf(page));
    }

    @Test
    public void searchesIdsByEachTypeAndCaches() {
        List<Long> exact = tx(() -> repo.findByChemicalStructure("Cc1ccccc1", EXACT, mine, null, path, byId));
        assertEquals(pick(samples, TOLUENE, MIX), exact);
        // assertSame requires the repeated query to return the very list object from the first
        // call, so it must come from the cache rather than a new search.
        assertSame(exact, tx(() -> repo.findByChemicalStructure("Cc1ccccc1", EXACT, mine, null, path, byId)));
        assertEquals(pick(samples, TOLUENE, ETHANOL, MIX),
                tx(() -> repo.findByChemicalStructure("[CH3]", SMARTS, mine, null, path, byId)));
        assertEquals(pick(samples, TOLUENE, MIX),
                tx(() -> repo.findByChemicalStructure("= C7 H8", FORMULA, mine, null, path, byId)));
        // without a predicate
        List<Long> ids = tx(() -> repo.findByChemicalStructure("CCO", SUBSTRUCTURE, null, null, path));
        // Without a predicate every sample in the table is searched, so only presence of one id
        // and absence of another is checked.
        assertTrue(has(ids, samples, ACID, TOLUENE));
        List<Long> page = idsOf(tx(() -> repo.findByChemicalStructure("= C7 H8", FORMULA,
                new PageRequest(0, 1000), null, null, path)));
        assertTrue(has(page, samples, TOLUENE, PHENOL));
    }

    /** Spring-less; countDifferenceTH 0 makes the bingo.match* functions run. */
    @Test
    public void searchesWithMatchFunctions() {
        ContainableRepositoryImpl<Sample> plain = new ContainableRepositoryImpl<>(em, caches);
        plain.setCountDifferenceTH(0);
        assertEquals(pick(samples, PHENOL, TOLUENE, ACID, MIX),
                tx(() -> plain.findByChemicalStructure("c1ccccc1", SUBSTRUCTURE, mine, "", path, byId)));
        assertEquals(pick(samples, ETHANOL), tx(() -> plain.findByChemicalStructure("[CH2][OH]", SMARTS, mine, null, path)));
        assertEquals(pick(samples, ETHANOL),
                idsOf(tx(() -> plain.findByChemicalStructure("= C2 H6 O", FORMULA, new PageRequest(0, 9), mine, null, path))));
    }

    @Test
    public void searchesSimilarByEachType() {
        for (SimilarityType type : SimilarityType.values()) {
            // The 0.3 to 0.55 band must take in phenol and leave out toluene itself.
            List<Long> ids = tx(() -> repo.findBySimilarStructure("Cc1ccccc1", type, 0.3, 0.55, mine, path));
            assertTrue(has(ids, samples, PHENOL, TOLUENE));
            Page<Sample> page = tx(() -> repo.findBySimilarStructure("Cc1ccccc1", type, 0.95, null,
                    new PageRequest(0, 10, Sort.Direction.ASC, "id"), mine, path));
            // Sorted by id, a first entry of toluene shows it matched at 0.95 while phenol, stored
            // earlier, did not.
            assertEquals(pick(samples, TOLUENE), idsOf(page).subList(0, 1));
            // The mixture, which contains toluene, must also reach 0.95.
            assertTrue(has(idsOf(page), samples, MIX, PHENOL));
        }
    }

    @Test
    public void findsIds() {
        assertEquals(new HashSet<>(samples), new HashSet<>(tx(() -> repo.findAll(mine, path))));
    }

    @Test
    public void rejectsMissingArguments() {
        // Rejected calls: a null page request for the paged search and a null lower similarity
        // bound.
        assertRejected(() -> repo.findByChemicalStructure("C", EXACT, null, mine, null, path),
                () -> repo.findBySimilarStructure("C", SimilarityType.TANIMOTO, null, 1.0, mine, path));
    }
}
