// Stand-in for the host platform: the type of an entity (or of one of its entries) with its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;

public class MainEntityType {

    private final String name;
    private final MainEntityType parent;
    private final boolean open;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
    private final Map<String, MainEntityType> entries = new LinkedHashMap<>();

    public MainEntityType(String name) {
        this(name, null, false);
    }

    private MainEntityType(String name, MainEntityType parent, boolean open) {
        this.name = name;
        this.parent = parent;
        this.open = open;
    }

    /** A type nobody registered: it takes any property. */
    public static MainEntityType open(String name) {
        return new MainEntityType(name, null, true);
    }

    public MainEntityType addField(FieldProp field) {
        field.setParent(this);
        fields.put(field.getName(), field);
        return this;
    }

    /** Adds an entry (a collection of rows) and gives its type, to add the entry's fields to. */
    public MainEntityType addEntry(String entryName) {
        return entries.computeIfAbsent(entryName, n -> new MainEntityType(n, this, false));
    }

    public MainEntityType getEntryType(String entryName) {
        MainEntityType entryType = entries.get(entryName);
        return entryType != null ? entryType : new MainEntityType(entryName, this, true);
    }

    public boolean isOpen() {
        return open;
    }

    public boolean hasProperty(String propName) {
        return "id".equals(propName) || fields.containsKey(propName) || entries.containsKey(propName);
    }

    public String getName() {
        return name;
    }

    public MainEntityType getParent() {
        return parent;
    }

    /** Head and entry fields by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>(fields);
        entries.values().forEach(e -> all.putAll(e.getAllFields()));
        return all;
    }

    public IDataEntityProperty findProperty(String propName) {
        return getAllFields().get(propName);
    }
}
