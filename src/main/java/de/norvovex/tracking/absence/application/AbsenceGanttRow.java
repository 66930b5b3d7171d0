/*
 * Builds one Gantt row for an employee and absence type, labelled with the employee caption and
 * the localized type name. The row holds coloured bars for the employee's booked, applied-for and
 * denied absences within the display range, plus booked periods of the matching scheduled type.
 * reload throws away all bars and rebuilds them, and the constructor calls it once. For a special
 * vacation type, the periods of every special vacation type are merged into one set per status, so
 * the row shows all of them together.
 */
package de.norvovex.tracking.absence.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.Reloadable;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.gantt.row.SimpleGanttSubRow;
import de.norvovex.gantt.row.StandardMultiplexGanttRow;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.EmployeeDocument;

import java.awt.Color;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class AbsenceGanttRow extends StandardMultiplexGanttRow implements Reloadable {

    /**
     * Bar colours by status, assigned in the static block: booked green, applied-for yellow,
     * denied red, scheduled gray.
     */
    public final static Color ABSENCE_COLOR;
    public final static Color APPLIED_FOR_ABSENCE_COLOR;
    public final static Color DENIED_ABSENCE_COLOR;
    public final static Color SCHEDULED_ABSENCE_COLOR;

    private Employee employee;
    private WorkingTimeType absenceType;

    public AbsenceGanttRow( Employee owner, Date displayStart, Date displayEnd, Application application, WorkingTimeType absenceType ) {
        // The caption is the employee caption followed by the localized type in parentheses, and
        // it ends with a trailing space.
        super( owner.getId(), owner.getCaption( false ) + " (" + application.getCaption( "Value.Presence", absenceType.toString() ) + ") ", displayStart, displayEnd );
        this.employee = owner;
        this.absenceType = absenceType;
        // Called last because reload reads the employee and absenceType fields, which must already
        // be set.
        reload();
    }


    public void reload() {
        // Clearing first keeps repeated reloads from stacking duplicate bars on the row.
        clear();

        // Treats every pair of WorkingTime entries as equal; it is passed to each
        // createTimePeriods call in this method.
        Comparator allAreEqual = new AllAreEqualComparator();

        SortedSet timePeriods;

        // Absence
        Document empDoc = ((EmployeeDocument)employee).getDocument();
        Application application = empDoc.getApplication();
        if ( !WorkingTimeType.isSpecialVacation( absenceType ) ) {
            timePeriods = employee.findAbsences( getDisplayStart(), getDisplayEnd(), absenceType ).createTimePeriods( allAreEqual );
        } else {
            // A TreeSet without a comparator orders by TimePeriod's natural ordering, and a period
            // that compares equal to one already present is dropped. Overlapping results from
            // several special types can therefore collapse into one entry.
            timePeriods = new TreeSet();
            List<WorkingTimeType> specialVacations = WorkingTimeType.getAllSpecialVacations( application );
            for ( Iterator iterator = specialVacations.iterator(); iterator.hasNext(); ) {
                WorkingTimeType workingTimeType = (WorkingTimeType)iterator.next();
                SortedSet<TimePeriod> temp = employee.findAbsences( getDisplayStart(), getDisplayEnd(), workingTimeType ).createTimePeriods( allAreEqual );
                for ( TimePeriod timePeriod : temp ) {
                    timePeriods.add( timePeriod );
                }

            }
        }
        for ( Iterator i = timePeriods.iterator(); i.hasNext(); ) {
            TimePeriod p = (TimePeriod) i.next();
            // Each period becomes one sub row, running from its start day (second argument 0) to
            // its end day (second argument 1), in ABSENCE_COLOR.
            add( new SimpleGanttSubRow( new PersonDayTime( p.getStart().getTime(), 0 ), new PersonDayTime( p.getEnd().getTime(), 1 ), ABSENCE_COLOR ) );
        }

        // Applied for
        if ( !WorkingTimeType.isSpecialVacation( absenceType ) ) {
            // Same branching as the booked case, but queried with findAppliedForAbsences and drawn
            // in APPLIED_FOR_ABSENCE_COLOR.
            timePeriods = employee.findAppliedForAbsences( getDisplayStart(), getDisplayEnd(), absenceType ).createTimePeriods( allAreEqual );
        } else {
            List<WorkingTimeType> specialVacations = WorkingTimeType.getAllSpecialVacations( application );
            timePeriods = new TreeSet();
            for ( Iterator iterator = specialVacations.iterator(); iterator.hasNext(); ) {
                WorkingTimeType workingTimeType = (WorkingTimeType)iterator.next();
                SortedSet<TimePeriod> temp = employee.findAppliedForAbsences( getDisplayStart(), getDisplayEnd(), workingTimeType ).createTimePeriods( allAreEqual );
                for ( TimePeriod timePeriod : temp ) {
                    timePeriods.add( timePeriod );
                }
            }
        }
        for ( Iterator i = timePeriods.iterator(); i.hasNext(); ) {
            TimePeriod p = (TimePeriod) i.next();
            add( new SimpleGanttSubRow( new PersonDayTime( p.getStart().getTime(), 0 ), new PersonDayTime( p.getEnd().getTime(), 1 ), APPLIED_FOR_ABSENCE_COLOR ) );
        }

        // Denied
        if ( !WorkingTimeType.isSpecialVacation( absenceType ) ) {
            // Same branching again, queried with findDeniedAbsences and drawn in
            // DENIED_ABSENCE_COLOR.
            timePeriods = employee.findDeniedAbsences( getDisplayStart(), getDisplayEnd(), absenceType ).createTimePeriods( allAreEqual );
        } else {
            List<WorkingTimeType> specialVacations = WorkingTimeType.getAllSpecialVacations( application );
            timePeriods = new TreeSet();
            for ( Iterator iterator = specialVacations.iterator(); iterator.hasNext(); ) {
                WorkingTimeType workingTimeType = (WorkingTimeType)iterator.next();
                SortedSet<TimePeriod> temp = employee.findDeniedAbsences( getDisplayStart(), getDisplayEnd(), workingTimeType ).createTimePeriods( allAreEqual );
                for ( TimePeriod timePeriod : temp ) {
                    timePeriods.add( timePeriod );
                }
            }
        }
        for ( Iterator i = timePeriods.iterator(); i.hasNext(); ) {
            TimePeriod p = (TimePeriod) i.next();
            add( new SimpleGanttSubRow( new PersonDayTime( p.getStart().getTime(), 0 ), new PersonDayTime( p.getEnd().getTime(), 1 ), DENIED_ABSENCE_COLOR ) );
        }

        // Scheduled time account booking
        if (! WorkingTimeType.isSpecialVacation( absenceType ) ) {
            // Applies only to non-special types. When getScheduledType returns null, no gray bars
            // are added; otherwise the booked absences of the scheduled type are drawn.
            final WorkingTimeType scheduledType = WorkingTimeType.getScheduledType( absenceType );
            if (scheduledType != null) {
                timePeriods = employee.findAbsences( getDisplayStart(), getDisplayEnd(), scheduledType ).createTimePeriods( allAreEqual );

                for ( Iterator i = timePeriods.iterator(); i.hasNext(); ) {
                    TimePeriod p = (TimePeriod) i.next();
                    add( new SimpleGanttSubRow( new PersonDayTime( p.getStart().getTime(), 0 ), new PersonDayTime( p.getEnd().getTime(), 1 ), SCHEDULED_ABSENCE_COLOR ) );
                }
            }
        }
    }


    static {
        ABSENCE_COLOR = Color.GREEN;
        APPLIED_FOR_ABSENCE_COLOR = Color.YELLOW;
        DENIED_ABSENCE_COLOR = Color.RED;
        SCHEDULED_ABSENCE_COLOR = Color.GRAY;
    }

    /**
     * Inner class whose compare returns 0 for any two entries.
     */
    class AllAreEqualComparator implements Comparator<WorkingTime> {
        public int compare( WorkingTime o1, WorkingTime o2 ) {
            return 0;
        }
    }
}
