/*
 * Keeps the time-tracking settings as named values on a single Document and exposes them through
 * the TTConfig getters and setters. Each getter checks hasValue first, returning the stored value
 * when the name exists and a fixed default otherwise, so an absent setting never reaches the typed
 * read calls. Each setter overwrites an existing value with setValue or creates it with addValue,
 * and no setter calls save. getNormalizeTimes is the one getter that writes: it moves a legacy
 * setting to its new name and saves the document. All accessors read the current document field,
 * so calling setDocument redirects every later read and write.
 */
package de.norvovex.tracking_2.config;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.BaseException;

import de.norvovex.tracking_2.TTConfig;

/**
 * Most accessors store their setting under a name matching the method name, but the three "Extra"
 * settings use other names: "Occupations", "CustomerwiseTimeEntries" and "LocationOnTimeEntries".
 * Keep those strings unchanged, or values already stored under them will no longer be found.
 */
public class DocumentBasedConfig implements TTConfig {
    
    /**
     * Every accessor dereferences this field directly. It must therefore hold a document before
     * any getter or setter runs, or the first hasValue call throws a NullPointerException.
     */
    private Document document;
    
    /**
     * Delegates to setDocument, so construction and later replacement store the document in the
     * same way. No null check happens here.
     */
    public DocumentBasedConfig( Document document ) {
        setDocument( document );
    }
    
    
    
    public Document getDocument() {
        return document;
    }
    
    
    
    /**
     * Only the reference is replaced; no values are copied from the old document. Getters then
     * report the new document's values, or their defaults where it lacks a name.
     */
    public void setDocument( Document document ) {
        this.document = document;
    }

    
    
    /**
     * This shows the read pattern used by every getter. A missing "Overlapping" value yields
     * false, and booleanValue is only called when the name exists.
     */
    public boolean getOverlapping() {
        if( document.hasValue( "Overlapping" ) ) {
            return document.booleanValue( "Overlapping" );
        } else {
            return false;
        }
    }
    
    
    
    /**
     * This shows the write pattern used by almost every setter. An existing value is overwritten
     * in place, and otherwise a new Value is added with the flag false. If addValue reports a
     * DuplicateValueException, it is caught and dropped, and the method returns normally without
     * storing anything.
     */
    public void setOverlapping( boolean overlapping ) {
        if( document.hasValue( "Overlapping" ) ) {
            document.setValue( "Overlapping", overlapping );
        } else {
            try {
                document.addValue( "Overlapping", new Value( overlapping ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }
    
    
    
    /**
     * Defaults to false when "SuppressBreaks" is absent.
     */
    public boolean getSuppressBreaks() {
        if( document.hasValue( "SuppressBreaks" ) ) {
            return document.booleanValue( "SuppressBreaks" );
        } else {
            return false;
        }
    }

    
    
    public void setSuppressBreaks( boolean suppressBreaks ) {
        if( document.hasValue( "SuppressBreaks" ) ) {
            document.setValue( "SuppressBreaks", suppressBreaks );
        } else {
            try {
                document.addValue( "SuppressBreaks", new Value( suppressBreaks ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Defaults to false when "AllowFutureTracking" is absent, so a document that never stored it
     * behaves as if the setting were switched off.
     */
    public boolean getAllowFutureTracking() {
        if( document.hasValue( "AllowFutureTracking" ) ) {
            return document.booleanValue( "AllowFutureTracking" );
        } else {
            return false;
        }
    }
    
    
    
    public void setAllowFutureTracking( boolean allowFutureTracking ) {
        if( document.hasValue( "AllowFutureTracking" ) ) {
            document.setValue( "AllowFutureTracking", allowFutureTracking );
        } else {
            try {
                document.addValue( "AllowFutureTracking", new Value( allowFutureTracking ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    public boolean getIgnoreProjectTimings() {
        if( document.hasValue( "IgnoreProjectTimings" ) ) {
            return document.booleanValue( "IgnoreProjectTimings" );
        } else {
            return false;
        }        
    }

    
    
    public void setIgnoreProjectTimings( boolean ignoreProjectTimings ) {
        if( document.hasValue( "IgnoreProjectTimings" ) ) {
            document.setValue( "IgnoreProjectTimings", ignoreProjectTimings );
        } else {
            try {
                document.addValue( "IgnoreProjectTimings", new Value( ignoreProjectTimings ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    public boolean getCreateJob_hideOccupation() {
        if( document.hasValue( "CreateJob_HideOccupation" ) ) {
            return document.booleanValue( "CreateJob_HideOccupation" );
        } else {
            return false;
        }
    }

    
    
    public void setCreateJob_hideOccupation( boolean createJob_hideOccupation ) {
        if( document.hasValue( "CreateJob_HideOccupation" ) ) {
            document.setValue( "CreateJob_HideOccupation", createJob_hideOccupation );
        } else {
            try {
                document.addValue( "CreateJob_HideOccupation", new Value( createJob_hideOccupation ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Unlike most flags, this one defaults to true when "CreateJob_DefaultOccupation" is missing.
     * Storing false is the only way to turn it off.
     */
    public boolean getCreateJob_defaultOccupation() {
        if( document.hasValue( "CreateJob_DefaultOccupation" ) ) {
            return document.booleanValue( "CreateJob_DefaultOccupation" );
        } else {
            return true;
        }
    }

    
    
    public void setCreateJob_defaultOccupation( boolean createJob_defaultOccupation ) {
        if( document.hasValue( "CreateJob_DefaultOccupation" ) ) {
            document.setValue( "CreateJob_DefaultOccupation", createJob_defaultOccupation );
        } else {
            try {
                document.addValue( "CreateJob_DefaultOccupation", new Value( createJob_defaultOccupation ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    public boolean getCreateJob_showAllFields() {
        if( document.hasValue( "CreateJob_ShowAllFields" ) ) {
            return document.booleanValue( "CreateJob_ShowAllFields" );
        } else {
            return false;
        }
    }

    
    
    public void setCreateJob_showAllFields( boolean createJob_showAllFields ) {
        if( document.hasValue( "CreateJob_ShowAllFields" ) ) {
            document.setValue( "CreateJob_ShowAllFields", createJob_showAllFields );
        } else {
            try {
                document.addValue( "CreateJob_ShowAllFields", new Value( createJob_showAllFields ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Defaults to true when absent, like the other create-job restriction flags that follow.
     */
    public boolean getCreateJob_projectRestriction() {
        if( document.hasValue( "CreateJob_ProjectRestriction" ) ) {
            return document.booleanValue( "CreateJob_ProjectRestriction" );
        } else {
            return true;
        }
    }

    
    
    public void setCreateJob_projectRestriction( boolean createJob_projectRestriction ) {
        if( document.hasValue( "CreateJob_ProjectRestriction" ) ) {
            document.setValue( "CreateJob_ProjectRestriction", createJob_projectRestriction );
        } else {
            try {
                document.addValue( "CreateJob_ProjectRestriction", new Value( createJob_projectRestriction ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Defaults to true when "CreateJob_OnlyOneJob" is absent.
     */
    public boolean getCreateJob_onlyOneJob() {
        if( document.hasValue( "CreateJob_OnlyOneJob" ) ) {
            return document.booleanValue( "CreateJob_OnlyOneJob" );
        } else {
            return true;
        }
    }

    
    
    public void setCreateJob_onlyOneJob( boolean createJob_onlyOneJob ) {
        if( document.hasValue( "CreateJob_OnlyOneJob" ) ) {
            document.setValue( "CreateJob_OnlyOneJob", createJob_onlyOneJob );
        } else {
            try {
                document.addValue( "CreateJob_OnlyOneJob", new Value( createJob_onlyOneJob ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Defaults to true when "CreateJob_OnlyOneJobPerStructure" is absent.
     */
    public boolean getCreateJob_onlyOneJobPerStructure() {
        if( document.hasValue( "CreateJob_OnlyOneJobPerStructure" ) ) {
            return document.booleanValue( "CreateJob_OnlyOneJobPerStructure" );
        } else {
            return true;
        }
    }

    
    
    public void setCreateJob_onlyOneJobPerStructure( boolean createJob_onlyOneJobPerStructure ) {
        if( document.hasValue( "CreateJob_OnlyOneJobPerStructure" ) ) {
            document.setValue( "CreateJob_OnlyOneJobPerStructure", createJob_onlyOneJobPerStructure );
        } else {
            try {
                document.addValue( "CreateJob_OnlyOneJobPerStructure", new Value( createJob_onlyOneJobPerStructure ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Defaults to false when "CreateJob_SubProjectsOnly" is absent.
     */
    public boolean getCreateJob_subProjectsOnly() {
        if( document.hasValue( "CreateJob_SubProjectsOnly" ) ) {
            return document.booleanValue( "CreateJob_SubProjectsOnly" );
        } else {
            return false;
        }
    }

    
    
    public void setCreateJob_subProjectsOnly( boolean createJob_subProjectsOnly ) {
        if( document.hasValue( "CreateJob_SubProjectsOnly" ) ) {
            document.setValue( "CreateJob_SubProjectsOnly", createJob_subProjectsOnly );
        } else {
            try {
                document.addValue( "CreateJob_SubProjectsOnly", new Value( createJob_subProjectsOnly ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    public boolean getCreateJob_projectCaptionIncludeTopProject() {
        if( document.hasValue( "CreateJob_ProjectCaptionIncludeTopProject" ) ) {
            return document.booleanValue( "CreateJob_ProjectCaptionIncludeTopProject" );
        } else {
            return false;
        }
    }

    
    
    public void setCreateJob_projectCaptionIncludeTopProject( boolean createJob_projectCaptionIncludeTopProject ) {
        if( document.hasValue( "CreateJob_ProjectCaptionIncludeTopProject" ) ) {
            document.setValue( "CreateJob_ProjectCaptionIncludeTopProject", createJob_projectCaptionIncludeTopProject );
        } else {
            try {
                document.addValue( "CreateJob_ProjectCaptionIncludeTopProject", new Value( createJob_projectCaptionIncludeTopProject ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    public boolean getCreateJob_jobDescriptionIncludesSkill() {
        if( document.hasValue( "CreateJob_JobDescriptionIncludesSkill" ) ) {
            return document.booleanValue( "CreateJob_JobDescriptionIncludesSkill" );
        } else {
            return false;
        }
    }

    
    
    public void setCreateJob_jobDescriptionIncludesSkill( boolean createJob_jobDescriptionIncludesSkill ) {
        if( document.hasValue( "CreateJob_JobDescriptionIncludesSkill" ) ) {
            document.setValue( "CreateJob_JobDescriptionIncludesSkill", createJob_jobDescriptionIncludesSkill );
        } else {
            try {
                document.addValue( "CreateJob_JobDescriptionIncludesSkill", new Value( createJob_jobDescriptionIncludesSkill ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Defaults to false when "CreateJob_JobPriority0" is absent.
     */
    public boolean getCreateJob_jobPriority0() {
        if( document.hasValue( "CreateJob_JobPriority0" ) ) {
            return document.booleanValue( "CreateJob_JobPriority0" );
        } else {
            return false;
        }
    }

    
    
    public void setCreateJob_jobPriority0( boolean createJob_jobPriority0 ) {
        if( document.hasValue( "CreateJob_JobPriority0" ) ) {
            document.setValue( "CreateJob_JobPriority0", createJob_jobPriority0 );
        } else {
            try {
                document.addValue( "CreateJob_JobPriority0", new Value( createJob_jobPriority0 ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    public boolean getCreateJob_onlyActiveProjects() {
        if( document.hasValue( "CreateJob_OnlyActiveProjects" ) ) {
            return document.booleanValue( "CreateJob_OnlyActiveProjects" );
        } else {
            return false;
        }
    }

    
    
    public void setCreateJob_onlyActiveProjects( boolean createJob_onlyActiveProjects ) {
        if( document.hasValue( "CreateJob_OnlyActiveProjects" ) ) {
            document.setValue( "CreateJob_OnlyActiveProjects", createJob_onlyActiveProjects );
        } else {
            try {
                document.addValue( "CreateJob_OnlyActiveProjects", new Value( createJob_onlyActiveProjects ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    public boolean getCreateJob_employeeOccupations() {
        if( document.hasValue( "CreateJob_EmployeeOccupations" ) ) {
            return document.booleanValue( "CreateJob_EmployeeOccupations" );
        } else {
            return false;
        }
    }

    
    
    public void setCreateJob_employeeOccupations( boolean createJob_employeeOccupations ) {
        if( document.hasValue( "CreateJob_EmployeeOccupations" ) ) {
            document.setValue( "CreateJob_EmployeeOccupations", createJob_employeeOccupations );
        } else {
            try {
                document.addValue( "CreateJob_EmployeeOccupations", new Value( createJob_employeeOccupations ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Defaults to true when "StopRunningJobsOnLeave" is absent, so an empty document still enables
     * this behaviour.
     */
    public boolean getStopRunningJobsOnLeave() {
        if( document.hasValue( "StopRunningJobsOnLeave" ) ) {
            return document.booleanValue( "StopRunningJobsOnLeave" );
        } else {
            return true;
        }
    }
    
    
    
    public void setStopRunningJobsOnLeave( boolean stopRunningJobsOnLeave ) {
        if( document.hasValue( "StopRunningJobsOnLeave" ) ) {
            document.setValue( "StopRunningJobsOnLeave", stopRunningJobsOnLeave );
        } else {
            try {
                document.addValue( "StopRunningJobsOnLeave", new Value( stopRunningJobsOnLeave ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Reads the value through floatValue and returns it as the method's double. When
     * "MaximumAdvisedDailyWorktime" is absent, it returns 24.0.
     */
    public double getMaximumAdvisedDailyWorktime() {
        if( document.hasValue( "MaximumAdvisedDailyWorktime" ) ) {
            return document.floatValue( "MaximumAdvisedDailyWorktime" );
        } else {
            return 24.0;
        }
    }

    

    /**
     * The double is passed straight to setValue or wrapped in a Value. It is stored under the same
     * name that the getter reads with floatValue.
     */
    public void setMaximumAdvisedDailyWorktime( double maximumAdvisedDailyWorktime ) {
        if( document.hasValue( "MaximumAdvisedDailyWorktime" ) ) {
            document.setValue( "MaximumAdvisedDailyWorktime", maximumAdvisedDailyWorktime );
        } else {
            try {
                document.addValue( "MaximumAdvisedDailyWorktime", new Value( maximumAdvisedDailyWorktime ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Same read scheme as the work-time limit: floatValue when present, 24.0 when absent.
     */
    public double getMaximumAdvisedDailyProjecttime() {
        if( document.hasValue( "MaximumAdvisedDailyProjecttime" ) ) {
            return document.floatValue( "MaximumAdvisedDailyProjecttime" );
        } else {
            return 24.0;
        }
    }

    

    public void setMaximumAdvisedDailyProjecttime( double maximumAdvisedDailyProjecttime ) {
        if( document.hasValue( "MaximumAdvisedDailyProjecttime" ) ) {
            document.setValue( "MaximumAdvisedDailyProjecttime", maximumAdvisedDailyProjecttime );
        } else {
            try {
                document.addValue( "MaximumAdvisedDailyProjecttime", new Value( maximumAdvisedDailyProjecttime ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Same scheme again for the total-time limit, also defaulting to 24.0.
     */
    public double getMaximumAdvisedDailyTotaltime() {
        if( document.hasValue( "MaximumAdvisedDailyTotaltime" ) ) {
            return document.floatValue( "MaximumAdvisedDailyTotaltime" );
        } else {
            return 24.0;
        }
    }

    

    public void setMaximumAdvisedDailyTotaltime( double maximumAdvisedDailyTotaltime ) {
        if( document.hasValue( "MaximumAdvisedDailyTotaltime" ) ) {
            document.setValue( "MaximumAdvisedDailyTotaltime", maximumAdvisedDailyTotaltime );
        } else {
            try {
                document.addValue( "MaximumAdvisedDailyTotaltime", new Value( maximumAdvisedDailyTotaltime ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Returns null rather than an empty collection when the setting is absent. Callers must test
     * for null before iterating.
     */
    public Collection getExcludePresenceFromTracking() {
        if( document.hasValue( "ExcludePresenceFromTracking" ) ) {
            return document.collectionValue( "ExcludePresenceFromTracking" );
        } else {
            return null;
        }
    }
    
    

    /**
     * The given collection is handed to setValue or wrapped in a new Value as-is.
     */
    public void setExcludePresenceFromTracking( Collection excludePresenceFromTracking ) {
        if( document.hasValue( "ExcludePresenceFromTracking" ) ) {
            document.setValue( "ExcludePresenceFromTracking", excludePresenceFromTracking );
        } else {
            try {
                document.addValue( "ExcludePresenceFromTracking", new Value( excludePresenceFromTracking ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    public boolean getWarnOnOverwrite() {
        if( document.hasValue( "WarnOnOverwrite" ) ) {
            return document.booleanValue( "WarnOnOverwrite" );
        } else {
            return false;
        }
    }

    

    public void setWarnOnOverwrite( boolean warnOnOverwrite ) {
        if( document.hasValue( "WarnOnOverwrite" ) ) {
            document.setValue( "WarnOnOverwrite", warnOnOverwrite );
        } else {
            try {
                document.addValue( "WarnOnOverwrite", new Value( warnOnOverwrite ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }
    
    
    
    /**
     * The setting is stored under "Occupations", not a name derived from the method, and defaults
     * to false.
     */
    public boolean getExtraOccupation() {
        if( document.hasValue( "Occupations" ) ) {
            return document.booleanValue( "Occupations" );
        } else {
            return false;
        }
    }

    

    public void setExtraOccupation( boolean extraOccupation ) {
        if( document.hasValue( "Occupations" ) ) {
            document.setValue( "Occupations", extraOccupation );
        } else {
            try {
                document.addValue( "Occupations", new Value( extraOccupation ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Backed by the "CustomerwiseTimeEntries" value and defaults to false.
     */
    public boolean getExtraCustomer() {
        if( document.hasValue( "CustomerwiseTimeEntries" ) ) {
            return document.booleanValue( "CustomerwiseTimeEntries" );
        } else {
            return false;
        }
    }



    public void setExtraCustomer( boolean extraCustomer ) {
        if( document.hasValue( "CustomerwiseTimeEntries" ) ) {
            document.setValue( "CustomerwiseTimeEntries", extraCustomer );
        } else {
            try {
                document.addValue( "CustomerwiseTimeEntries", new Value( extraCustomer ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Backed by the "LocationOnTimeEntries" value and defaults to false.
     */
    public boolean getExtraLocation() {
        if( document.hasValue( "LocationOnTimeEntries" ) ) {
            return document.booleanValue( "LocationOnTimeEntries" );
        } else {
            return false;
        }
    }



    public void setExtraLocation( boolean extraLocation ) {
        if( document.hasValue( "LocationOnTimeEntries" ) ) {
            document.setValue( "LocationOnTimeEntries", extraLocation );
        } else {
            try {
                document.addValue( "LocationOnTimeEntries", new Value( extraLocation ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Returns -1 when "MostRecent" is absent. hasMostRecent relies on that value to tell "not set"
     * apart from a real one.
     */
    public int getMostRecent() { 
        if( document.hasValue( "MostRecent" ) ) {
            return document.intValue( "MostRecent" );
        } else {
            return -1;
        }
    }



    public void setMostRecent( int mostRecent ) {
        if( document.hasValue( "MostRecent" ) ) {
            document.setValue( "MostRecent", mostRecent );
        } else {
            try {
                document.addValue( "MostRecent", new Value( mostRecent ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    /**
     * Only a strictly positive number counts as present. An absent value (-1) gives false, and so
     * does a stored 0; a stored 5 gives true.
     */
    public boolean hasMostRecent() {
        return getMostRecent() > 0;
    }
    
    
    
    public boolean getIndependentStateAndTimeToCompletion() {
        if( document.hasValue( "IndependentStateAndTimeToCompletion" ) ) {
            return document.booleanValue( "IndependentStateAndTimeToCompletion" );
        } else {
            return false;
        }
    }

    
    
    public void setIndependentStateAndTimeToCompletion( boolean independentStateAndTimeToCompletion ) {
        if( document.hasValue( "IndependentStateAndTimeToCompletion" ) ) {
            document.setValue( "IndependentStateAndTimeToCompletion", independentStateAndTimeToCompletion );
        } else {
            try {
                document.addValue( "IndependentStateAndTimeToCompletion", new Value( independentStateAndTimeToCompletion ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }
    
    
    
    /**
     * Stored as an int and narrowed with a cast, so out-of-range numbers wrap. For example, a
     * stored 200 is read back as -56. Defaults to 0 when absent.
     */
    public byte getDurationFormatTimeToCompletion() {
        if( document.hasValue( "DurationFormatTimeToCompletion" ) ) {
            return (byte) document.intValue( "DurationFormatTimeToCompletion" );
        } else {
            return 0;
        }
    }
    
    
    
    /**
     * The new-value branch casts the byte to int explicitly, so the Value is created from an int,
     * matching the intValue read in the getter.
     */
    public void setDurationFormatTimeToCompletion( byte durationFormatTimeToCompletion ) {
        if( document.hasValue( "DurationFormatTimeToCompletion" ) ) {
            document.setValue( "DurationFormatTimeToCompletion", durationFormatTimeToCompletion );
        } else {
            try {
                document.addValue( "DurationFormatTimeToCompletion", new Value( (int) durationFormatTimeToCompletion ), false );
            } catch( DuplicateValueException ex ) {
            }
        }        
    }
    
    
    
    /**
     * Three cases: the current "NormalizeTimes" value wins if present; otherwise a legacy
     * "TimeTracker_ReduceAssessableTime" value is migrated and returned; otherwise the result is
     * false.
     */
    public boolean getNormalizeTimes() {
        if( document.hasValue( "NormalizeTimes" ) ) {
            return document.booleanValue( "NormalizeTimes" );
        } else if( document.hasValue( "TimeTracker_ReduceAssessableTime" ) ) {
            // The legacy flag is read first, because the value is removed a few steps later and
            // could not be read afterwards.
            boolean normalizeTimes = document.booleanValue( "TimeTracker_ReduceAssessableTime" );
            // migrate to new setting
            try {
                // The legacy Value object is reused as the new value, and its "Tab" property is
                // copied too. A DuplicateValueException here is ignored, and the removal and save
                // still run.
                document.addValue( "NormalizeTimes", document.getValue( "TimeTracker_ReduceAssessableTime" ), false );
                document.setProperty( "NormalizeTimes", "Tab", document.getProperty( "TimeTracker_ReduceAssessableTime", "Tab" ) );
            } catch( DuplicateValueException ex ) {
            }
            // Removing the legacy name means later calls take the first branch, so the migration
            // and its save happen at most once per document.
            document.removeValue( "TimeTracker_ReduceAssessableTime" );
            // The datastore's action flag is saved before switching actions off for the save, then
            // restored on the line after the catch. A caught BaseException therefore still leaves
            // the flag as it was found.
            boolean actionsActivated = document.getDatastore().actionsActivated();
            try {
                document.getDatastore().activateActions( false );
                document.save( true );
            } catch( BaseException ex ) {
                // A failed save is only logged. The migrated value and the removal stay in the
                // in-memory document, and the legacy flag is still returned.
                document.getApplication().log( ex );
            }
            document.getDatastore().activateActions( actionsActivated );
            return normalizeTimes;
        } else {
            return false;
        }
    }
    
    
    
    /**
     * Writes only the new name and never touches the legacy value. Once "NormalizeTimes" exists,
     * the getter's first branch always wins, so any remaining legacy value is no longer read.
     */
    public void setNormalizeTimes( boolean normalizeTimes ) {
        if( document.hasValue( "NormalizeTimes" ) ) {
            document.setValue( "NormalizeTimes", normalizeTimes );
        } else {
            try {
                document.addValue( "NormalizeTimes", new Value( normalizeTimes ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }

    
    
    public boolean getShowCopyButton() {
        if( document.hasValue( "ShowCopyButton" ) ) {
            return document.booleanValue( "ShowCopyButton" );
        } else {
            return false;
        }
    }

    
    
    public void setShowCopyButton( boolean showCopyButton ) {
        if( document.hasValue( "ShowCopyButton" ) ) {
            document.setValue( "ShowCopyButton", showCopyButton );
        } else {
            try {
                document.addValue( "ShowCopyButton", new Value( showCopyButton ), false );
            } catch( DuplicateValueException ex ) {
            }
        }
    }
    
    
    /**
     * Returns null when "ConfirmationWorkflow" is absent. After a setter call it returns the
     * stored string instead, which can be empty.
     */
    public String getConfirmationWorkflow() {
    	if( document.hasValue( "ConfirmationWorkflow" ) ) {
    		return document.stringValue( "ConfirmationWorkflow" );
    	} else {
    		return null;
    	}
    }
    
    
    /**
     * A null argument is turned into an empty string before storing. So after
     * setConfirmationWorkflow(null), the getter returns "" rather than null.
     */
    public void setConfirmationWorkflow( String confirmationWorkflow ) {
    	if( confirmationWorkflow == null ) {
    		confirmationWorkflow = "";
    	}
    	// Unlike the boolean setters, neither branch here wraps addValue in a try/catch.
    	if( document.hasValue( "ConfirmationWorkflow" ) ) {
    		document.setValue( "ConfirmationWorkflow", confirmationWorkflow );
    	} else {
    		document.addValue( "ConfirmationWorkflow", new Value( confirmationWorkflow ), false );
    	}
    }
    
    
    /**
     * Returns null when no user-group link has been stored.
     */
    public DocumentLink getConfirmationUserGroup() {
    	if( document.hasValue( "ConfirmationUserGroup" ) ) {
    		return document.documentLinkValue( "ConfirmationUserGroup" );
    	} else {
    		return null;
    	}
    }
    
    
    /**
     * The link is passed through unchanged; unlike the workflow setter, null is not replaced.
     */
    public void setConfirmationUserGroup( DocumentLink confirmationUserGroup ) {
    	if( document.hasValue( "ConfirmationUserGroup" ) ) {
    		document.setValue( "ConfirmationUserGroup", confirmationUserGroup );
        } else {
        	document.addValue( "ConfirmationUserGroup", new Value( confirmationUserGroup ), false );
        }
    }
    
    
    /**
     * Returns null when "ConfirmationText" is absent.
     */
    public String getConfirmationText() {
    	if( document.hasValue( "ConfirmationText" ) ) {
    		return document.stringValue( "ConfirmationText" );
    	} else {
    		return null;
    	}
    }
    
    
    /**
     * The text is stored as given, without the null-to-empty mapping used by
     * setConfirmationWorkflow.
     */
    public void setConfirmationText( String confirmationText ) {
    	if( document.hasValue( "ConfirmationText" ) ) {
    		document.setValue( "ConfirmationText", confirmationText );
    	} else {
    		document.addValue( "ConfirmationText", new Value( confirmationText ), false );
    	}
    }
    
    

    /**
     * Resolves the stored mode name through AssessableTimeMode.forName. The result falls back to
     * NONE when the value is absent or holds a null Value.
     */
    public AssessableTimeMode getAssessableTimeMode() {
        Application application = document.getApplication();
        AssessableTimeMode mode = null;
        try {
            // NONE is assigned before anything can throw, so the initial null is never returned.
            // If forName raises ClassNotFoundException, the exception is logged and NONE is the
            // result.
            mode = AssessableTimeMode.NONE;
            String modeString = "";
            // Both checks are needed: the name may exist while holding a null Value, and in that
            // case no string is read and NONE is kept.
            if( document.hasValue( "AssessableTimeMode" ) && !document.getValue( "AssessableTimeMode" ).isNull() ) {
                modeString = document.stringValue( "AssessableTimeMode" );
                mode = AssessableTimeMode.forName( modeString );
            }
        } catch( ClassNotFoundException ex ) {
            application.log( ex );
        }
        return mode;
    }    
    
    
}
