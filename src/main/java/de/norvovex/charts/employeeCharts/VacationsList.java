/*
 * Builds a tabular absence report: for the employees chosen by the chart parameters, or else every
 * active employee, it loads each non-present WorkingTime record in a date range, groups the
 * records by employee and presence caption, and merges each group's dates into runs of successive
 * days off. evaluate drives the flow by calling fillReportDocuments, which loads and groups the
 * records and calls getSuccessiveDaysOff per group, which in turn calls getBankHolidaysNumber with
 * a per-group set of already counted dates. Each run becomes one line document of the type whose
 * fields createTemplate registers, and Report renders those lines into downloadable files. The
 * constructor taking an application must run first so the template exists before lines are
 * created.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundComparable;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DayMode;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.CostCenterChart;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class VacationsList extends AbstractReportBasedChart {

    // =============================================================================================
    // CONSTANTS
    //
    private static final String chartDocumentType = "VacationsList";

    // =============================================================================================
    // Inner classes
    //

    private class AbsenceInterval {
        /**
         * Begin and end are the dates of the first and last record of one run, and both belong to
         * the run.
         */
        private DateTime begin;
        private DateTime end;
        /**
         * Sum of per-record day fractions, each 0, 0.5 or 1, so the total moves in steps of 0.5.
         */
        private double daysOff;
        private Document employee;
        /**
         * Bank holidays met inside or at the edges of the run, a full one counting 1 and a half
         * one 0.5.
         */
        private double numberBankHolidays;
        /**
         * Presence caption of the group, written to the ReasonAbsence field.
         */
        private String absence;

        private AbsenceInterval(Document employee, String absence, DateTime begin, DateTime end, double daysOff , double bankHolidays
        ) {
            setEmployee(employee);
            setabsence(absence);
            setBegin(begin);
            setEnd(end);
            setDaysOff(daysOff);
            setNumberBankHolidays(bankHolidays);
        }

        public DateTime getBegin() {
            return begin;
        }

        public void setBegin(DateTime begin) {
            this.begin = begin;
        }

        public DateTime getEnd() {
            return end;
        }

        public void setEnd(DateTime end) {
            this.end = end;
        }

        public double getDaysOff() {
            return daysOff;
        }

        public void setDaysOff(double daysOff) {
            this.daysOff = daysOff;
        }

        public Document getEmployee() {
            return employee;
        }

        public void setEmployee(Document employee) {
            this.employee = employee;
        }

        public double getNumberBankHolidays() {
            return numberBankHolidays;
        }

        public void setNumberBankHolidays(double numberBankHolidays) {
            this.numberBankHolidays = numberBankHolidays;
        }

        public String getabsence() {
            return absence;
        }

        public void setabsence(String absence) {
            this.absence = absence;
        }

    }

    // =============================================================================================
    // CONSTRUCTION
    //

    public VacationsList() {

    }

    /**
     * Registers the line template at once, so application.create in fillReportDocuments and
     * getTemplate in createReportSamples can find the chart document type.
     */
    public VacationsList( Application application ) {
        super(application, chartDocumentType);
        createTemplate();
    }

    // =============================================================================================
    // METHODS
    //

    public void createTemplate() {

        try {

            // Each put adds one field definition; these field names must match the ones
            // fillReportDocuments sets on each line. A DuplicateValueException is only logged, so
            // construction still completes.
            DocumentHelper dh = new DocumentHelper();
            dh.put( "DocumentType=" + chartDocumentType );
            dh.put( "FieldName=ClientNumber IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=PersonnelNumber IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee" + " Descriptive=0" );
            dh.put( "FieldName=FullEmployeeName IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=From IsKey=0 Type=DATE Descriptive=0" );
            dh.put( "FieldName=To IsKey=0 Type=DATE Descriptive=0" );
            dh.put( "FieldName=Days IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
            dh.put( "FieldName=BankHolidays IsKey=0 Type=FLOAT Precision=1 Descriptive=0" );
            dh.put( "FieldName=ReasonAbsence IsKey=0 Type=STRING Descriptive=0" );
            Document template = dh.getDocument( application );
            application.getCurrentDatastore().getTemplateContainer().add( createChartTemplate( template ) );
        } catch ( DuplicateValueException ex ) {
            application.log( ex );
        }

    }

    /**
     * Always returns true; a failure while building or writing the report is reported through
     * result instead, which is marked invalid and given the exception message.
     */
    public boolean evaluate( final Document parameters, final ChartResult result ) {

        CollectionDocument units = CostCenterChart.getUnits( application, parameters );
        CollectionDocument employees = CostCenterChart.getEmployees( application, parameters, units, true );

        // A null employee collection from CostCenterChart falls back to a query over all employees
        // whose Active flag is true.
        if ( employees == null ) {

            Query query = new Query();
            query.setDocumentType( "Employee" );
            query.add( Query.exp( "Active", "=", new Value(true) ) );
            employees = application.performQuery( query );
        }

        CollectionDocument reportData = fillReportDocuments( employees, parameters );

        ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, chartParameters );

        // The report template is taken from the first line, or built from it when it has none;
        // with no lines the definition keeps the template getReportDefinition gave it.
        if (reportData.getDocumentCount() > 0) {
            Document line = reportData.getDocument( 0 );
            DocumentTemplate template = line.getTemplate();
            if (template == null) {
                template = createChartTemplate( line );
            }
            reportDefinition.setTemplate( template );
        }

        OutputFormat format = OutputFormat.DEFAULT;
        try {
            // An absent Display value keeps the default format, and CHART is mapped back to
            // DEFAULT. An unknown name makes forName throw ClassNotFoundException, which is logged
            // and also ends in DEFAULT.
            if (!parameters.getValue("Display").isNull()) {
                format = OutputFormat
                        .forName(parameters.stringValue("Display"));

                if (format == OutputFormat.CHART) {
                    format = OutputFormat.DEFAULT;
                }
            }
        } catch (ClassNotFoundException ex) {
            application.log(ex);
            format = OutputFormat.DEFAULT;
        }

        // Files are written to the first directory returned for the charts path.
        String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
        String outputDirectory = fileNames[0];
        String urlBase = null;
        // Links in the report are based on the servlet URL when running as a servlet, otherwise on
        // the ApplicationURL system property.
        if (application instanceof ServletApplication) {
            urlBase = ((ServletApplication) application).getServletURL();
        } else {
            urlBase = "" + application.getSystemProperty("ApplicationURL");
        }
        try {

            Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
            TokenStream parameterInfo = new TokenStream();
            // The footer starts with the default parameter description; any footer the report
            // already has is evaluated and appended after it into the same stream, which then
            // replaces the footer.
            ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
            Block reportFooter = report.getReportFooter();
            if (reportFooter != null) {
                reportFooter.evaluate( null ).flush(parameterInfo);
            }
            report.setReportFooter(parameterInfo);

            // generate writes the report files into outputDirectory and the files it returns are
            // attached to the result.
            result.addFiles(report.generate(outputDirectory));
        } catch ( ParseException ex ) {
            application.log( ex );
            result.setValid (false);
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        } catch ( ApplicationException ex ) {
            application.log( ex );
            result.setValid (false);
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        } catch ( IOException ex ) {
            application.log( ex );
            result.setValid (false);
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        } catch ( BaseException ex ) {
            application.log( ex );
            result.setValid (false);
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        }

        return true;

    }

    /**
     * Returns one line document per absence run, ordered by employee name, employee key and
     * presence caption, because the groups are kept in a TreeMap under that compound key.
     */
    protected CollectionDocument fillReportDocuments( CollectionDocument employees, Document parameters ) {

        CollectionDocument result = new CollectionDocumentImpl( application );

        DateTime begin = parameters.dateValue( "Start" );

        // Without a Start parameter the range starts on the first day of the current month.
        if ( begin == null ) {
            begin = new DateTime(application.getLocalTime().now());
            begin.setMidnight(false);
            begin.set(java.util.Calendar.DAY_OF_MONTH, 1);
        }

        DateTime end = parameters.dateValue( "End" );

        // Without End the range covers one month less a day from the start: Start 15 March gives
        // End 14 April, and the default start 1 March gives 31 March.
        if ( end == null ) {
            end = new DateTime( begin );
            end.add( java.util.Calendar.MONTH, 1 );
            end.add( java.util.Calendar.DAY_OF_MONTH, -1 );
        }

        Query query = new Query();
        query.setDocumentType( "WorkingTime" );
        query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
        query.add( Query.exp( "Date", "<=", new Value( end ) ) );
        // Only records whose presence is not PRESENT are loaded; a non-empty VacationListPresences
        // list further narrows the query with one compound expression built from an equality test
        // per listed value.
        query.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT.toString() ) ) );

        if (parameters.hasValue("VacationListPresences")) {

            ValueList presences = parameters.collectionValue("VacationListPresences");
            int max = presences.size();

            if (max > 0) {
                QueryExpression[] exp = new QueryExpression[max]   ;
                for (int p = 0; p < max; p++) {
                    exp[p] = Query.exp( "Presence", "=", presences.get(p) );
                }
                query.add( new QueryExpression( false, exp ) );
            }

        }

        // Links of the selected employees are handed to getQueryPackages so bulkLoad restricts the
        // WorkingTime records to those employees.
        List employeeLinksList = new ArrayList();
        for ( int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++ ) {
            Document employeeDoc = employees.getDocument( empIndex );
            employeeLinksList.add( employeeDoc.createDocumentLink() );
        }


        // getSuccessiveDaysOff compares each record with the one before it, so records must arrive
        // ordered by Date; adding them one by one to each group keeps that order.
        Sorting s = new Sorting( application );
        s.sort( "Date", true );
        query.setSorting( s );

        CollectionDocument allWorkingTimes = projectile.bulkLoad( query, projectile.getQueryPackages( "Employee", "=", employeeLinksList ) );

        Map employeeNamesMap = new HashMap();
        Map employeeDocsMap = new HashMap();
        SortedMap employeeAbsencesMap = new TreeMap();
        for ( int wtIndex = 0; wtIndex < allWorkingTimes.getDocumentCount(); wtIndex++ ) {

            Document wtDoc = allWorkingTimes.getDocument( wtIndex );
            DocumentLink empLink = wtDoc.documentLinkValue( "Employee" );
            String empKey = empLink.getKey( 0 );
            String presence = wtDoc.stringValue( "Presence" );
            String presenceCaption = application.getCaption( "Value.Presence", presence );

            // Name and employee document are loaded once per employee key and cached. An
            // AccessException is ignored and a DatastoreException is logged; either way the name
            // stays empty and no document is cached, so getSuccessiveDaysOff receives null and
            // returns no runs for that group.
            String employeeName = "";
            if ( employeeNamesMap.containsKey( empKey ) ) {
                employeeName = (String) employeeNamesMap.get( empKey );
            } else {
                empLink.setAccessControl( false );
                try {
                    Document empDoc = application.getDocument( empLink );
                    employeeName = empDoc.stringValue( "Name" );
                    if ( !empDoc.getValue( "FirstName" ).isNull() ) {
                        employeeName += ", " + empDoc.stringValue( "FirstName" );
                    }
                    employeeNamesMap.put( empKey, employeeName );
                    employeeDocsMap.put( empKey, empDoc );
                } catch ( AccessException ex ) {

                } catch ( DatastoreException ex ) {
                    application.log( ex );
                }
            }

            CollectionDocument absences = new CollectionDocumentImpl( application );
            // Grouping key: a vacation and a sick day of one employee land in two groups that are
            // evaluated separately, and two employees with the same name stay apart through their
            // keys.
            SimpleCompoundComparable sck = new SimpleCompoundComparable( employeeName, empKey, presenceCaption );

            if ( employeeAbsencesMap.containsKey( sck ) ) {
                absences = (CollectionDocument) employeeAbsencesMap.get( sck );
            }
            
            absences.addDocument( wtDoc );
            employeeAbsencesMap.put( sck, absences );

        }

        Iterator iteratorAbsence = employeeAbsencesMap.keySet().iterator();

        while ( iteratorAbsence.hasNext() ) {

            SimpleCompoundComparable sck = (SimpleCompoundComparable) iteratorAbsence.next();
            String employeeName = (String) sck.getComparable(0);
            String employeeKey = (String) sck.getComparable(1);
            String presence = (String) sck.getComparable(2);
            Document employeeDoc = (Document) employeeDocsMap.get( employeeKey );
            CollectionDocument absences = (CollectionDocument) employeeAbsencesMap.get( sck );
            // Each group is turned into runs on its own, so bank holidays are deduplicated only
            // within one group.
            List absenceIntervals = getSuccessiveDaysOff( presence, absences, application, employeeDoc );

            for ( int absIndex = 0; absIndex < absenceIntervals.size(); absIndex++ ) {

                AbsenceInterval ai = (AbsenceInterval) absenceIntervals.get( absIndex );
                Document line = application.create( chartDocumentType );

                // ClientNumber is set only when the employee has a FirmNumber; the other fields
                // are always written.
                if ( employeeDoc.hasValue( "FirmNumber" ) ) {
                    line.setValue( "ClientNumber", employeeDoc.getValue( "FirmNumber" ) );
                }

                line.setValue( "PersonnelNumber", employeeDoc.getValue( "PersonalNumber" ) );
                line.setValue( "Employee", employeeDoc.createDocumentLink() );
                line.setValue( "FullEmployeeName", employeeName );
                line.setValue( "ReasonAbsence", ai.getabsence() );
                line.setValue( "From", ai.getBegin() );
                line.setValue( "To", ai.getEnd() );
                line.setValue( "BankHolidays", ai.getNumberBankHolidays() );
                line.setValue( "Days", ai.getDaysOff() );

                result.addDocument( line );

            }

        }

        return result;
    }

    @Override
    public void registerChart() {
        ChartRegistry.registerChart( "EmployeeChart", "PerformVacationsList", getClass() );
    }

    public byte getType() {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        // The single sample is the line template registered by createTemplate.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate( chartDocumentType );
        return samples;
    }
    
    @Override
    public boolean isDesigneableReport() {
        return true;
    }

    /**
     * Walks one group's records in date order and closes a run whenever the next record is not the
     * following day and the days between cannot bridge the gap. Days off and bank holidays
     * accumulate for the open run and reset when it closes; the last record always closes the
     * final run, so an empty collection gives an empty list.
     */
    private List getSuccessiveDaysOff( String absence, CollectionDocument daysOff, Application application, Document employee ) {

        List absenceIntarvals = new ArrayList();

        double days = 0.0d;
        double bankHolidays = 0.0d;
        // Dates already checked for bank holidays in this call; getBankHolidaysNumber reads and
        // fills it so no date is counted twice.
        Set bankHolidaysSet = new HashSet();

        if ( employee == null ) {
            return absenceIntarvals;
        }
        
        Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );

        // Bank holidays and working days come from the calendar chosen by the employee's Filiale
        // value.
        Calendar calendar = projectile.getCalendar( employee.stringValue( "Filiale" ) );

        DateTime previousDate = null;
        
        DateTime localBegin = application.getLocalTime().now();
       
        int numberAbsences = daysOff.getDocumentCount();
        for ( int i = 0; i < numberAbsences; i++ ) {

            Document wtDoc = daysOff.getDocument( i );

            DateTime date = wtDoc.dateValue( "Date" );

            // previousDate is null here only for the first record; after a run closes, the next
            // run's localBegin is set in the gap branch instead.
            if (previousDate == null) {
                localBegin = new DateTime(date);
            } else if ( previousDate.daysTill( date ) != 1 ) {

                  // a Friday followed by the next Monday does not interrupt the interval
                  if ( previousDate.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.FRIDAY && date.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.MONDAY && previousDate.daysTill( date ) < 5 ) {
                    // Friday to Monday keeps the run open without scanning the weekend; only
                    // Friday is checked for a bank holiday, and the set makes that check return 0
                    // if Friday was already counted.
                    bankHolidays += getBankHolidaysNumber( calendar, previousDate, bankHolidaysSet );
                } else {
                    // For other gaps each day strictly between the two dates is checked in turn;
                    // bank holidays found before the scan stops are added to the open run.
                    DateTime rangeDate = new DateTime(previousDate);
                    rangeDate.add( java.util.Calendar.DAY_OF_MONTH, 1 );

                    boolean gap = false;
                    while ( rangeDate.compare( date ) < 0 ) {

                        // A result of 0 from isWorkingDay for any in-between day closes the run;
                        // if no day returns 0, the records on both sides stay in one run.
                        byte dayMode = calendar.isWorkingDay( rangeDate );
                        if ( dayMode == 0 ) {
                            gap = true;
                            break;
                        }

                        bankHolidays += getBankHolidaysNumber( calendar, rangeDate, bankHolidaysSet );
                        rangeDate.add( java.util.Calendar.DAY_OF_MONTH, 1 );
                    }

                    // The closed run spans localBegin to the previous record and also counts a
                    // bank holiday on the day before it began. The current record then starts the
                    // next run with zeroed totals, and clearing previousDate means that, if this
                    // record is also the last, the previousDate plus 2 check is skipped.
                    if ( gap ) {
                        DateTime previousDateCopy = new DateTime( localBegin );
                        previousDateCopy.add( java.util.Calendar.DAY_OF_MONTH, -1 );
                        bankHolidays += getBankHolidaysNumber( calendar, previousDateCopy, bankHolidaysSet );

                        AbsenceInterval ai = new AbsenceInterval( employee, absence, localBegin, previousDate, days ,bankHolidays);
                        absenceIntarvals.add( ai );

                        previousDate = null;
                        days = 0.0d;
                        bankHolidays = 0.0d;
                        localBegin = new DateTime( date );
                    }

                }

            }

            // The record's own date is checked for a bank holiday in every case.
            bankHolidays += getBankHolidaysNumber( calendar, date, bankHolidaysSet );

            // Mode sets how much of a day the record counts: null or 0 derives it from hours, 1
            // adds half a day, 2 a whole day, any other value nothing.
            int mode = 0;
            if (!wtDoc.getValue( "Mode" ).isNull()) {
                mode = wtDoc.intValue( "Mode" );
            }

            if ( mode == 0 ) {

                Employee employeeEntity = new EmployeeDocument( employee );

                double workTimeDay = employeeEntity.findPlannedWorkingTime( date.getTime(), ComputationCache.getInstance(application) );
                double hoursTaken = wtDoc.doubleValue( "Duration" );

                // Fraction of the planned working time taken, capped at 1. With a planned time of
                // 8, a Duration of 3 gives 0.375, rounded to 0.5; 5 gives 0.625, rounded to 1; 4
                // stays 0.5; 0 stays 0.
                double div = hoursTaken / workTimeDay;
                if ( div > 1 ) {
                    div = 1;
                }
                DayMode holidayType = employeeEntity.getCalendar().getDayMode( date.getTime() );
                // On a half holiday in the employee's calendar the fraction becomes 0.5 before
                // rounding, whatever the hours.
                if (holidayType == DayMode.HALF_HOLIDAY) {
                    div = .5;
                }
                // a value strictly between 0.0 and 0.5 is rounded to 0.5
                // a value strictly above 0.5 is rounded to 1.0 days
                if ( div > 0 && div < 0.5d ) {
                    div = 0.5d;
                } else if ( div > 0.5d ) {
                    div = 1d;
                }
                days += div;


            } else if ( mode == 1 ) {
                days += 0.5d;
            } else if ( mode == 2 ) {
                days += 1;
            }

            // The last record closes the final interval, ending at its own date. Bank holidays are
            // also checked on the day before the interval begins and, when there is a previousDate,
            // on previousDate plus 2, which is the day after the last date when the last two
            // records are consecutive.
            if ( i == numberAbsences - 1 ) {
                // For a single-record group previousDate is null, so besides the record's own date
                // only the day before the run is checked.
                DateTime beginCopy = new DateTime(localBegin);
                beginCopy.add( java.util.Calendar.DAY_OF_MONTH, -1 );
                bankHolidays += getBankHolidaysNumber( calendar, beginCopy, bankHolidaysSet );

              
                if ( previousDate != null ) {
                    DateTime previousDateCopy = new DateTime(previousDate);
                    previousDateCopy.add( java.util.Calendar.DAY_OF_MONTH, 2 );
                    bankHolidays += getBankHolidaysNumber( calendar, previousDateCopy, bankHolidaysSet );
                }

                AbsenceInterval ai = new AbsenceInterval( employee, absence, localBegin, date, days , bankHolidays);

                absenceIntarvals.add( ai );
            }
            
            // Set after every record, including right after a run closes, so the next record is
            // compared with this one.
            previousDate =  date;
            
        }

        return absenceIntarvals;
    }

	/**
	 * Returns 1 for a full bank holiday, 0.5 for a half one and 0 otherwise, or 0 when the date
	 * string is already in the set.
	 */
	protected double getBankHolidaysNumber(Calendar calendar, DateTime date, Set bankHolidaysSet) {

        double bankHolidays = 0.0d;

		 if ( bankHolidaysSet.contains( date.getDateString() ) )
        {
         return 0.0d;
        }

        byte bankHolidayMode = calendar.isHoliday( date );

        // 2 = full bank holiday, 1 = half bank holiday
        if ( bankHolidayMode == 2 ) {
            bankHolidays += 1.0d;
        } else if ( bankHolidayMode == 1 ) {
            bankHolidays += 0.5d;
        }

        // Every checked date is recorded, holiday or not, so a later check of the same date in
        // this group returns 0; a bank-holiday Friday seen as a record date and again by the
        // Friday-to-Monday check adds 1, not 2.
        bankHolidaysSet.add( date.getDateString() );

		return bankHolidays;
	}

}
