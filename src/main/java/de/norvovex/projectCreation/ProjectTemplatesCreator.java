/*
 * Builds a project structure from a plain-text template. load reads "key: value" lines into Fields
 * records. createTop creates the top-level projects during construction, and createItems creates
 * the remaining sub-projects, jobs, milestones, timings and budgets once the form data is
 * completed. Template dates are small formulas such as $Start+2W, which date resolves against the
 * top project's planned begin and end or against other named items. getParameterValidity resolves
 * the same formulas in a dry run through getTime and a shared table of item periods, and reports
 * where the template would stretch past the planned dates. The items vector, filled once by the
 * constructor in file order, is the state every step shares.
 */
package de.norvovex.projectCreation;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.projectile.ProjectileException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Adds template-driven content to the inherited creator: names and parent labels read from the
 * template are handed to the inherited getProject, getJob, getMilestone, getBudget and
 * getProjectTiming calls.
 */
public class ProjectTemplatesCreator extends ProjectCreator {

    /**
     * Parsed template records in the order they appear in the file; each Fields holds one block
     * that starts with a bracketed key such as [PROJECT] or [JOB]. Assigned only by the
     * constructors and only read afterwards.
     */
    protected Vector/*<Fields>*/ items;

    /**
     * Loads the template from a file path and then runs createTop; load has to come first because
     * createTop walks the loaded items. An unreadable file is passed to the application handler
     * and leaves the item list empty.
     */
    public ProjectTemplatesCreator( Application application,
                                    Datastore targetDatastore,
                                    ValueList occupationTranslation,
                                    ValueList employeeTranslation,
                                    String filename ) {
        super( application, targetDatastore, occupationTranslation, employeeTranslation );
        items = load( filename );
        createTop();
    }

    /**
     * Same as the path-based constructor, but reads from a reader that is already open; load
     * closes it when finished.
     */
    public ProjectTemplatesCreator( Application application,
                                    Datastore targetDatastore,
                                    ValueList occupationTranslation,
                                    ValueList employeeTranslation,
                                    BufferedReader file ) {
        super( application, targetDatastore, occupationTranslation, employeeTranslation );
        items = load( file );
        createTop();
    }

    /**
     * Non-top items are created only here, after the form data is complete, so they read the top
     * project's Description, Priority and planned dates as the form left them; the inherited
     * completion then runs on the full structure.
     */
    protected Collection formDataCompleted() {
        createItems();
        return super.formDataCompleted();
    }

    /**
     * Extends the inherited check with a dry run of every template date. Messages are collected in
     * an ItemString joined by <br>. When the top project has both planned dates, each dated item
     * is resolved in file order, tracking the earliest start, the latest end and which item caused
     * each; a top date that does not cover those extremes produces an error naming that item.
     * Without both dates the inherited result is returned unchanged.
     */
    public Validity getParameterValidity() {
        Validity validity = super.getParameterValidity();
        ItemString message = new ItemString( "<br>" );
        message.add( validity.message );

        ProjectLet topProject = getTopProject();
        Document topDocument = topProject.getDocument();
        DateTime begin = topDocument.dateTimeValue( "ProjectBeginDatePlanning" );
        DateTime end = topDocument.dateTimeValue( "ProjectEndDatePlanning" );
        if ( ( begin != null ) && ( end != null ) ) {
            // Maps item names to their resolved periods so later items can refer to earlier ones
            // as $name.Start or $name.End; entries are added in file order, so a reference to an
            // item further down the file is not replaced.
            Hashtable/*<String, TimePeriod>*/ times = new Hashtable/*<String, TimePeriod>*/();
            DateTime firstBegin = null;
            DateTime lastEnd = null;
            // Top Description, which replaces $Name in item names quoted in messages.
            String description = topDocument.stringValue( "Description" );
            String firstBeginDescription = null;
            String lastEndDescription = null;
            for ( int i = 0; i < items.size(); i++ ) {
                Fields item = (Fields) items.elementAt( i );
                // Top projects take the form's planned dates instead of their template formulas.
                if ( isTop( item ) ) {
                    times.put( item.getValue( "[PROJECT]" ), new TimePeriod( begin, end ) );
                } else {
                    TimePeriod localTimes = null;
                    // Only these four kinds carry dates; [TIMING] records are skipped.
                    if ( ( item.getValue( "[PROJECT]" ) != null ) ||
                         ( item.getValue( "[JOB]" ) != null ) ||
                         ( item.getValue( "[MILESTONE]" ) != null ) ||
                         ( item.getValue( "[BUDGET]" ) != null ) ) {
                        // The first item that cannot be resolved stops the check: its error is
                        // added, validity is set to 2 and the method returns at once without
                        // looking at the remaining items.
                        try {
                            localTimes = getTime( item, begin, end, times, description );
                        } catch ( Exception ex ) {
                            setValidity( (byte) 2 );
                            String messageItem = application.getCaption( "Error", "Error" );
                            messageItem += " " +
                                           application.getCaption( "Document", "ProjectBeginDatePlanning" ) +
                                           ": ";
                            messageItem += ex.getMessage();
                            message.add( messageItem );
                            validityCheck();
                            return new Validity( _getValidity(), message.toString() );
                        }
                        // A compare result of -1 is taken as earlier and 1 as later, so on a tie
                        // the item found first is kept.
                        if ( ( firstBegin == null ) || ( localTimes.getStart().compare( firstBegin ) == -1 ) ) {
                            firstBegin = localTimes.getStart();
                            firstBeginDescription = item.getValue( "NAME" );
                        }
                        if ( ( lastEnd == null ) || ( localTimes.getEnd().compare( lastEnd ) == 1 ) ) {
                            lastEnd = localTimes.getEnd();
                            lastEndDescription = item.getValue( "NAME" );
                        }
                    }
                }
            }
            // The template needs an earlier start than the form's begin. Example: an item whose
            // START is $Start-3 makes firstBegin three days before begin, begin compares as later,
            // and this error reports firstBegin together with that item's name.
            if ( ( firstBegin != null ) && ( begin.compare( firstBegin ) == 1 ) ) {
                setValidity( (byte) 2 );
                String messageItem = application.getCaption( "Error", "Error" );
                messageItem += " " +
                               application.getCaption( "Document", "ProjectBeginDatePlanning" ) +
                               ": ";
                messageItem += application.getCaption( "ProjectCreator", "Template will set begin to" ) +
                               " " +
                               firstBegin;
                messageItem += " " +
                               application.getCaption( "ProjectCreator", "due to" ) +
                               " ";
                messageItem += StringUtils.change( "$Name", description, firstBeginDescription );
                message.add( messageItem );
            }
            // Mirror of the begin check: an item with END $End+1W makes lastEnd seven days after
            // end, and end compares as earlier.
            if ( ( lastEnd != null ) && ( end.compare( lastEnd ) == -1 ) ) {
                setValidity( (byte) 2 );
                String messageItem = application.getCaption( "Error", "Error" );
                messageItem += " " +
                               application.getCaption( "Document", "ProjectEndDatePlanning" ) +
                               ": ";
                messageItem += application.getCaption( "ProjectCreator", "Template will set end to" ) +
                               " " +
                               lastEnd;
                messageItem += " " +
                               application.getCaption( "ProjectCreator", "due to" ) +
                               " ";
                messageItem += StringUtils.change( "$Name", description, lastEndDescription );
                message.add( messageItem );
            }
            // Returns the accumulated messages with the current validity, which either check above
            // may have set to 2.
            return new Validity( _getValidity(), message.toString() );
        } else {
            return validity;
        }
    }

    /**
     * Resolves one item's begin and end formulas with the four-argument date, which reads $name
     * references from times, and records the result in times under the item's bracket value.
     * Projects, jobs and budgets use START and END. A milestone uses its DATE for both, so its
     * period is a single point. The first bracket key found, checked in the order project, job,
     * milestone, budget, decides the kind.
     */
    protected TimePeriod getTime( Fields item,
                                  DateTime begin,
                                  DateTime end,
                                  Hashtable times,
                                  String description ) throws ProjectileException {
        String beginString = "";
        String endString = "";
        String itemDescription = "";
        String itemName = "";
        if ( item.getKey( "[PROJECT]" ) != null ) {
            beginString = item.getValue( "START" );
            endString = item.getValue( "END" );
            itemDescription = item.getValue( "NAME" );
            itemName = item.getValue( "[PROJECT]" );
        } else if ( item.getKey( "[JOB]" ) != null ) {
            beginString = item.getValue( "START" );
            endString = item.getValue( "END" );
            itemDescription = item.getValue( "NAME" );
            itemName = item.getValue( "[JOB]" );
        } else if ( item.getKey( "[MILESTONE]" ) != null ) {
            beginString = item.getValue( "DATE" );
            endString = item.getValue( "DATE" );
            itemDescription = item.getValue( "NAME" );
            itemName = item.getValue( "[MILESTONE]" );
        } else if ( item.getKey( "[BUDGET]" ) != null ) {
            beginString = item.getValue( "START" );
            endString = item.getValue( "END" );
            itemDescription = item.getValue( "NAME" );
            itemName = item.getValue( "[BUDGET]" );
        }
        // A missing START or END reaches date as null and resolves to a new DateTime rather than
        // failing.
        DateTime localBegin = date( beginString, new DateTime( begin ), new DateTime( end ), times );
        DateTime localEnd = date( endString, new DateTime( begin ), new DateTime( end ), times );
        // A null result from either formula is reported with the item's name, in which $Name is
        // replaced by the top Description.
        if ( ( localBegin == null ) || ( localEnd == null ) ) {
            throw new ProjectileException( application.getCaption( "ProjectCreator",
                                                                   "Unable to create begin or end:" ) +
                                           " " +
                                           StringUtils.change( "$Name", description, itemDescription ) );
        }
        // Begin after end is rejected; equal dates pass, which keeps milestones valid, since their
        // begin and end are the same.
        if ( localBegin.compare( localEnd ) == 1 ) {
            throw new ProjectileException( application.getCaption( "ProjectCreator",
                                                                   "Begin and End of item in wrong order:" ) +
                                           " " +
                                           StringUtils.change( "$Name", description, itemDescription ) + " " +
                                           localBegin.getDateString() +
                                           " - " +
                                           localEnd.getDateString() );
        } else {
            TimePeriod localPeriod = new TimePeriod( localBegin, localEnd );
            // Recording the period lets later items in the same dry run refer to it.
            times.put( itemName, localPeriod );
            return localPeriod;
        }
    }

    /**
     * Opens the file with the platform default encoding and delegates to the reader version, which
     * closes it.
     */
    protected Vector/*<Fields>*/ load( String filename ) {
        try {
            BufferedReader in = new BufferedReader( new FileReader( filename ) );
            return load( in );
        } catch ( IOException ex ) {
            application.handleException( ex );
            return new Vector/*<Fields>*/();
        }
    }

    /**
     * Parses the template. Lines are trimmed, and lines starting with // are comments. Every other
     * non-empty line must contain a colon: the text before the first colon is the key, and the
     * rest, untrimmed, is the value, so a value may itself contain colons. A key containing [
     * starts a new record and stores the previous one. A line without a colon throws an exception
     * that is not caught here and propagates after the reader is closed.
     */
    protected Vector/*<Fields>*/ load( BufferedReader in ) {
        Vector/*<Fields>*/ items = new Vector/*<Fields>*/();
        try {
            Fields currentObject = null;
            String line = in.readLine();
            while ( line != null ) {
                line = line.trim();
                if ( !( line.startsWith( "//" ) ) ) {
                    // ignore empty lines
                    if ( line.length() > 0 ) {
                        // read a line
                        if ( line.indexOf( ":" ) == -1 ) {
                            throw new NullPointerException( "Error in template definition: incomplete statement \"" + line +
                                                            "\", missing symbol \":\"" );
                        }
                        // Example: "START: $Start+1W" gives key START and value " $Start+1W",
                        // leading space included.
                        String parameter = line.substring( 0, line.indexOf( ":" ) );
                        String value = line.substring( line.indexOf( ":" ) + 1 );
                        // Lines with a blank value are dropped entirely; a bracketed key with a
                        // blank value therefore opens no new record, and the lines after it are
                        // added to the previous record.
                        if ( !( value.trim().equals( "" ) ) ) {
                            if ( parameter.indexOf( "[" ) != -1 ) {
                                // Create a new instance of Fields
                                if ( currentObject != null ) {
                                    items.addElement( currentObject );
                                }
                                currentObject = new Fields();
                            }
                            // Lines before the first bracketed key are lost, because no record
                            // exists yet.
                            if ( currentObject != null ) {
                                currentObject.add( parameter, value );
                            }
                        }
                    }
                }
                line = in.readLine();
            }
            // No bracket line follows the last record to push it, so it is stored here.
            if ( currentObject != null ) {
                items.addElement( currentObject );
            }
        } catch ( IOException ex ) {
            application.handleException( ex );
        } finally {
            // The reader is closed on every path, including the exception for a missing colon.
            try {
                in.close();
            } catch ( IOException ex ) {
                application.handleException( ex );
            }
        }
        return items;
    }

    /**
     * A top project is a [PROJECT] record with no PARENTPROJECT value or an empty one. createTop
     * and createItems both use this test, so each project record is created by exactly one of
     * them.
     */
    protected boolean isTop( Fields item ) {
        if ( item.getValue( "[PROJECT]" ) != null ) {
            if ( ( item.getValue( "PARENTPROJECT" ) == null ) || ( item.getValue( "PARENTPROJECT" ).equals( "" ) ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates every top project, passing an empty string as the description that replaces $Name.
     * Then, for each field name of the top document, calls the inherited setValue with a newly
     * created Project document as the second document, matched by the same field name.
     */
    protected void createTop() {
        for ( int i = 0; i < items.size(); i++ ) {
            Fields item = (Fields) items.elementAt( i );
            if ( isTop( item ) ) {
                createProject( item, "" );
            }
        }
        Document topProject = getTopProject().getDocument();
        Document defaultProject = application.createDocument( "Project" );
        for ( int i = 0; i < topProject.size(); i++ ) {
            String fieldName = topProject.getName( i );
            setValue( topProject, fieldName, false, defaultProject, fieldName );
        }
    }

    /**
     * Creates, in file order, all records that createTop skipped. It dispatches on the first
     * bracket key found, checked in the order project, job, milestone, timing, budget, and ignores
     * records with none of these. $Name is replaced by the top project's current Description.
     */
    protected void createItems() {
        String description = getTopProject().getDocument().stringValue( "Description" );
        for ( int i = 0; i < items.size(); i++ ) {
            Fields item = (Fields) items.elementAt( i );
            if ( !( isTop( item ) ) ) {
                if ( item.getValue( "[PROJECT]" ) != null ) {
                    createProject( item, description );
                } else if ( item.getValue( "[JOB]" ) != null ) {
                    createJob( item, description );
                } else if ( item.getValue( "[MILESTONE]" ) != null ) {
                    createMilestone( item, description );
                } else if ( item.getValue( "[TIMING]" ) != null ) {
                    createTiming( item );
                } else if ( item.getValue( "[BUDGET]" ) != null ) {
                    createBudget( item, description );
                }
            }
        }
    }

    /**
     * Obtains the project from the inherited getProject by parent label and name, with a blank
     * parent meaning none, then copies template fields onto it. The loop walks the record's
     * uppercase keys in Hashtable order, not file order; getKey returns each key as written, and
     * getFieldTranslation maps it to a document field.
     */
    protected void createProject( Fields item, String description ) {
        String name = item.getValue( "[PROJECT]" );
        String parent = item.getValue( "PARENTPROJECT" );
        if ( ( parent != null ) && ( parent.trim().equals( "" ) ) ) {
            parent = null;
        }
        ProjectLet project = getProject( parent, name );

        // Top Project Domyślne:
        // Priority
        Document topProject = getTopProject().getDocument();
        // The top project's planned dates are read once and serve as $Start and $End for every
        // date formula of this record. For a top project they are its own dates as they stand at
        // this moment, and when one is missing any formula using it throws.
        DateTime begin = topProject.dateTimeValue( "ProjectBeginDatePlanning" );
        DateTime end = topProject.dateTimeValue( "ProjectEndDatePlanning" );
        Value topProjectPriority = null;
        // A top Priority that is set overrides the template's Priority; when it is unset, the
        // template value goes through the general branch below.
        if ( !( topProject.getValue( "Priority" ).isNull() ) ) {
            topProjectPriority = topProject.getValue( "Priority" );
        }

        Enumeration fields = item.keys();
        while ( fields.hasMoreElements() ) {
            String field = (String) fields.nextElement();
            if ( !( field.equals( "[PROJECT]" ) ) && !( field.equals( "PARENTPROJECT" ) ) ) {
                String targetField = getFieldTranslation( "Project", item.getKey( field ) );
                // The $Name placeholder in the template name is replaced by the description
                // argument.
                if ( targetField.equals( "Description" ) ) {
                    String value = item.getValue( field );
                    value = StringUtils.change( "$Name", description, value );
                    project.setFieldValue( targetField, value );
                } else if ( targetField.equals( "ProjectBeginDatePlanning" ) || targetField.equals( "ProjectEndDatePlanning" ) ) {
                    try {
                        // Uses the three-argument date, so $label references reach only projects,
                        // and only those already in the inherited table at this point.
                        project.getDocument().setValue( targetField, date( item.getValue( field ), begin, end ) );
                    } catch ( Exception ex ) {
                        // date could not be converted, the field is left unset
                    }
                } else if ( targetField.equals( "Priority" ) && ( topProjectPriority != null ) ) {
                    project.getDocument().setValue( targetField, topProjectPriority );
                } else {
                    String value = item.getValue( field );
                    // Values starting with $ are not resolved outside the description and date
                    // fields, so such fields are left unset.
                    if ( value.trim().startsWith( "$" ) || value.trim().equals( "" ) ) {
                        // ignore
                    } else {
                        project.setFieldValue( targetField, value );
                    }
                }
            }
        }
    }

    /**
     * Works like createProject for a [JOB] record: the parent project comes from PROJECT, EMPLOYEE
     * values go through addEmployee, and date failures are passed to the application handler
     * rather than ignored.
     */
    protected void createJob( Fields item, String description ) {
        String name = item.getValue( "[JOB]" );
        String parent = item.getValue( "PROJECT" );
        JobLet job = getJob( parent, name );

        // Top Project Domyślne:
        // Priority
        Document topProject = getTopProject().getDocument();
        DateTime begin = topProject.dateTimeValue( "ProjectBeginDatePlanning" );
        DateTime end = topProject.dateTimeValue( "ProjectEndDatePlanning" );
        Value projectPriority = null;
        if ( !( topProject.getValue( "Priority" ).isNull() ) ) {
            projectPriority = topProject.getValue( "Priority" );
        }
        Enumeration fields = item.keys();
        while ( fields.hasMoreElements() ) {
            String field = (String) fields.nextElement();
            if ( !( field.equals( "[JOB]" ) ) && !( field.equals( "PROJECT" ) ) ) {
                String targetField = getFieldTranslation( "Job", item.getKey( field ) );
                if ( targetField.equals( "Description" ) ) {
                    String value = item.getValue( field );
                    value = StringUtils.change( "$Name", description, value );
                    job.setFieldValue( targetField, value );
                } else if ( targetField.equals( "Employee" ) ) {
                    job.addEmployee( item.getValue( field ) );
                } else if ( targetField.equals( "BeginDatePlanning" ) || targetField.equals( "EndDatePlanning" ) ) {
                    try {
                        job.getDocument().setValue( targetField,
                                                    date( item.getValue( field ),
                                                          begin,
                                                          end ) );
                    } catch ( Exception ex ) {
                        application.handleException( ex );
                    }
                } else if ( targetField.equals( "Priority" ) && ( projectPriority != null ) ) {
                    // Copies the top Priority as a string, whereas createProject stores the Value
                    // itself.
                    job.setFieldValue( targetField, projectPriority.stringValue() );
                } else {
                    String value = item.getValue( field );
                    if ( value.trim().startsWith( "$" ) ) {
                        // ignore
                    } else {
                        job.setFieldValue( targetField, value );
                    }
                }
            }
        }
    }

    /**
     * Fills a milestone from a [MILESTONE] record; its DATE goes through the same formula
     * resolution against the top project's planned dates, and failures go to the application
     * handler.
     */
    protected void createMilestone( Fields item, String description ) {
        String name = item.getValue( "[MILESTONE]" );
        String parent = item.getValue( "PROJECT" );
        MilestoneLet milestone = getMilestone( parent, name );

        // Top Project Domyślne:
        Document topProject = getTopProject().getDocument();
        DateTime begin = topProject.dateTimeValue( "ProjectBeginDatePlanning" );
        DateTime end = topProject.dateTimeValue( "ProjectEndDatePlanning" );

        Enumeration fields = item.keys();
        while ( fields.hasMoreElements() ) {
            String field = (String) fields.nextElement();
            if ( !( field.equals( "[MILESTONE]" ) ) && !( field.equals( "PROJECT" ) ) ) {
                String targetField = getFieldTranslation( "Milestone", item.getKey( field ) );
                if ( targetField.equals( "Description" ) ) {
                    String value = item.getValue( field );
                    value = StringUtils.change( "$Name", description, value );
                    milestone.setFieldValue( targetField, value );
                } else if ( targetField.equals( "Date" ) ) {
                    try {
                        milestone.getDocument().setValue( targetField, date( item.getValue( field ), begin, end ) );
                    } catch ( Exception ex ) {
                        application.handleException( ex );
                    }
                } else {
                    String value = item.getValue( field );
                    if ( value.trim().startsWith( "$" ) ) {
                        // ignore
                    } else {
                        milestone.setFieldValue( targetField, value );
                    }
                }
            }
        }
        // These two are set after the loop, so they overwrite anything the template gave for
        // DefinitionDate or Employee; Employee links to the user returned by projectile.getUser().
        milestone.getDocument().setValue( "DefinitionDate", new DateTime() );
        milestone.getDocument().setValue( "Employee", new DocumentLink( projectile.getUser() ) );
    }

    /**
     * Fills a budget from a [BUDGET] record: START and END map to DateBegin and DateEnd and are
     * resolved against the top project's planned dates, with failures passed to the application
     * handler.
     */
    protected void createBudget( Fields item, String description ) {
        String name = item.getValue( "[BUDGET]" );
        String parent = item.getValue( "PROJECT" );
        BudgetLet budget = getBudget( parent, name );

        // Top Project Domyślne:
        Document topProject = getTopProject().getDocument();
        DateTime begin = topProject.dateTimeValue( "ProjectBeginDatePlanning" );
        DateTime end = topProject.dateTimeValue( "ProjectEndDatePlanning" );
        Enumeration fields = item.keys();
        while ( fields.hasMoreElements() ) {
            String field = (String) fields.nextElement();
            if ( !( field.equals( "[BUDGET]" ) ) && !( field.equals( "PROJECT" ) ) ) {
                String targetField = getFieldTranslation( "Budget", item.getKey( field ) );
                if ( targetField.equals( "Description" ) ) {
                    String value = item.getValue( field );
                    value = StringUtils.change( "$Name", description, value );
                    budget.setFieldValue( targetField, value );
                } else if ( targetField.equals( "DateBegin" ) || targetField.equals( "DateEnd" ) ) {
                    try {
                        budget.getDocument().setValue( targetField,
                                                       date( item.getValue( field ),
                                                             begin,
                                                             end ) );
                    } catch ( Exception ex ) {
                        application.handleException( ex );
                    }
                } else {
                    String value = item.getValue( field );
                    if ( value.trim().startsWith( "$" ) ) {
                        // ignore
                    } else {
                        budget.setFieldValue( targetField, value );
                    }
                }
            }
        }
    }

    /**
     * Creates a timing between the objects named by OBJECTA and OBJECTB. The remaining fields,
     * such as TIMING mapped to ProjectOrder, are copied as plain text with no date resolution and
     * no $Name replacement.
     */
    protected void createTiming( Fields item ) {
        String name = item.getValue( "[TIMING]" );
        String jobA = item.getValue( "OBJECTA" );
        String jobB = item.getValue( "OBJECTB" );
        ProjectTimingLet timing = getProjectTiming( name, jobA, jobB );
        Enumeration fields = item.keys();
        while ( fields.hasMoreElements() ) {
            String field = (String) fields.nextElement();
            if ( !( field.equals( "[TIMING]" ) ) && !( field.equals( "OBJECTA" ) ) && !( field.equals( "OBJECTB" ) ) ) {
                String targetField = getFieldTranslation( "ProjectTiming", item.getKey( field ) );
                String value = item.getValue( field );
                if ( value.trim().startsWith( "$" ) ) {
                    // ignore
                } else {
                    timing.setFieldValue( targetField, value );
                }
            }
        }
    }

    /**
     * Maps a template key to a field of the given document type by comparing it case-insensitively
     * with a fixed list for that type. A key not on the list, or any key of an unknown type, is
     * returned exactly as written, so it must already match the document's field name. Example:
     * Duration on a Job becomes EstimatedTime, while Priority stays Priority.
     */
    protected String getFieldTranslation( String documentType, String field ) {
        String uppercaseField = field.toUpperCase();
        if ( documentType.equals( "Project" ) ) {
            if ( uppercaseField.equals( "START" ) ) {
                return "ProjectBeginDatePlanning";
            } else if ( uppercaseField.equals( "END" ) ) {
                return "ProjectEndDatePlanning";
            } else if ( uppercaseField.equals( "NAME" ) ) {
                return "Description";
            } else if ( uppercaseField.equals( "CURRENCY" ) ) {
                return "Currency";
            } else if ( uppercaseField.equals( "CUSTOMER" ) ) {
                return "Customer";
            } else if ( uppercaseField.equals( "CONTACT" ) ) {
                return "Contact";
            } else if ( uppercaseField.equals( "COSTCENTER" ) ) {
                return "CostCenter";
            } else if ( uppercaseField.equals( "CATEGORY3" ) ) {
                return "Category3";
            } else if ( uppercaseField.equals( "CATEGORY4" ) ) {
                return "Category4";
            } else {
                return field;
            }
        } else if ( documentType.equals( "Job" ) ) {
            if ( uppercaseField.equals( "START" ) ) {
                return "BeginDatePlanning";
            } else if ( uppercaseField.equals( "END" ) ) {
                return "EndDatePlanning";
            } else if ( uppercaseField.equals( "EMPLOYEE" ) ) {
                return "Employee";
            } else if ( uppercaseField.equals( "OCCUPATION" ) ) {
                return "Occupation";
            } else if ( uppercaseField.equals( "NAME" ) ) {
                return "Description";
            } else if ( uppercaseField.equals( "DURATION" ) ) {
                return "EstimatedTime";
            } else {
                return field;
            }
        } else if ( documentType.equals( "Milestone" ) ) {
            if ( uppercaseField.equals( "DATE" ) ) {
                return "Date";
            } else if ( uppercaseField.equals( "NAME" ) ) {
                return "Description";
            } else {
                return field;
            }
        } else if ( documentType.equals( "Budget" ) ) {
            if ( uppercaseField.equals( "START" ) ) {
                return "DateBegin";
            } else if ( uppercaseField.equals( "END" ) ) {
                return "DateEnd";
            } else if ( uppercaseField.equals( "NAME" ) ) {
                return "Description";
            } else {
                return field;
            }
        } else if ( documentType.equals( "ProjectTiming" ) ) {
            if ( uppercaseField.equals( "TIMING" ) ) {
                return "ProjectOrder";
            } else {
                return field;
            }
        }
        return field;
    }

    // *** HANDLE DATES ***
    // e.g. $Start+10

    protected DateTime date( String value, DateTime start, DateTime end ) throws ProjectileException {
        // An empty or missing formula is not an error: it yields a new DateTime.
        if ( ( value == null ) || ( value.trim().length() == 0 ) ) {
            return new DateTime();
        } else {
            // The text is split on + and - before any substitution, so dates inserted for $Start,
            // $End or project references may contain these characters without being split, while a
            // date typed literally with - would be split. Example: $Start+2W-10% gives operands
            // $Start, 2W, 10% and operators +, -.
            String[] operators = { "+", "-" };
            Formula formula = new Formula( value, operators );
            String op0 = formula.operand( 0 );
            // Only the first operand may name a base date. $Start is matched regardless of case,
            // and without a top begin date the formula cannot be resolved.
            if ( op0.toUpperCase().indexOf( "$START" ) != -1 ) {
                if ( start == null ) {
                    throw new ProjectileException( "Project begin missing" );
                } else {
                    op0 = replaceIgnoreCase( op0, "$Start", start.getDateString() );
                }
            }
            if ( op0.toUpperCase().indexOf( "$END" ) != -1 ) {
                if ( end == null ) {
                    throw new ProjectileException( "Project end missing" );
                } else {
                    op0 = replaceIgnoreCase( op0, "$End", end.getDateString() );
                }
            }
            // support for other projects
            Enumeration enumeration = projects.keys();
            // Replaces $label.Start and $label.End, matched case-sensitively, for each project in
            // the inherited projects table at the time of the call, using that project's planned
            // dates; a project without one of these dates leaves that reference untouched.
            while ( enumeration.hasMoreElements() ) {
                String projectLabel = (String) enumeration.nextElement();
                ProjectLet project = getProject( projectLabel );
                DateTime projectStart = project.getDocument().dateTimeValue( "ProjectBeginDatePlanning" );
                DateTime projectEnd = project.getDocument().dateTimeValue( "ProjectEndDatePlanning" );
                if ( projectStart != null ) {
                    op0 = replace( op0, "$" + projectLabel + ".Start", projectStart.getDateString() );
                }
                if ( projectEnd != null ) {
                    op0 = replace( op0, "$" + projectLabel + ".End", projectEnd.getDateString() );
                }
            }
            // Converts the substituted text to a DateTime through Value; the offsets below change
            // this object through add.
            DateTime date = new Value( op0, (byte) 5 ).dateTimeValue();
            // Each further operand is a day offset applied with the operator before it. A % suffix
            // takes that share of the whole days between start and end, truncated; W counts 7
            // days, M counts 30, and a bare number or a D suffix counts days. Example: for a
            // 40-day project, $Start+2W-10% is start plus 14 days minus 4 days, which is 10 days
            // after start.
            for ( int i = 1; i < formula.size(); i++ ) {
                String operator = formula.operator( i - 1 );
                String operand = formula.operand( i );
                if ( operand.endsWith( "%" ) ) {
                    operand = operand.substring( 0, operand.length() - 1 );
                    double percent = new Value( operand ).doubleValue();
                    // With no start or end, days returns 0, so a percentage offset adds nothing.
                    int d = (int) ( percent * days( start, end ) / 100 );
                    if ( operator.equals( "-" ) ) {
                        d = -d;
                    }
                    date.add( Calendar.DATE, d );
                } else if ( operand.toUpperCase().endsWith( "W" ) ) {
                    operand = operand.substring( 0, operand.length() - 1 );
                    int d = new Value( operand ).intValue() * 7;
                    if ( operator.equals( "-" ) ) {
                        d = -d;
                    }
                    date.add( Calendar.DATE, d );
                } else if ( operand.toUpperCase().endsWith( "M" ) ) {
                    operand = operand.substring( 0, operand.length() - 1 );
                    int d = new Value( operand ).intValue() * 30;
                    if ( operator.equals( "-" ) ) {
                        d = -d;
                    }
                    date.add( Calendar.DATE, d );
                } else {
                    if ( operand.toUpperCase().endsWith( "D" ) ) {
                        operand = operand.substring( 0, operand.length() - 1 );
                    }
                    int d = new Value( operand ).intValue();
                    if ( operator.equals( "-" ) ) {
                        d = -d;
                    }
                    date.add( Calendar.DATE, d );
                }
            }
            return date;
        }
    }

    /**
     * Same resolution as the three-argument date, but named references come from the table of
     * periods that getTime builds during validation, so any earlier project, job, milestone or
     * budget can be referenced, not only projects. Inside this method the projects parameter hides
     * the inherited field of the same name.
     */
    protected DateTime date( String value, DateTime start, DateTime end, Hashtable/*<String, TimePeriod>*/ projects ) throws ProjectileException {
        if ( ( value == null ) || ( value.trim().length() == 0 ) ) {
            return new DateTime();
        } else {
            String[] operators = { "+", "-" };
            Formula formula = new Formula( value, operators );
            String op0 = formula.operand( 0 );
            if ( op0.toUpperCase().indexOf( "$START" ) != -1 ) {
                if ( start == null ) {
                    throw new ProjectileException( "Project begin missing" );
                } else {
                    op0 = replaceIgnoreCase( op0, "$Start", start.getDateString() );
                }
            }
            if ( op0.toUpperCase().indexOf( "$END" ) != -1 ) {
                if ( end == null ) {
                    throw new ProjectileException( "Project end missing" );
                } else {
                    op0 = replaceIgnoreCase( op0, "$End", end.getDateString() );
                }
            }
            // support for other projects
            Enumeration enumeration = projects.keys();
            while ( enumeration.hasMoreElements() ) {
                String projectLabel = (String) enumeration.nextElement();
                TimePeriod project = (TimePeriod) projects.get( projectLabel );
                DateTime projectStart = project.getStart();
                DateTime projectEnd = project.getEnd();
                if ( projectStart != null ) {
                    op0 = replace( op0, "$" + projectLabel + ".Start", projectStart.getDateString() );
                }
                if ( projectEnd != null ) {
                    op0 = replace( op0, "$" + projectLabel + ".End", projectEnd.getDateString() );
                }
            }
            DateTime date = new Value( op0, (byte) 5 ).dateTimeValue();
            for ( int i = 1; i < formula.size(); i++ ) {
                String operator = formula.operator( i - 1 );
                String operand = formula.operand( i );
                // Offsets work as in the three-argument version: % of the start-to-end days, W as
                // 7 days, M as 30, D or a bare number as days, with - negating.
                if ( operand.endsWith( "%" ) ) {
                    operand = operand.substring( 0, operand.length() - 1 );
                    double percent = new Value( operand ).doubleValue();
                    int d = (int) ( percent * days( start, end ) / 100 );
                    if ( operator.equals( "-" ) ) {
                        d = -d;
                    }
                    date.add( Calendar.DATE, d );
                } else if ( operand.toUpperCase().endsWith( "W" ) ) {
                    operand = operand.substring( 0, operand.length() - 1 );
                    int d = new Value( operand ).intValue() * 7;
                    if ( operator.equals( "-" ) ) {
                        d = -d;
                    }
                    date.add( Calendar.DATE, d );
                } else if ( operand.toUpperCase().endsWith( "M" ) ) {
                    operand = operand.substring( 0, operand.length() - 1 );
                    int d = new Value( operand ).intValue() * 30;
                    if ( operator.equals( "-" ) ) {
                        d = -d;
                    }
                    date.add( Calendar.DATE, d );
                } else {
                    if ( operand.toUpperCase().endsWith( "D" ) ) {
                        operand = operand.substring( 0, operand.length() - 1 );
                    }
                    int d = new Value( operand ).intValue();
                    if ( operator.equals( "-" ) ) {
                        d = -d;
                    }
                    date.add( Calendar.DATE, d );
                }
            }
            return date;
        }
    }

    // helper class

    public static class Formula {

        /**
         * Operand i is followed by operator i, so date reads operator(i - 1) as the one before
         * operand(i). Operands are trimmed; a text ending in an operator leaves both lists the
         * same size.
         */
        Vector/*<String>*/ operands = new Vector/*<String>*/();
        Vector/*<String>*/ operators = new Vector/*<String>*/();

        /**
         * Scans left to right, taking at each step the nearest occurrence of any valid operator;
         * at equal positions the earlier entry in validOperators wins. The text before it becomes
         * an operand, and scanning resumes after the operator. Example: 5 - 3 + 1 gives operands
         * 5, 3, 1 and operators -, +. A leading operator produces an empty first operand, and
         * empty text produces no operands.
         */
        public Formula( String text, String[] validOperators ) {
            int index = 0;
            while ( index < text.length() ) {
                int found = -1;
                String operator = null;
                for( int i = 0; i < validOperators.length; i++ ) {
                    int pos = text.indexOf( validOperators[i], index );
                    if ( pos != -1 ) {
                        if ( found == -1 || pos < found ) {
                            found = pos;
                            operator = validOperators[i];
                        }
                    }
                }
                if ( found == -1 ) {
                    operands.addElement( text.substring( index ).trim() );
                    index = text.length();
                } else {
                    operands.addElement( text.substring( index, found ).trim() );
                    operators.addElement( operator );
                    index = found + operator.length();
                }
            }
        }

        /**
         * Number of operands, which date uses as its loop bound.
         */
        public int size() {
            return operands.size();
        }

        public String operand( int index ) {
            return (String) operands.elementAt( index );
        }

        public String operator( int index ) {
            return (String) operators.elementAt( index );
        }
    }

    /**
     * Case-sensitive replacement of item in text, wrapping StringUtils.change with its arguments
     * reordered to pattern, replacement, text.
     */
    protected String replace( String text, String item, String replacement ) {
        return StringUtils.change( item, replacement, text );
    }

    /**
     * Replaces each case-insensitive match of item from left to right. After a match the scan
     * resumes past the inserted replacement, so the replacement is never rescanned. The bound is
     * re-evaluated on every pass because text changes length. Example: $start+1 with item $Start
     * becomes the start date string followed by +1.
     */
    private String replaceIgnoreCase( String text, String item, String replacement ) {
        int pos = 0;
        while ( pos <= text.length() - item.length() ) {
            if ( text.regionMatches( true, pos, item, 0, item.length() ) ) {
                text = text.substring( 0, pos ) + replacement + text.substring( pos + item.length() );
                pos += replacement.length();
            } else {
                pos++;
            }
        }
        return text;
    }

    /**
     * Whole days from begin to end, truncated toward zero, or 0 when either is missing; negative
     * when end comes before begin. Example: 36 hours apart gives 1.
     */
    protected int days( DateTime begin, DateTime end ) {
        int days = 0;
        if ( begin != null && end != null ) {
            long msecs = end.getTime().getTime() - begin.getTime().getTime();
            days = (int) ( msecs / ( 24 * 60 * 60 * 1000 ) );
        }
        return days;
    }

    // helper class

    class Fields {

        /**
         * Keyed by the uppercase key; each entry keeps the key as written in element 0 and the raw
         * value in element 1. Lookups therefore need uppercase keys, and a key repeated in one
         * record, in any case, replaces the earlier entry.
         */
        protected Hashtable/*<String,String[]>*/ elements = new Hashtable/*<String,String[]>*/();

        public Fields() {
        }

        public void add( String key, String value ) {
            String[] data = new String[2];
            data[0] = key;
            data[1] = value;
            elements.put( key.toUpperCase(), data );
        }

        /**
         * Returns the key as written in the template, which callers pass to getFieldTranslation so
         * that unmapped field names keep their spelling; null when absent.
         */
        public String getKey( String uppercaseKey ) {
            String[] data = (String[]) elements.get( uppercaseKey );
            if ( data == null ) {
                return null;
            } else {
                return data[0];
            }
        }

        /**
         * Returns the value untrimmed, including any space after the colon, or null when absent.
         */
        public String getValue( String uppercaseKey ) {
            String[] data = (String[]) elements.get( uppercaseKey );
            if ( data == null ) {
                return null;
            } else {
                return data[1];
            }
        }

        /**
         * Enumerates the uppercase keys in Hashtable order, which is unrelated to their order in
         * the file.
         */
        public Enumeration keys() {
            return elements.keys();
        }
    }
}
