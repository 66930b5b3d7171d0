/*
 * Builds a monthly effort report per project, with one block of four lines (accumulated, external,
 * internal, misc) for each project and four overall sum lines that sort ahead of them. evaluate
 * reads the period and mode parameters and calls createTemplate, which builds and registers a
 * template with a hidden time column and a visible percentage column per month plus a total.
 * evaluate then calls fillReportDocuments to fill line documents from the time bookings or invoice
 * lines that ProjectEffortUtils supplies. Sorting arranges the lines so that each consecutive
 * group of four forms one block, and the percentage step depends on that. Finally evaluate
 * captions the month columns, picks an output format and writes the report files into the chart
 * result.
 */
package de.norvovex.charts.projectCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportColumn;
import com.infodesire.v20.report.definition.BasicReportDefinition;
import com.infodesire.v20.report.definition.StandardReport;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundKey;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.ProjectEffortFilter;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.ProjectEffortUtils;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.JobPricing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates a table with one block of effort lines (accumulated, external, internal, misc) per project
 * and one column per month.
 */
public class ProjectEffortProject extends AbstractReportBasedChart {

    /**
     * Document type name for the generated template and for every line created in
     * fillReportDocuments; createReportSamples looks up the same name as a literal, so both must
     * change together.
     */
    private final static String chartDocumentType = "ProjectEffortUnit";


    public ProjectEffortProject() {
    }


    public ProjectEffortProject( Application application ) {
        super( application, "ProjectEffortProject" );
    }


    /**
     * Builds the template and fills two out-parameters. columnsMap maps the start of each column
     * period to its index as a string, and columnDates receives the periods in column order, so
     * entry i of columnDates belongs to the columns MonthColumnTime i and MonthColumnPerc i. The
     * method only appends, so callers must pass empty collections or the indexes no longer match.
     * The template is added to the current datastore's template container on every call.
     */
    public DocumentTemplate createTemplate( DateTime begin, DateTime end, Map<DateTime, String> columnsMap, List<TimePeriod> columnDates ) {
        String period = "Monthly";
        DocumentHelper dh = new DocumentHelper();
        dh.put( "DocumentType=" + chartDocumentType );
        // SortIndex and ProjectCaption stay invisible, but fillReportDocuments sorts on them so
        // that the sum lines come first and the projects follow in caption order.
        dh.put( "FieldName=SortIndex IsKey=0 Type=STRING Descriptive=0 Visible=0" );
        dh.put( "FieldName=Caption IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.EffortType" );
        dh.put( "FieldName=Name IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.EffortType Visible=0" );
        dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Project" );
        dh.put( "FieldName=ProjectCaption IsKey=0 Type=STRING Descriptive=0 Visible=0" );


        // create template
        Document templateDocument = dh.getDocument( application );

        // Columns start on the first day of begin's month, so a begin on the 17th still gets a
        // column for that whole month; a column pair is added as long as the column start lies
        // before end.
        DateTime rangeDate = new DateTime( begin );
        rangeDate.set( Calendar.DATE, 1 ); // first day of month
        int monthIndex = 0;
        while( rangeDate.compare( end ) < 0 ) {
            // Hourly or earnings
            String monthColumn1 = "MonthColumnTime" + monthIndex;
            // The time column holds the raw hours or amounts and is hidden; the report shows the
            // percentage column, which fillReportDocuments fills either with percentages or with a
            // copy of the time value.
            templateDocument.addValue( monthColumn1, new Value( (byte) 2 ), false );
            templateDocument.setProperty( monthColumn1, "Visible", new Value( "0" ) );
            // Percentage
            String monthColumn2 = "MonthColumnPerc" + monthIndex;
            templateDocument.addValue( monthColumn2, new Value( (byte) 2 ), false );
            templateDocument.setProperty( monthColumn2, "Precision", new Value( "2" ) );
            // The key is a new DateTime built from the column start, so advancing rangeDate below
            // does not alter map keys already stored.
            columnsMap.put( new DateTime( rangeDate ), "" + monthIndex );

            DateTime beginPeriod = new DateTime( rangeDate );
            // rangeDate moves by the step CapacityChart derives from the period string, and each
            // period runs from the old start to the new one, so consecutive periods share their
            // boundary date.
            rangeDate.add( CapacityChart.periodString2Constant( period ),
                    CapacityChart.periodString2Factor( period ) );
            DateTime endPeriod = new DateTime( rangeDate );
            columnDates.add( new TimePeriod( beginPeriod, endPeriod ) );

            monthIndex++;
        }
        // The total column follows all month columns; evaluate addresses it at position offset +
        // max in the report definition.
        templateDocument.addValue( "Total", new Value( (byte) 2 ), false );
        templateDocument.setProperty( "Total", "Precision", new Value( "2" ) );
        DocumentTemplate template = createChartTemplate( templateDocument );
        // Registering the template in the datastore lets later template lookups by this document
        // type find it.
        application.getCurrentDatastore().getTemplateContainer().add( template );
        return template;
    }


    /**
     * Evaluates the chart
     *
     * @return always true
     */
    public boolean evaluate( Document parameters, ChartResult result ) {
        // Prepare standard input data
    	ChartInputDataFilter filter = new ChartInputDataFilter( application,
    			new ProjectEffortFilter( application ),
    			Fullname.fullname( "./config/charts/Empty.xml" ) );
    	// The source data is keyed by document type; its "Project" entry is cast to a
    	// CollectionDocument below and used as the project selection.
    	Hashtable data = filter.getSourceData( parameters );
        
		// Without a Start parameter begin is a new DateTime; in either case it is moved to the
		// first day of its month.
		DateTime begin = new DateTime();
		if ( !parameters.getValue( "Start" ).isNull() ) {
			begin = parameters.dateValue( "Start" );
		}
		begin.set( Calendar.DATE, 1 ); // first day of month

		DateTime end = new DateTime();
		if ( !parameters.getValue( "End" ).isNull() ) {
			end = parameters.dateValue( "End" );
		}
		// last day of month
		end.add( Calendar.MONTH, 1 );
		// After the month was added, setting the day to 1 and stepping back one day gives the last
		// day of end's original month: the 14th of a 30-day month becomes the 1st of the next
		// month, then the 30th.
		end.set( Calendar.DATE, 1 );
		end.add( Calendar.DATE, -1 );

		// employees may be null, so it is only sorted when present; it is passed on unchanged in
		// either case.
		CollectionDocument employees = ProjectEffortUtils.getEmployees( parameters );
		CollectionDocument projects = (CollectionDocument) data.get( "Project" );

        // sort descriptive sort
		if( employees != null ) {
			employees.sort( application.getDescriptiveSorting() );
		}
		// Percent is the default effort type. Price switches the values to amounts, and any other
		// value keeps raw hours that are copied into the visible column.
		String effortType = "Percent";
        if(parameters.hasValue( "EffortType" ) && !parameters.getValue( "EffortType" ).isNull()) {
            effortType = parameters.stringValue("EffortType");     	        	
        }

        // ActualHours is the default. BilledHours and AssessableHours read invoice lines and
        // assessable time, and any other value leaves every month column empty.
        String hoursType = "ActualHours";
        if(parameters.hasValue( "HoursType" ) && !parameters.getValue( "HoursType" ).isNull()) {
          hoursType = parameters.stringValue( "HoursType" );
        }
        
        //Create columns
        Map<DateTime, String> columnsMap = new HashMap<DateTime, String>();
        List<TimePeriod> columnDates = new ArrayList<TimePeriod>();
        // createTemplate must run before fillReportDocuments, because it fills columnDates, which
        // decides which column each booking lands in.
        DocumentTemplate chartDocumentDoc = createTemplate( begin, end, columnsMap, columnDates );



        // Fill report columns
        CollectionDocument reportData =
          fillReportDocuments(projects, employees, begin, end, columnDates, effortType, hoursType);
        //create report definition
        BasicReportDefinition reportDefinition = new BasicReportDefinition( chartDocumentType, application );
        reportDefinition = new StandardReport(application, chartDocumentType, chartDocumentDoc);
        
        // modify column captions
        final int offset	  = 2;
        final int max = columnDates.size();
        // The loop assumes the definition lists two columns ahead of the months, then one column
        // per entry of columnDates, then the total. With three months, indexes 2, 3 and 4 get
        // month captions and index 5 is the total.
        for ( int t = offset; t < offset + max; t++ ) {
            ReportColumn rc = reportDefinition.get( t );
            rc.setAggreagate( (byte) 0 );
            TimePeriod timePeriod = columnDates.get( t - offset );
            DateTime columnDate = timePeriod.getStart();
            // get(Calendar.YEAR) supplies the year shown next to the month.
            int month = columnDate.get( Calendar.MONTH );
            int year = columnDate.get( Calendar.YEAR );
            String columnCaption = "";
            // Month names come from the application's System captions, so the caption follows its
            // localisation and reads as the name, two spaces and the year.
            switch (month) {
                case Calendar.JANUARY:  columnCaption = application.getCaption( "System", "JAN" );break;
                case Calendar.FEBRUARY:  columnCaption = application.getCaption( "System", "FEB" );break;
                case Calendar.MARCH:  columnCaption = application.getCaption( "System", "MAR" );break;
                case Calendar.APRIL:  columnCaption = application.getCaption( "System", "APR" );break;
                case Calendar.MAY:  columnCaption = application.getCaption( "System", "MAY" );break;
                case Calendar.JUNE:  columnCaption = application.getCaption( "System", "JUN" );break;
                case Calendar.JULY:  columnCaption = application.getCaption( "System", "JUL" );break;
                case Calendar.AUGUST:  columnCaption = application.getCaption( "System", "AUG" );break;
                case Calendar.SEPTEMBER:  columnCaption = application.getCaption( "System", "SEP" );break;
                case Calendar.OCTOBER:  columnCaption = application.getCaption( "System", "OCT" );break;
                case Calendar.NOVEMBER: columnCaption = application.getCaption( "System", "NOV" );break;
                case Calendar.DECEMBER: columnCaption = application.getCaption( "System", "DEC" );break;
            }
            rc.setCaption( columnCaption + "  " + year  );
        }
		// The total column sits right after the last month column, matching where createTemplate
		// added it.
		ReportColumn rc = reportDefinition.get( offset + max );
		rc.setAggreagate( (byte) 0 );

		// When lines exist, the first line's template drives the definition and is created from
		// that line if it has none; with no lines the definition keeps the template given to its
		// constructor.
		if ( reportData.getDocumentCount() > 0 ) {
			Document line = reportData.getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			if ( template == null )
				template = createChartTemplate( line );
			reportDefinition.setTemplate( template );
			reportDefinition.setTitle( "" );
			reportDefinition.setShowTotalsInCharts( false );
		}

		// A Display parameter picks the output format, but a CHART request is turned back into
		// DEFAULT, so this chart never produces CHART output.
		OutputFormat format = OutputFormat.DEFAULT;
		try {
			if ( !parameters.getValue( "Display" ).isNull() ) {
				format = OutputFormat.forName( parameters.stringValue( "Display" ) );
				if ( format == OutputFormat.CHART ) {
				    format = OutputFormat.DEFAULT;
				}
			}
		} catch ( ClassNotFoundException ex ) {
			// An unknown format name is only logged and the default format is used, so a bad
			// Display value does not stop the report.
			application.log( ex );
			format = OutputFormat.DEFAULT;
		}
		// create report and generate files
		String[] fileNames    = application.getDownloadableDirectories( "./charts", "$charts", true );
		// The first of the downloadable directories receives the generated files.
		String   outputDirectory = fileNames[0];
		String urlBase = null;
		// Links in the report are based on the servlet URL when running as a servlet application,
		// otherwise on the ApplicationURL system property.
		if ( application instanceof ServletApplication ) {
		    urlBase = ( (ServletApplication)application ).getServletURL();
		} else {
		    urlBase = "" + application.getSystemProperty( "ApplicationURL" );
		}
		try {
		    CompoundReport compoundReport =
        		    new CompoundReport( application.getCaption( "Document", getName() ) );

		    FormatingReport report = (FormatingReport)Report.createReport(
		            reportDefinition, reportData, format, urlBase, parameters );

		    compoundReport.add( report, false );


	        try {
	            // The parameter info is written first, then any existing footer is flushed after
	            // it, and the combined stream becomes the footer. A BaseException before
	            // setReportFooter leaves the footer as it was, and the report is still generated.
	            TokenStream parameterInfo = new TokenStream();
	            ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
	            Block reportFooter = compoundReport.getReportFooter();
	            if ( reportFooter != null ) {
	                reportFooter.evaluate( null ).flush( parameterInfo );
	            }
                compoundReport.setReportFooter( parameterInfo );
	        } catch ( BaseException ex ) {
	            application.log( ex );
	        }

	        
	        
		    // The generated files are attached to the result; any of the three failures below is
		    // logged and marks the result invalid with the exception message instead.
		    result.addFiles( compoundReport.generate( outputDirectory ) );
		} catch ( ParseException ex ) {
		    application.log( ex );
		    result.setValid( false );
		    result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		} catch ( ApplicationException ex ) {
		    application.log( ex );
		    result.setValid( false );
		    result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		} catch ( IOException ex ) {
		    application.log( ex );
		    result.setValid( false );
		    result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}

        // true is returned even after a failure, so callers must read validity from the
        // ChartResult, not from this return value.
        return true;
    }


	/**
	 * Returns the report lines: four per relevant project plus four sum lines, sorted so that
	 * consecutive groups of four belong together. Values are added into MonthColumnTime i for
	 * column i of columnDates, then turned into percentages or copied into MonthColumnPerc i, and
	 * summed into Total unless effortType is Percent.
	 */
	protected CollectionDocument fillReportDocuments(
			CollectionDocument projects, CollectionDocument employees,
			DateTime begin, DateTime end, List columnDates,
			String effortType, String hoursType) {

		CollectionDocument result = new CollectionDocumentImpl( application, false );
		// TopProjectsOnly comes from the chart's own parameter document, not from the parameters
		// passed to evaluate.
		boolean topProjectsOnly = chartParameters
				.getDocument()
				.booleanValue( "TopProjectsOnly" );
		
		// ProjectEffortUtils supplies the effort keys, the times per key and the list of relevant
		// projects used below.
		ProjectEffortUtils effort = new ProjectEffortUtils( begin, end, projects,
				employees, application, false, false, topProjectsOnly, hoursType );
		
		Set keyset = effort.getKeySet();
		Map<SimpleCompoundKey, Document> projectLinesMap =
			new HashMap<SimpleCompoundKey, Document>();

		List relevantProjects = effort.getRelevantProjects();
		// Lines are built ahead for every relevant project, so a project shows a full block even
		// without bookings; each is keyed by project link and line name, the same two-part key the
		// main loop builds from parts 0 and 3 of each effort key.
		for (int p = 0; p < relevantProjects.size(); p++) {
      Document projectDoc = (Document) relevantProjects.get(p);
			for (int bi = 0; bi < BLOCK_SIZE; bi++) {
        // The external key is the starting value and is kept for index 1; the other branches
        // replace it.
        SimpleCompoundKey scc = new SimpleCompoundKey(
					new Value(projectDoc.createDocumentLink()), "external");
        Document line = application.create(chartDocumentType);
        line.setValue("Project", projectDoc.createDocumentLink());
        line.setValue("ProjectCaption", projectDoc.getDisplayName(false));
				// The accumulated line shows the localized "Accumulated" caption with the project
				// name, while its Name "caption" is what sorting and the sum-line grouping use.
				if( bi == 0 ) {// The sum for project
					scc = new SimpleCompoundKey(
							new Value( projectDoc.createDocumentLink() ), "caption" );
					line.setValue( "Name", "caption" );
					line.setValue( "Caption",
							application.getCaption( "Document", "Accumulated" ) + " " + projectDoc.getDisplayName( false ) );
				} else if ( bi == 1 ) { // external effort
					line.setValue( "Name", "external" );
					line.setValue( "Caption", "external" );
				} else if ( bi == 2 ) { // internal effort
					scc = new SimpleCompoundKey(
							new Value ( projectDoc.createDocumentLink() ), "internal" );
					line.setValue( "Name", "internal" );
					line.setValue( "Caption", "internal" );
				} else { // miscellaneous effort
					scc = new SimpleCompoundKey( new Value (
							projectDoc.createDocumentLink() ), "misc" );
					line.setValue( "Name", "misc" );
					line.setValue( "Caption", "misc" );                    		
				}
				// SortIndex "2" sorts project lines after the sum lines, which get "1"; these are
				// compared as strings.
				line.setValue( "SortIndex", "2" );
				projectLinesMap.put( scc, line );
			}
		}

		// The sum lines carry no Project or ProjectCaption. Their Names caption, external,
		// internal and misc are already in ascending order, matching the order each block takes
		// after sorting.
		Document sumLine0 = application.create( chartDocumentType );// the sum of all efforts
		sumLine0.setValue( "Name", "caption" );
		sumLine0.setValue( "Caption", "caption" );
        sumLine0.setValue( "SortIndex", "1" );

		Document sumLine1 =
			application.create( chartDocumentType );// the sum of external efforts
		sumLine1.setValue( "Name", "external" );
		sumLine1.setValue( "Caption", "external" );
        sumLine1.setValue( "SortIndex", "1" );

		Document sumLine2 = application.create( chartDocumentType );// the sum of internal efforts
		sumLine2.setValue( "Name", "internal" );
		sumLine2.setValue( "Caption", "internal" );
        sumLine2.setValue( "SortIndex", "1" );


		Document sumLine3 = application.create( chartDocumentType );// the sum of miscilaneous efforts
		sumLine3.setValue( "Name", "misc" );
		sumLine3.setValue( "Caption", "misc" );
        sumLine3.setValue( "SortIndex", "1" );                

		double currentValue;
		TimePeriod timePeriod;
	    // The computation cache is passed to every JobPricing lookup below.
	    ComputationCache	computationCache = projectile.getComputationCache();

	    // Holds the IDs of time-tracking documents already added to the sum lines. A booking
	    // returned under more than one key is counted once in the totals but still in each line it
	    // belongs to: 3 hours under two keys add 3 to each of the two lines and 3 to sumLine0.
	    Set<String> processTimes = new HashSet<String>();

	    // Cache job prices per job per computation
	    Map<Value, Value> jobPricesMap = new HashMap<Value, Value>();

		Iterator iterator = keyset.iterator();
		while ( iterator.hasNext() ) {
			SimpleCompoundKey scc = (SimpleCompoundKey) iterator.next();
			// Part 3 of the effort key is the effort type; it selects the sum line and, together
			// with part 0, the project line.
			String type = (String) scc.getKey( 3 );
			SimpleCompoundKey scc2 =
					new SimpleCompoundKey( scc.getKey( 0 ), scc.getKey( 3 ) );
			Document line = application.create( chartDocumentType );
			// A key without a prebuilt line gets a fresh line with no Project, Name or SortIndex;
			// for the two handled hours types it is stored under its key below and so joins the
			// result.
			if ( projectLinesMap.containsKey( scc2 ) ) {
				line = projectLinesMap.get( scc2 );
			}
			CollectionDocument times = effort.getTimes(scc, application);
			if ( hoursType.equals( "ActualHours" ) ) {
				for ( int ttIndex = 0; ttIndex < times.getDocumentCount(); ttIndex++ ) {
					Document ttDoc = times.getDocument( ttIndex );
					String ttId = ttDoc.stringValue( "Id" );
					DateTime date = ttDoc.dateValue( "Date" );
					// Shifting by one second puts a booking stamped exactly on a column boundary
					// into the column that starts there.
					date.add( Calendar.SECOND, 1 ); // one second
					double time = ttDoc.doubleValue( "Time" );
					// Each booking is tested against every column period, and the matching column
					// receives its value.
					for ( int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++ ) {
						timePeriod = (TimePeriod)columnDates.get( columnIndex );
						if ( timePeriod.isInside( date ) ) {
							String columnName = "MonthColumnTime" + columnIndex;
							currentValue = 0;
							// In Price mode the value is hours times the job's hourly price on the
							// booking date, read through a job link with access control switched
							// off.
							if ( effortType.equals( "Price" ) ) {
								Value jobKey = ttDoc.getValue( "Job" );
								DocumentLink jobLink =
										new DocumentLink( ".", "Default", "Job", jobKey );
								jobLink.setAccessControl( false );
								Document jobDoc = null;
								try {
									jobDoc = application.getDocument( jobLink );
									if(jobDoc != null){
										// Later bookings of the same job reuse the cached price
										// instead of calling JobPricing again.
										if ( jobPricesMap.containsKey( jobKey ) ) {
	                                        Value price = jobPricesMap.get( jobKey );
	                                        if ( price != null ) {
	                                            currentValue = time * price.doubleValue();
	                                            line.setValue( columnName,
	                                                    line.doubleValue( columnName ) + currentValue );
	                                        }                   
	                                    } else {
	                                        Value hourlyPriceInternal = 
	                                                JobPricing.getHourlySalary(
	                                                        application, jobDoc, date, computationCache, false );
	                                        if ( hourlyPriceInternal != null ) {
	                                            currentValue = time * hourlyPriceInternal.doubleValue();
	                                            line.setValue( columnName,
	                                                    line.doubleValue( columnName ) + currentValue );
	                                        }
	                                        jobPricesMap.put( jobKey, hourlyPriceInternal );
	                                    }
									}
								} catch ( AccessException ex ) {
	                            } catch ( DatastoreException ex ) {
	                                // An AccessException is ignored and a DatastoreException is
	                                // only logged; in both cases currentValue stays 0 and the sum
	                                // lines get nothing extra.
	                                application.log( ex );
	                            }                                                                        
							} else {
								// Outside Price mode the raw hours are added unchanged.
								currentValue = time;
								line.setValue( columnName, line.doubleValue( columnName ) + currentValue );
							}
							if( !processTimes.contains( ttId ) ) {
								sumLine0.setValue( columnName, sumLine0.doubleValue( columnName ) + currentValue );
								// Any type other than external or internal is added to the misc
								// sum line.
								if ( type.equals( "external" ) ) {
									sumLine1.setValue( columnName, sumLine1.doubleValue( columnName ) + currentValue );
								} else if ( type.equals( "internal" ) ) {
									sumLine2.setValue( columnName, sumLine2.doubleValue( columnName ) + currentValue );
								} else {
									sumLine3.setValue( columnName, sumLine3.doubleValue( columnName ) + currentValue );
								}
							}
							processTimes.add( ttId );
						}
					}
				}
				// The line is stored back so that a fresh line created for an unmapped key is
				// kept.
				projectLinesMap.put( scc2, line );
			} else if ( hoursType.equals( "BilledHours" ) || 
			                hoursType.equals( "AssessableHours" ) ) {
				// In this branch only InvoiceLine and TimeTracking documents are used; other
				// document types returned for the key are skipped.
				for ( int lineIndex = 0; lineIndex < times.getDocumentCount(); lineIndex++ ){
					Document tempDoc = times.getDocument( lineIndex );
					if ( tempDoc.getType().equals( "InvoiceLine" )) {
						try {
                            Document invoiceLineDoc = tempDoc;
                            // Invoice lines are placed by the date of their linked invoice, not by
                            // a booking date.
                            Document invoiceDoc = invoiceLineDoc.followLink( "Invoice", false );
                            DateTime date = invoiceDoc.dateValue( "InvoiceDate" );
                            date.add( Calendar.SECOND, 1 ); // one second

                            // Price mode adds AmountExternal, otherwise Hours. Invoice lines go
                            // into the sum lines without the processTimes check.
                            double time = invoiceLineDoc.doubleValue( "Hours" );
                            double price = invoiceLineDoc.doubleValue( "AmountExternal" );

                            for ( int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++ ) {
                                timePeriod = (TimePeriod)columnDates.get( columnIndex );
                                if ( timePeriod.isInside( date ) ) {
                                    String columnName = "MonthColumnTime" + columnIndex;
                                    if ( effortType.equals( "Price" ) ) {
                                        line.setValue( columnName, line.doubleValue( columnName ) + price );
                                        sumLine0.setValue( columnName, sumLine0.doubleValue( columnName ) + price );
                                        if ( type.equals( "external" ) ) {
                                            sumLine1.setValue( columnName, sumLine1.doubleValue( columnName ) + price );
                                        } else if ( type.equals( "internal" ) ) {
                                            sumLine2.setValue( columnName, sumLine2.doubleValue( columnName ) + price );
                                        } else {
                                            sumLine3.setValue( columnName, sumLine3.doubleValue( columnName ) + price );
                                        }
                                    } else {
                                        line.setValue( columnName, line.doubleValue( columnName ) + time );
                                        sumLine0.setValue( columnName, sumLine0.doubleValue( columnName ) + time );
                                        if ( type.equals( "external" ) ) {
                                            sumLine1.setValue( columnName, sumLine1.doubleValue( columnName ) + time );
                                        } else if ( type.equals( "internal" ) ) {
                                            sumLine2.setValue( columnName, sumLine2.doubleValue( columnName ) + time );
                                        } else {
                                            sumLine3.setValue( columnName, sumLine3.doubleValue( columnName ) + time );
                                        }
                                    }

                                }
                            }

                        } catch ( AccessException ex ) {
                        } catch ( DatastoreException ex ) {
                            application.log( ex );
                        }
					} else if( tempDoc.getType().equals( "TimeTracking" ) ) {
                        Document ttDoc = tempDoc;
                        String ttId = ttDoc.stringValue( "Id" );
                        DateTime date = ttDoc.dateValue( "Date" );
                        date.add( Calendar.SECOND, 1 ); // one second
                        TimeTracking ttUtil = new TimeTracking( ttDoc );
                        // Time-tracking documents here contribute their assessable time, priced
                        // and deduplicated as in the ActualHours branch.
                        double time = ttUtil.getAssessableTime();
                        for ( int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++ ) {
                            timePeriod = (TimePeriod)columnDates.get( columnIndex );
                            if ( timePeriod.isInside( date ) ) {
                                String columnName = "MonthColumnTime" + columnIndex;
                                currentValue = 0;
                                if ( effortType.equals( "Price" ) ) {
                                    Value jobKey = ttDoc.getValue( "Job" );
                                    DocumentLink jobLink =
                                            new DocumentLink( ".", "Default", "Job", jobKey );
                                    jobLink.setAccessControl( false );
                                    Document jobDoc = null;
                                    try {
                                        jobDoc = application.getDocument( jobLink );
                                        if(jobDoc != null){
                                            if ( jobPricesMap.containsKey( jobKey ) ) {
                                                Value price = jobPricesMap.get( jobKey );
                                                if ( price != null ) {
                                                    currentValue = time * price.doubleValue();
                                                    line.setValue( columnName,
                                                            line.doubleValue( columnName ) + currentValue );
                                                }                   
                                            } else {
                                                Value hourlyPriceInternal = 
                                                        JobPricing.getHourlySalary(
                                                                application, jobDoc, date, computationCache, false );
                                                if ( hourlyPriceInternal != null ) {
                                                    currentValue = time * hourlyPriceInternal.doubleValue();
                                                    line.setValue( columnName,
                                                            line.doubleValue( columnName ) + currentValue );
                                                }
                                                jobPricesMap.put( jobKey, hourlyPriceInternal );
                                            }
                                        }
                                    } catch ( AccessException ex ) {
                                    } catch ( DatastoreException ex ) {
                                        application.log( ex );
                                    }                                                                        
                                } else {
                                    currentValue = time;
                                    line.setValue( columnName, line.doubleValue( columnName ) + currentValue );
                                }
                                if( !processTimes.contains( ttId ) ) {
                                    sumLine0.setValue( columnName, sumLine0.doubleValue( columnName ) + currentValue );
                                    if ( type.equals( "external" ) ) {
                                        sumLine1.setValue( columnName, sumLine1.doubleValue( columnName ) + currentValue );
                                    } else if ( type.equals( "internal" ) ) {
                                        sumLine2.setValue( columnName, sumLine2.doubleValue( columnName ) + currentValue );
                                    } else {
                                        sumLine3.setValue( columnName, sumLine3.doubleValue( columnName ) + currentValue );
                                    }
                                }
                                processTimes.add( ttId );
                            }
                        }
					}
				}
				// Stored back for the same reason as in the ActualHours branch.
				projectLinesMap.put( scc2, line );
			}
        }

		// The map's iteration order is not fixed; the sort below sets the final order.
		iterator = projectLinesMap.keySet().iterator();
		while ( iterator.hasNext() ) {
			Document line = projectLinesMap.get( iterator.next() );
			result.addDocument( line );
		}
		result.addDocument( sumLine0 );
		result.addDocument( sumLine1 );
		result.addDocument( sumLine2 );
        result.addDocument( sumLine3 );

        // Sorting by SortIndex, ProjectCaption, Project and Name yields the four sum lines first,
        // then each project's lines as caption, external, internal and misc, so every group of
        // four is one block.
        Sorting sort = new Sorting(application);
        sort.sort("SortIndex", true);
        sort.sort("ProjectCaption", true);
        sort.sort("Project", true);
        sort.sort("Name", true);
        result.sort(sort);
    

		// Block handling requires every project to have exactly BLOCK_SIZE lines; lines beyond the
		// last full block are not touched.
		int max = result.getDocumentCount() / BLOCK_SIZE;
		for ( int blockIndex = 0; blockIndex < max; blockIndex++ ) {
			Document line0 = result.getDocument( blockIndex * BLOCK_SIZE );
			Document line1 = result.getDocument( blockIndex * BLOCK_SIZE + 1 );
			Document line2 = result.getDocument( blockIndex * BLOCK_SIZE + 2 );
			Document line3 = result.getDocument( blockIndex * BLOCK_SIZE + 3 );
			for ( int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++ ) {
				// Percent mode hands the external, internal and misc lines to
				// ProjectEffortUtils.setPercentage with the time and percentage column names; the
				// accumulated line is not passed.
				if ( effortType.equals( "Percent" ) ) {
					 ProjectEffortUtils.setPercentage(
					        line1, line2, line3, 
                            "MonthColumnTime" + columnIndex,
                            "MonthColumnPerc" + columnIndex );
				} else {
					// Outside Percent mode the visible column simply repeats the raw value.
					line0.setValue( "MonthColumnPerc" + columnIndex, line0.doubleValue( "MonthColumnTime" + columnIndex ) );
					line1.setValue( "MonthColumnPerc" + columnIndex, line1.doubleValue( "MonthColumnTime" + columnIndex ) );
					line2.setValue( "MonthColumnPerc" + columnIndex, line2.doubleValue( "MonthColumnTime" + columnIndex ) );
					line3.setValue( "MonthColumnPerc" + columnIndex, line3.doubleValue( "MonthColumnTime" + columnIndex ) );
				}
			}
		}
		// Total is the sum of all month time columns for each line; in Percent mode it stays
		// unset.
		if ( !effortType.equals( "Percent" ) ) {
			for ( int i = 0; i < result.getDocumentCount(); i++ ) {
				Document line = result.getDocument( i );
				double sum = 0;
				for ( int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++ ) {
					sum += line.doubleValue( "MonthColumnTime" + columnIndex );
				}
				line.setValue( "Total", sum );
			}
		}
		return result;
	}


    @Override
    public void registerChart() {
        // Registers this class with the chart registry under the given group and chart name.
        ChartRegistry.registerChart( "ProjectChart", "PerformProjectEffortProject", this.getClass() );
    }


    public byte getType() {
        return 2;
    }


    @Override
    public DocumentTemplate[] createReportSamples() {
        DocumentTemplate[] samples = new DocumentTemplate[1];
        // The sample is the template createTemplate registers, found under the same name as
        // chartDocumentType.
        samples[0] = application.getTemplate( "ProjectEffortUnit" );
        return samples;
    }


    @Override
    public boolean isDesigneableReport() {
        return false;
    }

    
    /**
     * Lines per project block: the prebuild loop and the block loop both depend on it matching the
     * four named lines.
     */
    private static int BLOCK_SIZE = 4;
}
