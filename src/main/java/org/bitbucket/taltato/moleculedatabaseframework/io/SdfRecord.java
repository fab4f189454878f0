package org.bitbucket.taltato.moleculedatabaseframework.io;

import java.math.BigDecimal;
import java.util.HashMap;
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

    /**
     * Values by property name for import: the defaults (by property name), overlaid with the
     * non-empty values of the SD fields that fields maps to property names; a value that
     * valueMappings lists for its property is replaced by that number.
     */
    public Map<String, String> mapProperties(Map<String, String> fields, Map<String, String> defaults,
            Map<String, Map<String, Double>> valueMappings) {
        Map<String, String> mapped = defaults == null ? new HashMap<String, String>() : new HashMap<>(defaults);
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                String value = properties.get(field.getKey());
                if (value != null && !value.trim().isEmpty()) {
                    mapped.put(field.getValue(), value.trim());
                }
            }
        }
        if (valueMappings != null) {
            for (Map.Entry<String, String> property : mapped.entrySet()) {
                Map<String, Double> valueMapping = valueMappings.get(property.getKey());
                Double number = valueMapping == null ? null : valueMapping.get(property.getValue());
                if (number != null) {
                    // without a trailing ".0", so that whole numbers also fit integer fields
                    property.setValue(BigDecimal.valueOf(number).stripTrailingZeros().toPlainString());
                }
            }
        }
        return mapped;
    }
}
