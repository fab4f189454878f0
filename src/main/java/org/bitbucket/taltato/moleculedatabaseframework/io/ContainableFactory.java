package org.bitbucket.taltato.moleculedatabaseframework.io;

import java.text.ParseException;
import java.util.Map;

import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalCompoundFactory;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;

/**
 * Creates containables of one class for SD-file import.
 *
 * @param <T> the type of containable to create
 */
public class ContainableFactory<T extends Containable> {

    private final Class<T> containableClass;

    public ContainableFactory(Class<T> containableClass) {
        this.containableClass = containableClass;
    }

    /**
     * A new containable of the compound, with the mapped values (by property name) set on its
     * fields. recordProperties holds all of the record's properties, for subclasses that need more.
     */
    @SuppressWarnings("unchecked")
    public T createContainable(ChemicalCompound compound, Map<String, String> mappedProperties, Map<String, String> recordProperties)
            throws ParseException, IllegalAccessException, NoSuchFieldException, InstantiationException, NoSuchMethodException {
        T containable = containableClass.newInstance();
        containable.setChemicalCompound(compound);
        ChemicalCompoundFactory.setProperties(containable, mappedProperties);
        return containable;
    }
}
