package de.norvovex.pmkernel.model;

import com.infodesire.v20.util.DateList;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.Date;
import java.util.function.Predicate;

/**
 * Tells which days belong to a period of absences: the days of the absences themselves and the
 * days the employee does not work anyway (weekends, holidays), so an absence from Friday to Monday
 * makes one period.
 */
public class IncludeWorkingTimes implements Predicate<Date> {

    private Employee employee;
    private DateList<WorkingTime> absences;
    private ComputationCache computationCache;

    public IncludeWorkingTimes( Employee employee, DateList<WorkingTime> absences,
        ComputationCache computationCache ) {
        this.employee = employee;
        this.absences = absences;
        this.computationCache = computationCache;
    }

    public boolean test( Date date ) {
        return absences.get( date ) != null
            || employee.findPlannedWorkingTime( date, computationCache ) <= 0.0;
    }

}
