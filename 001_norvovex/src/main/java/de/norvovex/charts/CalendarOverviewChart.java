/*
 * Builds a capacity chart that shows, day by day, how each employee's time is filled. evaluate
 * picks the employees: the filtered ones, the employees of the filtered jobs, or else all active
 * employees. For each employee, addToSheet fills one worksheet with a caption and hour pair per
 * day, taken from working times, time trackings, holidays and weekends. format then calls
 * createImage, which reads those worksheets back in name order, can group them by cost center, and
 * draws name columns, a time scale, coloured bars and a legend into one image. The fields colors,
 * allColors, parameters and sheetEmployeeMap carry state between these steps, so evaluate must run
 * before format.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.ImageMaker;
import com.infodesire.v20.chart.ImageOnlyChart;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.chart.TimeLegend;
import com.infodesire.v20.chart.TimeLines;
import com.infodesire.v20.chart.TimeScale;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/** Ansicht von Kapazitäten verschiedener Mitarbeiter oder allgemein des Unternehmen eines bestimmten
 * Zeitraumes
 *
 * Damit so ein Chart funktioniert muss es registriert und an der richtigen Stelle benutzt werden
 */
public class CalendarOverviewChart extends AbstractProjectileChart implements ImageOnlyChart {

    /**
     * Labels actually used in the current run, in order of first use. getColor fills it and
     * drawLegend draws exactly these entries; evaluate empties it at the start.
     */
    protected Vector colors = new Vector();
    /**
     * Every label seen so far. A label's position in this vector is the palette index that
     * getColor returns, so the bars and the legend squares for one label get the same colour.
     */
    protected Vector allColors = new Vector();
    /**
     * Source of the calendars, the customization document and the maximum query size; looked up
     * from the application data under "Projectile".
     */
    protected Projectile projectile;
    /**
     * Request parameters stored by evaluate and read later by format and createImage (Width,
     * LineHeight and the image file name), so those calls depend on evaluate having run first.
     */
    protected Document parameters;
    /**
     * Largest number of job expressions that addToSheet puts together in one TimeTracking query.
     */
    protected int maxPackageSize;
    /**
     * When true, every working time whose Presence is not "Present" is drawn under the single
     * "Absent" caption instead of its own presence caption.
     */
    protected boolean combineAbsences;
    /**
     * When set from the customization, the working time query gets an extra Presence condition
     * against the value "Present".
     */
    protected boolean presentIsNotPresent;
    /**
     * Controls whether createImage builds and draws the cost center column to the left of the
     * employee names.
     */
    protected boolean showCostCenter = false;

    // ist eigentlich Map<String (Caption des Mitarbeiters), DocumentLink (des Mitarbeiters)>
    protected SortedMap sheetEmployeeMap;

    /**
     * Sets none of projectile, maxPackageSize or sheetEmployeeMap. A chart that is evaluated or
     * drawn therefore has to be built with one of the constructors that take an application.
     */
    public CalendarOverviewChart () {
    }

    /**
     * Public setup under the chart name "CalendarOverviewChart". It reads two flags from the
     * "Projectile" customization and explicitly keeps absences uncombined.
     */
    public CalendarOverviewChart (Application application) {
        super(application, "CalendarOverviewChart");
        projectile = (Projectile)application.getData("Projectile");
        maxPackageSize = projectile.getMaxQueryExpressions();
        
        // A missing customization document leaves both presentIsNotPresent and showCostCenter at
        // false.
        Document config = projectile.getCustomization("Projectile");
        if (config != null) {
            if (config.hasValue("PresentIsNotPresent") && config.booleanValue("PresentIsNotPresent")) {
                presentIsNotPresent = true;
            }
            // Zeige die Kostenstelle an, wenn in der Konfiguration diese Funktion gesetzt ist
            if (config.hasValue("ShowEmployeeCostCenter") && config.booleanValue("ShowEmployeeCostCenter")) {
                showCostCenter = true;
            }
        }
        combineAbsences = false;
        sheetEmployeeMap = new TreeMap();
    }

    /**
     * Setup for subclasses that register under their own chart name. It reads the same two flags
     * but leaves combineAbsences at its default of false.
     */
    protected CalendarOverviewChart (Application application, String name) {
        super(application, name);
        colors = new Vector();
        projectile = (Projectile)application.getData("Projectile");
        maxPackageSize = projectile.getMaxQueryExpressions();
        
        Document config = projectile.getCustomization("Projectile");
        if (config != null) {
            if (config.hasValue("PresentIsNotPresent") && config.booleanValue("PresentIsNotPresent")) {
                presentIsNotPresent = true;
            }
            if (config.hasValue("ShowEmployeeCostCenter") && config.booleanValue("ShowEmployeeCostCenter")) {
                showCostCenter = true;
            }
        }
        sheetEmployeeMap = new TreeMap();
    }

    /**
     * Fills one worksheet per employee and always reports success. The image itself is built
     * later, in format.
     */
    public boolean evaluate (Document parameters, ChartResult result) {
        this.parameters = parameters;
    
        // get the selected source data
        ChartInputDataFilter filter = new ChartInputDataFilter(
                application,
                new ProducingChartFilter(application),
                application.fullname("./config/charts/ProducingChart.xml")
            );
        // The filter returns collections keyed by type name; "Employee" and "Job" may each be
        // absent, and that decides which employees are charted below.
        Hashtable data = filter.getSourceData(parameters);
        // Both vectors are reset so that a repeated evaluate on the same instance starts from the
        // same palette. The five fixed captions always take indexes 0 to 4.
        colors.removeAllElements();
        allColors.removeAllElements();
        allColors.addElement(application.getCaption("Chart", "Holiday and Weekend"));
        allColors.addElement(application.getCaption("Chart", "NoWorkingDay"));
        allColors.addElement(application.getCaption("Chart", "Half Holiday"));
        allColors.addElement(application.getCaption("Chart", "Project time spent"));
        allColors.addElement(application.getCaption("Value.Presence", "Absent"));

        // we are looking for all possible absence types 
        CollectionManager collManager = new CollectionManager (application);
        Collection presences = collManager.get("Presence");

        // Each presence type's caption gets a palette slot. getColor returns the first matching
        // position, so a caption that appears twice keeps its lower index.
        for (int presenceIndex = 0; presenceIndex < presences.size(); presenceIndex++) {
    	    String presence = application.getCaption("Value.Presence", presences.get(presenceIndex).stringValue());
            allColors.addElement(presence);
        }
        // Beginn und Ende werden im worksheet default in den Feldern 0,0 und 1,0 gespeichert
        spreadSheet.set(0, 0, new Cell(parameters.stringValue("Start")));
        spreadSheet.set(1, 0, new Cell(parameters.stringValue("End")));

        CollectionDocument employees = (CollectionDocument)data.get("Employee");
        CollectionDocument jobs = (CollectionDocument)data.get("Job");
        // wir schauen nach, was wir an berechnenden Elementen haben, sollte gar nichts da sein,
        // nehmen wir alle aktiven Mitarbeiter
        if (employees == null) {
            if (jobs == null) {
                // damit haben wir erst mal alle aktiven Mitarbeiter
                Query q = new Query();
                q.setDocumentType("Employee");
                q.addQueryExpression(new QueryExpression("Active", (byte) 0, new Value(true)));
                Sorting sorting = new Sorting(application);
                sorting.sort("Employee", true);
                q.setSorting(sorting);
                employees = application.performQuery(q);
                // jeden Mitarbeiter einmal laden
                for (int g = 0; g < employees.getDocumentCount(); g++) {
                    employees.getDocument(g);
                }
            } else {
                // Wir haben zwar nicht die Mitarbeiter, berücksichtigen aber die definierten Aufträge
                employees = new CollectionDocumentImpl(application, "");
                for (int i = 0; i < jobs.getDocumentCount(); i++) {
                    Document job = null;
                    // Jobs that cannot be found or may not be read are passed over silently and
                    // add no employee.
                    try {
                        job = application.getDocument(jobs.getDocumentLink(i));
                    } catch (DataNotFoundException ex) {
                    } catch (AccessException ex) {
                    }
                    if (job != null) {
                        employees.addDocumentLink(job.documentLinkValue("Employee"), (byte) 1);
                    }
                }
            }
        }
        // Every collected link is charted over the same Start to End range; the link returned by
        // addToSheet is not used here.
        for (int i = 0; i < employees.getDocumentCount(); i++) {
            DocumentLink employee = employees.getDocumentLink(i);
            addToSheet(employee, parameters.dateTimeValue("Start"), parameters.dateTimeValue("End"));
        }

        messages();
        
        return true;
    }

    /** Beschriftet das worksheet message, sofern es Zeilen enthaelt.
     */
    protected void messages () {
        // Adds the two header captions only when the "message" worksheet reports a maximum row
        // above 0.
        spreadSheet.selectWorksheet("message");
        int i = spreadSheet.getMaxY();
        if (i==0) {
            return;
        }
        spreadSheet.set(0, 0, new Cell(application.getCaption("Chart", "Messages")));
        spreadSheet.set(1, 0, new Cell(application.getCaption("Chart", "EverythingOK")));
    }
    
    /**
     * Records name for the legend on first use and returns its palette index. For example, right
     * after evaluate's fixed captions, "Half Holiday" yields 2, while a caption never seen before
     * is appended to allColors and yields the old size of allColors.
     */
    protected int getColor (String name) {
        if (!colors.contains(name)) {
            colors.addElement(name);
        }
        for (int i = 0; i < allColors.size(); i++) {
            if (((String)allColors.elementAt(i)).equals(name)) {
                return i;
            }
        }
        allColors.addElement(name);
        return allColors.size() -1;
    }

    /**
     * Pairs a date with a flag that marks it as the last day.
     */
    class Helper {
        public boolean lastDay;
        public DateTime date;

        public Helper (boolean lastDay, DateTime date) {
            this.date = date;
            this.lastDay = lastDay;
        }
    }
    
    /** einen Mitarbeiter hinzufuegen.
     * @param employeeLink der Mitarbeiterlink, dessen Kapazitaeten wir hinzufuegen
     * @param begin Startdatum
     * @param end Endatum
     * @return der Mitarbeiterlink, wenn der Mitarbeiter nicht geladen werden konnte, sonst null
     */
    protected DocumentLink addToSheet (DocumentLink employeeLink, DateTime begin, DateTime end) {
        boolean hasEntries = true;
        
        Document employee = null;
        // Access control is switched off so the employee loads regardless of the viewer's rights.
        // It is switched back on once the document has been loaded.
        employeeLink.setAccessControl(false);
        try {
            // If the employee cannot be loaded, the error is handled and the link itself is
            // returned, so the caller can see which employee is missing from the chart.
            employee = application.getDocument(employeeLink);
        } catch (AccessException ex) {
            application.handleException(ex);
            return employeeLink;
        } catch (DataNotFoundException ex) {
            application.handleException(ex);
            return employeeLink;
        }
        employeeLink.setAccessControl(true);
        String filiale = employee.stringValue("Filiale");
        // The holiday calendar comes from the employee's Filiale, so the holidays are those of the
        // employee's branch.
        Calendar calendar = ((Projectile)application.getData("Projectile")).getCalendar(filiale);
        
        // Arbeitszeiten und Auftraege werden ohne accesscontrol abgefragt
        Query q = new Query();
        // Working times of this employee within begin and end, read without access control.
        q.setDocumentType("WorkingTime");
        q.setAccessControl(false);
        q.addQueryExpression(new QueryExpression("Employee", (byte) 0, new Value(employeeLink)));
        q.addQueryExpression(new QueryExpression("Date", (byte) 5, new Value(begin)));
        q.addQueryExpression(new QueryExpression("Date", (byte) 3, new Value(end)));
        // Restricts the working times by their Presence against "Present".
        if (presentIsNotPresent) {
            q.addQueryExpression(new QueryExpression("Presence", (byte) 1, new Value("Present")));
        }
        CollectionDocument allWorkingTimes = application.performQuery(q);
        if (allWorkingTimes.getDocumentCount()>0) {
            hasEntries = true;
        }
        
        // Wir brauchen alle seine Auftraege, um zu schauen, welche TimeTracking wir finden wollen
        q = new Query();
        q.setDocumentType("Job");
        q.setAccessControl(false);
        q.addQueryExpression(new QueryExpression("Employee", (byte) 0, new Value(employeeLink)));
        CollectionDocument allJobs = application.performQuery(q);
        CollectionDocument allTimeTrackings = new CollectionDocumentImpl(application, "");
        // Jobs are split into packages of at most maxPackageSize job expressions, and each full
        // package becomes one combined QueryExpression. For example, with a size of 3 and 7 jobs
        // this gives two packages of 3 and a remainder of 1. If maxPackageSize were 0 the size
        // check could never match, and every job would end up in the remainder.
        Vector queryPackages = new Vector ();
        Vector actualQueryPackage = new java.util.Vector();
        for (int jobID = 0; jobID < allJobs.getDocumentCount(); jobID++) {
            Document job = allJobs.getDocument(jobID);
            actualQueryPackage.addElement(Query.exp("Job", "=", job.getValue("Job")));
            if (actualQueryPackage.size() == maxPackageSize) {
                QueryExpression [] expressions = new QueryExpression[maxPackageSize];
                for (int i = 0; i < maxPackageSize; i++) {
                    expressions[i] = (QueryExpression)actualQueryPackage.elementAt(i);
                }
                queryPackages.addElement(new QueryExpression(false, expressions));
                actualQueryPackage = new Vector();
            }
        }
        
        if (actualQueryPackage.size()!=0) {
            // A remainder of one job is added as the plain expression; a longer remainder is
            // combined in the same way as a full package.
            if (actualQueryPackage.size() == 1) {
                queryPackages.addElement(actualQueryPackage.elementAt(0));
            } else {
                QueryExpression [] expressions = new QueryExpression[actualQueryPackage.size()];
                for (int i = 0; i < actualQueryPackage.size(); i++) {
                    expressions[i] = (QueryExpression)actualQueryPackage.elementAt(i);
                }
                queryPackages.addElement(new QueryExpression(false, expressions));
            }
        }
        
        // One TimeTracking query runs per package, each limited to begin through end, and all
        // results are merged into allTimeTrackings. An employee without jobs gets no time
        // trackings at all.
        for (int i = 0; i < queryPackages.size(); i++) {
            Query timeTrackingQuery = new Query();
            timeTrackingQuery.setDocumentType("TimeTracking");
            // damit alle TimeTrackings aus der SQL-Datenbank geladen werden
            timeTrackingQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
            timeTrackingQuery.add(Query.exp("Date", ">=", new Value(begin)));
            timeTrackingQuery.add(Query.exp("Date", "<=", new Value(end)));
            timeTrackingQuery.add((QueryExpression)queryPackages.elementAt(i));
            CollectionDocument timeTrackingsCollection = application.performQuery(timeTrackingQuery);
            if (timeTrackingsCollection.getDocumentCount()>0) {
                hasEntries = true;
            }
            allTimeTrackings.add(timeTrackingsCollection, false);
        }

        // Wir teilen uns die TimeTrackings und die WorkingTimes in die Tage auf, damit wir sie
        // leichter finden und nicht alle durchsuchen muessen.
        Map allTimeTrackingsSorted = sortDocuments(allTimeTrackings);
        Map allWorkingTimesSorted = sortDocuments(allWorkingTimes);
        
        if (holidayInTimeSpan(begin, end, filiale)) {
            hasEntries = true;
        }
        if (hasEntries) {
            // Tabellenblatt für Mitarbeiter anlegen und Auswählen
            String employeeCaption = application.getCaption(employeeLink, false);
            spreadSheet.selectWorksheet(employeeCaption);
            sheetEmployeeMap.put(employeeCaption, employeeLink);

            DateTime actual = null;
            int day = 0;
            Document actualJob = null;
            double remainingTime = 0;
            DocumentLink stopped = null;
            boolean allPlanned = false;
            // Walks every day from begin to end, both included. The day index chooses the column
            // pair: caption in 2*day and hours in 2*day+1. For example, the third day (day 2) uses
            // columns 4 and 5. The first pass copies begin, so the later add calls never change
            // the caller's date.
            do {
                if (actual != null) {
                    actual.add(5, 1);
                    day++;
                } else {
                    actual = new DateTime(begin);
                }
                // hole alle TimeTrackings und WorkingTimes dieses Tages
                CollectionDocument selectedWorkingTimes = getAllEntries(actual, allWorkingTimesSorted);
                CollectionDocument selectedTimeTrackings = getAllEntries(actual, allTimeTrackingsSorted);
                actual.get(7);
                // row restarts at 0 each day, so the entries of different days that share a row
                // index end up in the same worksheet row. createImage draws each employee's rows
                // on the timeline.
                int row = 0;

                // is holiday
                byte holidayType = calendar.isHoliday(actual);

                // On a day with no working times and no time trackings, only a holiday, weekend or
                // non-working-day marker is written.
                if ((selectedWorkingTimes.getDocumentCount() < 1) && (selectedTimeTrackings.getDocumentCount() < 1)) {
                    // we have neither working times nor time trackings. Either it is a holiday/weekend
                    // or he forgot to tell us
                    if (holidayType==2) {
                        getColor(application.getCaption("Chart", "Holiday and Weekend"));
                        spreadSheet.set(2*day, row, new Cell(application.getCaption("Chart", "Holiday and Weekend")));
                        spreadSheet.set(2*day+1, row, new Cell(8.));
                        row++;
                    } else if (holidayType==1) {
                        getColor(application.getCaption("Chart", "Half Holiday"));
                        spreadSheet.set(2*day, row, new Cell(application.getCaption("Chart", "Half Holiday")));
                        spreadSheet.set(2*day+1, row, new Cell(4.));
                        row++;
                    } else if (actual.get(7)==1 ||
                            actual.get(7)==7) {
                        getColor(application.getCaption("Chart", "Holiday and Weekend"));
                        spreadSheet.set(2*day, row, new Cell(application.getCaption("Chart", "Holiday and Weekend")));
                        spreadSheet.set(2*day+1, row, new Cell(8.));
                        row++;
                    } else {
                        // A weekday on which the employee's estimated working time is 0 is marked
                        // "NoWorkingDay". Any other empty weekday gets no cell at all, and
                        // createImage skips it.
                        try {
                            if (new Employee(employee).getEstimatedWorkingTime(actual) == 0.) {
                                // no holiday, it is a monday-friday, but no working day
                                getColor(application.getCaption("Chart", "NoWorkingDay"));
                                spreadSheet.set(2*day, row, new Cell(application.getCaption("Chart", "NoWorkingDay")));
                                spreadSheet.set(2*day+1, row, new Cell(8.));
                                row++;
                            }
                        } catch (DatastoreException ex) {
                            application.handleException(ex);
                        }
                    }
                } else {
                    // okay, wir haben mind. eins von beiden, also zeigen wir das an
                    for (int i = 0; i < selectedWorkingTimes.getDocumentCount(); i++) {
                        Document work = selectedWorkingTimes.getDocument(i);
                        String presence = application.getCaption("Value.Presence", work.stringValue("Presence"));
                        // With combineAbsences set, every presence other than "Present" shares the
                        // "Absent" colour and caption.
                        if (combineAbsences && !work.stringValue("Presence").equals("Present")) {
                            presence = application.getCaption("Value.Presence", "Absent");
                        }
                        getColor(presence);
                        spreadSheet.set(2*day, row, new Cell(presence));
                        double workTime = work.doubleValue("Duration");
                        spreadSheet.set(2*day+1, row, new Cell(workTime));
                        // The row advances only after entries that are not "Present". The next
                        // entry written that day, including a time tracking below, therefore
                        // reuses the row of a "Present" entry.
                        if (!work.stringValue("Presence").equals("Present")) {
                            row++;
                        }
                    }
                    // Each time tracking writes the same caption and 8 hours into the current
                    // row's cell pair, so any number of trackings on one day fill just that one
                    // pair.
                    for (int i = 0; i < selectedTimeTrackings.getDocumentCount(); i++) {
                        String presence = application.getCaption("Chart", "Project time spent");
                        getColor(presence);
                        spreadSheet.set(2*day, row, new Cell(presence));
                        spreadSheet.set(2*day+1, row, new Cell(8.));
                    }

                }
            } while (actual.compare(end)<=0);
            return stopped;
        } else {
            return null;
        }
    }
    
    /**
     * Groups documents by the date string of their Date value. Within a day, documents keep the
     * order of the input collection.
     */
    protected Map sortDocuments (CollectionDocument allDocuments) {
        Map sorted = new HashMap();
        for (int i = 0; i < allDocuments.getDocumentCount(); i++) {
            Document actual = allDocuments.getDocument(i);
            DateTime date = actual.dateTimeValue("Date");
            CollectionDocument entriesForDay = (CollectionDocument)sorted.get(date.getDateString());
            if (entriesForDay == null) {
                entriesForDay = new CollectionDocumentImpl(application, "");
                sorted.put(date.getDateString(), entriesForDay);
            }
            entriesForDay.addDocument(actual);
        }
        return sorted;
    }
    
    /**
     * Returns an empty collection for a day without entries, so the caller can count documents
     * without checking for null.
     */
    protected CollectionDocument getAllEntries (DateTime day, Map all) {
        CollectionDocument retV = (CollectionDocument)all.get(day.getDateString());
        if (retV == null) {
            return new CollectionDocumentImpl(application, "");
        }
        return retV;
    }
        
    /**
     * Writes a bold title, a space, the chart image with its legend drawn inside it, and the
     * parameter summary. It relies on parameters having been set by evaluate.
     */
    public void format (DocumentWriter output) {
        Text title = new Text(getTitle());
        title.setBold(true);
        output.add(title);
        output.add(new DocumentWriter.Space());
        String filename = ChartUtils.getDefaultImageFileName(parameters);
        // Legend is written in the image itself
        this.setImage(createImage(filename));
        output.add(new Image(filename));
        // only the parameter info is written here
        ChartUtils.addDefaultParameterInfo(this, output);
    }
    
    /** Zeichnet die worksheets aller Mitarbeiter als Zeitleisten in ein gemeinsames Bild.
     */
    public File createImage (String filename) {
        // LineHeight is the height of one text line, and each timeline row and each legend step is
        // sized from it.
        int width = parameters.intValue("Width");
        int rowHeight = 2 * parameters.intValue("LineHeight");
        int textHeight = parameters.intValue("LineHeight");
        ImageMaker imageMaker = new ImageMaker();
        int lineCount = 0;
        // Worksheet names are sorted, and each later loop walks this sorted list while skipping
        // the "default" and "message" sheets.
        Collection sortedList = new Collection(application);
        for (int i = 0; i < spreadSheet.getWorksheetCount(); i++) {
            String name = spreadSheet.getWorksheetName(i);
        
            sortedList.add(new Value(name));
        }
        Sorting s = new Sorting(application);
        sortedList.sort(s);
        
        // calculate size
        for (int i = 0; i < sortedList.size(); i++) {
            String name = sortedList.get(i).stringValue();
            if (!name.equals("default") && !name.equals("message")) {
                spreadSheet.selectWorksheet(name);
                spreadSheet.setWorksheetProperty("BORDER", "1");
                lineCount += spreadSheet.getMaxY()+1; 
            }
        }
        
        // The range comes back from the strings that evaluate stored. A missing date falls back to
        // now, and a stored end is moved forward with add(6, 1) before drawing.
        DateTime begin = new Value(spreadSheet.get("default", 0, 0).getString()).dateTimeValue();
        DateTime end = new Value(spreadSheet.get("default", 1, 0).getString()).dateTimeValue();
        if (begin == null) {
            begin = application.now();
        }
        if (end == null) {
            end = application.now();
        } else {
            end.add(6, 1);
        }
        
        // The image height is four text lines for the scale, one per counted row, two per legend
        // entry and one spare. For example, with a text height of 10, 5 rows and 3 colours: 40 +
        // (5 + 6 + 1) * 10 = 160.
        int timeScaleHeight = 4 * textHeight;
        imageMaker.createImage(width, timeScaleHeight + (lineCount + 2 * colors.size() + 1) * textHeight, filename);

        // Abteilungs(hier Kostenstellen)liste erzeugen
        int costCenterListWidth = 0;
        // The cost center column is always created. When it is not shown its width stays 0, and
        // the employee names start at the left edge.
        TimeLegend costCenterList = new TimeLegend(imageMaker, 0, timeScaleHeight, lineCount * textHeight);

        // employeeLineMap gives each employee a line number in cost center order.
        // employeeShowCostCenterMap marks the first employee of each cost center, who alone gets
        // the cost center label.
        Map employeeLineMap = new HashMap();
        Set employeeShowCostCenterMap = new HashSet();
        // nur ausfuehren, wenn auch die Parametrisierung gewollt ist.
        if (this.showCostCenter) {

            SortedMap costCenterEmployeeMap = new TreeMap(); // Map <String kostenstellenname, List <DocumentLink mitarbeiterlink>>
            Map employeeCostCenterMap = new HashMap(); // Map <DocumentLink key, String Kostenstellenname>
        
            // Groups the charted employees by cost center. Because both maps are sorted, cost
            // centers come in name order and their employees in caption order.
            Iterator iterator = sheetEmployeeMap.keySet().iterator();
            while (iterator.hasNext()) {
                String employeeCaption = (String)iterator.next();
                DocumentLink empLink = (DocumentLink)sheetEmployeeMap.get(employeeCaption);
                empLink.setAccessControl(false);
                Document employeeDoc = null;
                try {
                    employeeDoc = application.getDocument(empLink);
                } catch (AccessException ex) {
                } catch (DatastoreException ex) {
                    application.log(ex);
                }
                // Employees without a CostCenter go under the "No cost center" caption. Employees
                // that cannot be loaded are left out of the grouping and so get no line number.
                String costCenter = application.getCaption("Chart", "No cost center");
                if (employeeDoc != null) {
                    if (!employeeDoc.getValue("CostCenter").isNull()) {
                        costCenter = employeeDoc.stringValue("CostCenter");
                    }
                    List employeeList = (List)costCenterEmployeeMap.get(costCenter);
                    if (employeeList == null) {
                        employeeList = new ArrayList();
                    }
                    employeeList.add(empLink);
                    costCenterEmployeeMap.put(costCenter, employeeList);
                    employeeCostCenterMap.put(empLink, costCenter);
                }
            }
            // Line numbers start at 1. For example, with A holding x and y and B holding z, the
            // lines are x=1, y=2 and z=3; x and z show their cost center, while y shows a blank.
            int employeeLineIndex = 0;
        
            Iterator costCenterIterator = costCenterEmployeeMap.keySet().iterator();
            while (costCenterIterator.hasNext()) {
                String costCenter = (String)costCenterIterator.next();
                List employeeList = (List)costCenterEmployeeMap.get(costCenter);
                for (int i = 0; i < employeeList.size(); i++) {
                    DocumentLink employeeLink = (DocumentLink)employeeList.get(i);
                    employeeLineIndex++;
                    employeeLineMap.put(employeeLink, new Integer(employeeLineIndex));
                    if (i==0) {
                        employeeShowCostCenterMap.add(employeeLink);
                    }
                }        
            }
            // Labels are added only for sheets whose employee has both a cost center and a line
            // number.
            for (int i = 0; i < sortedList.size(); i++) {
                String name = sortedList.get(i).stringValue();
                if (!name.equals("default") && !name.equals("message")) {
                    spreadSheet.selectWorksheet(name);
            
                    DocumentLink empLink = (DocumentLink)sheetEmployeeMap.get(name);
                    if (empLink != null) {
                        String costCenter = (String)employeeCostCenterMap.get(empLink);
                        Integer lineIndex = (Integer)employeeLineMap.get(empLink);
                        if (costCenter != null && lineIndex != null) {
                            if (employeeShowCostCenterMap.contains(empLink)) {
                                costCenterList.add(lineIndex.intValue(), costCenter, -1, 1);
                            } else {
                                costCenterList.add(lineIndex.intValue(), "  ", -1, 1);
                            }
                        }
                    }        
                }
            }
            // The measured width moves the employee names and the data area to the right.
            costCenterListWidth = costCenterList.calculateWidth();
        } // end cost center list
        
        // Mitarbeiterliste erzeugen
        TimeLegend employeeList = new TimeLegend(imageMaker, costCenterListWidth, timeScaleHeight, lineCount * textHeight);
        // Counts employee sheets in sorted order. This count is the line number for any employee
        // that has no cost center line, which is every employee when showCostCenter is off.
        int employeeRowCount = 0;
        for (int i = 0; i < sortedList.size(); i++) {
            String name = sortedList.get(i).stringValue();
            if (!name.equals("default") && !name.equals("message")) {
                employeeRowCount++;
                spreadSheet.selectWorksheet(name);
            
                DocumentLink empLink = (DocumentLink)sheetEmployeeMap.get(name);
                if (empLink != null) {
                    Integer lineIndex = (Integer)employeeLineMap.get(empLink);
                    if (lineIndex != null) {
                        employeeList.add(lineIndex.intValue(), name, -1, 1);
                    } else {
                        employeeList.add(employeeRowCount, name, -1, 1);
                    }
                }        
            }
        }
            
        int employeeListWidth = employeeList.calculateWidth();
        // Draws the time scale over the area to the right of the two name columns.
        new TimeScale(application,
                      imageMaker,
                      begin,
                      end,
                      employeeListWidth + costCenterListWidth,
                      -1,
                      width - (employeeListWidth + costCenterListWidth),
                      timeScaleHeight);
        // The bars share the scale's horizontal span and sit directly below it, with a height of
        // lineCount text lines.
        TimeLines dataLines = new TimeLines(imageMaker,
                                            begin,
                                            end,
                                            employeeListWidth + costCenterListWidth,
                                            timeScaleHeight,
                                            width - (employeeListWidth + costCenterListWidth),
                                            lineCount * textHeight,
                                            false);
    
        // Chooses each employee's bar line with the same rule as the name column, so bars and
        // names line up.
        int timeLineRow = 0;
        for (int i = 0; i < sortedList.size(); i++) {
            String name = sortedList.get(i).stringValue();
            if (!name.equals("default") && !name.equals("message")) {
                timeLineRow++;
                spreadSheet.selectWorksheet(name);
            
                DocumentLink empLink = (DocumentLink)sheetEmployeeMap.get(name);
                if (empLink != null) {
                    Integer lineIndex = (Integer)employeeLineMap.get(empLink);
                    if (lineIndex != null) {
                        timeLineRow = lineIndex.intValue();
                    }
                }        
        
                // Every worksheet row of an employee is drawn on that employee's single timeline
                // row.
                for (int y = 0; y <= spreadSheet.getMaxY(); y++) {
                    DateTime date = new DateTime(begin);
                    dataLines.add(new TimeLines.Symbol(null, timeLineRow, date, 0, 0));
                    // Only the caption columns are visited, and the date moves one day per column
                    // pair; for example, x=4 stands for begin plus two days. Each bar spans one
                    // day.
                    for (int x = 0; x <= spreadSheet.getMaxX(); x+=2) {
        
                        if (x!= 0) {
                            date.add(5, 1);
                        }
                        DateTime date2 = new DateTime(date);
                        // wir zeigen jeweils einen Tag an
                        date2.add(5, 1);
                    
                        Cell cell = spreadSheet.get(x,y);
                        if (cell != null) {
                            // The bar colour is the palette index of the cell's caption, so it
                            // matches the legend square drawn for that caption.
                            dataLines.add(new TimeLines.Line(null, timeLineRow, new DateTime(date), date2, getColor(cell.getString()), 0));
                        }
                    }
                }
            }
        }
        // Bars are drawn before the name columns and the legend.
        dataLines.draw();
        
        if (showCostCenter) {
            costCenterList.draw();
        }
        
        employeeList.draw();
        // The legend goes below the timelines and lines up with the start of the data area.
        drawLegend(imageMaker, employeeListWidth + costCenterListWidth, timeScaleHeight + lineCount * textHeight, textHeight);
        try {
            // A failed save is handed to the application, and the file object is returned
            // regardless.
            imageMaker.save();
        } catch (IOException ex) {
            application.handle(ex);
        }
        File f = new File(filename);
        return f;
    }
    
    /**
     * For each label used in this run, moves down two text lines, writes the label, and fills a
     * square of one text height to its left in the label's palette colour.
     */
    protected void drawLegend (ImageMaker imageMaker, int x, int y, int textHeight) {
        NiceColors niceColors = new NiceColors();
        for (int i = 0; i < colors.size(); i++) {
            y = y + 2 * textHeight;
            imageMaker.setColor(Color.black);
            imageMaker.drawString((String)colors.elementAt(i), x + 2 * textHeight, y);
            imageMaker.setColor(niceColors.getColor(getColor((String)colors.elementAt(i))));
            imageMaker.fillRect(x, y - textHeight, textHeight, textHeight);

        }
    }

    /** Query sobald ein Feiertag in dem Zeitbereich liegt, mehr brauchen wir nicht
     * zu wissen
     */
    protected boolean holidayInTimeSpan (DateTime start, DateTime end, String branch) {
        // Only asks whether any "Holyday" document for the branch meets the DateBegin conditions;
        // the number of matches is not used.
        boolean holidayFound = false;
        Query q = new Query();
        q.setAccessControl(false);
        q.setDocumentType("Holyday");
        q.addQueryExpression(new QueryExpression("DateBegin", (byte) 5, new Value(start)));
        q.addQueryExpression(new QueryExpression("DateBegin", (byte) 3, new Value(end)));
        q.addQueryExpression(new QueryExpression("Filiale", (byte) 0, new Value(branch)));
        CollectionDocument result = application.performQuery(q);
        if (result.getDocumentCount()>0) {
            holidayFound = true;
        }
        return holidayFound;
    }

    /**
     * <p>Registriere die Charts
     */
    public void registerChart() {
        // The same chart class is registered under both the capacity and the employee chart
        // groups, using the same perform name.
        ChartRegistry.registerChart("CapacityChart", "PerformCalendarOverviewChart", this.getClass());
        ChartRegistry.registerChart("EmployeeChart", "PerformCalendarOverviewChart", this.getClass());
    }

}
