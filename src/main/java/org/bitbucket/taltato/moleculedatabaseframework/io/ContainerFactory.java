package org.bitbucket.taltato.moleculedatabaseframework.io;

import java.text.ParseException;
import java.util.Map;

import org.bitbucket.taltato.moleculedatabaseframework.chemistry.ChemicalCompoundFactory;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundContainer;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;

/**
 * Creates containers of one class for SD-file import.
 *
 * @param <T> the type of container to create
 */
public class ContainerFactory<T extends ChemicalCompoundContainer> {

    private final Class<T> containerClass;

    public ContainerFactory(Class<T> containerClass) {
        this.containerClass = containerClass;
    }

    /**
     * A new container holding the containable (and listed in its containers), with the mapped
     * values (by property name) set on its fields. recordProperties holds all of the record's
     * properties, for subclasses that need more.
     */
    @SuppressWarnings("unchecked")
    public T createContainer(Containable containable, Map<String, String> mappedProperties, Map<String, String> recordProperties)
            throws ParseException, IllegalAccessException, NoSuchFieldException, InstantiationException, NoSuchMethodException {
        T container = containerClass.newInstance();
        container.setContainable(containable);
        containable.addChemicalCompoundContainer(container);
        ChemicalCompoundFactory.setProperties(container, mappedProperties);
        return container;
    }
}
