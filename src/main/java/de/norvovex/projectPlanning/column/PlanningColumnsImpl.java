package de.norvovex.projectPlanning.column;

import com.infodesire.v20.application.components.ServerComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's planning columns, by field. The standard installation adds no columns beyond the
 * fields the planning view knows itself, so it starts empty.
 */
public class PlanningColumnsImpl implements PlanningColumns, ServerComponent {

    private Map<String, PlanningColumn> columns = new HashMap<String, PlanningColumn>();

    public PlanningColumn get( String field ) {
        return columns.get( field );
    }

    /**
     * The columns come from no configuration, so there is nothing to read again.
     */
    public void reload() {
    }

}
