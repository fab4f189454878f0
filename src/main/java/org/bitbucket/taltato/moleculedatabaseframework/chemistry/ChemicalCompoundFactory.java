package org.bitbucket.taltato.moleculedatabaseframework.chemistry;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundComposition;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalStructure;
import org.bitbucket.taltato.moleculedatabaseframework.io.PropertyGetter;
import org.bitbucket.taltato.moleculedatabaseframework.io.SdfRecord;

/**
 * Creates compounds of one class from SD-file records: a new instance with the mapped properties
 * set on its fields, and one composition whose structure is the record's molfile keyed by its
 * standard InChIKey.
 *
 * @param <T> the type of compound to create
 */
public class ChemicalCompoundFactory<T extends ChemicalCompound> {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
    private static final double FULL_PERCENTAGE = 100.0;

    private final Class<T> compoundClass;
    private final ChemicalFormatConverter formatConverter = new ChemicalFormatConverter();

    public ChemicalCompoundFactory(Class<T> compoundClass) {
        this.compoundClass = compoundClass;
    }

    /**
     * @param percentages percentage of the composition by structure key; a missing key gives 100
     * @param mappedProperties values by compound property name
     */
    public T createChemicalCompound(SdfRecord sdfRecord, Map<String, Double> percentages, Map<String, String> mappedProperties)
            throws ParseException, IllegalAccessException, NoSuchFieldException, InstantiationException {
        String structureKey = formatConverter.toStandardInchikey(sdfRecord.getMolfile());
        T compound = compoundClass.newInstance();
        setProperties(compound, mappedProperties);
        Double percentage = percentages == null ? null : percentages.get(structureKey);
        ChemicalStructure structure = new ChemicalStructure(structureKey, sdfRecord.getMolfile());
        compound.addComposition(new ChemicalCompoundComposition(compound, structure, percentage == null ? FULL_PERCENTAGE : percentage));
        return compound;
    }

    /**
     * Sets each value, converted to its field's type, on the field of that name in the target's
     * class or a superclass. An empty value leaves the field untouched.
     */
    public static void setProperties(Object target, Map<String, String> properties)
            throws ParseException, IllegalAccessException, NoSuchFieldException {
        if (properties == null) {
            return;
        }
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            Field field = PropertyGetter.findField(target.getClass(), entry.getKey());
            field.setAccessible(true);
            field.set(target, convert(field.getType(), entry.getValue().trim()));
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Class<?> type, String value) throws ParseException {
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(value);
        } else if (type == Long.class || type == long.class) {
            return Long.valueOf(value);
        } else if (type == Double.class || type == double.class) {
            return Double.valueOf(value);
        } else if (type == Float.class || type == float.class) {
            return Float.valueOf(value);
        } else if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(value);
        } else if (type == BigDecimal.class) {
            return new BigDecimal(value);
        } else if (Date.class.isAssignableFrom(type)) {
            return parseDate(value);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value);
        }
        return value;
    }

    private static Date parseDate(String value) throws ParseException {
        ParseException failure = null;
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format).parse(value);
            } catch (ParseException ex) {
                failure = ex;
            }
        }
        throw failure;
    }
}
