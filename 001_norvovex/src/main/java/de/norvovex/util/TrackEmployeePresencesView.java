/*
 * Builds an editable grid with one cell per employee and day, where whole- and half-day absences
 * such as vacation, sickness and flexible time are entered into each employee's time tracker. The
 * constructor reads configuration, gathers the employees and the date range, then calls install,
 * which lays out the grid and uses the isDay* tests to preselect cells from tracker data.
 * applyData, with isNext and the set* methods, turns the chosen cell values, including start/End
 * runs, back into tracker presences. Trackers are cached per employee link; Preview applies to the
 * cache only, Save also persists, and Reload drops it.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTConfig;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.TimeTrackerConstants;

import java.awt.event.ActionEvent;
import java.util.Hashtable;

/**
 * Each cell is a document field named Data_<employee index>_<row>, where row 2 is the begin date.
 * These field names are the only link between what install shows and what applyData writes, so
 * both must keep the same naming and row numbering.
 */
public class TrackEmployeePresencesView extends BasicView implements TimeTrackerConstants {

    
    /**
     * Holds Values whose documentLinkValue is an employee link, in column order. Only the
     * constructor and addUnit add to it, so index i means the same employee in install, applyData
     * and the Save loop.
     */
    protected Collection employees;
    /**
     * Inclusive first and last day of the grid. Every day loop runs while day.compare(end) <= 0,
     * so a Monday-to-Sunday range gives seven rows.
     */
    protected DateTime begin, end;

    /**
     * Cache of one TimeTrackerBase per employee DocumentLink, filled lazily by getTimeTracker.
     * Edits made by applyData live only in these cached trackers until the Save action calls save
     * on them; Reload replaces the table, so the next lookups build fresh trackers.
     */
    private java.util.Hashtable timeTracker;

    /**
     * Set only when the customization key is present and true. It enables the HalfVacation branch
     * in install and makes setVacation replace an existing vacation of at most half the estimated
     * working time with a full one.
     */
    private boolean allowHalfVacation;
    /**
     * Same rule as allowHalfVacation, applied to sickness in install and in setSickness.
     */
    private boolean allowHalfSickness;
    /**
     * Gates only the HalfSpareTimeCompensation branch in install; setSpareTimeCompensation does
     * not read it.
     */
    private boolean allowHalfSpareTimeCompensation;
    /**
     * This flag and the next two are set when the Presence collection contains the matching value.
     * Each one gates both the preselection branch in install and whether its type can make an
     * empty day editable.
     */
    private boolean allowSpecialVacation;
    private boolean allowFurtherEducation;
    private boolean allowSpareTimeCompensation;
    /**
     * Set only by the ShowRepresentative customization. It adds a row with one representative
     * select box per employee and makes applyData write the chosen representative back to each
     * employee document.
     */
    private boolean withRepresentative = false;
    /**
     * Number of employees after which install inserts another pair of weekday and date columns. It
     * must be positive, because install computes i % employeesBetweenDateColumns.
     */
    private int employeesBetweenDateColumns;
    

    /**
     * Expects the document to carry Begin and End dates and at least one of Employees, Employee or
     * Units that resolves to an employee. Configuration is read before install runs because the
     * layout and the cell branches depend on the flags set here.
     */
    public TrackEmployeePresencesView ( Document document ) throws Exception {

        super ( document.getApplication() );
        
        setProperty ( "Name", new Value (
            application.getCaption ( "TrackEmployeePresencesView",
                                      "TrackEmployeePresencesView" ) ) );
        setProperty ( "Caption", new Value (
            application.getCaption ( "TrackEmployeePresencesView",
                                      "TrackEmployeePresencesView" ) ) );
        redisplay();

        // Created before the first getTimeTracker call further down in this constructor, which
        // already fills it.
        timeTracker = new java.util.Hashtable();
        
        Projectile projectile = ( Projectile ) application.getData ( "Projectile" );
        Document config = projectile.getCustomization ( "Projectile" );
        Document configRepresentative = projectile.getCustomization (
            "TrackEmployeePresenceView" );
        // presences decides which optional types this view supports. trackingOptions is the
        // TrackPresence collection that install assigns as the Collection property of every data
        // cell, so a value added to it here becomes a choice in each select box.
        Collection presences = application.getCollectionManager().getCollection (
            "Presence" );
        Collection trackingOptions = application.getCollectionManager()
            .getCollection ( "TrackPresence" );
        
        // Each optional type is added to TrackPresence only when it is absent, so opening the view
        // again does not produce duplicate choices.
        if ( presences.contains ( new Value ( "FurtherEducation" ) ) ) {
            
            allowFurtherEducation = true;
            
            if ( ! ( trackingOptions.contains ( new Value ( "FurtherEducation" ) ) ) ) {
                
                trackingOptions.add ( new Value ( "FurtherEducation" ) );
            }
        }
        else {
            
            allowFurtherEducation = false;
        }
        
        if ( presences.contains ( new Value ( "SpecialVacation" ) ) ) {
            
            allowSpecialVacation = true;
            
            if ( ! ( trackingOptions.contains ( new Value ( "SpecialVacation" ) ) ) ) {
                
                trackingOptions.add ( new Value ( "SpecialVacation" ) );
            }
        }
        else {
            
            allowSpecialVacation = false;
        }
        
        if ( presences.contains ( new Value ( "SpareTimeCompensation" ) ) ) {
            
            allowSpareTimeCompensation = true;
            
            if ( ! ( trackingOptions.contains ( new Value (
                "SpareTimeCompensation" ) ) ) ) {
                
                trackingOptions.add ( new Value ( "SpareTimeCompensation" ) );
            }
        }
        else {
            
            allowSpareTimeCompensation = false;
        }
        
        // The half-day options depend on the Projectile customization rather than the Presence
        // collection. A missing customization document, a missing key or a false value leaves the
        // option off.
        if ( ( config != null ) &&
            ( config.hasValue ( "TrackEmployeePresences_AddHalfVacation" ) ) &&
            ( config.booleanValue ( "TrackEmployeePresences_AddHalfVacation" ) )
        ) {
            
            allowHalfVacation = true;
            
            if ( ! ( trackingOptions.contains ( new Value ( "HalfVacation" ) ) ) ) {
                
                trackingOptions.add ( new Value ( "HalfVacation" ) );
            }
        }
        else {
            
            allowHalfVacation = false;
        }
        
        if ( ( config != null ) &&
            ( config.hasValue ( "TrackEmployeePresences_AddHalfSickness" ) ) &&
            ( config.booleanValue ( "TrackEmployeePresences_AddHalfSickness" ) )
        ) {
            
            allowHalfSickness = true;
            
            if ( ! ( trackingOptions.contains ( new Value ( "HalfSickness" ) ) ) ) {
                
                trackingOptions.add ( new Value ( "HalfSickness" ) );
            }
        }
        else {
            
            allowHalfSickness = false;
        }
        
        if ( ( config != null ) &&
            ( config.hasValue (
                "TrackEmployeePresences_AddHalfSpareTimeCompensation" ) ) &&
            ( config.booleanValue (
                "TrackEmployeePresences_AddHalfSpareTimeCompensation" ) )
        ) {
            
            allowHalfSpareTimeCompensation = true;
            
            if ( ! ( trackingOptions.contains ( new Value (
                "HalfSpareTimeCompensation" ) ) ) ) {
                
                trackingOptions.add ( new Value ( "HalfSpareTimeCompensation" ) );
            }
        }
        else {
            
            allowHalfSpareTimeCompensation = false;
        }
        
        // The default of 6 is overwritten whenever the customization has the key; the configured
        // value is not range-checked here.
        employeesBetweenDateColumns = 6;
        
        if ( ( config != null ) &&
            ( config.hasValue (
                "TrackEmployeePresences_EmployeesBetweenDateColumns" ) ) ) {
            
            employeesBetweenDateColumns = config.intValue (
                "TrackEmployeePresences_EmployeesBetweenDateColumns" );
        }
        
        if ( ( configRepresentative != null ) &&
            ( configRepresentative.hasValue ( "ShowRepresentative" ) ) &&
            ( configRepresentative.booleanValue ( "ShowRepresentative" ) ) ) {
            
            withRepresentative = true;
        }
        
        // Starts from an empty collection, which is replaced by the document's Employees
        // collection if there is one; otherwise the single Employee value is added. Units are
        // appended afterwards in either case.
        employees = new Collection ( application );
        
        if ( document.hasValue ( "Employees" ) ) {
            
            employees = document.collectionValue ( "Employees" );
        }
        else if ( document.hasValue ( "Employee" ) ) {
            
            employees.add ( document.getValue ( "Employee" ) );
        }

        // begin and end must be set before the first getTimeTracker call, because trackers are
        // created with the current begin and end.
        begin = document.dateTimeValue ( "Begin" );
        end = document.dateTimeValue ( "End" );
        
        Collection units = new Collection ( application );

        if ( document.hasValue ( "Units" ) ) {
            
            units = document.collectionValue ( "Units" );
            
            // Each listed unit contributes its managers, members and, recursively, the people of
            // its subunits through addUnit.
            for ( int i = 0; i < units.size(); i ++ ) {
                
                addUnit ( units.get ( i ).documentLinkValue() );
            }
        }

        // Needs at least one employee. If the first employee's tracker does not open, the
        // document's End value is kept as the end date.
        TimeTrackerBase tt = getTimeTracker ( (
            ( Value ) employees.get ( 0 ) ).documentLinkValue() );

        // If that tracker opened, the displayed range ends where it ends (its start day plus
        // dayCount - 1), not at the document's End value. That first tracker was built with the
        // document's End; trackers created after this line use the recomputed end. Every employee
        // loop below stops at this end.
        if ( tt != null ) {

            end = new DateTime ( tt.getStartDay() );
            // Example: a tracker whose start day is the 1st with dayCount 7 gives an end on the
            // 7th.
            end.add ( 5, tt.getDayCount() - 1 );
        }

        // install is also called again after Preview, Save and Reload, so it has to rebuild the
        // grid completely from the trackers each time.
        install();
        redisplay();
    }

    
    /**
     * True only when the day holds nothing but sickness. Exactly one form of sickness must exist,
     * either a single sickness period or unfixed sickness hours but not both. No presence time may
     * lie outside those periods, all unfixed presence time must be sickness, and there must be no
     * job periods or job hours. The other whole-day tests use the same scheme for their own
     * presence type.
     */
    private boolean isDaySickness ( TimeTrackerBase tt, int day ) {
        
        TimePeriods sickness = tt.getPeriods ( day,
                                               TTType.PRESENCE, "Sickness" );
        double sicknessTime = tt.getUnfixedTime ( day,
                                                TTType.PRESENCE, "Sickness" );
        TimePeriods presences = tt.getPeriods ( day,
                                                TTType.PRESENCE );
        double presenceTime = tt.getUnfixedTime ( day,
                                                  TTType.PRESENCE );
        TimePeriods jobs = tt.getPeriods ( day,
                                                TTType.JOB );
        double jobTime = tt.getUnfixedTime ( day,
                                                  TTType.JOB );
        
        // Worked cases: one sickness period and nothing else gives true ^ false and passes. Four
        // unfixed sickness hours alone give false ^ true and pass. A period plus 2 unfixed hours
        // gives true ^ true and fails, as does a day with any job time.
        if ( 
            ( 
                ( sickness.periodCount() == 1 ) ^ ( sicknessTime > 0 )
            )
            && ( 
                presences.cutOut ( sickness ).getTimeInHours() == 0
            ) 
            && (
                presenceTime - sicknessTime == 0
            ) 
            && (
                jobs.periodCount() == 0
            ) 
            && (
                jobTime == 0
            ) 
        ) {

            return true;
        }
        
        return false;
    }
    
    /**
     * Whole-day test for the Holyday type. install shows a passing day as Holyday, and isNext uses
     * it to recognise a cell that only repeats existing tracker state.
     */
    private boolean isDayVacation ( TimeTrackerBase tt, int day ) {
        
        TimePeriods vacations = tt.getPeriods ( day,
                                               TTType.PRESENCE, "Holyday" );
        double vacationTime = tt.getUnfixedTime ( day,
                                                TTType.PRESENCE, "Holyday" );
        TimePeriods presences = tt.getPeriods ( day,
                                                TTType.PRESENCE );
        double presenceTime = tt.getUnfixedTime ( day,
                                                  TTType.PRESENCE );
        TimePeriods jobs = tt.getPeriods ( day,
                                                TTType.JOB );
        double jobTime = tt.getUnfixedTime ( day,
                                                  TTType.JOB );
        
        if ( 
            ( 
                ( vacations.periodCount() == 1 ) 
                ^ 
                ( vacationTime > 0 )
            )
            && ( 
                presences.cutOut ( vacations ).getTimeInHours() == 0
            ) 
            && (
                presenceTime - vacationTime == 0
            ) 
            && (
                jobs.periodCount() == 0
            ) 
            && (
                jobTime == 0
            ) 
        ) {

            return true;
        }
        
        return false;
    }
    
    /**
     * Whole-day test for FlexibleTime. Unlike the other optional types, install does not gate it
     * behind an allow flag.
     */
    private boolean isDayFlexibleTime ( TimeTrackerBase tt, int day ) {
        
        TimePeriods flexibleTimes = tt.getPeriods ( day,
                                               TTType.PRESENCE, "FlexibleTime" );
        double flexTime = tt.getUnfixedTime ( day,
                                                TTType.PRESENCE, "FlexibleTime" );
        TimePeriods presences = tt.getPeriods ( day,
                                                TTType.PRESENCE );
        double presenceTime = tt.getUnfixedTime ( day,
                                                  TTType.PRESENCE );
        TimePeriods jobs = tt.getPeriods ( day,
                                                TTType.JOB );
        double jobTime = tt.getUnfixedTime ( day,
                                                  TTType.JOB );
        
        if ( 
            ( 
                ( flexibleTimes.periodCount() == 1 ) 
                ^ 
                ( flexTime > 0 )
            )
            && ( 
                presences.cutOut ( flexibleTimes ).getTimeInHours() == 0
            ) 
            && (
                presenceTime - flexTime == 0
            ) 
            && (
                jobs.periodCount() == 0
            ) 
            && (
                jobTime == 0
            ) 
        ) {

            return true;
        }
        
        return false;
    }
    
    /**
     * Whole-day test for SpecialVacation. install only consults it when allowSpecialVacation is
     * set.
     */
    private boolean isDaySpecialVacation ( TimeTrackerBase tt, int day ) {
        
        TimePeriods specialVacations = tt.getPeriods ( day,
                                               TTType.PRESENCE, "SpecialVacation" );
        double specialVacationTime = tt.getUnfixedTime ( day,
                                                TTType.PRESENCE, "SpecialVacation" );
        TimePeriods presences = tt.getPeriods ( day,
                                                TTType.PRESENCE );
        double presenceTime = tt.getUnfixedTime ( day,
                                                  TTType.PRESENCE );
        TimePeriods jobs = tt.getPeriods ( day,
                                                TTType.JOB );
        double jobTime = tt.getUnfixedTime ( day,
                                                  TTType.JOB );
        
        if ( 
            ( 
                ( specialVacations.periodCount() == 1 ) 
                ^ 
                ( specialVacationTime > 0 )
            )
            && ( 
                presences.cutOut ( specialVacations ).getTimeInHours() == 0
            ) 
            && (
                presenceTime - specialVacationTime == 0
            ) 
            && (
                jobs.periodCount() == 0
            ) 
            && (
                jobTime == 0
            ) 
        ) {

            return true;
        }
        
        return false;
    }
            
    /**
     * Whole-day test for FurtherEducation. install only consults it when allowFurtherEducation is
     * set.
     */
    private boolean isDayFurtherEducation ( TimeTrackerBase tt, int day ) {
        
        TimePeriods furtherEducations = tt.getPeriods ( day,
                                               TTType.PRESENCE, "FurtherEducation" );
        double furtherEducationTime = tt.getUnfixedTime ( day,
                                                TTType.PRESENCE, "FurtherEducation" );
        TimePeriods presences = tt.getPeriods ( day,
                                                TTType.PRESENCE );
        double presenceTime = tt.getUnfixedTime ( day,
                                                  TTType.PRESENCE );
        TimePeriods jobs = tt.getPeriods ( day,
                                                TTType.JOB );
        double jobTime = tt.getUnfixedTime ( day,
                                                  TTType.JOB );
        
        if ( 
            ( 
                ( furtherEducations.periodCount() == 1 ) 
                ^ 
                ( furtherEducationTime > 0 )
            )
            && ( 
                presences.cutOut ( furtherEducations ).getTimeInHours() == 0
            ) 
            && (
                presenceTime - furtherEducationTime == 0
            ) 
            && (
                jobs.periodCount() == 0
            ) 
            && (
                jobTime == 0
            ) 
        ) {

            return true;
        }
        
        return false;
    }
            
    /**
     * Whole-day test for SpareTimeCompensation. It shares its conditions with
     * isDayHalfSpareTimeCompensation, which install checks first.
     */
    private boolean isDaySpareTimeCompensation ( TimeTrackerBase tt, int day ) {
        
        TimePeriods spareTimeCompensations = tt.getPeriods ( day,
                                               TTType.PRESENCE, "SpareTimeCompensation" );
        double spareTimeCompensationTime = tt.getUnfixedTime ( day,
                                                TTType.PRESENCE, "SpareTimeCompensation" );
        TimePeriods presences = tt.getPeriods ( day,
                                                TTType.PRESENCE );
        double presenceTime = tt.getUnfixedTime ( day,
                                                  TTType.PRESENCE );
        TimePeriods jobs = tt.getPeriods ( day,
                                                TTType.JOB );
        double jobTime = tt.getUnfixedTime ( day,
                                                  TTType.JOB );
        
        if ( 
            ( 
                ( spareTimeCompensations.periodCount() == 1 ) 
                ^ 
                ( spareTimeCompensationTime > 0 )
            )
            && ( 
                presences.cutOut ( spareTimeCompensations ).getTimeInHours() == 0
            ) 
            && (
                presenceTime - spareTimeCompensationTime == 0
            ) 
            && (
                jobs.periodCount() == 0
            ) 
            && (
                jobTime == 0
            ) 
        ) {

            return true;
        }
        
        return false;
    }
    
    /**
     * Applies the whole-day Holyday conditions first. It then returns true when the calendar's
     * isHoliday check for the date returns 1, or when unfixed vacation hours plus vacation period
     * hours are at most half the estimated working time. Example: with 8 estimated hours, 4
     * unfixed hours give 4 <= 4 and count as half, while 6 do not. Because install tests this
     * before isDayVacation, a qualifying day is shown as HalfVacation when that option is on.
     */
    private boolean isDayHalfVacation( TimeTrackerBase tt, int day ) {
                
        TimePeriods vacations = tt.getPeriods ( day,
                                               TTType.PRESENCE, "Holyday" );
        double vacationTime = tt.getUnfixedTime ( day,
                                                TTType.PRESENCE, "Holyday" );
        TimePeriods presences = tt.getPeriods ( day,
                                                TTType.PRESENCE );
        double presenceTime = tt.getUnfixedTime ( day,
                                                  TTType.PRESENCE );
        TimePeriods jobs = tt.getPeriods ( day,
                                                TTType.JOB );
        double jobTime = tt.getUnfixedTime ( day,
                                                  TTType.JOB );
        
        if ( 
            ( 
                ( vacations.periodCount() == 1 ) 
                ^ 
                ( vacationTime > 0 )
            )
            && ( 
                presences.cutOut ( vacations ).getTimeInHours() == 0
            ) 
            && (
                presenceTime - vacationTime == 0
            ) 
            && (
                jobs.periodCount() == 0
            ) 
            && (
                jobTime == 0
            ) 
        ) {
            
            try {
            
                // The employee document is wrapped anew for each of the two checks; the calendar
                // result short-circuits before the working-time comparison.
                if ( new Employee ( tt.getEmployee() ).getCalendar()
                    .isHoliday ( tt.getDate ( day ) ) == 1 ) {

                    return true;
                }

                if ( ( vacationTime + vacations.getTimeInHours() ) <= ( ( new Employee ( tt.getEmployee() )
                    .getEstimatedWorkingTime ( tt.getDate ( day ) )
                ) ) / 2 ) {

                    return true;
                }

                return false;
            }
            catch ( DatastoreException ex ) {
                
                // If the calendar or the working time cannot be read, the error is logged and the
                // day is not treated as half, so install falls through to its later branches.
                application.log ( ex );
                
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * Sickness counterpart of isDayHalfVacation, with the same calendar and
     * half-of-estimated-hours rules. install tests it before isDaySickness.
     */
    private boolean isDayHalfSickness( TimeTrackerBase tt, int day ) {
                
        TimePeriods sickness = tt.getPeriods ( day,
                                               TTType.PRESENCE, "Sickness" );
        double sicknessTime = tt.getUnfixedTime ( day,
                                                TTType.PRESENCE, "Sickness" );
        TimePeriods presences = tt.getPeriods ( day,
                                                TTType.PRESENCE );
        double presenceTime = tt.getUnfixedTime ( day,
                                                  TTType.PRESENCE );
        TimePeriods jobs = tt.getPeriods ( day,
                                                TTType.JOB );
        double jobTime = tt.getUnfixedTime ( day,
                                                  TTType.JOB );
        
        if ( 
            ( 
                ( sickness.periodCount() == 1 ) 
                ^ 
                ( sicknessTime > 0 )
            )
            && ( 
                presences.cutOut ( sickness ).getTimeInHours() == 0
            ) 
            && (
                presenceTime - sicknessTime == 0
            ) 
            && (
                jobs.periodCount() == 0
            ) 
            && (
                jobTime == 0
            ) 
        ) {
            
            try {
            
                if ( new Employee ( tt.getEmployee() ).getCalendar()
                    .isHoliday ( tt.getDate ( day ) ) == 1 ) {

                    return true;
                }

                if ( ( sicknessTime + sickness.getTimeInHours() ) <= ( ( new Employee ( tt.getEmployee() )
                    .getEstimatedWorkingTime ( tt.getDate ( day ) )
                ) ) / 2 ) {

                    return true;
                }

                return false;
            }
            catch ( DatastoreException ex ) {
                
                application.log ( ex );
                
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * SpareTimeCompensation counterpart of isDayHalfVacation. install tests it before
     * isDaySpareTimeCompensation, and only when allowHalfSpareTimeCompensation is set.
     */
    private boolean isDayHalfSpareTimeCompensation ( TimeTrackerBase tt, int day ) {
                
        TimePeriods spareTimeCompensations = tt.getPeriods ( day,
                                               TTType.PRESENCE, "SpareTimeCompensation" );
        double spareTimeCompensationTime = tt.getUnfixedTime ( day,
                                                TTType.PRESENCE, "SpareTimeCompensation" );
        TimePeriods presences = tt.getPeriods ( day,
                                                TTType.PRESENCE );
        double presenceTime = tt.getUnfixedTime ( day,
                                                  TTType.PRESENCE );
        TimePeriods jobs = tt.getPeriods ( day,
                                                TTType.JOB );
        double jobTime = tt.getUnfixedTime ( day,
                                                  TTType.JOB );
        
        if ( 
            ( 
                ( spareTimeCompensations.periodCount() == 1 ) 
                ^ 
                ( spareTimeCompensationTime > 0 )
            )
            && ( 
                presences.cutOut ( spareTimeCompensations ).getTimeInHours() == 0
            ) 
            && (
                presenceTime - spareTimeCompensationTime == 0
            ) 
            && (
                jobs.periodCount() == 0
            ) 
            && (
                jobTime == 0
            ) 
        ) {
            
            try {
            
                if ( new Employee ( tt.getEmployee() ).getCalendar()
                    .isHoliday ( tt.getDate ( day ) ) == 1 ) {

                    return true;
                }

                if ( ( spareTimeCompensationTime + spareTimeCompensations.getTimeInHours() ) <= ( ( new Employee ( tt.getEmployee() )
                    .getEstimatedWorkingTime ( tt.getDate ( day ) )
                ) ) / 2 ) {

                    return true;
                }

                return false;
            }
            catch ( DatastoreException ex ) {
                
                application.log ( ex );
                
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * True when the day has no presence or job periods and no unfixed presence or job hours. Only
     * such days can receive an editable cell with no preselected value.
     */
    private boolean isDayEmpty( TimeTrackerBase tt, int day ) {
                
        TimePeriods presences = tt.getPeriods ( day,
                                                TTType.PRESENCE );
        double presenceTime = tt.getUnfixedTime ( day,
                                                  TTType.PRESENCE );
        TimePeriods jobs = tt.getPeriods ( day,
                                                TTType.JOB );
        double jobTime = tt.getUnfixedTime ( day,
                                                  TTType.JOB );
        
        if ( 
            (
                jobs.periodCount() == 0
            ) 
            && (
                presences.periodCount() == 0
            ) 
            && (
                presenceTime == 0
            ) 
            && (
                jobTime == 0
            ) 
        ) {
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Rebuilds the whole grid. Buttons go in row 0, employee names in row 1, optional
     * representatives in row 2 and one row per day from row 3, with the same buttons repeated
     * below the last day. Each employee takes a blank spacer column and a data column, and a
     * weekday column and a date column are inserted before employee 0 and before every further
     * group of employeesBetweenDateColumns employees. The action listener is set again on every
     * call.
     */
    protected void install() {

        // The fresh document drops every Data_ and Representative_ field of the previous build.
        // Cells are therefore refilled from the trackers' current state, which after Preview
        // already holds the applied choices.
        setDocument ( new DocumentImpl ( application ) );
        clear();
        
        setProperty ( "Name", new Value (
            application.getCaption ( "TrackEmployeePresencesView",
                                      "TrackEmployeePresencesView" ) ) );
        setProperty ( "Caption", new Value (
            application.getCaption ( "TrackEmployeePresencesView",
                                      "TrackEmployeePresencesView" ) ) );
        redisplay();

        Projectile projectile = ( Projectile ) application.getData ( "Projectile" );
        ViewComponent c = null;
        
        // The same four actions are repeated below the grid after the day loop, under names ending
        // in 1.
        c = createViewComponent ( ( byte ) 2,
                                  "Button_Preview", 0, 0, 2, 1 );
        c.setCaption ( application.getCaption ( "TrackEmployeePresencesView",
            "Preview" ) );
        c.setOnAction ( "actionEvent:Preview" );
        c = createViewComponent ( ( byte ) 2,
                                  "Button_Reset", 2, 0, 2, 1 );
        c.setCaption ( application.getCaption ( "TrackEmployeePresencesView",
            "Reset" ) );
        c.setOnAction ( "actionEvent:Reload" );
        c = createViewComponent ( ( byte ) 2,
                                  "Button_Save", 4, 0, 2, 1 );
        c.setCaption ( application.getCaption ( "TrackEmployeePresencesView",
            "Save" ) );
        c.setOnAction ( "actionEvent:Save" );
        c = createViewComponent ( ( byte ) 2,
                                  "Button_Cancel", 6, 0, 2, 1 );
        c.setCaption ( application.getCaption ( "TrackEmployeePresencesView",
            "Close" ) );
        c.setOnAction ( "actionEvent:Cancel" );
        
        c = createViewComponent ( ( byte ) 1,
                                  "Employee_Name", 0, 1, 2, 1 );
        c.setCaption ( application.getCaption ( "TrackEmployeePresencesView",
            "Employee" ) );
        
        if ( withRepresentative ) {
        
            c = createViewComponent ( ( byte ) 1,
                                      "Employee_Representative", 0, 2, 2, 1 );
            c.setCaption ( application.getCaption ( "TrackEmployeePresencesView",
                "Representative" ) );
        }

        // absX is the running screen column. With the default of 6, employee 0 uses spacer 2 and
        // data column 3, employee 1 uses 4 and 5, and employee 5 uses 12 and 13. Employee 6 then
        // gets new date columns at 15 and 16 and its data in column 18.
        int absX = 0;
        
        for ( int i = 0; i < employees.size(); i ++ ) {
            
            // Adds the gap before every employee after the first. Together with the absX++ at the
            // end of each employee, this makes each employee two columns wide.
            if ( i != 0 ) {
                
                absX ++;
            }
            
            // The date labels cover the same begin..end range as the data cells, so their rows
            // line up with every employee group.
            if ( i % employeesBetweenDateColumns == 0 ) {
                
                int y = 2;
                DateTime day = new DateTime ( begin );

                // y is pre-incremented, so the first day lands in row 3. This matches absY = y + 1
                // with y starting at 2 in the data loop below.
                while ( day.compare ( end ) <= 0 ) {

                    int absY = ++ y;
                    boolean weekend;
                    weekend = false;
                    
                    // get(7) values 7 and 1 are the ones this view marks as weekend; both labels
                    // of such a row get a different foreground color.
                    if ( day.get ( 7 ) == 7 ) {
                        
                        weekend = true;
                    }
                    
                    if ( day.get ( 7 ) == 1 ) {
                        
                        weekend = true;
                    }
                    
                    c = createViewComponent( ( byte ) 1,
                        "Day_Label_" + absX + "_" + absY,
                        absX, absY, 1, 1 );
                    
                    // The weekday caption from the Document category is cut to its first two
                    // characters, so every such caption must be at least two characters long or
                    // substring throws.
                    c.setCaption ( new StringBuffer().append (
                        application.getCaption ( "Document",
                            projectile.getWeekDay ( day ) ).substring ( 0, 2 ) )
                        .append ( " " ).toString() );
                    
                    if ( weekend ) {
                        
                        c.setForegroundColor ( 0x00ff0000 );
                    }
                    
                    c = createViewComponent( ( byte ) 1,
                        "Date_Label1_" + ( absX + 1 ) + "_" + absY,
                        absX + 1, absY, 1, 1 );
                    c.setCaption ( day.getDateString() );
                    
                    if ( weekend ) {
                        
                        c.setForegroundColor ( 0x00ff0000 );
                    }
                    
                    day.add ( 5, 1 );
                }
                
                // Skips the two date columns plus one more, so the next employee's spacer at absX
                // - 1 sits directly after the date column.
                absX += 3;
            }
        
            // x is the employee index used in cell names (Data_x_y), while absX is only the screen
            // column. applyData relies on x being the position in employees.
            int x = i;
            DocumentLink employee = ( ( Value ) employees.get ( i ) ).documentLinkValue();
            
            // The representative field name is built by string concatenation, so i = 0 gives
            // Representative_01 and i = 1 gives Representative_11. applyData builds the name the
            // same way, so the two must change together.
            if ( withRepresentative ) {
                
                Document employeeDoc = null;
                DocumentLink representative = null;
                
                try {
                    
                    // If the employee document cannot be read, handleException receives the error
                    // and the field is still created, with a null representative.
                    employeeDoc = application.getDocument ( employee );
                    representative = employeeDoc.documentLinkValue ( "Representative" );
                }
                catch ( AccessException ex ) {

                    application.handleException ( ex );
                }
                catch ( DataNotFoundException ex ) {

                    application.handleException ( ex );
                }
                                
                try {

                    // A DuplicateValueException means a field of that name already exists; it is
                    // then reused and reconfigured below.
                    document.addValue ( "Representative_" + i + 1,
                        new Value ( ( byte ) 8 ), false );
                }
                catch ( DuplicateValueException ex ) {

                    // ignore
                }

                // These properties make the field a select box over the Employees query, limited
                // to Employee documents, with the navigator and the new, paste and remove controls
                // hidden.
                document.setProperty ( "Representative_" + i + 1, "Query",
                    new Value ( "Employees" ) );
                document.setProperty ( "Representative_" + i + 1, "DefaultType",
                    new Value ( "DOCUMENT_LINK" ) );
                document.setProperty ( "Representative_" + i + 1, "IsSelectBox",
                    new Value ( true ) );
                document.setProperty ( "Representative_" + i + 1, "AllowDuplicates",
                    new Value ( false ) );
                document.setProperty ( "Representative_" + i + 1, "ShowNavigator",
                    new Value ( false ) );
                document.setProperty ( "Representative_" + i + 1, "ShowNew",
                    new Value ( false ) );
                document.setProperty ( "Representative_" + i + 1, "ShowPaste",
                    new Value ( false ) );
                document.setProperty ( "Representative_" + i + 1, "ShowRemove",
                    new Value ( false ) );
                document.setProperty ( "Representative_" + i + 1, "AutoTranslate",
                    new Value ( false ) );
                document.setProperty ( "Representative_" + i + 1, "AllowedDocumentType",
                    new Value ( "Employee" ) );

                // The employee's current representative becomes the initial selection; applyData
                // later writes whatever is selected back to the employee document.
                document.setValue ( "Representative_" + i + 1, representative );

                c = createViewComponent ( ( byte ) 3,
                        "Representative_" + i + 1, absX, 2, 1, 1 );
            }
            
            // Blank spacer labels to the left of the employee name, in rows 1 and 2.
            c = createViewComponent ( ( byte ) 1,
                                      "Employee_Label1_" + i,
                                      absX - 1, 1, 1, 1 );
            c.setCaption ( " " );
            
            c = createViewComponent ( ( byte ) 1,
                                      "Employee_Label_" + i,
                                      absX, 1, 1, 1 );
            // The column header is the application's caption for the employee link.
            c.setCaption ( application.getCaption( employee, false) );
            
            c = createViewComponent ( ( byte ) 1,
                                      "Employee_Label1_" + i + 1,
                                      absX - 1, 2, 1, 1 );
            c.setCaption ( " " );

            // If the tracker cannot be opened, this is logged and the employee keeps a name column
            // but gets no day cells. applyData also gets null for this employee and skips it.
            TimeTrackerBase tt = getTimeTracker ( employee );

            if ( tt == null ) {

                application.log ( 1, new StringBuffer()
                    .append ( "could not open timetracker for " ).append ( employee )
                    .toString() );
                // Matches the absX++ of the other branch, so later employees are not shifted.
                absX ++;
            }
            else {

                // y starts at 2, so y - 2 is the tracker day index counted from begin (0 for the
                // first day), and absY = y + 1 puts that day in row 3.
                int y = 2;
                DateTime day = new DateTime ( begin );
    
                while ( day.compare ( end ) <= 0 ) {
    
                    int absY = y + 1;
                    
                    // The if-else chain below picks exactly one kind of cell per day. Order
                    // matters: each half-day test includes its whole-day conditions, so it must
                    // come before isDayVacation, isDaySickness and isDaySpareTimeCompensation to
                    // take effect.
                    if ( isDayEmpty ( tt, y - 2 ) ) {
                        
                        // Stays 0 if the employee's working time cannot be read, which makes the
                        // cell a read-only label.
                        double workTimeOnDay = 0;
                        
                        try {
                            
                            // Access control is switched off on the link before the employee is
                            // loaded. An AccessException is ignored and leaves the time at 0.
                            employee.setAccessControl ( false );
                            workTimeOnDay = new Employee ( application.getDocument ( employee ) )
                                .getEstimatedWorkingTime ( day );
                        }
                        catch ( DatastoreException ex ) {
                            
                            application.log ( ex );
                        }
                        catch ( AccessException ex ) {
                            
                            // ignore
                        }
                        
                        // Probes each presence type with a candidate period of the full working
                        // time, adjusted by restrictHoursPeriod. The day becomes editable if any
                        // candidate has isAddAble 0 and hours left. Holyday, Sickness and
                        // FlexibleTime always count; the other three count only with their allow
                        // flag. Example: with 8 estimated hours, if only the Sickness candidate
                        // passes, the cell still becomes a select box offering all TrackPresence
                        // choices.
                        boolean allowAdd = false;
                        
                        if ( workTimeOnDay > 0 ) {

                            // A new candidate is built for every type, so the restriction applied
                            // to one does not carry over to the next.
                            DependentTimePeriod period = new DependentTimePeriod (
                                day, null, null, new Double ( workTimeOnDay ),
                                TTType.PRESENCE, "Holyday", null, null, null, null,
                                null, null, null, ( byte ) 2, null );
                            tt.restrictHoursPeriod ( period );

                            if ( tt.isAddAble ( period ) == 0 &&
                                period.getHours() > 0 ) {

                                allowAdd = true;
                            }

                            period = new DependentTimePeriod (
                                day, null, null, new Double ( workTimeOnDay ),
                                TTType.PRESENCE, "Sickness", null, null, null,
                                null, null, null, null, ( byte ) 2, null );
                            tt.restrictHoursPeriod ( period );

                            if ( tt.isAddAble ( period ) == 0 &&
                                period.getHours() > 0 ) {

                                allowAdd = true;
                            }

                            period = new DependentTimePeriod (
                                day, null, null, new Double ( workTimeOnDay ),
                                TTType.PRESENCE, "FlexibleTime", null, null, null,
                                null, null, null, null, ( byte ) 2, null );
                            tt.restrictHoursPeriod ( period );

                            if ( tt.isAddAble ( period ) == 0 &&
                                period.getHours() > 0 ) {

                                allowAdd = true;
                            }

                            period = new DependentTimePeriod (
                                day, null, null, new Double ( workTimeOnDay ),
                                TTType.PRESENCE, "FurtherEducation", null, null,
                                null, null, null, null, null, ( byte ) 2, null );
                            tt.restrictHoursPeriod ( period );

                            if ( allowFurtherEducation && tt.isAddAble ( period ) == 0 &&
                                period.getHours() > 0 ) {

                                allowAdd = true;
                            }

                            period = new DependentTimePeriod (
                                day, null, null, new Double ( workTimeOnDay ),
                                TTType.PRESENCE, "SpecialVacation", null, null,
                                null, null, null, null, null, ( byte ) 2, null );
                            tt.restrictHoursPeriod ( period );

                            if ( allowSpecialVacation && tt.isAddAble ( period ) == 0 &&
                                period.getHours() > 0 ) {

                                allowAdd = true;
                            }

                            period = new DependentTimePeriod (
                                day, null, null, new Double ( workTimeOnDay ),
                                TTType.PRESENCE, "SpareTimeCompensation", null, null, null,
                                null, null, null, null, ( byte ) 2, null );
                            tt.restrictHoursPeriod ( period );

                            if ( allowSpareTimeCompensation && tt.isAddAble ( period ) == 0 &&
                                period.getHours() > 0 ) {

                                allowAdd = true;
                            }
                        }

                        // An addable day gets an editable select box over TrackPresence with no
                        // value taken from the tracker. Any other empty day gets a label with the
                        // disabled background, so nothing can be entered for it.
                        if ( allowAdd ) {

                            try {

                                // applyData treats a null stringValue in such a cell as a
                                // continuation of an open start/End run, or otherwise clears the
                                // day.
                                document.addValue ( "Data_" + x + "_" + y,
                                    new Value ( ( byte ) 0 ), false );
                            }
                            catch ( DuplicateValueException ex ) {

                                // ignore
                            }

                            // Collection ties the select box to the TrackPresence options extended
                            // in the constructor, and CaptionsCategory selects the captions used
                            // for those options.
                            document.setProperty ( "Data_" + x + "_" + y,
                                "Collection", new Value ( "TrackPresence" ) );
                            document.setProperty ( "Data_" + x + "_" + y,
                                "CaptionsCategory", new Value (
                                    "TrackEmployeePresencesView" ) );
                            c = createViewComponent ( ( byte ) 3,
                                    "Data_" + x + "_" + y, absX, absY, 1, 1 );
                        }
                        else {
                            
                            c = createViewComponent ( ( byte ) 1,
                                                      "Data_" + x + "_" + y,
                                                      absX, absY, 1, 1 );
                            c.setBackgroundColor ( 0x00dedede );
                        }
                    }
                    else if ( allowHalfVacation && isDayHalfVacation ( tt, y - 2 ) ) {
                        
                        // Preselects HalfVacation for a day that passed isDayHalfVacation; the
                        // field is configured like every other editable cell.
                        try {
                            
                            document.addValue ( "Data_" + x + "_" + y,
                                new Value ( "HalfVacation" ), false );
                        }
                        catch ( DuplicateValueException ex ) {
                            
                            // ignore
                        }
                        
                        document.setProperty ( "Data_" + x + "_" + y,
                            "Collection", new Value ( "TrackPresence" ) );
                        document.setProperty ( "Data_" + x + "_" + y,
                            "CaptionsCategory", new Value ( "TrackEmployeePresencesView" ) );
                        c = createViewComponent ( ( byte ) 3,
                            "Data_" + x + "_" + y, absX, absY, 1, 1 );

                        // Asks the tracker whether the day's period returned by getPeriod may be
                        // deleted. Any non-zero answer disables the field and gives it the
                        // disabled background, because applying another value begins with
                        // setClear, which removes a period of the day.
                        if ( tt.isDeleteAble ( tt.getPeriod ( y - 2, 0, -2, true, true ) )
                            != 0 ) {
                            
                            document.setProperty ( "Data_" + x + "_" + y,
                                "Enabled", new Value ( false ) );
                            c.setBackgroundColor ( 0x00dedede );
                        }
                    }
                    else if ( allowHalfSickness && isDayHalfSickness ( tt, y - 2 ) ) {
                        
                        // Preselects HalfSickness. This day passed the whole-day sickness
                        // conditions as well, but this branch comes first.
                        try {
                            
                            document.addValue ( "Data_" + x + "_" + y,
                                new Value ( "HalfSickness" ), false );
                        }
                        catch ( DuplicateValueException ex ) {
                            
                            // ignore
                        }
                        
                        document.setProperty ( "Data_" + x + "_" + y,
                            "Collection", new Value ( "TrackPresence" ) );
                        document.setProperty ( "Data_" + x + "_" + y,
                            "CaptionsCategory", new Value ( "TrackEmployeePresencesView" ) );
                        c = createViewComponent ( ( byte ) 3,
                            "Data_" + x + "_" + y, absX, absY, 1, 1 );

                        if ( tt.isDeleteAble ( tt.getPeriod ( y - 2, 0, -2, true, true ) )
                            != 0 ) {
                            
                            document.setProperty ( "Data_" + x + "_" + y,
                                "Enabled", new Value ( false ) );
                            c.setBackgroundColor ( 0x00dedede );
                        }
                    }
                    else if ( allowHalfSpareTimeCompensation && isDayHalfSpareTimeCompensation ( tt, y - 2 ) ) {
                        
                        // Preselects HalfSpareTimeCompensation when that option is on and the day
                        // is at most half the estimated hours or a calendar holiday.
                        try {
                            
                            document.addValue ( "Data_" + x + "_" + y,
                                new Value ( "HalfSpareTimeCompensation" ), false );
                        }
                        catch ( DuplicateValueException ex ) {
                            
                            // ignore
                        }
                        
                        document.setProperty ( "Data_" + x + "_" + y,
                            "Collection", new Value ( "TrackPresence" ) );
                        document.setProperty ( "Data_" + x + "_" + y,
                            "CaptionsCategory", new Value ( "TrackEmployeePresencesView" ) );
                        c = createViewComponent ( ( byte ) 3,
                            "Data_" + x + "_" + y, absX, absY, 1, 1 );

                        if ( tt.isDeleteAble ( tt.getPeriod ( y - 2, 0, -2, true, true ) )
                            != 0 ) {
                            
                            document.setProperty ( "Data_" + x + "_" + y,
                                "Enabled", new Value ( false ) );
                            c.setBackgroundColor ( 0x00dedede );
                        }
                    }
                    else if ( isDayVacation ( tt, y - 2 ) ) {
                        
                        // Reached for a whole-day Holyday only when the half test failed or is
                        // switched off; for example 8 of 8 estimated hours lands here.
                        try {
                            
                            document.addValue ( "Data_" + x + "_" + y,
                                new Value ( "Holyday" ), false );
                        }
                        catch ( DuplicateValueException ex ) {
                            
                            // ignore
                        }
                        
                        document.setProperty ( "Data_" + x + "_" + y,
                            "Collection", new Value ( "TrackPresence" ) );
                        document.setProperty ( "Data_" + x + "_" + y,
                            "CaptionsCategory", new Value ( "TrackEmployeePresencesView" ) );
                        c = createViewComponent ( ( byte ) 3,
                            "Data_" + x + "_" + y, absX, absY, 1, 1 );

                        if ( tt.isDeleteAble ( tt.getPeriod ( y - 2, 0, -2, true, true ) )
                            != 0 ) {
                            
                            document.setProperty ( "Data_" + x + "_" + y,
                                "Enabled", new Value ( false ) );
                            c.setBackgroundColor ( 0x00dedede );
                        }
                    }
                    else if ( isDaySickness ( tt, y - 2 ) ) {
                        
                        // Whole-day sickness that did not qualify as, or was not allowed as, half
                        // sickness.
                        try {
                            
                            document.addValue ( "Data_" + x + "_" + y,
                                new Value ( "Sickness" ), false );
                        }
                        catch ( DuplicateValueException ex ) {
                            
                            // ignore
                        }
                        
                        document.setProperty ( "Data_" + x + "_" + y,
                            "Collection", new Value ( "TrackPresence" ) );
                        document.setProperty ( "Data_" + x + "_" + y,
                            "CaptionsCategory", new Value ( "TrackEmployeePresencesView" ) );
                        c = createViewComponent ( ( byte ) 3,
                            "Data_" + x + "_" + y, absX, absY, 1, 1 );
                        
                        if ( tt.isDeleteAble ( tt.getPeriod ( y - 2, 0, -2, true, true ) )
                            != 0 ) {
                            
                            document.setProperty ( "Data_" + x + "_" + y,
                                "Enabled", new Value ( false ) );
                            c.setBackgroundColor ( 0x00dedede );
                        }
                    }
                    else if ( isDayFlexibleTime ( tt, y - 2 ) ) {
                        
                        // FlexibleTime has no half form and no allow flag, so any whole-day
                        // flexible time ends up here.
                        try {
                            
                            document.addValue ( "Data_" + x + "_" + y,
                                new Value ( "FlexibleTime" ), false );
                        }
                        catch ( DuplicateValueException ex ) {
                            
                            // ignore
                        }
                        
                        document.setProperty ( "Data_" + x + "_" + y,
                            "Collection", new Value ( "TrackPresence" ) );
                        document.setProperty ( "Data_" + x + "_" + y,
                            "CaptionsCategory", new Value ( "TrackEmployeePresencesView" ) );
                        c = createViewComponent ( ( byte ) 3,
                            "Data_" + x + "_" + y, absX, absY, 1, 1 );

                        if ( tt.isDeleteAble ( tt.getPeriod ( y - 2, 0, -2, true, true ) )
                            != 0 ) {
                            
                            document.setProperty ( "Data_" + x + "_" + y,
                                "Enabled", new Value ( false ) );
                            c.setBackgroundColor ( 0x00dedede );
                        }
                    }
                    else if ( allowSpecialVacation && isDaySpecialVacation ( tt, y - 2 ) ) {
                        
                        // Shown only when SpecialVacation is in the Presence collection. Otherwise
                        // such a day falls through to the read-only label.
                        try {
                            
                            document.addValue ( "Data_" + x + "_" + y,
                                new Value ( "SpecialVacation" ), false );
                        }
                        catch ( DuplicateValueException ex ) {
                            
                            // ignore
                        }
                        
                        document.setProperty ( "Data_" + x + "_" + y,
                            "Collection", new Value ( "TrackPresence" ) );
                        document.setProperty ( "Data_" + x + "_" + y,
                            "CaptionsCategory", new Value ( "TrackEmployeePresencesView" ) );
                        c = createViewComponent ( ( byte ) 3,
                            "Data_" + x + "_" + y, absX, absY, 1, 1 );

                        if ( tt.isDeleteAble ( tt.getPeriod ( y - 2, 0, -2, true, true ) )
                            != 0 ) {
                            
                            document.setProperty ( "Data_" + x + "_" + y,
                                "Enabled", new Value ( false ) );
                            c.setBackgroundColor ( 0x00dedede );
                        }
                    }
                    else if ( allowFurtherEducation && isDayFurtherEducation ( tt, y - 2 ) ) {
                        
                        // Shown only when FurtherEducation is in the Presence collection.
                        // Otherwise the day falls through to the read-only label.
                        try {
                            
                            document.addValue ( "Data_" + x + "_" + y,
                                new Value ( "FurtherEducation" ), false );
                        }
                        catch ( DuplicateValueException ex ) {
                            
                            // ignore
                        }
                        
                        document.setProperty ( "Data_" + x + "_" + y,
                            "Collection", new Value ( "TrackPresence" ) );
                        document.setProperty ( "Data_" + x + "_" + y,
                            "CaptionsCategory", new Value ( "TrackEmployeePresencesView" ) );
                        c = createViewComponent ( ( byte ) 3,
                            "Data_" + x + "_" + y, absX, absY, 1, 1 );

                        if ( tt.isDeleteAble ( tt.getPeriod ( y - 2, 0, -2, true, true ) )
                            != 0 ) {
                            
                            document.setProperty ( "Data_" + x + "_" + y,
                                "Enabled", new Value ( false ) );
                            c.setBackgroundColor ( 0x00dedede );
                        }
                    }
                    else if ( allowSpareTimeCompensation && isDaySpareTimeCompensation ( tt, y - 2 ) ) {
                        
                        // Whole-day spare time compensation that did not qualify for the half
                        // branch above.
                        try {
                            
                            document.addValue ( "Data_" + x + "_" + y,
                                new Value ( "SpareTimeCompensation" ), false );
                        }
                        catch ( DuplicateValueException ex ) {
                            
                            // ignore
                        }
                        
                        document.setProperty ( "Data_" + x + "_" + y,
                            "Collection", new Value ( "TrackPresence" ) );
                        document.setProperty ( "Data_" + x + "_" + y,
                            "CaptionsCategory", new Value ( "TrackEmployeePresencesView" ) );
                        c = createViewComponent ( ( byte ) 3,
                            "Data_" + x + "_" + y, absX, absY, 1, 1 );

                        if ( tt.isDeleteAble ( tt.getPeriod ( y - 2, 0, -2, true, true ) )
                            != 0 ) {
                            
                            document.setProperty ( "Data_" + x + "_" + y,
                                "Enabled", new Value ( false ) );
                            c.setBackgroundColor ( 0x00dedede );
                        }
                    }
                    else {
                        
                        // Any other day content, such as job time or a mix of presence types,
                        // gives a read-only label with an explanatory caption, so this view never
                        // rewrites such a day.
                        c = createViewComponent ( ( byte ) 1,
                                                  "Data_" + x + "_" + y,
                                                  absX, absY, 1, 1 );
                        c.setCaption ( application.getCaption ( "TrackEmployeePresencesView",
                            "On this day something else was tracked") );
                        c.setBackgroundColor ( 0x00dedede );
                    }
    
                    // day and y advance together, so the date, the field name and the tracker
                    // index y - 2 stay in step.
                    day.add ( 5, 1 );
                    y++;
                }
                
                absX++;
            }
        }
        
        // buttons below the last day
        int maxRow = (int) begin.daysTill ( end );

        // maxRow is the number of days from begin to end, and the last day sits in row maxRow + 3.
        // For example, a seven-day range gives maxRow 6, the last day in row 9 and these buttons
        // in row 10.
        c = createViewComponent ( ( byte ) 2,
                                  "Button_Preview1", 0, maxRow + 4, 2, 1 );
        c.setCaption ( application.getCaption ( "TrackEmployeePresencesView",
            "Preview" ) );
        c.setOnAction ( "actionEvent:Preview" );
        c = createViewComponent ( ( byte ) 2,
                                  "Button_Reset1", 2, maxRow + 4, 2, 1 );
        c.setCaption ( application.getCaption ( "TrackEmployeePresencesView",
            "Reset" ) );
        c.setOnAction ( "actionEvent:Reload" );
        c = createViewComponent ( ( byte ) 2,
                                  "Button_Save1", 4, maxRow + 4, 2, 1 );
        c.setCaption ( application.getCaption ( "TrackEmployeePresencesView",
            "Save" ) );
        c.setOnAction ( "actionEvent:Save" );
        c = createViewComponent ( ( byte ) 2,
                                  "Button_Cancel1", 6, maxRow + 4, 2, 1 );
        c.setCaption ( application.getCaption ( "TrackEmployeePresencesView",
            "Close" ) );
        c.setOnAction ( "actionEvent:Cancel" );

        // Commands come from the buttons' actionEvent:<name> actions. Preview applies the grid to
        // the cached trackers and rebuilds from them without saving, and Save additionally saves
        // each open tracker. Reload discards the cache and with it all unsaved tracker edits, and
        // Cancel closes the view that fired the event.
        setActionListener ( new ExtendedActionListener() {

            public void actionPerformed ( ActionEvent e ) throws Exception {

                if ( e.getActionCommand().equals ( "Preview" ) ) {

                    // applyData must run before install, because install replaces the document
                    // that holds the cell values.
                    applyData();
                    install();
                    redisplay();
                }
                else if ( e.getActionCommand().equals ( "Save" ) ) {
    
                    applyData();
    
                    for ( int i = 0; i < employees.size(); i ++ ) {
    
                        DocumentLink employee = ( ( Value ) employees.get ( i ) )
                            .documentLinkValue();
                        TimeTrackerBase tt = getTimeTracker ( employee );
    
                        if ( tt != null ) {

                            // Only trackers that could be opened are saved; employees without a
                            // tracker are skipped here without a message.
                            tt.save ( false );
                        }
                    }
                    
                    install();
                    redisplay();
                }
                else if ( e.getActionCommand().equals ( "Reload" ) ) {
                    
                    // The new table forces getTimeTracker to rebuild every tracker from stored
                    // data, using the current begin and the end recomputed in the constructor.
                    timeTracker = new java.util.Hashtable();
                    install();
                    redisplay();
                }
                else if ( e.getActionCommand().equals ( "Cancel" ) ) {

                    // The event source is the view that fired the action.
                    application.close ( ( View ) e.getSource() );
                }
            }
        } );
    }
        
    /**
     * Decides whether a start cell (startValue at row y of column x) opens a run that reaches a
     * later cell holding searchValue, such as Holyday to Holyday End. It scans later rows of the
     * same column up to end and skips missing fields and null values. A later cell whose value
     * only repeats what the tracker already holds is stepped over. Another choice, another End, a
     * repeat of startValue or an unknown value gives false, as does reaching end.
     */
    private boolean isNext ( String startValue, String searchValue, int x, int y, 
        DateTime day, TimeTrackerBase tt ) {
        
        // wasPreset means the start day already is a whole day of that type in the tracker. In
        // that case the first later non-null cell must be the End. For example, with Monday and
        // Tuesday both existing vacation and Holyday End on Wednesday, Tuesday stops the scan and
        // no run opens from Monday.
        boolean wasPreset = false;
        
        if ( startValue.equals ( "Holyday" ) ) {
            
            if ( isDayVacation ( tt, y - 2 ) ) {
                
                wasPreset = true;
            }
        }
        
        if ( startValue.equals ( "Sickness" ) ) {
            
            if ( isDaySickness ( tt, y - 2 ) ) {
                
                wasPreset = true;
            }
        }
        
        if ( startValue.equals ( "FlexibleTime" ) ) {
            
            if ( isDayFlexibleTime ( tt, y - 2 ) ) {
                
                wasPreset = true;
            }
        }
        
        // Works on a copy, so the loop date held by the caller in applyData does not move.
        day = new DateTime ( day );
        day.add ( 5, 1 );
        y++;
        
        while ( day.compare ( end ) <= 0 ) {
            
            // Rows without a field, such as read-only labels, and rows with a null value do not
            // stop the scan.
            if ( document.hasValue ( "Data_" + x + "_" + y ) ) {
                
                String value = document.stringValue ( "Data_" + x + "_" + y );
                
                if ( value != null ) {
                    
                    if ( value.equals ( searchValue ) ) {
                        
                        return true;
                    }
                    
                    // After a preset start, any non-null value other than the End stops the scan.
                    if ( wasPreset ) {
                        
                        return false;
                    }
                    
                    // An End of another kind, such as Sickness End after a Holyday start, stops
                    // the scan.
                    if ( value.endsWith ( "End" ) ) {
                        
                        return false;
                    }
                    
                    // A second start of the same kind stops the scan, so that start is handled on
                    // its own when applyData reaches it.
                    if ( startValue.equals ( value ) ) {
                        
                        return false;
                    }

                    // For each remaining known value the scan continues only if the tracker
                    // already classifies that day the same way, meaning the cell just shows
                    // existing data.
                    if ( value.equals ( "Sickness" ) ) {

                        if ( ! isDaySickness ( tt, y - 2 ) ) {

                        return false;
                        }
                    }
                    else if ( value.equals ( "Holyday" ) ) {

                        if ( ! isDayVacation ( tt, y - 2 ) ) {

                            return false;
                        }
                    }
                    else if ( value.equals ( "HalfVacation" ) ) {

                        if ( ! isDayHalfVacation ( tt, y - 2 ) ) {

                            return false;
                        }
                    }
                    else if ( value.equals ( "HalfSickness" ) ) {

                        if ( ! isDayHalfSickness ( tt, y - 2 ) ) {
                            
                            return false;
                        }
                    }
                    else if ( value.equals ( "HalfSpareTimeCompensation" ) ) {
                        
                        if ( ! isDayHalfSpareTimeCompensation ( tt, y - 2 ) ) {
                            
                            return false;
                        }
                    }
                    else if ( value.equals ( "SpecialVacation" ) ) {
                        
                        if ( ! isDaySpecialVacation ( tt, y - 2 ) ) {
                            
                            return false;
                        }
                    }
                    else if ( value.equals ( "FurtherEducation" ) ) {
                        
                        if ( ! isDayFurtherEducation ( tt, y - 2 ) ) {
                            
                            return false;
                        }
                    }
                    else if ( value.equals ( "FlexibleTime" ) ) {
                        
                        if ( ! isDayFlexibleTime ( tt, y - 2 ) ) {
                            
                            return false;
                        }
                    }
                    else if ( value.equals ( "FlexibleTime" ) ) {
                        
                        if ( ! isDayFlexibleTime ( tt, y - 2 ) ) {
                            
                            return false;
                        }
                    }
                    else if ( value.equals ( "SpareTimeCompensation" ) ) {
                        
                        if ( ! isDaySpareTimeCompensation ( tt, y - 2 ) ) {
                            
                            return false;
                        }
                    }
                    else {
                        
                        // A value not listed above, such as Clear under a different start, stops
                        // the scan.
                        return false;
                    }
                }
            }
            
            y ++;
            day.add ( 5, 1 );
        }

        // No matching End before the last day, so the start applies to its own day only.
        return false;
    }
    
    /**
     * Walks each employee's column from begin to end and turns cell values into tracker presences.
     * Four run flags let a start value that isNext confirms fill every day up to its End. While a
     * run is open, each non-null cell other than that run's End gets the run's type. Null cells
     * continue the open run or are cleared. Cells without a field are left untouched, and only the
     * in-memory trackers change.
     */
    private void applyData() {
            
        for ( int i = 0; i < employees.size(); i ++ ) {

            int x = i;
            int absX = i * 2 + 3;
            DocumentLink employee = ( ( Value ) employees.get ( i ) ).documentLinkValue();
            // The same lookup install used, so an employee whose tracker failed is skipped here as
            // well.
            TimeTrackerBase tt = getTimeTracker ( employee );

            if ( tt == null ) {

                continue;
            }

            // Run flags are per employee column. They are checked below in the order sickness,
            // vacation, flexible time, clear.
            boolean clearRun = false;
            boolean vacationRun = false;
            boolean sicknessRun = false;
            boolean flexibleTimeRun = false;

            // Writes the selected representative into the employee document and saves it at once,
            // separately from the tracker save. This happens for Preview as well as Save. Failures
            // go to handleException, and the employee's days are still applied.
            if ( withRepresentative ) {
                
                Document employeeDoc = null;
                DocumentLink setRepresentative = null;
                
                try {
                    
                    employeeDoc = application.getDocument ( employee );
                    setRepresentative = document.documentLinkValue ( "Representative_" + i + 1 );
                    employeeDoc.setValue ( "Representative", new Value ( setRepresentative ) );
                    employeeDoc.save ( true );
                }
                catch ( AccessException ex ) {

                    application.handleException ( ex );
                }
                catch ( ApplicationException ex ) {

                    application.handleException ( ex );
                }
                catch ( DataNotFoundException ex ) {

                    application.handleException ( ex );
                }
                catch ( DatastoreException ex ) {

                    application.handleException ( ex );
                }
            }

            // Same row numbering as install: y 2 is the begin date.
            int y = 2;
            DateTime day = new DateTime ( begin );

            while ( day.compare ( end ) <= 0 ) {

                if ( document.hasValue ( "Data_" + x + "_" + y ) ) {

                    String value = document.stringValue ( "Data_" + x + "_" + y );

                    if ( value != null ) {

                        // An open run overrides the cell's own value. For example, Holyday on
                        // Monday, an existing Sickness shown on Tuesday and Holyday End on
                        // Wednesday make isNext true and turn Tuesday into vacation too.
                        if ( sicknessRun && ! value.equals ( "Sickness End" ) ) {

                            setSickness ( tt, day );
                        }
                        else if ( vacationRun && ! value.equals ( "Holyday End" ) ) {

                            setVacation ( tt, day );
                        }
                        else if ( flexibleTimeRun && ! value.equals ( "FlexibleTime End" ) ) {

                            setFlexibleTime ( tt, day );
                        }
                        else if ( clearRun && ! value.equals ( "Clear End" ) ) {

                            setClear ( tt, day );
                        }
                        else if ( value.equals ( "Clear" ) ) {

                            // A start value always applies to its own day; the run flag is set
                            // only when isNext finds the matching End further down the column.
                            if ( isNext ( "Clear", "Clear End", x, y, day, tt ) ) {

                                clearRun = true;
                            }

                            setClear ( tt, day );
                        }
                        else if ( value.equals ( "Clear End" ) ) {

                            setClear ( tt, day );
                            clearRun = false;
                        }
                        else if ( value.equals ( "Sickness" ) ) {

                            if ( isNext ( "Sickness", "Sickness End", x, y, day, tt ) ) {

                                sicknessRun = true;
                            }

                            setSickness ( tt, day );
                        }
                        else if ( value.equals ( "Sickness End" ) ) {

                            // An End closes its run and still applies its type to its own day,
                            // even when no run was open.
                            sicknessRun = false;
                            setSickness ( tt, day );
                        }
                        else if ( value.equals ( "FlexibleTime End" ) ) {

                            flexibleTimeRun = false;
                            setFlexibleTime ( tt, day );
                        }
                        else if ( value.equals ( "Holyday" ) ) {

                            if ( isNext ( "Holyday", "Holyday End", x, y, day, tt ) ) {

                                vacationRun = true;
                            }

                            setVacation ( tt, day );
                        }
                        else if ( value.equals ( "FlexibleTime" ) ) {

                            if ( isNext ( "FlexibleTime", "FlexibleTime End", x, y, day, tt ) ) {

                                flexibleTimeRun = true;
                            }

                            setFlexibleTime ( tt, day );
                        }
                        else if ( value.equals ( "SpecialVacation" ) ) {

                            // These types have no start/End form and apply only to their own day.
                            setSpecialVacation ( tt, day );
                        }
                        else if ( value.equals ( "FurtherEducation" ) ) {

                            setFurtherEducation ( tt, day );
                        }
                        else if ( value.equals ( "SpareTimeCompensation" ) ) {

                            setSpareTimeCompensation ( tt, day );
                        }
                        else if ( value.equals ( "HalfVacation" ) ) {

                            setHalfVacation ( tt, day );
                        }
                        else if ( value.equals ( "HalfSickness" ) ) {

                            setHalfSickness ( tt, day );
                        }
                        else if ( value.equals ( "HalfSpareTimeCompensation" ) ) {

                            setHalfSpareTimeCompensation ( tt, day );
                        }
                        else if ( value.equals ( "Holyday End" ) ) {

                            vacationRun = false;
                            setVacation ( tt, day );
                        }
                    }
                    else { 

                        // A null value continues whichever run is open, or clears the day when
                        // none is.
                        if ( clearRun ) {

                            setClear ( tt, day );
                        }
                        else if ( sicknessRun ) {

                            setSickness ( tt, day );
                        }
                        else if ( vacationRun ) {

                            setVacation ( tt, day );
                        }
                        else if ( flexibleTimeRun ) {

                            setFlexibleTime ( tt, day );
                        }
                        else {

                            setClear ( tt, day );
                        }
                    }
                }

                day.add ( 5, 1 );
                y ++;
            }
        }
    }
    
    /**
     * Converts the date to the tracker's day index from its start day; for example, a start on the
     * 1st and a day on the 3rd give 2.
     */
    private void setClear ( TimeTrackerBase tt, DateTime day ) {
        
        int dayIndex = (int) tt.getStartDay().daysTill ( day );
            
        // removePeriod(dayIndex, 0) is called only when periodCount reports more than zero for
        // that day.
        if ( tt.periodCount ( dayIndex, -2, true, true ) > 0 ) {

            tt.removePeriod ( dayIndex, 0 );
        }
    }
    
    /**
     * Rewrites the day as whole-day sickness unless it already is one; the negated XOR is true
     * when the day has neither or both sickness forms. With half sickness enabled, unfixed
     * sickness of at most half the estimated hours is replaced too. Example: with 8 estimated
     * hours, 4 unfixed hours give 4 <= 4, so the day is cleared and re-added as full sickness,
     * while 8 hours are left unchanged.
     */
    private void setSickness ( TimeTrackerBase tt, DateTime day ) {
        
        int dayIndex = (int) tt.getStartDay().daysTill ( day );

        try {
            
            if ( 
                ! ( 
                    ( tt.getPeriods ( dayIndex,
                                            TTType.PRESENCE, "Sickness" ).periodCount() == 1 ) ^ 
                    ( tt.getUnfixedTime ( dayIndex,
                                            TTType.PRESENCE, "Sickness" ) > 0 )
                )
                ||
                ( allowHalfSickness && 
                ( tt.getUnfixedTime ( dayIndex,
                                            TTType.PRESENCE, "Sickness" ) <=
                ( new Employee ( tt.getEmployee() )
                    .getEstimatedWorkingTime ( day ) ) / 2 )
                )
            ) {

                // setClear runs first. addPresence is called with (byte) 2 here, while the
                // half-day setters pass (byte) 1.
                setClear ( tt, day );
                tt.addPresence ( dayIndex, "Sickness", ( byte ) 2 );
            }
        }
        catch ( DatastoreException ex ) {
            
            // If the working time cannot be read, the error is logged and the day is only cleared,
            // leaving it without a sickness entry.
            application.log ( ex );
            setClear ( tt, day );
        }
    }
    
    /**
     * Vacation counterpart of setSickness, using the Holyday type and allowHalfVacation for the
     * half-day replacement rule.
     */
    private void setVacation ( TimeTrackerBase tt, DateTime day ) {
        
        int dayIndex = (int) tt.getStartDay().daysTill ( day );

        try {
            
            if ( 
                ! ( 
                    ( tt.getPeriods ( dayIndex,
                                            TTType.PRESENCE, "Holyday" ).periodCount() == 1 ) ^ 
                    ( tt.getUnfixedTime ( dayIndex,
                                            TTType.PRESENCE, "Holyday" ) > 0 )
                )
                ||
                ( allowHalfVacation && 
                ( tt.getUnfixedTime ( dayIndex,
                                            TTType.PRESENCE, "Holyday" ) <=
                ( new Employee ( tt.getEmployee() )
                    .getEstimatedWorkingTime ( day ) ) / 2 )
                )
            ) {

                setClear ( tt, day );
                tt.addPresence ( dayIndex, "Holyday", ( byte ) 2 );
            }
        }
        catch ( DatastoreException ex ) {
            
            application.log ( ex );
            setClear ( tt, day );
        }
    }
    
    /**
     * Only the whole-day check applies here. There is no half form and no employee lookup, so an
     * existing single special vacation entry is left as it is.
     */
    private void setSpecialVacation ( TimeTrackerBase tt, DateTime day ) {
        
        int dayIndex = (int) tt.getStartDay().daysTill ( day );

        if ( 
            ! ( 
                ( tt.getPeriods ( dayIndex,
                                        TTType.PRESENCE, "SpecialVacation" ).periodCount() == 1 ) ^ 
                ( tt.getUnfixedTime ( dayIndex,
                                        TTType.PRESENCE, "SpecialVacation" ) > 0 )
            )
        ) {
            
            setClear ( tt, day );
            tt.addPresence ( dayIndex, "SpecialVacation", ( byte ) 2 );
        }
    }
        
    /**
     * Same rule as setSpecialVacation, for the FurtherEducation type.
     */
    private void setFurtherEducation ( TimeTrackerBase tt, DateTime day ) {
        
        int dayIndex = (int) tt.getStartDay().daysTill ( day );

        if ( 
            ! ( 
                ( tt.getPeriods ( dayIndex,
                                        TTType.PRESENCE, "FurtherEducation" ).periodCount() == 1 ) ^ 
                ( tt.getUnfixedTime ( dayIndex,
                                        TTType.PRESENCE, "FurtherEducation" ) > 0 )
            )
        ) {
            
            setClear ( tt, day );
            tt.addPresence ( dayIndex, "FurtherEducation", ( byte ) 2 );
        }
    }
        
    /**
     * Same rule as setSpecialVacation, for FlexibleTime. It is also the target of flexible-time
     * runs in applyData.
     */
    private void setFlexibleTime ( TimeTrackerBase tt, DateTime day ) {
        
        int dayIndex = (int) tt.getStartDay().daysTill ( day );

        if ( 
            ! ( 
                ( tt.getPeriods ( dayIndex,
                                        TTType.PRESENCE, "FlexibleTime" ).periodCount() == 1 ) ^ 
                ( tt.getUnfixedTime ( dayIndex,
                                        TTType.PRESENCE, "FlexibleTime" ) > 0 )
            )
        ) {
            
            setClear ( tt, day );
            tt.addPresence ( dayIndex, "FlexibleTime", ( byte ) 2 );
        }
    }
        
    /**
     * Whole-day setter for SpareTimeCompensation. Unlike setSickness and setVacation it ignores
     * the half-day flag, so an existing half entry with a single form is kept.
     */
    private void setSpareTimeCompensation ( TimeTrackerBase tt, DateTime day ) {
        
        int dayIndex = (int) tt.getStartDay().daysTill ( day );

        if ( 
            ! ( 
                ( tt.getPeriods ( dayIndex,
                                        TTType.PRESENCE, "SpareTimeCompensation" ).periodCount() == 1 ) ^ 
                ( tt.getUnfixedTime ( dayIndex,
                                        TTType.PRESENCE, "SpareTimeCompensation" ) > 0 )
            )
        ) {
            
            setClear ( tt, day );
            tt.addPresence ( dayIndex, "SpareTimeCompensation", ( byte ) 2 );
        }
    }
    
    /**
     * Rewrites the day as a half vacation entry unless it already holds a single vacation form
     * whose unfixed hours are at most half the estimated working time. Example: with 8 estimated
     * hours, a full day of 8 unfixed hours gives 8 > 4 and is replaced, while 4 hours is kept.
     */
    private void setHalfVacation ( TimeTrackerBase tt, DateTime day ) {
        
        int dayIndex = (int) tt.getStartDay().daysTill ( day );

        try {
            
            if ( 
                ! ( 
                    ( tt.getPeriods ( dayIndex,
                                            TTType.PRESENCE, "Holyday" ).periodCount() == 1 ) ^ 
                    ( tt.getUnfixedTime ( dayIndex,
                                            TTType.PRESENCE, "Holyday" ) > 0 )
                )
                ||
                ( tt.getUnfixedTime ( dayIndex,
                                            TTType.PRESENCE, "Holyday" ) >
                ( new Employee ( tt.getEmployee() )
                    .getEstimatedWorkingTime ( day ) ) / 2 )
            ) {

                // Clears first, then adds Holyday with (byte) 1, where setVacation passes (byte)
                // 2.
                setClear ( tt, day );
                tt.addPresence ( dayIndex, "Holyday", ( byte ) 1 );
            }
        }
        catch ( DatastoreException ex ) {
            
            application.log ( ex );
            setClear ( tt, day );
        }
    }
    
    /**
     * Half-day counterpart of setSickness, using the same keep-or-replace rule as setHalfVacation
     * for the Sickness type.
     */
    private void setHalfSickness ( TimeTrackerBase tt, DateTime day ) {
        
        int dayIndex = (int) tt.getStartDay().daysTill ( day );

        try {
            
            if ( 
                ! ( 
                    ( tt.getPeriods ( dayIndex,
                                            TTType.PRESENCE, "Sickness" ).periodCount() == 1 ) ^ 
                    ( tt.getUnfixedTime ( dayIndex,
                                            TTType.PRESENCE, "Sickness" ) > 0 )
                )
                ||
                ( tt.getUnfixedTime ( dayIndex,
                                            TTType.PRESENCE, "Sickness" ) >
                ( new Employee ( tt.getEmployee() )
                    .getEstimatedWorkingTime ( day ) ) / 2 )
            ) {

                setClear ( tt, day );
                tt.addPresence ( dayIndex, "Sickness", ( byte ) 1 );
            }
        }
        catch ( DatastoreException ex ) {
            
            application.log ( ex );

            setClear ( tt, day );
        }
    }
    
    /**
     * Half-day setter for SpareTimeCompensation with the same keep-or-replace rule as
     * setHalfVacation. A working-time read failure logs the error and leaves the day cleared.
     */
    private void setHalfSpareTimeCompensation ( TimeTrackerBase tt, DateTime day ) {
        
        int dayIndex = (int) tt.getStartDay().daysTill ( day );

        try {
            
            if ( 
                ! ( 
                    ( tt.getPeriods ( dayIndex,
                                            TTType.PRESENCE, "SpareTimeCompensation" ).periodCount() == 1 ) ^ 
                    ( tt.getUnfixedTime ( dayIndex,
                                            TTType.PRESENCE, "SpareTimeCompensation" ) > 0 )
                )
                ||
                ( tt.getUnfixedTime ( dayIndex,
                                            TTType.PRESENCE, "SpareTimeCompensation" ) >
                ( new Employee ( tt.getEmployee() )
                    .getEstimatedWorkingTime ( day ) ) / 2 )
            ) {

                setClear ( tt, day );
                tt.addPresence ( dayIndex, "SpareTimeCompensation", ( byte ) 1 );
            }
        }
        catch ( DatastoreException ex ) {
            
            application.log ( ex );
            setClear ( tt, day );
        }
    }
    
    /**
     * Returns the cached tracker for the link, or builds one. The employee is loaded with access
     * control off, and a TimeTrackerBase is created over begin..end with the application's
     * TTConfig component. It is prepared for this view, given its time range and cached. Any
     * exception goes to handleException and null is returned without caching, so a later call
     * tries again and reports again.
     */
    private TimeTrackerBase getTimeTracker ( DocumentLink employeeLink ) {

        TimeTrackerBase tt = ( TimeTrackerBase )
            timeTracker.get ( employeeLink );

        if ( tt == null ) {
            
            // Switches off access control on the link itself before loading the employee document.
            employeeLink.setAccessControl ( false );
            
            try {
            
                Document employee = application.getDocument( employeeLink );
                tt = new TimeTrackerBase ( application, employee,
                                              begin, end, false,
                                              ( TTConfig )
                                            application
                                            .getComponentOfType ( TTConfig.class ) );
                // Both calls happen before the tracker is cached, so every cached tracker has been
                // prepared the same way.
                tt.setTrackEmployeePresencesView();
                tt.setTime ( begin, end );
                timeTracker.put ( employeeLink, tt );
            }
            catch ( Exception ex ) {
            
                // Catches every exception type, so install and applyData only ever see null for an
                // employee whose tracker failed.
                application.handleException ( ex );
            }
        }

        return tt;
    }

    /**
     * Adds a unit's managers and members to employees and recurses into each subunit. Exceptions
     * other than AccessException propagate to the constructor.
     */
    private void addUnit ( DocumentLink unitLink ) throws Exception {

        try {
            Document unit = application.getDocument( unitLink );
            employees.add ( unit.collectionValue( "UnitManagers" ), false,
                            ( byte ) 1 );
            employees.add ( unit.collectionValue( "UnitMembers" ), false,
                            ( byte ) 1 );
        // The subunits are read only after both people lists have been added, so a failure here
        // keeps those people.
        Collection subUnits = unit.collectionValue ( "Subunits" );

        // Each subunit is handled in its own call, so an AccessException inside one subunit skips
        // only that subunit and the loop goes on with its siblings.
        for ( int i = 0; i < subUnits.size(); i ++ ) {

            addUnit ( ( (Value) subUnits.get(i) ).documentLinkValue() );
        }
        } catch ( AccessException ex ) {
            // ignore
        }
    }
}
