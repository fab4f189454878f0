/*
 * Runs the container repository's structure and similarity searches over the shared fixture from
 * StructureSearchTest, each query in its own transaction via tx. Expected ids are picked from the
 * containers list by compound index, and ordering checks rely on ids rising in storage order. One
 * test builds the implementation directly so searches take the match-function path without
 * Spring's proxy.
 */
package org.bitbucket.taltato.moleculedatabaseframework.repository;

import static org.bitbucket.taltato.moleculedatabaseframework.structuresearch.StructureSearchType.*;
import static org.junit.Assert.*;

import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;
import com.mysema.query.types.path.PathBuilder;

import java.util.*;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundContainer;
import org.bitbucket.taltato.moleculedatabaseframework.structuresearch.SimilarityType;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.*;

public class CompoundContainerRepositoryTest extends StructureSearchTest {
    @Autowired CompoundContainerRepository<ChemicalCompoundContainer> repo;
    PathBuilder<ChemicalCompoundContainer> path = new PathBuilder<>(ChemicalCompoundContainer.class, "container");
    /**
     * Barcodes were stored as prefix plus a random suffix, so this keeps rows from other runs out
     * of results and counts.
     */
    Predicate mine = path.getString("barcode").startsWith(prefix);
    OrderSpecifier<Long> byId = path.getNumber("id", Long.class).asc();

    @Test
    public void searchesPageSortedWithUnpagedTotal() {
        // Four containers hold a benzene ring (phenol, toluene, acid, mixture); page 1 of size 3
        // by id skips the first three and leaves only the mixture, while the total still counts
        // all four.
        Page<ChemicalCompoundContainer> page = tx(() -> repo.findByChemicalStructure("c1ccccc1", SUBSTRUCTURE,
                new PageRequest(1, 3, Sort.Direction.ASC, "id"), mine, null, path));
        assertEquals(4, page.getTotalElements());
        assertEquals(pick(containers, MIX), idsOf(page));
    }

    @Test
    public void searchesIdsByEachType() {
        assertEquals(pick(containers, TOLUENE, MIX),
                tx(() -> repo.findByChemicalStructure("Cc1ccccc1", EXACT, mine, null, path, byId)));
        assertEquals(pick(containers, PHENOL, MIX),
                tx(() -> repo.findByChemicalStructure("[OH]c", SMARTS, mine, null, path, byId)));
        assertEquals(pick(containers, ETHANOL), tx(() -> repo.findByChemicalStructure("= C2 H6 O", FORMULA, mine, null, path)));
        // A null predicate searches every container in the table, so only membership of this run's
        // ids is checked.
        List<Long> all = tx(() -> repo.findByChemicalStructure("CCO", EXACT, null, null, path));
        assertTrue(has(all, containers, ETHANOL, ACID));
    }

    /** Spring-less; countDifferenceTH 0 makes the bingo.match* functions run. */
    @Test
    public void searchesWithMatchFunctions() {
        CompoundContainerRepositoryImpl<ChemicalCompoundContainer> plain =
                new CompoundContainerRepositoryImpl<>(em, caches);
        plain.setCountDifferenceTH(0);
        // Restricts by the fixture's container ids instead of the barcode prefix.
        Predicate ids = path.getNumber("id", Long.class).in(containers);
        assertEquals(pick(containers, ETHANOL, ACID),
                tx(() -> plain.findByChemicalStructure("CCO", SUBSTRUCTURE, ids, null, path, byId)));
        assertEquals(pick(containers, ACID), tx(() -> plain.findByChemicalStructure("C(=O)[OH]", SMARTS, ids, null, path)));
        assertEquals(pick(containers, TOLUENE, MIX), idsOf(tx(() -> plain.findByChemicalStructure("= C7 H8", FORMULA,
                new PageRequest(0, 5, Sort.Direction.ASC, "id"), ids, null, path))));
    }

    @Test
    public void searchesSimilarByEachType() {
        for (SimilarityType type : SimilarityType.values()) {
            List<Long> ids = tx(() -> repo.findBySimilarStructure("Cc1ccccc1", type, 0.95, null, mine, path, byId));
            // Results are ordered by id, so a first entry of toluene means toluene matched and
            // phenol, stored before it, did not.
            assertEquals(pick(containers, TOLUENE), ids.subList(0, 1));
            Page<ChemicalCompoundContainer> page = tx(() -> repo.findBySimilarStructure("Cc1ccccc1", type, 0.3, 0.55,
                    new PageRequest(0, 10), mine, path));
            // The 0.3 to 0.55 band must take in phenol and leave out ethanol.
            assertTrue(has(idsOf(page), containers, PHENOL, ETHANOL));
        }
    }

    @Test
    public void findsIds() {
        assertEquals(new HashSet<>(containers), new HashSet<>(tx(() -> repo.findAll(mine, path))));
    }

    @Test
    public void rejectsMissingArguments() {
        // Each call lacks one required argument: the query structure, then the search type.
        assertRejected(() -> repo.findBySimilarStructure(null, SimilarityType.EUCLID, 0.5, 1.0, mine, path),
                () -> repo.findByChemicalStructure("C", null, new PageRequest(0, 1), mine, null, path));
    }
}
