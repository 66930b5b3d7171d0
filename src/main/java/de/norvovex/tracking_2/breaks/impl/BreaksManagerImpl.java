package de.norvovex.tracking_2.breaks.impl;

import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.common.constants.LogLevel;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.locale.Translator;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.breaks.BreaksConfig;
import de.norvovex.tracking_2.breaks.BreaksManager;
import de.norvovex.tracking_2.breaks.DayManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * This class manages the rules for work safety law (ArbeitsSchutzGesetz) and inserts breaks when required
 * by the law.
 */
public class BreaksManagerImpl implements BreaksManager, ApplicationComponent {


    private final static Logger logger = Logger.getLogger( "bsm" );

    /**
     * Parsed rules per Calendar.DAY_OF_WEEK value. Entries are never refreshed, so a changed
     * specification only takes effect for weekdays not yet looked up.
     */
    private Map weekdays = new HashMap();
    private BreaksConfig config;
    private Translator translator;



    public BreaksManagerImpl( BreaksConfig aConfig, Translator aTranslator ) {
        config = aConfig;
        translator = aTranslator;
    }




    /**
     * A single presence period gets a break cut into it. Several periods are only checked and
     * reported as errors. Without rules for the weekday the result is always true.
     */
    public boolean validate(DateTime month, DayManager dayManager, boolean manualPresence) {
        
        boolean savingIsAllowed = true;

        Map asgConfig = getAsgConfig( month );

        // All three keys are put together before parsing, so a non-empty map always holds them and
        // the casts below find values.
        if( asgConfig.size() > 0 ) {

            double configBreakTime = ((Double) asgConfig.get( "BreakTime" ) ).doubleValue();
            double configMaxTime = ((Double) asgConfig.get( "MaxTime" ) ).doubleValue();
            TreeMap intervals = (TreeMap) asgConfig.get( "Intervals" );

            TimePeriods presencePeriods = new TimePeriods();
            
            // If the day's first two entries are both jobs, the check-only branch below is taken
            // even when only one job period is returned.
            boolean twoJobPeriods = false;
            
            if( manualPresence ) {
                presencePeriods = dayManager.getPeriods( TTType.PRESENCE, WorkingTimeType.PRESENT.toString() );

            } else {
                // Without manual presence, job periods stand in for presence time.
                presencePeriods = dayManager.getPeriods( TTType.JOB );

                DependentTimePeriod dtp1 = dayManager.getPeriod( 0, -2, true, true );
                DependentTimePeriod dtp2 = dayManager.getPeriod( 1, -2, true, true );
                if( dtp1!=null && dtp2!=null && dtp1.getType() == TTType.JOB && dtp2.getType() == TTType.JOB ) {
                    twoJobPeriods = true;
                }
            }

            if( presencePeriods.size() == 0 ) {
                // dont do anything if you aren't here
            } else if( presencePeriods.size() == 1 && twoJobPeriods== false ) {
                // Ein Arbeitsbereich - ganz einfacher Fall

                TimePeriod originalPeriod = presencePeriods.get( 0 );
                // The period's full span, break included, is what the limits are compared against.
                double time = originalPeriod.getHours();
                double lastTime = 0.0d;
                double breakTime = 0.0d;

                // Get the right amount of minutes for the break
                Iterator t = intervals.keySet().iterator();
                // TreeMap keys run in ascending hours, so a later, higher limit overrides
                // breakTime. The result is the break of the last matching limit, trimmed so
                // working time does not drop below that limit. With intervals 6:0.5 and 9:0.75:
                // 6.2 h gives 0.2, 9.5 h gives 0.5, 9.6 h gives 0.6, and 10 h gives 0.75.
                while( t.hasNext() ) {
                    Double intervalLimit = (Double) t.next();
                    Double intervalTime = (Double) intervals.get( intervalLimit );

                    // Need to substract breaks that may not be inserted yet if multiple intervals are present
                    // for the item time, which is used to decide if break interval limit is hit
                    double lastModifiedTime = time - lastTime;

                    if( lastModifiedTime > intervalLimit.doubleValue() ) {
                        breakTime = intervalTime.doubleValue();
                        if( time - breakTime < intervalLimit.doubleValue() ) {
                            // limit breakTime if it would produce a shorter working time then limit
                            breakTime = time - intervalLimit.doubleValue();
                            if( breakTime< lastTime ) {
                                // only account for not yet inserted breaks
                                breakTime= lastTime;
                            }
                        }
                        if( breakTime > intervalTime.doubleValue() ) {
                            // only insert whats required for this limit
                            breakTime= intervalTime.doubleValue();
                        }
                    }
                    // Set even when the limit did not match, so the next limit is compared against
                    // time minus this interval's break.
                    lastTime = intervalTime.doubleValue();
                }

                // limit to max worktime if hit
                if( configMaxTime != -1 && time - breakTime > configMaxTime ) {
                    breakTime = time - configMaxTime;
                }

                if( breakTime > 0.0 ) {

                    // insert a break configBreakTime hours after the start of the period
                    TimePeriod breakPeriod = new TimePeriod( originalPeriod );
                    breakPeriod.setTimeInHours( breakTime );
                    breakPeriod.shiftByHours( configBreakTime );

                    // Reported minutes are measured from what was actually cut out, since the
                    // break may not lie wholly inside the period.
                    TimePeriods newPeriods = originalPeriod.cutOut( breakPeriod );
                    
                    // Hours to whole minutes, e.g. 0.75 h becomes 45.
                    Value effectiveBreakTime = new Value( (time - newPeriods.getTimeInHours() ) *60.0);
                    effectiveBreakTime.round( 0 );

                    // Replace or add inserted breaks
                    // user can change this later if desired

                    // get details of existing period
                    TTType ttType = TTType.PRESENCE;
                    String periodName = WorkingTimeType.PRESENT.toString();
                    // The split entry's note is copied onto every piece.
                    String periodNote = null;
                    
                    // In job mode the name comes from the split job entry.
                    // Otherwise it stays PRESENT.
                    if( manualPresence == false ) {
                        ttType = TTType.JOB;
                    }
                    // The split entry is the day's fixed entry of that type (in presence mode named
                    // PRESENT) that starts where the period does.
                    DependentTimePeriod dtp=dayManager.getPeriod( 0, -2, true, true );
                    for( int i = 1; dtp != null && ( dtp.getType() != ttType || dtp.isHoursOnly()
                        || manualPresence && !periodName.equals( dtp.getName() )
                        || dtp.getStart().compare( originalPeriod.getStart() ) != 0 ); i++ ) {
                        dtp = dayManager.getPeriod( i, -2, true, true );
                    }
                    if( dtp != null ) {
                        periodName = dtp.getName();
                        periodNote = dtp.getNote();
                    }

                    // generate delete candidate
                    DependentTimePeriod toDelete = dtp != null ? dtp : new DependentTimePeriod(
                        new DateTime( month ),
                        originalPeriod.getStart(), originalPeriod.getEnd(), null, ttType, periodName, null,
                        null, null, null, null, null, null, null, null, (byte) 0, null );

                    // The lookup object is the split entry itself, with its note and further
                    // details. The original entry is removed before the pieces are added, so its
                    // span is not kept alongside them.
                    int periodIndex= dayManager.getPeriodIndex( toDelete );
                    if( periodIndex >= 0 ) {
                        dayManager.remove( periodIndex );
                    } else {
                        // should not happen; fall back to the first period
                        dayManager.remove( 0 );
                    }

                    // insert new periods
                    for(int i=0; i<newPeriods.size(); i++ ) {
                        TimePeriod newPeriod = newPeriods.get( i );
                        // Each piece becomes its own entry with the same type, name and note, and
                        // status 0.
                        dayManager.add(
                            ttType,
                            periodName,
                            periodNote,
                            null,
                            null, null, // from, to
                            newPeriod,
                            null,
                            null, null, null, null, null,
                            (byte) 0, true, null );
                    }

                    String message = translator.getCaption( "TimeTracker", "A break of xxx minutes was inserted" );
                    message = StringUtils.change( "xxx", effectiveBreakTime.stringValue(), message );
                    // Logged as a warning, so saving stays allowed.
                    dayManager.addMessage(
                        month,
                        LogLevel.WARNING,
                        new LocalizedString( null, message ) );

                }

            } else {

                // Total hours over all periods decide which break rule applies.
                double time = presencePeriods.getTimeInHours();
                double breakTime = 0.0d;

                // Get the right number of minutes for the break 
                Iterator t = intervals.keySet().iterator();
                // The last matching limit wins: with 6:0.5 and 9:0.75, 9.5 h gives 0.75. There is
                // no trimming here, unlike the single-period case.
                while( t.hasNext() ) {
                    Double intervalLimit = (Double) t.next();
                    Double intervalTime = (Double) intervals.get( intervalLimit );

                    if( time > intervalLimit.doubleValue() ) {
                        breakTime = intervalTime.doubleValue();
                    }
                }

                // Exceeding MaxTime blocks saving and skips the break check below. Example: 10.5 h
                // against 10 asks for 30 more minutes.
                if( configMaxTime != -1 && time > configMaxTime ) {
                    Value surplusMinutes = new Value( ( time - configMaxTime ) * 60 );
                    surplusMinutes.round( 0 );
                    String message = translator.getCaption( "TimeTracker",
                        "Maximum limit of xxx is vialoted, please extend break by yyy minutes" );
                    // Shown as a double, e.g. "10.0".
                    message = StringUtils.change( "xxx", "" + configMaxTime, message );
                    message = StringUtils.change( "yyy", "" + surplusMinutes.intValue(), message );
                    dayManager.addMessage(
                        month,
                        LogLevel.ERROR,
                        new LocalizedString( null, month.getDateString() + ", " + message ) );

                    savingIsAllowed = false;
                } else if( breakTime > 0.0 ) {

                    // Periods are walked in the given order, adding up work time and the gaps
                    // between consecutive periods. After each period, the rule for the work so far
                    // must be covered by the gaps so far. Example with rule 6:0.5: 08:00–12:00 and
                    // 12:15–17:00 give 8.75 h of work with only a 0.25 h gap, which is an error.
                    double presenceTimeBeforeBreak = 0;
                    double totalBreakTime = 0;
                    TimePeriod lastPeriod = null;
                    // Check whether one of the periods is long enough and the break limits are hit
                    for(int i=0; i<presencePeriods.size(); i++) {
                        TimePeriod currentPeriod = presencePeriods.get( i );
                        presenceTimeBeforeBreak += currentPeriod.getHours();
                        if( lastPeriod != null ) {
                            double currentBreakTime = new TimePeriod(
                                lastPeriod.getEnd(), currentPeriod.getStart() ).getHours();
                            totalBreakTime += currentBreakTime;
                        }
                        lastPeriod = currentPeriod;

                        double[] currentRule = getASGRuleForTime(intervals, presenceTimeBeforeBreak);
                        // One error is added per failing period, so a day can report the same rule
                        // more than once.
                        if( currentRule[1] > totalBreakTime ) {

                            savingIsAllowed=false;

                            Value breakMinutes = new Value( currentRule[1] * 60 );
                            breakMinutes.round( 0 );
                            // The message shows the rule's limit, not the actual hours worked.
                            Value workTimeForRule = new Value( currentRule[0] );
                            dayManager.addMessage(
                                month,
                                LogLevel.ERROR,
                                new LocalizedString( "TimeTracker", "Entered Times violate ASG-Rules: "+
                                    "require $0 minutes of break after $1 hours of work",
                                    breakMinutes,
                                    workTimeForRule ) );
                        }
                    }
                }

            }
        }

        return savingIsAllowed;

    }


   /**
     *  Parses the ASG string for the weekday of the given date and caches the result per weekday
     */
    private Map getAsgConfig( DateTime month ) {
        
        Integer weekday = new Integer(month.get( Calendar.DAY_OF_WEEK ));
        
        Map asgConfig = (Map) weekdays.get( weekday );
        
        if( asgConfig==null ) {
        
            asgConfig=new HashMap();
            // Cached before parsing, so a blank specification or a parse failure is remembered and
            // not retried.
            weekdays.put( weekday, asgConfig );
            
            try {
                
                // Semicolon-separated "key=value" items. BreakTime and MaxTime take hours, and
                // each Interval takes "hours:breakHours", e.g.
                // "MaxTime=10;Interval=6:0.5;Interval=9:0.75". Unknown keys are ignored, and a
                // repeated Interval for the same hours replaces the earlier one.
                String asgSpecification = config.getBreaks( month );

                // Null or blank leaves the map empty, which validate treats as no rules.
                if (asgSpecification != null && asgSpecification.trim().length()>0) {

                    TreeMap intervals = new TreeMap();
                    // Defaults apply when the specification omits these keys.
                    asgConfig.put( "BreakTime", new Double( 6 ) ); // Abstand der Pause vom Beginn in Stunden
                    asgConfig.put( "MaxTime", new Double( 10 ) ); // max Arbeitstag
                    asgConfig.put( "Intervals", intervals );

                    StringTokenizer parameters = new StringTokenizer( asgSpecification, ";" );
                    while (parameters.hasMoreTokens()) {
                        String line = parameters.nextToken();
                        // A token without '=', or an Interval value without ':', makes substring
                        // throw. The catch below then stops parsing and keeps what was read so
                        // far.
                        String parameter = line.substring( 0, line.indexOf('=') );
                        String value = line.substring( line.indexOf('=') + 1 );

                        if( parameter.equals( "BreakTime" ) ) {
                            asgConfig.put( "BreakTime", new Double( Value.toDouble( value ) ) );
                        } else if (parameter.equals( "MaxTime" )) {
                            asgConfig.put( "MaxTime", new Double( Value.toDouble( value ) ) );
                        } else if (parameter.equals( "Interval" )) {
                            String hours = value.substring( 0, value.indexOf(':'));
                            String breakTime = value.substring( value.indexOf(':') + 1 );
                            // Sorted ascending by hours, which both validate branches rely on.
                            intervals.put( new Double( Value.toDouble( hours ) ),
                                new Double( Value.toDouble( breakTime ) ) );

                        }
                    }
                }
                
            } catch( Exception ex ) {
                logger.fatal( "Error parsing AsgConfig string (Arbeitsschutzgesetz)", ex );
            }
        }

        return asgConfig;

    }


    /**
     *  Returns the break rule used from the asg for the given amount of working time.
     *  The return value is an array containing two doubles. The first is the hours value that is matched
     *  by the specific rule for the working time, the second is the duration of the break in hours, both
     *  values in decimal representation (i.e. 6.5 for 6 hours and 30 minutes)
     */
    private double[] getASGRuleForTime(TreeMap intervals, double time) {
        // Stays {0, 0} when no limit is exceeded. The comparison is strict, so exactly 6.0 h does
        // not match a 6-hour limit.
        double[] times = new double[2];
        Iterator t = intervals.keySet().iterator();
        while( t.hasNext() ) {
            Double intervalLimit = (Double) t.next();
            Double intervalTime = (Double) intervals.get( intervalLimit );

            if( time > intervalLimit.doubleValue() ) {
                times[0] = intervalLimit.doubleValue();
                times[1] = intervalTime.doubleValue();
            }
        }
        return times;
        
    }


}
