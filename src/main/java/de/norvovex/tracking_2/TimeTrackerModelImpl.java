/*
 * Builds an in-memory model of time-tracking tables from table documents and answers which tables
 * may handle an item of a given type. createTemplates turns each table document into a
 * TableTemplate plus include and exclude rules in one IncludeExclude, then adds a hidden Shadow_
 * twin for each table. findTables evaluates the rules per template and caches the result, so all
 * tables should be loaded before the first lookup.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.CompoundKey;
import com.infodesire.v20.util.IncludeExclude;
import com.infodesire.v20.util.SimpleCompoundKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimeTrackerModelImpl
implements TimeTrackerModel, TimeTrackerConstants
{

    /**
     * Keyed by table name, including the generated Shadow_ names; getTemplates exposes the live
     * values view of this map.
     */
    private Map templates = new HashMap();

    private Map allNames = new HashMap();
    private IncludeExclude allowDeny = new IncludeExclude();
    private Set allDefinedTypes = new HashSet();
    /**
     * Memoizes findTables by (type, item). No method here clears it, so tables or rules added
     * after a lookup do not show up in later results for the same key.
     */
    private Map tablesCache = new HashMap();

    private Colorization colorization;




    public TimeTrackerModelImpl() {
    }



    private TableTemplate getTemplate(String tableName) {
        return (TableTemplate)templates.get(tableName);
    }


    public String getTableAttribute(String tableName, String attribute) {
        TableTemplate template = (TableTemplate)templates.get(tableName);
        if (template == null) {
            return null;
        } else {
            return template.get(attribute);
        }
    }


    public boolean isTableVisible(String tableName) {
        String visible = getTableAttribute(tableName, "Visible");
        // A table is visible unless its Visible attribute is exactly "0". An unknown table, or one
        // without the attribute, counts as visible, and so does a value such as "false".
        return visible == null || !visible.equals("0");
    }


    public Integer getPriorityForTimeMode(String tableName, byte mode) {
        TableTemplate template = (TableTemplate) templates.get(tableName);

        if (template == null) {
            return new Integer(0);
        }

        return template.getPriorityForTimeMode(mode);
    }



    public Collection getTemplates() {
        return templates.values();
    }


    /**
     * debug
     *
     */
    public String toString() {
        return "TimeTrackerModel: " + templates;
    }


    private void allowDeny(boolean allow,
                           String tableName, TTType type, String item) {

        // "*" and TTType.ANY act as wildcards
        Object tableKey = tableName.equals("*") ? IncludeExclude.ANY : tableName;
        // The comparison is by reference, so only the TTType.ANY constant itself becomes a
        // wildcard.
        Object typeKey  = type == TTType.ANY ? IncludeExclude.ANY : type;
        Object itemKey  = item.equals("*") ? IncludeExclude.ANY : item;

        CompoundKey allowDenyKey = new SimpleCompoundKey(
                                                tableKey,
                                                typeKey,
                                                itemKey
        );

        if (allow) {
            allowDeny.include(allowDenyKey);
        } else {
            allowDeny.exclude(allowDenyKey);
        }

        // Wildcard rules register no type, so getAllDefinedTypes holds only types named explicitly
        // in some rule, whether that rule allows or denies.
        if (type != TTType.ANY) {
            allDefinedTypes.add(type);
        }
    }

    public List findTables(TTType type, String item) {

        CompoundKey key = new SimpleCompoundKey(type, item);
        List result = (List) tablesCache.get(key);

        if (result == null) {

            result = new ArrayList();

            Iterator i = templates.values().iterator();
            while (i.hasNext()) {
                TableTemplate template = (TableTemplate) i.next();
                // Adds the table name, not the template, for each table whose rules admit this
                // type and item.
                if (handles(template.getName(), type, item)) {
                    result.add(template.getName());
                }
            }

            tablesCache.put(key, result);
        }

        return result;

    }

    private boolean handles(String tableName, TTType type, String item) {
        return allowDeny.evaluate(new SimpleCompoundKey(  tableName,
                                                            type,
                                                            item));
    }

    public void createTemplates(Application app, ValueList allTables) {

        for (int i = 0; i < allTables.size(); i++) {
            DocumentLink tableLink = allTables.get(i).documentLinkValue();
            if (tableLink != null) {
                tableLink.setAccessControl(false);

                Document tableDoc = tableLink.getDocument();
                try {
                    createTemplate(tableDoc);
                } catch (ClassNotFoundException ex) {
                    app.log(ex, "Problem in table definition: " +
                                           tableDoc.debug());
                }
            }
        }


        // Iterates over a copy of the names because the loop adds Shadow_ entries to templates,
        // which would break iteration over the live key set.
        Set templateNames = new HashSet(templates.keySet());

        Iterator i = templateNames.iterator();
        while (i.hasNext()) {
            String tableName = (String) i.next();
            // For a table named Jobs, this allows CUSTOM item Existence_Jobs on Jobs and on
            // Shadow_Jobs and allows Hidden_Jobs only on Shadow_Jobs. It also registers both names
            // as CUSTOM and marks Shadow_Jobs invisible.
            allowDeny(true, tableName, TTType.CUSTOM,
                                        "Existence_" + tableName);
            TableTemplate template = new TableTemplate("Shadow_" + tableName);
            templates.put("Shadow_" + tableName, template);
            allowDeny(true, "Shadow_" + tableName, TTType.CUSTOM,
                             "Existence_" + tableName);
            allowDeny(true, "Shadow_" + tableName, TTType.CUSTOM,
                             "Hidden_" + tableName);

            addName(app, "Existence_" + tableName, TTType.CUSTOM);
            addName(app, "Hidden_" + tableName, TTType.CUSTOM);

            getTemplate("Shadow_" + tableName).set("Visible", "0");
        }
    }


    private void createTemplate(Document tableDoc)
    throws ClassNotFoundException {

        // The table is registered before its attributes are read. A later table document with the
        // same Name replaces this template, while the rules from both remain.
        String tableName = tableDoc.stringValue("Name");
        TableTemplate template = new TableTemplate(tableName);
        templates.put(tableName, template);

        // add specs/additional attributes

        for (int i = 0; i < tableDoc.size(); i++) {
            String attribute = tableDoc.getName(i);
            if (  attribute.equals("Name")
               || attribute.equals("Elements")) {
                continue;
            }

            String value = tableDoc.stringValue(i);
            if (value != null) {
                getTemplate(tableName).set(attribute, value);
            }
        }

        ValueList elements = tableDoc.collectionValue("Elements");
        for (int i = 0; i < elements.size(); i++) {
            DocumentLink elementLink = elements.get(i).documentLinkValue();
            if (elementLink != null) {
                elementLink.setAccessControl(false);

                Document element = elementLink.getDocument();

                boolean allow = element.booleanValue("Allow");
                TTType type = TTType.forName(element.stringValue("Type"));
                String item = element.stringValue("Item");

                // Each element yields one allow or deny rule, added identically for the table and
                // its Shadow_ twin so both admit the same items.
                allowDeny(allow, tableName, type, item);
                allowDeny(allow, "Shadow_" + tableName, type, item);
            }
        }
    }

    public void addName(Application app, String name, TTType type) {
        TTType storedType = (TTType) allNames.get(name);
        // A name seen for the first time, or seen again with the same type, is accepted silently.
        // A conflicting type is logged, and in every case the new type overwrites the stored one.
        if (storedType == null || storedType == type) {
        } else {
            app.log(new Exception("TimeTracker: item \"" + name + "\" of type \"" + type + "\" is also of type \"" + storedType + "\""));
        }
        allNames.put(name, type);
    }





    public TTType getType(String name) {

        if (name == null) {
            return null;
        }

        return (TTType) allNames.get(name);
    }




    /**
     * Returns a set of all types of items for which at least one table is defined.
     *
     * @return All types that have tables.
     */
    public Set getAllDefinedTypes() {
        return allDefinedTypes;
    }



    public Colorization getColorization() {
        return colorization;
    }

    public void setColorization(Colorization colorization) {
        this.colorization = colorization;
    }
}
