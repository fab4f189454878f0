package org.bitbucket.taltato.moleculedatabaseframework;

import static org.junit.Assert.*;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalStructure;
import org.bitbucket.taltato.moleculedatabaseframework.service.ChemicalStructureService;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class WiringSmokeTest extends DatabaseTest {
    @Autowired ChemicalStructureService<ChemicalStructure> service;

    @Test
    public void saves() {
        login("alice", "save_ChemicalStructure", "read_ChemicalStructure");
        ChemicalStructure s = service.save(new ChemicalStructure(unique("K"), "c1ccccc1"));
        assertNotNull(s.getId());
        assertEquals("alice", s.getCreatedBy());
    }
}
