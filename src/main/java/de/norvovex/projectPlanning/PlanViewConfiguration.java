package de.norvovex.projectPlanning;

import java.util.List;

/**
 * The settings of the project planning view: its columns and how rows, times and timings show.
 */
public interface PlanViewConfiguration {

    List<PlanViewColumn> getColumns();

    byte getDetailLevel();

    void setDetailLevel( byte detailLevel );

    /**
     * The order new timings get, e.g. "EndStart".
     */
    String getOrder();

    void setOrder( String order );

    int getNewEntityRowsCount();

    void setNewEntityRows( int newEntityRows );

    byte getDurationFormat();

    void setDurationFormat( byte durationFormat );

    /**
     * 0 shows the Gantt part, 1 the time planning.
     */
    byte getViewMode();

    void setViewMode( byte viewMode );

    /**
     * True for one row per job, false for one row per process.
     */
    boolean getJobMode();

    void setJobMode( boolean jobMode );

    TimingEditMode getTimingEditMode();

    TimingColorMode getTimingColorMode();

    boolean getSortDescriptive();

    void setSortDescriptive( boolean sortDescriptive );

}
