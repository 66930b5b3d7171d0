/*
 * Gantt image built from a dialog model and a list of absence rows, using the application's local
 * time. addRows puts each row on the chart, and reload rebuilds the bars of every row in the list.
 * Both loops cast each element to AbsenceGanttRow, so the list must hold only that type.
 */
package de.norvovex.tracking.absence.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.util.BaseIOException;

import de.norvovex.gantt.dialog.GanttDialogModel;
import de.norvovex.gantt.dialog.impl.AbstractGanttImage;

import java.util.Iterator;
import java.util.List;

public class AbsenceImage extends AbstractGanttImage {

    private List rows;


    public AbsenceImage( Application application, GanttDialogModel ganttDialogModel, List rows ) throws BaseIOException {
        super( application, ganttDialogModel, application.getLocalTime() );
        this.rows = rows;
    }


    public void reload() {
        for ( Iterator i = rows.iterator(); i.hasNext(); ) {
            AbsenceGanttRow row = (AbsenceGanttRow) i.next();
            row.reload();
        }
    }


    protected String getFileNamePrefix() {
        return "absences";
    }


    protected void addRows() {
        for ( Iterator i = rows.iterator(); i.hasNext(); ) {
            AbsenceGanttRow row = (AbsenceGanttRow) i.next();
            getGanttChart().add( row );
        }
    }


}
