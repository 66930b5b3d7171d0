/*
 * Declares the table model the time tracker works against. createTemplates loads table definitions
 * from an application value list. After that, callers can ask which tables handle an item of a
 * given type, read table attributes, visibility and time-mode priority, look up item types, and
 * hold a Colorization.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.ValueList;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface TimeTrackerModel {


    public void createTemplates(Application app, ValueList allTables);

    public Set getAllDefinedTypes();
    public void addName(Application app, String name, TTType type);
    public List findTables(TTType type, String name);
    public String getTableAttribute(String tableName, String attribute);
    public Collection getTemplates();
    public boolean isTableVisible(String tableName);
    public Integer getPriorityForTimeMode(String tableName, byte mode);


    public Colorization getColorization();
    public TTType getType(String name);

    public void setColorization(Colorization colorization);

}
