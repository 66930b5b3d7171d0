/*
 * Builds a tabular report that sums, per project, the effort booked in a date range, split into
 * external, internal and misc buckets, plus one total line. evaluate reads the parameter document
 * (Start, End, EffortType, HoursType, Display) and gets projects from a filter and employees from
 * ProjectEffortUtils. It passes them to fillReportDocuments, then renders a Report into a
 * downloadable directory and records the files or an error in the ChartResult. fillReportDocuments
 * adds up hours or costs per ProjectEffortUtils key into one line per project, caching job prices
 * across keys. A set of time-tracking ids stops the total line from counting one booking twice.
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
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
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
import com.infodesire.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.ProjectEffortFilter;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.ProjectEffortUtils;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.JobPricing;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectEffortProjectSum
	extends AbstractReportBasedChart {

		/**
		 * Used both as the DocumentType of the line template and as the name for looking up the
		 * report definition.
		 */
		private static final String chartDocumentType="ProjectEffortProjectSum";
		
		/** creates a new instance */
		public ProjectEffortProjectSum( ) {
		}

		/**
		 * Registers the line template right after the base class is set up, so fillReportDocuments
		 * can later create documents of this type by name.
		 */
		public ProjectEffortProjectSum( Application application ) {
			super( application,chartDocumentType );
			createTemplate();
		}
		
		/**
		 * Declares the line fields: project link and caption, three hidden raw effort sums, the
		 * matching percent or display fields, and TotalSum. A DuplicateValueException from
		 * building or adding the template is only logged and the method returns normally.
		 */
		public void createTemplate(){
			try{
				DocumentHelper dh=new DocumentHelper();
				dh.put("DocumentType=ProjectEffortProjectSum");
				dh.put("FieldName=Name IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.EffortType");
				dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
				dh.put("FieldName=ProjectCaption IsKey=0 Type=STRING Visible=0");
				dh.put("FieldName=ExternalEffort IsKey=0 Type=FLOAT Precision=2 Descriptive=0 Visible=0");
				dh.put("FieldName=InternalEffort IsKey=0 Type=FLOAT Precision=2 Descriptive=0 Visible=0");
				dh.put("FieldName=MiscEffort IsKey=0 Type=FLOAT Precision=2 Descriptive=0 Visible=0");
				dh.put("FieldName=ExternalEffortPercent IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=InternalEffortPercent IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=MiscEffortPercent IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=TotalSum IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				Document template = dh.getDocument( application );
				application.getCurrentDatastore().getTemplateContainer().add( createChartTemplate( template ) );
			}catch ( DuplicateValueException ex ){
				application.log( ex );
			}
		}
		
		/**
		 * Always returns true; a failure while building or generating the report is reported by
		 * marking the result invalid and storing the exception message instead.
		 */
		public boolean evaluate( Document doc, ChartResult result ) {
						
					
			ChartInputDataFilter filter =
				new ChartInputDataFilter(
					application,
					new ProjectEffortFilter( application ),
					Fullname.fullname( "./config/charts/Empty.xml" ) );

			// Source data is keyed by name; only its "Project" entry is used below, cast to a
			// CollectionDocument.
			Hashtable data = filter.getSourceData( doc );

			// Without a Start value the current date is used; either way begin is then moved to
			// day 1 of its month.
			DateTime begin = new DateTime();
			if (!doc.getValue( "Start" ).isNull()) {
				begin = doc.dateValue( "Start" );
			}
			begin.set( Calendar.DAY_OF_MONTH, 1 );
						
			DateTime end = new DateTime();
			if (!doc.getValue( "End" ).isNull()) {
				end = doc.dateValue( "End" );
			}
			// One month forward, to day 1, then one day back gives the last day of End's month;
			// e.g. an End of 15 Feb becomes 15 Mar, then 1 Mar, then the last day of Feb. Without
			// End this is the end of the current month.
			end.add( Calendar.MONTH, 1 );
			end.set( Calendar.DAY_OF_MONTH, 1 );
			end.add( Calendar.DAY_OF_MONTH, -1 );

			CollectionDocument employees =
				ProjectEffortUtils.getEmployees( doc );
						
			CollectionDocument projects=(CollectionDocument)data.get("Project");
			
			
			// Employees may be null, so they are sorted only when present.
			if(employees!=null){
				employees.sort(application.getDescriptiveSorting());
			}

					
			// Defaults are "Percent" and "ActualHours"; the hasValue check covers parameter
			// documents that lack these fields altogether.
			String effortType="Percent";
			
			if(doc.hasValue("EffortType") && !doc.getValue("EffortType").isNull()){
				effortType=doc.stringValue("EffortType");
			}
			
			String hoursType="ActualHours";
			if(doc.hasValue("HoursType") && !doc.getValue("HoursType").isNull()){
				hoursType=doc.stringValue("HoursType");
			}

			// fill CollectionDocument with report specific data
			CollectionDocument reportData =
				fillReportDocuments( projects, employees, begin, end,effortType,hoursType );  	
						 	
		
			ReportDefinition reportDefinition = getReportDefinition( chartDocumentType,doc);
			// The template of the first line is set on the report definition, with a chart
			// template built from that line when it has none. fillReportDocuments always adds the
			// sum line, so this branch runs on every call that reaches it.
			if(reportData.getDocumentCount()>0){
				// set template if available
				Document dummy=reportData.getDocument(0);
					
				DocumentTemplate dumTemplate=dummy.getTemplate();
				if(dumTemplate==null){
					dumTemplate=this.createChartTemplate(dummy);
				}
				reportDefinition.setTemplate(dumTemplate);
			}
						
			// get output format
			OutputFormat format = OutputFormat.DEFAULT;
			try {
				if (!doc.getValue( "Display" ).isNull()) {
					format =
						OutputFormat.forName(
							doc.stringValue( "Display"  ));
					// A CHART display name is replaced by DEFAULT, and an unknown name that raises
					// ClassNotFoundException also falls back to DEFAULT.
					if (format == OutputFormat.CHART) {
						format = OutputFormat.DEFAULT;
					}
				}
			} catch ( ClassNotFoundException ex ) {
				application.log( ex );
				format = OutputFormat.DEFAULT;
			}

			// Only the first returned directory is used as the target for the generated files.
			String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
			String outputDirectory = fileNames[0];
			String urlBase = null;
			// The URL base comes from the servlet when running as a ServletApplication, otherwise
			// from the ApplicationURL system property converted to a string.
			if(application instanceof ServletApplication){
				urlBase = ((ServletApplication)application).getServletURL() ;
			}
			else{
				urlBase = "" + application.getSystemProperty( "ApplicationURL" );
			}
		
			try {
				Report report =
					Report.createReport(
						reportDefinition,
						reportData,
						format,
						urlBase,
						doc );
				
				// The footer is rebuilt: default parameter info first, then the report's own
				// footer, if any, is evaluated and flushed into the same stream, and the combined
				// stream replaces the footer.
				TokenStream parameterInfo=new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format( application, parameterInfo );
				Block reportFooter =  report.getReportFooter();

				if (reportFooter != null) {

					TokenStream tsFooter = reportFooter.evaluate( null );
					tsFooter.flush( parameterInfo );
				}
				report.setReportFooter(parameterInfo);
				result.addFiles(report.generate(outputDirectory));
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
			} catch ( BaseException ex ) {
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			}
			return true;
		}

		/**
		 * Returns one line per project plus a final sum line, sorted by caption and link. Reads
		 * chartParameters, so the chart parameters must already be set when this runs. effortType
		 * "Price" sums costs and "Percent" turns the sums into shares; any other value keeps raw
		 * sums. Only the hoursType values "ActualHours", "BilledHours" and "AssessableHours" fill
		 * the lines with bookings.
		 */
		protected CollectionDocument fillReportDocuments(
			CollectionDocument projects,CollectionDocument employees, DateTime begin, DateTime end,String effortType,String hoursType ) {
				
			// Passed on to ProjectEffortUtils, which decides which projects and bookings belong to
			// the keys.
			boolean topProjectsOnly=this.chartParameters.getDocument().booleanValue("TopProjectsOnly");

			CollectionDocument result =
				new CollectionDocumentImpl( application, false );
		
			// create ProjectEffortUtils and query data
			ProjectEffortUtils effort =
				new ProjectEffortUtils(
					begin,
					end,
					projects,
					employees,
					application,
					false,false,topProjectsOnly,hoursType );
			
			// Element 0 of each key is matched against the project-link keys of projectLinesMap,
			// and element 3 is read as the effort type string.
			Set keyset = effort.getKeySet();			
					
			Map projectLinesMap = new HashMap();	
							
			// Caches the hourly price per job key, null results included, so each job is priced
			// once per call, using the date of the first booking met for it.
			Map<Value,Value> jobPricesMap=new HashMap();
				
			List relevantProjects=effort.getRelevantProjects();
				
			// Every relevant project gets a line up front with zero effort, so projects without
			// bookings still appear in the report.
			for(int e=0;e<relevantProjects.size();e++){
				Document projectDoc=(Document)relevantProjects.get(e);
				SimpleCompoundKey scc=new SimpleCompoundKey(new Value(projectDoc.createDocumentLink()));
				Document line=application.create("ProjectEffortProjectSum");

				line.setValue("Project",projectDoc.createDocumentLink());
				line.setValue("ProjectCaption",projectDoc.getDisplayName(false));
				line.setValue("ExternalEffort",0.0);
				line.setValue("InternalEffort",0.0);
				line.setValue("MiscEffort",0.0);
				line.setValue("TotalSum",100.0);
							
				projectLinesMap.put(scc,line);					
			}
				
			// The total line has no Project link; its effort fields are only written when bookings
			// are added below.
			Document sumLine=application.create("ProjectEffortProjectSum");
			sumLine.setValue("Name","caption");
			sumLine.setValue("TotalSum",100.0);
				
			// Holds the ids of time trackings already added to the total line; a booking returned
			// under several keys adds to each project line but only once to the total.
			Set processTimes=new HashSet();	
			
			ComputationCache computationCache=projectile.getComputationCache();
						
			// ActualHours sums the raw Time field of each time tracking.
			if(hoursType.equals("ActualHours")){
				for ( Iterator iterator = keyset.iterator(); iterator.hasNext(); ) {

					SimpleCompoundKey scc = (SimpleCompoundKey)iterator.next();
						
					SimpleCompoundKey scc2 =
						new SimpleCompoundKey( scc.getKey( 0 ) ); 
											
					String type=(String)scc.getKey(3);
					
					// A key whose project is not among the relevant projects gets a fresh line,
					// which is stored under its project key at the end of the iteration and so
					// becomes a line of its own.
					Document line=application.create("ProjectEffortProjectSum");
					
					if(projectLinesMap.containsKey(scc2)){
						line=(Document)projectLinesMap.get(scc2);
					}
					
					CollectionDocument times =effort.getTimes( scc,application );
			
					double sumTime=0;
					double sumCost=0;
					
					for(int ttIndex=0;ttIndex<times.getDocumentCount();ttIndex++ ){ 
						Document ttDoc=times.getDocument(ttIndex);
						String ttId=ttDoc.stringValue("Id");
						
						double time=ttDoc.doubleValue("Time");
						// Outside Price mode price stays 1.0, so the total line receives plain
						// hours; e.g. a 2.5-hour booking adds 2.5.
						double price=1.0;
						
						
						sumTime+=time;
												
						if(effortType.equals("Price")){
							Value jobKey=ttDoc.getValue("Job");
							DateTime date=ttDoc.dateValue("Date");
							
							// The job is loaded with access control switched off. An
							// AccessException silently skips pricing for this booking, and a
							// DatastoreException is logged and skipped the same way.
							DocumentLink jobLink=new DocumentLink(".","Default","Job",jobKey);
							jobLink.setAccessControl(false);
							
							Document jobDoc=null;
							try{
								jobDoc=(Document)application.getDocument(jobLink);
								if(jobDoc!=null){
									// A cached price is reused; a cached null adds nothing to the
									// cost.
									if(jobPricesMap.containsKey(jobKey)){
										Value priceValue=jobPricesMap.get(jobKey);
										if(priceValue!=null){
											
											sumCost+=time*priceValue.doubleValue();
											price=priceValue.doubleValue();
										}
										
										
									}
									else{
										Value hourlyPriceInternal=JobPricing.getHourlySalary(application,jobDoc,date,computationCache,false);
										if(hourlyPriceInternal!=null){
											price=hourlyPriceInternal.doubleValue();
											sumCost+=time*price;
										}
										
																				
										jobPricesMap.put(jobKey,hourlyPriceInternal);
									}
								}
							}
							catch(AccessException ae){
								//do nothing
							}catch(DatastoreException de){
								application.log(de);
							}										
						}
					
						if(!processTimes.contains(ttId)){
							
							if(type.equals("external")){
								sumLine.setValue("ExternalEffort",sumLine.doubleValue("ExternalEffort")+time*price);
							}
							else if(type.equals("internal")){
								sumLine.setValue("InternalEffort",sumLine.doubleValue("InternalEffort")+time*price);
							}
							else{
								sumLine.setValue("MiscEffort",sumLine.doubleValue("MiscEffort")+time*price);
							}
						}
						processTimes.add(ttId);
						
					}
								
					// The per-key sum goes into one bucket by type, with every type other than
					// "external" and "internal" counted as misc. E.g. two internal keys of one
					// project with 3 and 2 hours give InternalEffort 5.
					if(effortType.equals("Price")){
						if(type.equals("external")){
							line.setValue("ExternalEffort",line.doubleValue("ExternalEffort")+sumCost);
						}
						else if(type.equals("internal")){
							line.setValue("InternalEffort",line.doubleValue("InternalEffort")+sumCost);
						}
						else{
							line.setValue("MiscEffort",line.doubleValue("MiscEffort")+sumCost);
						}					
					}
					else{
						if(type.equals("external")){
							line.setValue("ExternalEffort",line.doubleValue("ExternalEffort")+sumTime);
						}
						else if(type.equals("internal")){
							line.setValue("InternalEffort",line.doubleValue("InternalEffort")+sumTime);
						}
						else{
							line.setValue("MiscEffort",line.doubleValue("MiscEffort")+sumTime);
						}
					}
																																			
					projectLinesMap.put(scc2,line);
				}
				
			}else if(hoursType.equals("BilledHours") || hoursType.equals("AssessableHours")){
				
				// In this branch getTimes can return both InvoiceLine and TimeTracking documents;
				// documents of any other type are ignored.
				boolean allowOverbilling=projectile.getSettings().getAllowOverBilling();
				
				for ( Iterator iterator = keyset.iterator(); iterator.hasNext(); ){
					SimpleCompoundKey scc = (SimpleCompoundKey)iterator.next();
										
					SimpleCompoundKey scc2 =new SimpleCompoundKey( scc.getKey( 0 ) ); 
										
					Document line=application.create("ProjectEffortProjectSum");
					
					if(projectLinesMap.containsKey(scc2)){
						line=(Document)projectLinesMap.get(scc2);
					}
					
					String type=(String)scc.getKey(3);
					
					CollectionDocument invoiceLines =effort.getTimes( scc,application );
					
					double sumTime=0;
					double sumCost=0;
					
					for(int index=0;index<invoiceLines.getDocumentCount();index++){
						
						Document tempDoc=invoiceLines.getDocument(index);
						
						// Invoice lines contribute Hours and, in Price mode, AmountExternal
						// directly; they are not added to the total line inside this loop.
						if(tempDoc.getType().equals("InvoiceLine")){
							Document invoiceLineDoc=tempDoc;
							
							double time=invoiceLineDoc.doubleValue("Hours");
							
							sumTime+=time;
							
							//calculate cost
							if(effortType.equals("Price")){
								sumCost+=invoiceLineDoc.doubleValue("AmountExternal");
							}
						}
						else if(tempDoc.getType().equals("TimeTracking")){
							Document ttDoc=tempDoc;
							
							TimeTracking ttUtil=new TimeTracking(ttDoc);
							
							String ttId=ttDoc.stringValue("Id");
							// Assessable time from the TimeTracking helper is used instead of the
							// raw Time field.
							double time=ttUtil.getAssessableTime();
							double price=1.0;
							
							sumTime+=time;
							
							if(effortType.equals("Price")){
								Value jobKey=ttDoc.getValue("Job");
								DateTime date=ttDoc.dateValue("Date");
								
								DocumentLink jobLink=new DocumentLink(".","Default","Job",jobKey);
								jobLink.setAccessControl(false);
								
								Document jobDoc=null;
								try{
									jobDoc=(Document)application.getDocument(jobLink);
									if(jobDoc!=null){
										if(jobPricesMap.containsKey(jobKey)){
											Value priceValue=jobPricesMap.get(jobKey);
											if(priceValue!=null){
												sumCost+=time*priceValue.doubleValue();
												price=priceValue.doubleValue();
											}
											
										}
										else{
											Value hourlyPriceInternal=JobPricing.getHourlySalary(application, jobDoc, date, computationCache, false);
											if(hourlyPriceInternal!=null){
												price=hourlyPriceInternal.doubleValue();
												sumCost+=time*price;
											}
											jobPricesMap.put(jobKey,hourlyPriceInternal);
										}
									}
								}
								catch(AccessException ae){
									//do nothing
								} catch(DatastoreException de){
									application.log(de);
								}
								
							}
							
							if(!processTimes.contains(ttId)){
								
								if(type.equals("external")){
									sumLine.setValue("ExternalEffort",sumLine.doubleValue("ExternalEffort")+time*price);
								}
								else if(type.equals("internal")){
									sumLine.setValue("InternalEffort",sumLine.doubleValue("InternalEffort")+time*price);
								}
								else{
									sumLine.setValue("MiscEffort",sumLine.doubleValue("MiscEffort")+time*price);
								}
							}
							processTimes.add(ttId);										

						}
					}
					// When over-billing is allowed, the per-key sum is also added to the total
					// line; this is the only way invoice-line amounts reach it.
					if(effortType.equals("Price")){
						if(type.equals("external")){
							line.setValue("ExternalEffort",line.doubleValue("ExternalEffort")+sumCost);
							if(allowOverbilling){
								sumLine.setValue("ExternalEffort",sumLine.doubleValue("ExternalEffort")+sumCost);
							}
						}
						else if(type.equals("internal")){
							line.setValue("InternalEffort",line.doubleValue("InternalEffort")+sumCost);
							if(allowOverbilling){
								sumLine.setValue("InternalEffort",sumLine.doubleValue("InternalEffort")+sumCost);
							}
						}
						else{
							line.setValue("MiscEffort",line.doubleValue("MiscEffort")+sumCost);
							if(allowOverbilling){
								sumLine.setValue("MiscEffort",sumLine.doubleValue("MiscEffort")+sumCost);
							}
						}					
					}
					else{
						if(type.equals("external")){
							line.setValue("ExternalEffort",line.doubleValue("ExternalEffort")+sumTime);
							if(allowOverbilling){
								sumLine.setValue("ExternalEffort",sumLine.doubleValue("ExternalEffort")+sumTime);
							}
						}
						else if(type.equals("internal")){
							line.setValue("InternalEffort",line.doubleValue("InternalEffort")+sumTime);
							if(allowOverbilling){
								sumLine.setValue("InternalEffort",sumLine.doubleValue("InternalEffort")+sumTime);
							}
						}
						else{
							line.setValue("MiscEffort",line.doubleValue("MiscEffort")+sumTime);
							if(allowOverbilling){
								sumLine.setValue("MiscEffort",sumLine.doubleValue("MiscEffort")+sumTime);
							}
						}
					}
					
					projectLinesMap.put(scc2,line);
				}
			}
				
			// HashMap iteration order is not defined; the sort at the end sets the final order of
			// the lines.
			Iterator iterator=projectLinesMap.keySet().iterator();
			while(iterator.hasNext()){
				Document line=(Document)projectLinesMap.get(iterator.next());
				result.addDocument(line);								
			}
				
			result.addDocument(sumLine);
				
			for(int i=0;i<result.getDocumentCount();i++){
				Document lineDoc=result.getDocument(i);
				
				//calculate percentage
				if(effortType.equals("Percent")){
					ProjectEffortUtils.setPercentage(lineDoc);
				}
				else{
					lineDoc.setValue("ExternalEffortPercent",lineDoc.doubleValue("ExternalEffort"));
					lineDoc.setValue("InternalEffortPercent",lineDoc.doubleValue("InternalEffort"));
					lineDoc.setValue("MiscEffortPercent",lineDoc.doubleValue("MiscEffort"));
					lineDoc.setValue("TotalSum",lineDoc.doubleValue("ExternalEffort")+lineDoc.doubleValue("InternalEffort")
										+lineDoc.doubleValue("MiscEffort"));
				}				
			}
						
			// Lines are ordered by ProjectCaption first and by the Project link when captions are
			// equal.
			Sorting sort = new Sorting( application );
			sort.sort( "ProjectCaption", true );
			sort.sort( "Project", true );
			result.sort( sort );
					
			return result;
					
		}
		
		@Override
		public void registerChart(){
			// Registers this class under the "ProjectChart" group with the name
			// "PerformProjectEffortProjectSum".
			ChartRegistry.registerChart( "ProjectChart", "PerformProjectEffortProjectSum", this.getClass() );
		}
		
		public byte getType(){
			return 2;
		}
		
		@Override
		public DocumentTemplate[] createReportSamples(){
			DocumentTemplate[] samples=new DocumentTemplate[1];
			samples[0]=application.getTemplate("ProjectEffortProjectSum");
			return samples;
		}
		
		@Override
		public boolean isDesigneableReport(){
			return true;
		}
	}
