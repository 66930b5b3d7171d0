/*
 * Exposes a time-tracking record stored as a framework Document through the TimeTrackingModel
 * interface. Simple values map to document fields by name. The "Job" field holds the job's id as
 * text, which loadJob turns into a link and setJob writes back. loadPeriods builds the period list
 * from several sources: the "Times" text, per-line notes, and occupations and cost units in the
 * additional-information document, all matched by position. find decodes an id made of an
 * eight-digit date, a separator and a job id into a two-key lookup.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.Tokenizer;

import de.norvovex.pmkernel.CostUnit;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Occupation;
import de.norvovex.pmkernel.TimeBit;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.exceptions.DataFormatException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.TimeTrackingModel;
import de.norvovex.pmkernel.simple.TimeBitSimple;
import de.norvovex.project.ExtendedNote;

import java.awt.Color;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class TimeTrackingDocument
        extends TimeTrackingModel
        implements DocumentBasedEntity
{

    /**
     * SimpleDateFormat is not thread-safe, so these shared static instances are never parsed with
     * directly; each use clones them first. idDateFormat reads the eight-digit date prefix of an
     * id, and timeFormat reads the HH:mm ends of a time span.
     */
    private static final DateFormat idDateFormat =
        new SimpleDateFormat ("yyyyMMdd");
    private static final DateFormat timeFormat =
        new SimpleDateFormat ("HH:mm");

    private Document document;
    private Application application;
    private Datastore datastore;
    
    /**
     * Leaves document null; find needs only datastore and application.
     */
    public TimeTrackingDocument (Datastore datastore) {
        this.datastore = datastore;
        this.application = datastore.getApplication ();
    }

    public TimeTrackingDocument (Document document) {
        this.document = document;
        this.application = document.getApplication ();
        this.datastore = document.getDatastore ();
    }

    @Override
    public String getId () {
        return document.stringValue ("Id");
    }

    @Override
    public void setId (String id) {
        document.setValue ("Id", id);
    }

    @Override
    public String getCaption (boolean includeType) {
        return document.getDisplayName (includeType);
    }


    /**
     * The id must have characters 0 to 7 in yyyyMMdd form, one separator character, then the job
     * id. Ids shorter than nine characters make substring throw, while a bad date prefix is logged
     * and yields null.
     */
    public Entity find (String id) {

        try {
            // 20080530-1 Produktpflege
            Date date = ((DateFormat) idDateFormat.clone ()).parse (id.substring (0, 8));
            // Character 8 is skipped whatever it is; the job id is everything after it.
            String jobId = id.substring (9); // don't forget the "-"

            // The link carries two key values, the parsed date first and the job id second.
            Value[] keys = new Value[2];
            keys[0] = Value.create (new DateTime (date));
            keys[1] = Value.create (jobId);

            DocumentLink link = new DocumentLink (
                    ".", datastore.getName (),
                    "TimeTracking", keys);
            link.setAccessControl (false);

            try {
                // Access denied returns null at once; a missing document falls through to the
                // final return null.
                Document document = application.getDocument (link);
                return new TimeTrackingDocument (document);
            } catch (AccessException ex) {
                // the document is found, but access denied
                return null;
            } catch (DataNotFoundException ex) {
                // document not found
            }

        } catch (ParseException ex) {
            application.log (ex);
        }

        return null;

    }


    @Override
    protected void loadJob () {
        Application application = document.getApplication ();
        Entity job;
        try {
            Datastore datastore = document.getDatastore ();
            DocumentLink link = new DocumentLink (
                    ".",
                    datastore == null ? "Default" : datastore.getName (),
                    "Job",
                    Value.create (document.stringValue ("Job")));
            job = DocumentEntityFactory.<Job>load (document, "Job", link);
            setJob ((Job) job);
        } catch (BrokenLinkException ex) {
            application.log (ex);
        }

    }
    

    @Override
    protected void loadPeriods () {
                        
        EntityListImpl<TimeBit> periods = new EntityListImpl<TimeBit> (this);
                
        String periodText = document.stringValue ("Times");
        if (periodText != null) {
            // Semicolons and commas both separate entries, so a decimal comma splits a number:
            // "1,5" becomes two durations, 1 and 5.
            StringTokenizer tokenizer = new StringTokenizer (periodText, ";,");
            while (tokenizer.hasMoreTokens ()) {
                TimeBitSimple timePeriod = new TimeBitSimple ();
                String t = tokenizer.nextToken ().trim ();
                int dash = t.indexOf ("-");
                try {
                    // A dash marks a fixed span such as "08:00-09:30", whose ends are parsed with
                    // a cloned timeFormat and whose hours come from TimePeriod. A token without a
                    // dash, like "2.5", is a free duration. A leading minus counts as a dash, so
                    // "-2" fails as a time period.
                    if (dash != -1) {
                        String ti = t.substring (0, dash);
                        timePeriod.setStart (((DateFormat) timeFormat.clone ()).parse (ti));
                        ti = t.substring (dash + 1);
                        timePeriod.setEnd (((DateFormat) timeFormat.clone ()).parse (ti));
                        timePeriod.setFixed (true);
                        TimePeriod tp = new TimePeriod (timePeriod.getStart (), timePeriod.getEnd ());
                        timePeriod.setDuration (tp.getDuration ().getHours ());
                    } else {
                        Double ti = Double.parseDouble (t);
                        timePeriod.setDuration (ti);
                        timePeriod.setFixed (false);
                    }
                    periods.add (timePeriod);
                    timePeriod.setTimeTracking (this);
                } catch (ParseException ex) {
                    throw new DataFormatException (
                            document,
                            "Times",
                            "Unparseable time period: '" + t + "'");
                } catch (NumberFormatException ex) {
                    throw new DataFormatException (
                            document,
                            "Times",
                            "Unparseable duration: '" + t + "'");
                }

            }
        }

        // load the note
        List<String> notes = null;
        // The full note is "Note" followed directly by the text ExtendedNote fetches for the
        // "FurtherNote" link when that is set; a missing "Note" counts as empty.
        String noteString = document.stringValue ("Note");
        Value furtherNote = document.getValue ("FurtherNote");
        if (! furtherNote.isNull ()) {
            String furtherNoteString = ExtendedNote.getNote (document.getApplication (), furtherNote.documentLinkValue (), "FurtherNote");
            noteString = (noteString == null ? "" : noteString) + furtherNoteString;
        }
        if (noteString == null) {
            noteString = "";
        }
        noteString = StringUtils.change ("\\\\", "\\", noteString);
        try {
            // Line i becomes the note of period i. Surplus lines are ignored, periods past the
            // last line get none, and if tokenizing fails no period gets a note.
            notes = Tokenizer.tokenize (noteString, "\n", null, false, false);            
        } catch (Exception ex) {
            // notes stay unset
        }

        for (int i = 0; i < periods.size (); i++) {
            TimeBit period = periods.get (i);
            if (notes != null && i < notes.size ()) {
                period.setNote (notes.get (i));
            }
        }

        // Without an additional-information document, periods keep no occupation or cost unit.
        Document addInfo = document.getAdditionalInformation (false);
        if (addInfo != null) {
            
            Collection occupations = addInfo.collectionValue ("Collection02");
            if (occupations != null) {
                int occupationsSize = occupations.size ();
                // Entries past the number of periods are ignored. A missing link, a refused
                // document or a document that is not found leaves that period's occupation unset.
                for (int i = 0; i < periods.size (); i++) {
                    if (i < occupationsSize) {
                        Value occupationValue = occupations.get (i);
                        DocumentLink link = occupationValue.documentLinkValue ();
                        if (link != null) {
                            link.setAccessControl (false);
                            Document occupationDocument = null;
                            try {
                                occupationDocument = application.getDocument (link);
                            } catch (AccessException ex) {
                            } catch (DataNotFoundException ex) {
                            }
                            TimeBit period = periods.get (i);
                            if (occupationDocument != null) {
                                Occupation occupation = new OccupationDocument (occupationDocument);
                                period.setOccupation (occupation);
                            } 
                        }
                    }
                }
            }

            Collection costUnits = addInfo.collectionValue ("Collection05");
            if (costUnits != null) {
                int costUnitsSize = costUnits.size ();
                // Same positional matching as occupations, applied to the cost-unit links in
                // "Collection05".
                for (int i = 0; i < periods.size (); i++) {
                    if (i < costUnitsSize) {
                        Value costUnitValue = costUnits.get (i);
                        Document costUnitDocument = null;
                        DocumentLink link = costUnitValue.documentLinkValue ();
                        if (link != null) {
                            try {
                                link.setAccessControl (false);
                                costUnitDocument = application.getDocument (link);
                            } catch (AccessException ex) {
                            } catch (DataNotFoundException ex) {
                            }
                            TimeBit period = periods.get (i);
                            if (costUnitDocument != null) {
                                CostUnit costUnit = new CostUnitDocument (costUnitDocument);
                                period.setCostUnit (costUnit);
                            } 
                        }
                    }
                }
            }

        }
        
        setPeriods (periods);
        
    }

    @Override
    public Date getDate () {
        return document.dateValue ("Date").getTime ();
    }

    @Override
    public void setDate (Date date) {
        document.setValue ("Date", new DateTime (date));
    }

    public Document getDocument () {
        return document;
    }

    public void save () throws ApplicationException, DatastoreException {
        document.save (true, false);
    }

    public void remove () throws ApplicationException, DatastoreException {
        try {
            document.delete (true, true, ArchiveManagerContainer.DEFAULT);
        } catch (AccessException ex) {
            document.getApplication ().log (ex);
        }
    }

    @Override
    public double getTime () {
        return document.doubleValue ("Time");
    }

    @Override
    public void setTime (double time) {
        document.setValue ("Time", time);
    }

    @Override
    public double getAssessableTime (boolean takeTime) {

        String assessableTime = document.stringValue ("AssessableTime");
        // A colon cuts the text off before it, so "3:30" is reduced to "3" before conversion and
        // the minutes are dropped. If the field is empty, "Time" is used when takeTime is set,
        // otherwise 0.
        if (assessableTime != null) {
            if (assessableTime.indexOf (":") != -1) {
                assessableTime = assessableTime.substring (0, assessableTime.indexOf (":"));
            }
            double time = new Value (assessableTime).doubleValue ();
            return time;
        } else if (takeTime) {
            return document.doubleValue ("Time");
        } else {
            return 0;
        }

    }

    public void setInternalNote (String internalNote) {
        document.setValue("InternalNote", internalNote);
    }
        
    @Override
    public double getTimeToCompletion () {
        return document.doubleValue ("TimeToCompletion");
    }

    @Override
    public void setTimeToCompletion (double timeToCompletion) {
        document.setValue ("TimeToCompletion", timeToCompletion);
    }

    @Override
    public boolean getHasTimeToCompletion () {
        // Reports whether the field's value is non-null, independent of the number doubleValue
        // yields.
        return ! document.getValue ("TimeToCompletion").isNull ();
    }

    @Override
    public double getState () {
        return document.doubleValue ("State");
    }

    @Override
    public void setState (double state) {
        document.setValue ("State", state);
    }

    @Override
    public boolean getHasState () {
        return ! document.getValue ("State").isNull ();
    }

    @Override
    public void setJob (Job job) {
        super.setJob (job);
        document.setValue ("Job", job.getId ());
    }

    /**
     * The super setters clear the model's job and periods without writing into the just-reloaded
     * document, which this class's setJob would do.
     */
    public void reload () throws DatastoreException {
        document.reload ();
        super.setJob (null);
        super.setPeriods (null);
    }

    @Override
    public String getTimes () {
        return document.stringValue ("Times");
    }

    public LocalizedString getStateValue() {
        return document.getStateValue ();
    }
    
    public Color getStateColor() {
        return document.getStateColor ();
    }

    public boolean recalculateFigures(FigureAgeDefinition age, boolean onlyVisible, 
            boolean recalculateOutdated) {
        return document.recalculateFigures (age, onlyVisible, recalculateOutdated);
    }

}
