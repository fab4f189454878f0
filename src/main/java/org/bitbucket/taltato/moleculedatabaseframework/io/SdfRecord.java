package org.bitbucket.taltato.moleculedatabaseframework.io;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * One SD-file record: the molfile, its title line and the data properties in file order.
 */
@Data
public class SdfRecord {

    private String molfileName;
    private String molfile;
    private final Map<String, String> properties = new LinkedHashMap<>();

    public void addProperty(String name, String value) {
        properties.put(name, value);
    }
}
