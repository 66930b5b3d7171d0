package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.CompoundComparable;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.range.Range;
import com.infodesire.v20.util.range.Ranges;
import com.infodesire.v20.util.range.SimpleRange;
import com.infodesire.v20.util.range.SimpleRanges;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.JobStatus;
import de.norvovex.pmkernel.PrognosedJobEnd;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectTiming;
import de.norvovex.pmkernel.ProjectPlanning;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.TimeTracking;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.data.JobData;
import de.norvovex.pmkernel.info.JobEndDeviations;
import de.norvovex.pmkernel.info.PrognosedJobEndImpl;
import de.norvovex.pmkernel.info.ProgressImpl;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.pmkernel.util.TimeTrackingUtils;
import de.norvovex.projectPlanning.util.ProjectPlanningUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

public abstract class JobModel extends JobData implements Container {

    @Override
    public void notifyAdd( EntityList list, int index, Entity entity ) {
    }

    @Override
    public void notifyRemove( EntityList list, int index, Entity entity ) {
    }

    @Override
    public boolean isClosed () {
        // A job counts as closed exactly when a closing date is set.
        return getClosed () != null;
    }

    /**
     * Überprüft ein bereits existierendes Projekt auf Gültigkeit.
     * 
     * @return <code>null</code> wenn gültig, sonst Fehlerbeschreibung
     */
    @Override
    public DocumentValidity checkValid() {
        return null;
    }

    /**
     * Gibt die restliche Zeit in Stunden zurück bis der Job zu 100 % geschlossen
     * ist.
     * 
     * @param timeTrackingCache
     *                           Cache zur Beschleunigung
     */
    @Override
    public double findRemainingTime( Date date,
            TimeTrackingCache timeTrackingCache ) {
        // Never negative, because findProgress clamps the remaining time at 0.
        return findProgress( date, timeTrackingCache ).getTimeToCompletion();
    }

    /** 
     * Gibt die absolute Priorität dieses Jobs zurück. Da auch die Priorität des
     * Projektes berücksichtigt werden muss, setzt sich die absolute Priorität
     * aus zwei Elementen zusammen: Der Projekt-Priorität und der Priorität des
     * Jobs selbst.
     */
    @Override
    public CompoundComparable getAbsolutePriority() {
        // The project priority ranks first and the job priority second. Without a project, the job
        // priority fills both places, so the compound always has two elements.
        Comparable jobPriority = getPriority();
        Project project = getProject();
        Comparable projectPriority;
        if( project != null )
            projectPriority = project.getPriority();
        else
            projectPriority = jobPriority;

        return new SimpleCompoundComparable( projectPriority, jobPriority );
    }

    /** 
     * Gibt die gesamte für Projektplanung eingetragene Zeit in Stunden zurück. 
     */
    @Override
    public double getPlannedTime() {
        return getProjectPlannings().getPlannedTime();
    }

    /**
     * Setzt die gesamte für Projektplanung eingetragene Zeit in Stunden. Wenn
     * bereits Planungswerte vorhanden sind, werden diese proportional
     * unverändert gelassen. Allerdings werden max. alle Planungen bis maximal
     * zur vollen eingetragenen Arbeitszeit erhöht. Planungen werden nie
     * entfernt.
     */
    @Override
    public void setPlannedTime( double time ) {
        getProjectPlannings().setPlannedTime( time );
    }

    /**
     * Gibt die für den angebebenen Zeitraum eingetragenen Planungszeiten in
     * Stunden zurück. Dabei wird nur Pausenzeit abgezogen, wenn der Job am
     * Anfang oder am Ende jeweils unvollständig belegt ist. Eine Mittagspause
     * wird also nicht abgezogen.
     * 
     * @param start
     *                      Startzeitpunkt inkl.
     * @param end
     *                      Endzeitpunkt exkl.
     */
    @Override
    public double getPlannedTime( PersonDayTime start, PersonDayTime end,
            ComputationCache computationCache, boolean considerAbsences ) {
        return getProjectPlannings().getPlannedTime( start, end, computationCache, considerAbsences );
    }

    /**
     * Gibt die für den angebebenen Zeitraum eingetragenen Planungszeiten in
     * Stunden zurück. Das Ergebnis ist die Summe aller einzelnen Planungszeiten,
     * unabhängig davon, ob sie sich am Rand oder in der Mitte befinden.
     * 
     * @param start
     *                    Startzeitpunkt inkl.
     * @param end
     *                    Endzeitpunkt exkl.
     */
    @Override
    public double getPlannedTime( Date start, Date end,
            ComputationCache computationCache, boolean considerAbsences ) {
        return getProjectPlannings().getPlannedTime( start, end, computationCache, considerAbsences );
    }

    /**
     * Setzt wieviel Zeit in den angebebenen Zeitraum für die Planung eingetragen
     * werden soll. Dabei wird nur Pausenzeit abgezogen, wenn der Job am Anfang
     * oder am Ende jeweils unvollständig belegt ist. Eine Mittagspause wird also
     * nicht abgezogen.
     * 
     * @param start
     *                      Startzeitpunkt inkl.
     * @param end
     *                      Endzeitpunkt exkl.
     * @param time
     *                      Zu planende Zeit in Stunden
     */
    @Override
    public void setPlannedTime( PersonDayTime start, PersonDayTime end,
            double time, ComputationCache computationCache, boolean considerAbsences ) {
        getProjectPlannings().setPlannedTime( start, end, time, computationCache, considerAbsences );
    }

    @Override
    public Ranges<PersonDayTime> getBreaks() {
        Ranges<PersonDayTime> breaks = new SimpleRanges();

        SortedSet plannings = getProjectPlannings().getPlannings();
        Iterator i = plannings.iterator();
        while( i.hasNext() ) {
            ProjectPlanning planning = (ProjectPlanning)i.next();
            breaks.add( new SimpleRange( planning.getStart(), true, planning
                    .getEnd(), true ) );
        }

        // With no plannings, the job's whole start to end span counts as occupied. If nothing is
        // estimated either, that span itself is returned and no gaps are computed.
        if( breaks.size() == 0 ) {
            breaks.add( new SimpleRange( getStartTimepoint(), true,
                    getEndTimepoint(), true ) );

            if( getEstimatedTime() == 0.0 )
                return breaks;
        }

        // Lücken zwischen den geplanten Zeiträumen
        breaks = breaks.invert();

        Ranges<PersonDayTime> result = new SimpleRanges();

        for( Range<PersonDayTime> range : breaks ) {
            PersonDayTime breakStart = range.getLowValue();
            PersonDayTime breakEnd = range.getHighValue();
            // Zero-length gaps, as between directly adjacent plannings, are dropped.
            if( !breakStart.equals( breakEnd ) ) {
                breakStart = ProjectPlanningUtils.normalizeStart( breakStart );
                breakEnd = ProjectPlanningUtils.normalizeEnd( breakEnd );
                result.add( new SimpleRange( breakStart, true, breakEnd, true ) );
            }
        }

        return result;
    }

    /**
     * Gibt die bisher insgesamt eingetragene Arbeitszeit in Stunden zurück.
     */
    @Override
    public double findTrackedTime() {
        return getActualTime();
    }

    @Override
    public double findTrackedTime( Date start, Date end, TimeTrackingCache cache ) {
        // Only a bounded query sums individual trackings. Without either bound, the stored actual
        // time stands for the full total.
        if( start != null || end != null ) {
            // NO_CACHE is a sentinel compared by identity, and in that case the cache is neither
            // read nor filled.
            if( cache != TimeTrackingCache.NO_CACHE ) {
                Double cached = cache.getTrackedTime( this );
                if( cached != null )
                    return cached.doubleValue();
            }

            double trackedTime = TimeTrackingUtils.sumTime( findTimeTrackings( start, end ) );

            if( cache != TimeTrackingCache.NO_CACHE )
                cache.putTrackedTime( this, trackedTime );

            return trackedTime;
        }
        
        return getActualTime();
    }

    /**
     * Ermittelt das Verhältnis der verbleibenden Arbeitszeit zur bis zum
     * geplanten Ende verfügbaren Arbeitszeit des Mitarbeiters.
     * 
     * @param computationCache
     *                        Cache zur Geschwindigkeitsoptimierung
     * @param considerAbsences
     *                        Entscheidet, ob Abwesenheiten von der nächsten Arbeitszeit abgezogen werden sollen.
     * @return Faktor
     */
    @Override
    public double findTrackingForecastFactor( Date date,
            TimeAccountingSystem timeAccountingSystem,
            ComputationCache computationCache, boolean considerAbsences,
            TimeTrackingCache timeTrackingCache) {
        
        return findTrackingForecastFactor( date, timeAccountingSystem, computationCache, considerAbsences, timeTrackingCache, true );
    }
    
    /**
     * Ermittelt das Verhältnis der verbleibenden Arbeitszeit zur bis zum
     * geplanten Ende verfügbaren Arbeitszeit des Mitarbeiters.
     * 
     * @param computationCache
     *                        Cache zur Geschwindigkeitsoptimierung
     * @param considerAbsences
     *                        Entscheidet, ob Abwesenheiten von der nächsten Arbeitszeit abgezogen werden sollen.
     * @param usePrognozedHoliday
     *                        Entscheidet, ob für jeden Tag, an dem aufgrund der Ressourcenverteilung
     *                        an diesem Job gearbeitet werden muss, Urlaub vollständig aus der verfügbaren
     *                        Arbeitszeit entfernt werden soll.
     * @return Faktor
     */
    public double findTrackingForecastFactor( Date date,
            TimeAccountingSystem timeAccountingSystem,
            ComputationCache computationCache, boolean considerAbsences,
            TimeTrackingCache timeTrackingCache, boolean usePrognozedHoliday ) {
        Project project = getProject();

        double remainingTime = findRemainingTime( date, timeTrackingCache );

        // Never computes before the job's planned begin. If the planned end already lies before
        // that date, the available time runs to the top project's planned end instead. Without a
        // project or top project, no working times are found and the factor becomes 0.
        date = DateUtils.getMax( date, getBeginDatePlanning() );
        Date jobEndDate = getEndDatePlanning();

        DateList<Double> plannedWorkingTimes = new DateList<Double>();

        if( jobEndDate.before( date ) ) {
            if( project != null ) {
                Project topProject = project.getTopProject();
                if( topProject != null ) {
                    plannedWorkingTimes = getEmployee().findPlannedWorkingTimes( date, topProject
                            .getProjectEndDatePlanning(), computationCache );
                }
            }
        } else {
            plannedWorkingTimes = getEmployee().findPlannedWorkingTimes( date, jobEndDate,
                    computationCache );
        }

        double plannedTime = CollectionUtils.sumDouble( plannedWorkingTimes
                .values() );

        if( considerAbsences ) {
            Employee employee = getEmployee();

            // Abwesenheiten ermitteln
            DateList<WorkingTime> absences = computationCache
                    .getAbsences( employee );
            if( absences == null ) {
                absences = employee.findAbsences( date, getEndDatePlanning() );
                computationCache.putAbsences( employee, absences );
            }

            // Sicherstellen, dass unser Berechnungszeitraum in der Auswahl der
            // Abwesenheiten vorhanden ist (da man nicht weiß, ob dieselbe Auswahl
            // noch von woanders verwendet wird, ggf. Neuermittlung)
            Date start = DateUtils.getMin( date, absences.getStart() );
            Date end = DateUtils.getMax( getEndDatePlanning(), absences.getEnd() );
            if( !absences.includes( date, getEndDatePlanning() ) ) {
                absences = employee.findAbsences( start, end );
                computationCache.putAbsences( employee, absences );
            }

            // Ggf. an unseren Berechnungszeitraum zurechtschneiden
            if( !date.equals( absences.getStart() )
                    || !getEndDatePlanning().equals( absences.getEnd() ) )
                absences = absences.getAll( date, getEndDatePlanning() );

            for( WorkingTime workingTime : absences.values() )
                plannedTime -= workingTime.getDuration();

            // Holiday is subtracted only for days with positive planned working time, so free days
            // cost nothing.
            if( usePrognozedHoliday )
            for( Map.Entry<Date,Double> entry : plannedWorkingTimes.entrySet() ) {
                Double time = entry.getValue();
                Date day = entry.getKey();
                if( time != null && time.doubleValue() > 0.0 && usePrognozedHoliday ) {
                    double dailyHoliday = employee.findDailyHoliday( day, timeAccountingSystem, computationCache );
                    plannedTime -= dailyHoliday;
                }
            }
        }

        // A zero or negative available time returns 0, which avoids a division by zero or a
        // negative factor. Example: 30 h remaining and 60 h available give 0.5.
        if( plannedTime <= 0 )
            return 0;

        return remainingTime / plannedTime;
    }

    /**
     * A job waits on what its process waits on.
     */
    @Override
    public int findNumberOfWaitingMilestones( Map cache ) {
        return getProcess().findNumberOfWaitingMilestones( cache );
    }

    /**
     * A job is linked through its process: the dependencies of the process.
     */
    @Override
    public EntityList<ProjectTiming> getIncomingTimings() {
        return getProcess().getIncomingTimings();
    }

    /**
     * A job is linked through its process: the dependencies of the process.
     */
    @Override
    public EntityList<ProjectTiming> getOutgoingTimings() {
        return getProcess().getOutgoingTimings();
    }

    @Override
    public JobStatus getStatus( Date date ) {
        JobStatus result = JobStatus.PLANNED;

        if( isClosed() ) {
            // A job closed on exactly its planned end date still counts as finished on time. Only
            // a later closing date counts as late.
            if( getClosed().after( getEndDatePlanning() ) ) {
                result = JobStatus.FINISHED_LATE;
            } else {
                result = JobStatus.FINISHED;
            }
        } else // nicht geschlossen
        if( getActualTime() > 0 ) { // bereits Zeit eingetragen
            // The planned end date itself is not late, and only dates after it are.
            if( !date.after( getEndDatePlanning() ) ) {
                result = JobStatus.IN_PROCESS;
            } else {
                result = JobStatus.IN_PROCESS_LATE;
            }
        } else
        // keine Zeit eingetragen
        if( !date.after( getEndDatePlanning() ) ) {
            result = JobStatus.PLANNED;
        } else {
            result = JobStatus.PLANNED_LATE;
        }
        return result;
    }

    @Override
    public Progress findProgress( Date date, TimeTrackingCache timeTrackingCache ) {

        // 1. Fall: Mindestens eine Schätzung vorhanden
        // 2. Fall: Noch keine Schätzung vorhanden

        TimeTracking lastEstimation = findLastEstimation( date, timeTrackingCache );

        double timeToCompletion = 0;
        double state = 0.0;

        if( lastEstimation != null ) {// Grundlage für Rechnungen ist letzte
                                          // Schätzung. Mit 1. Fall fortfahren.
            Double trackedAfterLastEstimation = null;
            if( timeTrackingCache != TimeTrackingCache.NO_CACHE )
                trackedAfterLastEstimation = timeTrackingCache.getTimeAfterLastEstimation( this );
            
            double tracked = 0.0;
            if( trackedAfterLastEstimation == null ) {
                // Wieviel Zeit ist nach letzter Schätzung angefallen?
                DateTime dayAfter = new DateTime( lastEstimation.getDate() );
                dayAfter.add( java.util.Calendar.DAY_OF_MONTH, 1 );
                EntityList timeTrackings = findTimeTrackings( dayAfter.getTime(),
                        date );
                tracked = TimeTrackingUtils.sumTime( timeTrackings );
                if( timeTrackingCache != TimeTrackingCache.NO_CACHE )
                    timeTrackingCache.putTimeAfterLastEstimation( this, tracked );
            } else { // Cache
                tracked = trackedAfterLastEstimation.doubleValue ();
            }

            timeToCompletion = lastEstimation.getEstimatedRemainingTime( timeTrackingCache )
                    - tracked;
            // The stored state is used only if the estimation falls on the requested date and
            // carries a state. It is stored as a percentage, so 40 becomes 0.4. Otherwise the
            // state is derived from the remaining time.
            if( lastEstimation.getDate().compareTo( date ) == 0
                    && lastEstimation.getHasState() )
                state = lastEstimation.getState() / 100.0;
            else
                state = JobUtils.calculateStateFromTimeToCompletion( this, date,
                        timeToCompletion, timeTrackingCache );
        } else {// 2. Fall: Keine Schätzung vorhanden -> gesamte Zeit rechnet!
            
            Double tracked = null;
            if( timeTrackingCache != TimeTrackingCache.NO_CACHE )
                tracked = timeTrackingCache.getTrackedTime( this );
            
            if( tracked == null ) {
                EntityList timeTrackings = findTimeTrackings( null, date );
                tracked = new Double( TimeTrackingUtils.sumTime( timeTrackings ) );
                timeTrackingCache.putTrackedTime( this, tracked );
            }

            // Without any estimation, the whole estimated time minus everything tracked up to the
            // date is left.
            timeToCompletion = getEstimatedTime() - tracked;

            state = JobUtils.calculateStateFromTimeToCompletion( this, date,
                    timeToCompletion, timeTrackingCache );
        }

        // Tracking more than was estimated would give a negative remaining time, so it is clamped
        // to 0.
        if( timeToCompletion < 0 )
            timeToCompletion = 0;

        return new ProgressImpl( new Double( state ), new Double(
                timeToCompletion ) );
    }

    @Override
    public PrognosedJobEnd findPrognosedJobEnd( Date date,
            TimeTrackingCache timeTrackingCache ) {
        PrognosedJobEnd prognosedJobEnd = new PrognosedJobEndImpl();

        Date closed = getClosed();
        // A closed job reports its closing date as both the earliest and the planned end.
        if( closed != null ) {
            prognosedJobEnd.setEarliestJobEnd( closed );
            prognosedJobEnd.setPlannedJobEnd( closed );
            return prognosedJobEnd;
        }

        Progress progress = findProgress( date, timeTrackingCache );

        double timeToCompletion = progress.getTimeToCompletion();

        Employee employee = getEmployee();

        Calendar calendar = employee.getCalendar();
        double rest = timeToCompletion;
        DateTime stepDate = new DateTime();

        // Walks the calendar day by day from today until the remaining hours are used up. Example:
        // 20 h remaining at 8 h per day leaves 12, then 4, then -4, so the earliest end is today
        // plus two days.
        while( rest > 0 ) {
            double workTimeOnDay = calendar.findPlannedWorkingTime( stepDate
                    .getTime() );
            rest -= workTimeOnDay;
            if( rest > 0 )
                stepDate.add( java.util.Calendar.DAY_OF_MONTH, 1 );
        }

        prognosedJobEnd.setEarliestJobEnd( stepDate.getTime() );

        // Plan-Fertigstellung ermitteln
        Date jobBegin = getBeginDatePlanning();

        double workingHoursDay = calendar.getWorkingHoursDay();
        // Falls back to 8 hours so the division into workdays never divides by zero or a negative
        // value.
        if( workingHoursDay <= 0 )
            workingHoursDay = 8;

        double workTimeSpent;

            Date now = new DateTime().getTime();
            DateList dateList = calendar.findPlannedWorkingTimes( jobBegin, now );
            // Planned hours from job begin to now, expressed in workdays. Example: 40 h at 8 h per
            // day gives 5 days.
            workTimeSpent = dateList.sum( jobBegin, now ) / workingHoursDay;

            double trackedTime = findTrackedTime();
            double dailyProgress = 0;
            if( trackedTime > 0 ) {
                if( workTimeSpent > 0 ) {
                    // Example: 20 h tracked over 5 days gives 4 h per day. With 10 h remaining
                    // that is 2.5 days, which rounds up to 3.
                    dailyProgress = trackedTime / workTimeSpent; // Durchschnittliche Zeit pro Arbeitstag
                    double prognosedFutureTime = timeToCompletion / dailyProgress;
                    int addDays = new Value( prognosedFutureTime ).intValue();
                    if( prognosedFutureTime - addDays > 0 )
                        addDays++;
                    DateTime end = new DateTime();
                    end.add( java.util.Calendar.DAY_OF_MONTH, addDays );
                    prognosedJobEnd.setPlannedJobEnd( end.getTime() );                    

                } else {
                    prognosedJobEnd.setPlannedJobEnd( prognosedJobEnd.getEarliestJobEnd() );
                }
                
            } else {
                // With nothing tracked yet, the planned end is moved back by one day for each day
                // since job begin that had planned working time.
                int workDaysPassed = 0;

                for( Object value : dateList.values() ) {
                    Number plannedTime = (Number)value;
                    if( plannedTime != null && plannedTime.doubleValue() > 0 )
                        workDaysPassed++;
                }

                DateTime jobEnd = new DateTime( getEndDatePlanning() );
                jobEnd.add( java.util.Calendar.DAY_OF_MONTH, workDaysPassed );
                prognosedJobEnd.setPlannedJobEnd( jobEnd.getTime() );            
            }

        return prognosedJobEnd;
    }

    @Override
    public JobEndDeviations findJobEndDeviations( Date date,
            TimeTrackingCache timeTrackingCache ) {
        JobEndDeviations result = new JobEndDeviations();

        PrognosedJobEnd ends = findPrognosedJobEnd( date, timeTrackingCache );

        Date earliestJobEnd = ends.getEarliestJobEnd();
        Date plannedJobEnd = ends.getPlannedJobEnd();

        Date jobBegin = getBeginDatePlanning();
        Date jobEnd = getEndDatePlanning();

        long jobSpan = jobEnd.getTime() - jobBegin.getTime();

        long earliestSpan = earliestJobEnd.getTime() - jobBegin.getTime();
        long plannedSpan = plannedJobEnd.getTime() - jobBegin.getTime();
        double earliestDeviation = 1.0;
        double plannedDeviation = 1.0;

        // Deviations are only computed for a positive planned span, which avoids dividing by zero.
        // Example: 10 planned days with the earliest end after 12 days gives 120 %.
        if( jobSpan > 0 ) {
            earliestDeviation = 1.0 * earliestSpan / (1.0 * jobSpan);
            plannedDeviation = 1.0 * plannedSpan / (1.0 * jobSpan);
        }

        result.setEarliestDeviation( earliestDeviation * 100.0 );
        result.setPlannedDeviation( plannedDeviation * 100.0 );
        result.setEarliestEnd( earliestJobEnd );
        result.setPlannedEnd( plannedJobEnd );

        return result;
    }

    @Override
    public Range<PersonDayTime> getMaxPlanningPeriod() {
        Range<PersonDayTime> maxPlanningPeriod = getProjectPlannings()
                .getMaxPlanningPeriod();
        // Without any plannings, the job's own start and end timepoints are the widest period.
        if( maxPlanningPeriod == null )
            maxPlanningPeriod = new SimpleRange( getStartTimepoint(), true,
                    getEndTimepoint(), true );
        return maxPlanningPeriod;
    }

}
