/*
 * Writes a project and everything under it as a flat text template of sections, each headed by a
 * bracketed kind and a five-digit id. `format` walks the top project through `formatProject`. That
 * method emits the project, one job per distinct job description, its milestones, and then
 * recurses into subprojects, threading a running id counter and filling a shared table from
 * document links to the ids they were written under. Afterwards `format` queries timing documents
 * for each recorded link and emits a timing only when both ends are in that table. All dates are
 * written relative to the top project's planned start, as a clamped percentage of its planned
 * span.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Format a project to a template string.
 * 
 */
public class ProjectTemplate {

    private Application application;
    /**
     * Root of the output. Because `format` starts counting at 0, this project's section is always
     * 00000, which every `$00000.Start` reference points at. Its planning dates are the reference
     * span for every percentage.
     */
    private Document topProject;

    /**
     * Pads ids to at least five digits, e.g. 42 becomes "00042"; ids above 99999 simply get more
     * digits.
     */
    private NumberFormat idFormat;


    public ProjectTemplate( Document project ) {
        topProject = project;
        application = project.getApplication();

        idFormat = new DecimalFormat( "00000" );
    }


    /**
     * PrintWriter swallows IOExceptions, so `checkError` after `close` is the only way a write or
     * flush failure reaches the caller, here as an IOException.
     */
    public void format( File file ) throws IOException {
        PrintWriter out = new PrintWriter( new FileWriter( file ) );
        try {
            format( out );
        } finally {
            out.close();
        }
        if ( out.checkError() ) {
            throw new IOException( "Error writing " + file );
        }
    }


    public void format( Writer writer ) {
        PrintWriter out = new PrintWriter( writer );

        // Maps each DocumentLink to the id it was emitted under. All jobs folded into one summary
        // share that summary's id, and milestones are added too, so timings may connect jobs and
        // milestones.
        Hashtable jobIds = new Hashtable();
        int id = 0;
        // The returned counter is the next free id, so timing ids continue after all projects,
        // jobs and milestones.
        id = formatProject( topProject, out, id, null, jobIds );
        // Holds "idA\nidB" keys so the same ordered pair is emitted once, even when a timing is
        // found from both of its ends or several timings connect jobs summed into the same ids.
        HashSet timings = new HashSet();

        // Timing sections come out in the table's key order, not in document order.
        Iterator i = jobIds.keySet().iterator();
        while( i.hasNext() ) {
            try {
                DocumentLink jobLink = (DocumentLink) i.next();
                // The result is discarded; the call is only there to throw for unreachable links,
                // which sends the loop to the catch and skips that link's timings.
                jobLink.setAccessControl( false );
                // Skips links whose document is not accessible
                application.getDocument( jobLink );
                String jobId = (String) jobIds.get( jobLink );

                // Find all timings associated with job
                Query q = new Query();
                q.setDocumentType( "ProjectTiming" );
                q.setAccessControl( false );
                // Matches timings where the current link is either end, so each timing is
                // typically found once from each side.
                q.add( Query.or(
                        Query.exp( "JobA", "=", new Value( jobLink ) ),
                        Query.exp( "JobB", "=", new Value( jobLink ) ) ) );
                CollectionDocument allTimings = application.performQuery( q );
                for( int t = 0; t < allTimings.getDocumentCount(); t++ ) {

                    Document timing = allTimings.getDocument( t );
                    DocumentLink a = timing.documentLinkValue( "JobA" );
                    DocumentLink b = timing.documentLinkValue( "JobB" );
                    // Keeps the stored A/B orientation whichever end was found. Example: a timing
                    // with JobA=j1 and JobB=j2, found while visiting j2, takes the else branch and
                    // writes ObjectA as j1's id and ObjectB as j2's id, the same key as when found
                    // via j1.
                    if ( a.equals( jobLink ) ) {
                        if ( jobIds.get( b ) != null ) {
                            id = formatTiming( timing, out, id, jobId,
                                    (String) jobIds.get( b ), timings );
                        }
                    } else {
                        if ( jobIds.get( a ) != null ) {
                            id = formatTiming( timing, out, id,
                                    (String) jobIds.get( a ), jobId, timings );
                        }
                    }
                }
            } catch( AccessException ex ) {
            } catch( DataNotFoundException ex ) {
            }
        }
    }


    /**
     * Emits one project and its contents starting at `id`, and returns the next unused id.
     * `parentId` is null only for the top project.
     */
    protected int formatProject( Document project, PrintWriter out, int id,
            String parentId, Hashtable jobIds ) {
        String projectId = idFormat.format( id );

        out.println( "[Project]:" + projectId );
        print( out, project, "Name", "Description" );
        // Only subprojects get a parent line and Start/End, since the top project's own dates are
        // the reference span.
        if ( parentId != null ) {
            out.println( "ParentProject:" + parentId );
        }
        print( out, project, "External" );
        print( out, project, "Customer" );
        print( out, project, "Contact" );
        if ( parentId != null ) {
            String topId = idFormat.format( 0 );
            out.println( "Start:$" + topId + ".Start + "
                    + getPercentage( project
                            .dateValue( "ProjectBeginDatePlanning" ) ) + "%" );
            out.println( "End:$" + topId + ".Start + "
                    + getPercentage( project
                            .dateValue( "ProjectEndDatePlanning" ) ) + "%" );
        }
        print( out, project, "Priority" );
        print( out, project, "Rate" );
        print( out, project, "Budget" );
        print( out, project, "CostCenter" );
        print( out, project, "OrderNumber" );
        print( out, project, "Probability" );
        print( out, project, "Category" );
        print( out, project, "Currency" );
        print( out, project, "Link" );

        // The project keeps the id it just used; jobs start from the next one.
        id++;
        out.println( "" );

        Collection jobs = project.collectionValue( "Jobs" );
        HashSet sumJobs = new HashSet();
        for( int i = 0; i < jobs.size(); i++ ) {
            // Computed on every pass, but `id` only advances when a summary job is written, so
            // skipped duplicates do not consume ids.
            String jobId = idFormat.format( id );
            try {

                // Get current job
                DocumentLink jobLink
                        = jobs.get( i ).documentLinkValue();
                jobLink.setAccessControl( false );
                Document job = application.getDocument( jobLink );

                // Summarize certain jobs
                String name = job.stringValue( "Description" );
                // Jobs are merged by Description within this project only. Example: "Design" 5,
                // "Build" 2, "Design" 3 gives a Design job with EstimatedTime 8, with both Design
                // links mapped to its id; the third pass is skipped.
                if ( !sumJobs.contains( name ) ) {

                    // Remember for timings
                    jobIds.put( jobLink, jobId );

                    // Create a summary job
                    Document sumJob = new DocumentImpl( job );
                    // Only later entries are scanned, because earlier same-named entries would
                    // already have triggered this summary.
                    for( int j = i + 1; j < jobs.size(); j++ ) {
                        try {
                            DocumentLink link
                                    = jobs.get( j ).documentLinkValue();
                            link.setAccessControl( false );
                            Document currentJob = application.getDocument( link );
                            if ( currentJob.stringValue( "Description" )
                                    .equals( name ) ) {
                                sumJob.setValue( "EstimatedTime",
                                        sumJob.doubleValue( "EstimatedTime" )
                                        + currentJob.doubleValue(
                                        "EstimatedTime" ) );
                                jobIds.put( link, jobId );
                            }
                        } catch( AccessException ex ) {
                        } catch( DataNotFoundException ex ) {
                        }
                    }
                    formatJob( sumJob, out, jobId, projectId );

                    // The name is recorded only after a successful lookup, so a failed first
                    // occurrence lets a later same-named job become the summary.
                    sumJobs.add( name );
                    id++;
                }
            } catch( AccessException ex ) {
            } catch( DataNotFoundException ex ) {
            }

        }

        Collection milestones = project.collectionValue( "Milestones" );
        for( int i = 0; i < milestones.size(); i++ ) {
            DocumentLink milestoneLink
                    = milestones.get( i ).documentLinkValue();
            milestoneLink.setAccessControl( false );
            try {
                Document milestone = application.getDocument( milestoneLink );
                id = formatMilestone( milestone, out, id, projectId );
                // `formatMilestone` returns its id plus one, so `id - 1` is the milestone's own
                // id; recording it lets timings point at milestones.
                String msId = idFormat.format( id - 1 );
                jobIds.put( milestoneLink, msId );
            } catch( AccessException ex ) {
            } catch( DataNotFoundException ex ) {
            }
        }

        Collection subProjects = project.collectionValue( "Subprojects" );
        for( int i = 0; i < subProjects.size(); i++ ) {
            DocumentLink subLink = subProjects.get( i ).documentLinkValue();
            subLink.setAccessControl( false );
            try {
                // Subprojects share `jobIds` and the running counter but get a fresh `sumJobs`, so
                // equal descriptions in different projects stay separate jobs.
                id = formatProject( application.getDocument( subLink ), out, id,
                        projectId, jobIds );
            } catch( AccessException ex ) {
            } catch( DataNotFoundException ex ) {
            }
        }

        return id;
    }


    /**
     * Writes one job section under ids chosen by the caller; unlike the other formatters it does
     * not advance any counter.
     */
    public void formatJob( Document job, PrintWriter out, String jobId,
            String projectId ) {
        job.getApplication();

        out.println( "[Job]:" + jobId );
        print( out, job, "Name", "Description" );
        out.println( "Project:" + projectId );

        print( out, job, "External" );
        print( out, job, "Priority" );
        print( out, job, "Occupation" );
        print( out, job, "EstimatedTime" );
        print( out, job, "External" );

        // Phase is written only when the job has one.
        if ( job.hasValue( "Phase" ) ) {
            print( out, job, "Phase" );
        }

        String topId = idFormat.format( 0 );
        out.println( "Start:$" + topId + ".Start + "
                + getPercentage( job.dateValue( "BeginDatePlanning" ) ) + "%" );
        out.println( "End:$" + topId + ".Start + "
                + getPercentage( job.dateValue( "EndDatePlanning" ) ) + "%" );
        out.println( "" );
    }


    /**
     * Returns `id` unchanged for an already written pair, otherwise writes the timing under `id`
     * and returns `id + 1`.
     */
    private int formatTiming( Document timing, PrintWriter out, int id,
            String jobA, String jobB, HashSet timings ) {
        if ( timings.contains( jobA + "\n" + jobB ) ) {
            return id;
        }

        String timingId = idFormat.format( id );

        out.println( "[Timing]:" + timingId );
        out.println( "ObjectA:" + jobA );
        out.println( "ObjectB:" + jobB );
        // The Timing field is written under the label ProjectOrder.
        print( out, timing, "Timing", "ProjectOrder" );
        print( out, timing, "MinTime" );
        print( out, timing, "MaxTime" );
        print( out, timing, "DaysPerWeek" );

        out.println( "" );

        timings.add( jobA + "\n" + jobB );
        return id + 1;
    }


    /**
     * Follows the same pattern as milestones: writes under `id`, references the given project, and
     * returns `id + 1`.
     */
    public int formatBudget( Document budget, PrintWriter out, int id,
            String projectId ) {
        String budgetId = idFormat.format( id );

        out.println( "[Budget]:" + budgetId );
        print( out, budget, "Name", "Description" );
        out.println( "Project:" + projectId );

        print( out, budget, "Cost", "Cost" );
        print( out, budget, "BudgetIntern", "BudgetIntern" );
        print( out, budget, "BudgetExtern", "BudgetExtern" );

        // Budget dates use the same relative percentage form as jobs.
        String topId = idFormat.format( 0 );
        out.println( "DateBegin:$" + topId + ".Start + "
                + getPercentage( budget.dateValue( "DateBegin" ) ) + "%" );
        out.println( "DateEnd:$" + topId + ".Start + "
                + getPercentage( budget.dateValue( "DateEnd" ) ) + "%" );
        out.println( "" );

        return id + 1;
    }


    public int formatMilestone( Document milestone, PrintWriter out, int id,
            String projectId ) {
        String milestoneId = idFormat.format( id );
        out.println( "[Milestone]:" + milestoneId );
        print( out, milestone, "Name", "Description" );
        out.println( "Project:" + projectId );
        print( out, milestone, "Employee", "Employee" );

        String topId = idFormat.format( 0 );
        out.println( "Date:$" + topId + ".Start + "
                + getPercentage( milestone.dateValue( "Date" ) ) + "%" );
        out.println( "" );

        return id + 1;
    }


    /**
     * Converts a date to its position within the top project's planned span, from 0 to 100.
     * Example: with a 40-day span, a date 10 days after the start gives 10/40*100 = 25; a date
     * before the start gives 0, and one past the end gives 100.
     */
    private int getPercentage( DateTime date ) {
        DateTime topProjectStart
                = topProject.dateTimeValue( "ProjectBeginDatePlanning" );
        int topProjectDays
                = (int) (topProject.dateTimeValue( "ProjectBeginDatePlanning" )
                .daysTill( topProject.dateTimeValue( "ProjectEndDatePlanning" ) ));

        // The cast drops any fractional day before comparing and dividing.
        int daysUntil = (int) topProjectStart.daysUntil( date );
        if ( daysUntil < 0 ) {
            return 0;
        }
        if ( daysUntil > topProjectDays ) {
            return 100;
        }

        // Rounds to zero decimals, so 12.5% style fractions become whole percentages.
        return (int) Value.round(
                ((double) daysUntil / (double) topProjectDays) * 100, 0 );
    }


    private void print( PrintWriter out, Document document, String field ) {
        print( out, document, field, field );
    }


    /**
     * Writes `name:value` for the stored field. Null values produce no line at all, so absent
     * fields vanish from the template rather than appearing empty.
     */
    private void print( PrintWriter out, Document document, String name,
            String field ) {
        Value value = document.getValue( field );
        if ( value.isNull() ) {
            return;
        }

        // Value types: 7 = collection, 0 = string, 8 = document link
        if ( value.getType() == 7 ) {
            // Collection entries become numbered lines labelled with the field, not `name`, e.g.
            // "1.Category:x" then "2.Category:y".
            Collection collection = document.collectionValue( field );
            for( int i = 0; (collection != null) && (i < collection.size()); i++ ) {
                out.println( ((i + 1) + "." + field + ":"
                        + collection.get( i ).stringValue()) );
            }
        } else {
            String text = null;
            // Strings are flattened so each entry stays on one line: "a\r\nb" becomes "a b".
            if ( value.getType() == 0 ) {
                text = value.stringValue();
                text = StringUtils.change( "\n", " ", text );
                text = StringUtils.change( "\r", "", text );
            } else if ( value.getType() == 8 ) {
                // A link is written as its first key only.
                text = value.documentLinkValue().getKey( 0 );
            } else {
                text = value.stringValue();
            }
            out.println( name + ":" + text );
        }
    }
}
