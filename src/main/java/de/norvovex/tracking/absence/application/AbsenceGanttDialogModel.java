/*
 * Gantt dialog model over a fixed list of absence rows for one employee. The chart's lower bound
 * is the start date passed at construction, and its upper bound is the latest end day found among
 * the rows. When view data is committed, the base class runs first and the resulting display range
 * is then pushed into every row, so the list must hold only AbsenceGanttRow objects. Removing an
 * absence is delegated directly to the employee.
 */
package de.norvovex.tracking.absence.application;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.ComparableUtils;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.gantt.dialog.impl.DocumentBasedGanttDialogModel;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTimeType;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AbsenceGanttDialogModel extends DocumentBasedGanttDialogModel {
	
    private List rows;
    private Date start;
    private Employee employee;


    public AbsenceGanttDialogModel( Document document, GanttConfiguration defaults, List rows, Date start, Employee employee ) {
        super( document, defaults );
        this.rows = rows;
        this.start = start;
        this.employee = employee;
    }


    /**
     * Walks every row and folds each end day into a running maximum with ComparableUtils.getMax; a
     * row without an end contributes null. The maximum starts at null, so an empty list returns
     * null.
     */
    public Date getMaxEnd() {
        Date max = null;
        Iterator i = rows.iterator();
        while( i.hasNext() ) {
        	AbsenceGanttRow ganttRow = (AbsenceGanttRow) i.next();
            PersonDayTime rowEnd = ganttRow.getEnd();
            max = (Date) ComparableUtils.getMax( max, rowEnd == null ? null : rowEnd.getDay() );
        }
        return max;
    }


    public Date getMinStart() {
        return start;
    }


    public void save() throws BaseException {
    }


    public void removeAbsence( Date start, Date end, WorkingTimeType absenceType ) throws ApplicationException, DatastoreException {
        employee.removeAbsence( start, end, absenceType );
    }


    @Override
    public void commitViewData() {
        // Runs before the loop so that each row receives getStart() and getEnd() as they stand
        // after the base class commit.
        super.commitViewData();

        // Propagate view data to rows
        Iterator i = rows.iterator();
        while( i.hasNext() ) {
        	AbsenceGanttRow row = (AbsenceGanttRow) i.next();
            row.setDisplayStart( getStart() );
            row.setDisplayEnd( getEnd() );
        }
    }


}
