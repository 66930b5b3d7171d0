/*
 * Handles the action commands raised from a job document's view. actionPerformed takes the View
 * from the event source and runs the branch whose command string matches. The branches open the
 * capacity editing view, list suitable employees and write the chosen one back to the job, show
 * external hourly pricing with or without a pricing chart, fill job fields once a project is
 * confirmed, start a resource clearing workflow, and print an effort sheet as an RTF download. The
 * suggestion branch and the SelectEmployee_ branch work as a pair: the first shows a selection
 * dialog, and the answer arrives as a later event handled by the second.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.chart.AbstractChart;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.base.DocumentBasedChartParameters;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.project.pricing.JobPricingChart;
import de.norvovex.project.printing.OfferPrintOut;
import de.norvovex.projectWorkflow.workflow.WorkflowStarter;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.views.job.SplitJob;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Has no fields, so nothing carries over between events; each call rebuilds what it needs from the
 * event's view and the application components.
 */
public class ActionListener_Job implements ExtendedActionListener {
	
	/**
	 * Two separate if chains are tested in turn: the first covers EditProcess_NoCapacity and
	 * MakeSuggestion, the second all remaining commands. A command matching neither chain is
	 * ignored without any message.
	 */
	public void actionPerformed(ActionEvent e) throws Exception {
		
		// The event source must be a View, or this cast throws before any branch runs.
		View view = (View) e.getSource();
		Application application = view.getApplication();
		// The Projectile component supplies the customization document, the computation cache, the
		// current user and the system document used by the branches below.
		Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
		
		// Opens the processing view only for a saved job, and only for users with enough access
		// when the customization asks for that check.
		if(e.getActionCommand().equals("EditProcess_NoCapacity")) {
			
			//---INITIALIZE---------------------------------------------------------
			
			Document job = view.getDocument();
			
			// Check whether document was saved
			
			if(job.getState() == 0) {
				// A job in state 0 gets this message, and the processing view is never opened for
				// it.
				view.showDialog(new ViewDialog((byte) 1
								, application.getCaption("System"
								, "Please save the Document before performing Actions with it"), null));
				return;
			}
			
			// Check access rights
			
			Document config = projectile.getCustomization("Projectile");
			// The rights check is opt-in: with no customization document, no CheckJobRights value
			// or a false value, every user may continue.
			if(config != null && config.hasValue("CheckJobRights") && config.booleanValue("CheckJobRights")) {
				// Any access level below 4 is refused, so level 4 and above pass.
				if(application.getAccessManager().getAccess(job) < 4) {
	    			// Display message and return
	    			view.showDialog(new ViewDialog((byte) 1
							, application.getCaption("Error"
							, "Only users with full access rights to document may perform this action"), null));
	    			return;
				}
			}

			//---EDIT---------------------------------------------------------------
		
			// Display processing
			
			SplitJob job_edit = new SplitJob(application, job, false, null);
			// SplitJob is built with false and null here; the processing view itself does the
			// editing, and this listener does nothing further.
			application.showView(job_edit);

		} else if(e.getActionCommand().equals("MakeSuggestion")) {

			//---INITIALIZE---------------------------------------------------------

			Document job = view.getDocument();
			
			// Check job document for validity
			
			DocumentValidity jobValidity = valid(job);
			
    		// The validity is computed by valid below, which also stores it on the job. A null
    		// result, or any level other than 2, lets the suggestion go ahead.
    		if(jobValidity != null && jobValidity.getValidity() == 2) {
    			// Display message and return
    			view.showDialog(new ViewDialog((byte) 1
						, application.getCaption("System"
						, "Please save the Document before performing Actions with it"), null));
    			return;
    		}
			
			Document config = projectile.getCustomization("Projectile");
						
			// Jobs carrying a non-null MSProjectId are refused unless the AlterMSProjectDocuments
			// customization is present and true.
			if((config == null || !config.hasValue("AlterMSProjectDocuments") || !config.booleanValue("AlterMSProjectDocuments")) 
					&& job.hasValue("MSProjectId") && ! job.getValue("MSProjectId").isNull()) {
				view.showDialog(new ViewDialog((byte) 1
						, application.getCaption("Warning"
						, "Since this document has been imported from MS Project this action cannot be applied on it"), null));
				return;
			}
				
			//---MAKE SUGGESTION----------------------------------------------------
		
			Job jobUtil = new Job(job);
			
			// Determine employee suggestion via util-method
			
			CollectionDocument employees = jobUtil.getSuitableEmployees();
			
			// With an empty candidate collection the user is warned, and no empty selection dialog
			// is shown.
			if (employees.getDocumentCount() == 0) {
                view.showDialog(new ViewDialog((byte) 1
                        , application.getCaption("Warning"
                        , "No Suitable Employee Found"), null));
                return;
            }
			
			// Two parallel vectors: captions holds the text the user sees, and options holds the
			// matching employee link string at the same index.
			Vector optionsVector = new Vector();
			Vector captionsVector = new Vector();
			for (int i = 0; i < employees.getDocumentCount(); i++) {
			    try {
			        Document actual = employees.getDocument(i);
			        Employee employeeUtil = new Employee(actual);
			        DateTime begin = jobUtil.begin();
			        DateTime end = jobUtil.end();
			        
			        // Each candidate is measured over the job's own begin and end dates. Getting
			        // begin and end inside the loop repeats the same job lookup for every
			        // candidate.
			        double capacity 	= employeeUtil.getCapacity(begin, end, false, job);
			        double estCapacity 	= employeeUtil.getEstimatedCapacity(begin, end, job);
			        double maxCapacity	= employeeUtil.getMaxCapacity(begin);
			        
			        // Example: name Ann, capacity 50.0, estimated 40.0 and maximum 100.0 give
			        // "Ann: 50.0% (100.0 %)", or "Ann: 50.0% | 40.0% (100.0 %)" when
			        // EmployeeCapacityCaptionWithEstimated is true.
			        String caption 	= employeeUtil.getName() + ": " + capacity + "% ";
			        
					if(config != null && config.hasValue("EmployeeCapacityCaptionWithEstimated") 
						&& config.booleanValue("EmployeeCapacityCaptionWithEstimated")) {
						
						caption += "| " + estCapacity + "% ";
					}
					caption += "(" + maxCapacity + " %)";
			        
			        captionsVector.addElement(caption);
                    // The link is stored as text, because the dialog options are strings; the
                    // SelectEmployee_ branch turns it back into a Value.
                    optionsVector.addElement(employees.getDocumentLink(i).toString());
                } catch (Exception ex) {
                    // A candidate whose figures throw is reported through the application and left
                    // out; the loop carries on with the rest.
                    application.handleException(ex);
                }
            }
						
			// Copies the vectors into the arrays the dialog constructor takes, keeping index i of
			// both arrays on the same employee.
			String options[] = new String[optionsVector.size()];
			String captions[] = new String[captionsVector.size()];
			for (int i = 0; i < optionsVector.size(); i++) {
				captions[i] = (String) captionsVector.elementAt(i);
				options[i] = (String) optionsVector.elementAt(i);
			}
			
			// The dialog is given the command prefix SelectEmployee_, which matches the second if
			// chain below when the user answers.
			view.showDialog(new ViewDialog((byte) 3
					, application.getCaption("Suitable Employees:")
					, "actionEvent:SelectEmployee_"
					, options, captions
					, false));
			
		} 
		
		// Starts the second chain, so this test runs even after a first-chain branch finished
		// without returning.
		if(e.getActionCommand().startsWith("SelectEmployee_")) {
			int index = view.getDialog().getIndex();
			
			// An index of -1 from the dialog leaves the Employee field unchanged, but the view is
			// still redisplayed.
			if(index != -1) {
				Document job = view.getDocument();
				// The selected option is the employee link string built in MakeSuggestion, stored
				// with type code 8.
				job.setValue("Employee", new Value(view.getDialog().options[index], (byte) 8));
			}
			
			// Redisplays the view so it shows the new Employee value.
			view.redisplay();
			
		} 
		
		else if(e.getActionCommand().equals("ShowPricing") ){

			Document job = view.getDocument();
			ComputationCache recalculateCache = projectile.getComputationCache();
						
			// Unlike ShowPricingExternalOnly, this branch refuses jobs in state 0 and reloads the
			// job before pricing it.
			if(job.getState() == 0) {
				view.showError("Error", "Please save Document first");
				return;
			}
			
			// Reloads the job so the pricing is based on the stored document and not on edits that
			// exist only in the view.
			job.reload();
			
			// The pricing object feeds the chart, while the hourly price message below is computed
			// separately through Job.getDetailedHourlyPriceExternal with the same cache.
			JobPricing jobPricing = new JobPricing(job, recalculateCache, true, null, null);
			
			AbstractChart chart = new JobPricingChart(application, jobPricing);
			Document chartDocument = application.create("ProjectChart");
			// The chart parameters come from a fresh ProjectChart document whose ChartAction and
			// DummyFilter entries are filled with placeholder values.
			chartDocument.setValue("ChartAction", "dummy");
			chartDocument.addValue("DummyFilter", "AValue");
			
			// The result is checked for validity only after the message text is built, so the
			// pricing lookup runs even when the chart fails.
			ChartResult result = chart.execute(new DocumentBasedChartParameters(chartDocument), true);
			
			// The optional ResourceItem and ResourceItems values are passed as null when the job
			// lacks them.
			Job.PricingInformation additionExternal = Job.getDetailedHourlyPriceExternal(
						application, 
						job.createDocumentLink(), 
						job.documentLinkValue("Project"),						
						job.documentLinkValue("Occupation"), 
						job.documentLinkValue("Employee"), 
						job.hasValue("ResourceItem") 	? job.documentLinkValue("ResourceItem") : null, 
						job.hasValue("ResourceItems") 	? job.collectionValue("ResourceItems") 	: null, 
						recalculateCache);
			
			// Round the total price to two decimal places
			additionExternal.totalPrice = Value.round(additionExternal.totalPrice, 2);

			// StringUtils.printPrecision with 2 formats every amount in this branch to two places,
			// unlike the raw doubles in ShowPricingExternalOnly.
			String message = application.getCaption("Application", "Job HourlyPrice External") + " = " + StringUtils.printPrecision(additionExternal.totalPrice, 2);

			// With resource prices, the message lists the work price and one line for each
			// resource. Without them, it only names the source of the work price.
			if(additionExternal.resourcePrices.size() > 0) {

				message += "\n";
				
				message += application.getCaption("Application", "this value consists of") + ":\n";
				message += StringUtils.printPrecision(Value.round(additionExternal.workPrice, 2),2) + " " + application.getCaption("Workcost");
				
				message += application.getCaption("as stated in") + " " + application.getCaption(additionExternal.getWorkPriceSource(),true);
				
				message += "\n";
				message += application.getCaption("Application", "as well as following Resource-Costs:") + ":\n";
				
				// resourcePrices is walked through its keys, so the order of the resource lines is
				// whatever order the map gives.
				Enumeration resourceData = additionExternal.resourcePrices.keys();
				while(resourceData.hasMoreElements()) {
					DocumentLink resourceLink = (DocumentLink) resourceData.nextElement();
					// Each entry is an Object array holding the price source link at index 0 and
					// the price as a Double at index 1.
					Object data[] = (Object[]) additionExternal.resourcePrices.get(resourceLink);
					DocumentLink resourcePriceSource = (DocumentLink)data[0];
					Double resourcePrice = (Double) data[1];
					message += StringUtils.printPrecision(Value.round(resourcePrice.doubleValue(),2),2) + " " + application.getCaption("for Resource") + " " + application.getCaption(resourceLink, false) + " " + application.getCaption("as stated in") + " " + application.getCaption(resourcePriceSource, true) + "\n";
				}
			} else {
				message += " " + application.getCaption("Application", "as stated in") + " " + application.getCaption(additionExternal.getWorkPriceSource(),true) + "\n";
			}			
			// On success the message is added as a label to the chart's own view, positioned from
			// that view's total height plus one, and that view is shown in place of a dialog.
			if(result.getValid()) {
				View resultView = result.getView();
				Geometry geometry = new Geometry(1,1,0,resultView.getTotalGeometry().getH()+1);
				resultView.addLabel(geometry, message, null);
				application.show(resultView);
			} else {
				view.showError(result.getErrorMessage());
			}			
		} else if (e.getActionCommand().equals("ShowPricingExternalOnly") ){

			// Works directly on the view's document, with no save-state check and no reload, so
			// values that exist only in the view may be priced.
			Document job = view.getDocument();
			ComputationCache recalculateCache = projectile.getComputationCache();
						
			// Uses the same arguments as ShowPricing, including null for a missing ResourceItem or
			// ResourceItems.
			Job.PricingInformation additionExternal = Job.getDetailedHourlyPriceExternal(
					application, 
					job.createDocumentLink(), 
					job.documentLinkValue("Project"),						
					job.documentLinkValue("Occupation"), 
					job.documentLinkValue("Employee"), 
					job.hasValue("ResourceItem") 	? job.documentLinkValue("ResourceItem") : null, 
					job.hasValue("ResourceItems") 	? job.collectionValue("ResourceItems") 	: null, 
					recalculateCache);
			
			String message = "";
			// Round the total price to two decimal places
			additionExternal.totalPrice = Value.round(additionExternal.totalPrice, 2);
			
			// Amounts here are concatenated as rounded doubles, so a total of 12.5 appears as
			// "12.5", not with two fixed decimals.
			message += application.getCaption("Application", "Job HourlyPrice External") + " = " + additionExternal.totalPrice;

			if(additionExternal.resourcePrices.size() > 0) {
				
				message += "\n";
				
				message += application.getCaption("Application", "this value consists of") + " " + Value.round(additionExternal.workPrice, 2) + " " + application.getCaption("Workcost") + application.getCaption("as stated in") + " " + application.getCaption(additionExternal.getWorkPriceSource(),true);
				
				message += "\n";
				message += application.getCaption("Application", "as well as following Resource-Costs:") + "\n";
				
				Enumeration resourceData = additionExternal.resourcePrices.keys();
				while(resourceData.hasMoreElements()) {
					DocumentLink resourceLink = (DocumentLink) resourceData.nextElement();
					
					Object data[] = (Object[]) additionExternal.resourcePrices.get(resourceLink);
					DocumentLink resourcePriceSource = (DocumentLink)data[0];
					Double resourcePrice = (Double) data[1];
					message += Value.round(resourcePrice.doubleValue(),2) + " " + application.getCaption("for Resource") + " " + application.getCaption(resourceLink, false) + " " + application.getCaption("as stated in") + " " + application.getCaption(resourcePriceSource, true) + "\n";
				}
			} else {
				message += " " + application.getCaption("Application", "as stated in") + " " + application.getCaption(additionExternal.getWorkPriceSource(),true) + "\n";
			}			

			// Shows the text as a plain dialog with type code 0, not as a chart view.
			view.showDialog(new ViewDialog((byte) 0,message,null));

		}
		
		else if(e.getActionCommand().equals("AfterToolbarAction") 
				|| e.getActionCommand().equals("AfterViewCreation")) {
			// Nothing to do!
		}
		
		else if(e.getActionCommand().equals("OnConfirm_Project")) {

			Document job = view.getDocument();
			
			// Without a project link, the Description field is cleared in the else branch at the
			// end.
			DocumentLink projectLink = job.documentLinkValue("Project");
			if(projectLink != null) {
				// Turns off access control on the link so the project fields can be read even when
				// the user lacks rights on the project.
				projectLink.setAccessControl(false);
				
				try {
					
					Document project = application.getDocument(projectLink);
					
					// Copies the description and the planning dates from the project. If loading
					// or copying fails, the catch clears the description, and the dates may be
					// only partly copied.
					job.setValue("Description", project.stringValue("Description"));
					job.setValue("BeginDatePlanning", project.getValue("ProjectBeginDatePlanning"));
					job.setValue("EndDatePlanning", project.getValue("ProjectEndDatePlanning"));
										
				}
				catch(Exception ex) {
					// The error is reported through handleException, and the skill step below
					// still runs.
					job.setValue("Description","");
					application.handleException(ex);
				}

				TTConfigAdapter configAdapter = (TTConfigAdapter)application.getComponentOfType(TTConfigAdapter.class);
				TimeTracker ttConfig = configAdapter.getConfig();
				// The skill suffix is controlled by the time tracker configuration, not by the
				// Projectile customization.
				boolean createJob_jobDescriptionIncludesSkill = ttConfig.getCreateJob_JobDescriptionIncludesSkill();
				
				if(createJob_jobDescriptionIncludesSkill) {

					DocumentLink employeeLink = job.documentLinkValue("Employee");
					if(employeeLink != null) {
						employeeLink.setAccessControl(false);
						// This load is outside any try, so a failure here propagates out of
						// actionPerformed.
						Document employee = application.getDocument(employeeLink);
						ValueList skills = employee.collectionValue("Skills");
						
						if(skills.size() > 0) {
							// Only the first skill in the employee's Skills collection is used;
							// with no skills the description stays as copied. Example: description
							// "Build" and first skill "Java" give "Build (Java)".
							DocumentLink skillLink = skills.get(0).documentLinkValue();
							try {
							    skillLink.setAccessControl(false);
								Document skill = application.getDocument(skillLink);
								
								String description = job.stringValue("Description");
								description += " (" + skill.stringValue("Description") + ")";

								job.setValue("Description", description);
								} catch (Exception ex) {
								    // A failing skill lookup is only logged, and the description
								    // keeps its value without the suffix.
								    application.log(ex);
								}
							}
						}
					}
			} else {
				// A confirmed job without a project loses any previous description.
				job.setValue("Description", "");
			}
		}
	
		else if(e.getActionCommand().equals("ResourceClearingWorkflowJob")) {
			PMEntityRealm entityRealm = (PMEntityRealm) application.getComponentOfType(PMEntityRealm.class);

			Document jobDoc = view.getDocument();
			
			// The current user document and the job document are wrapped as pmkernel2 entities,
			// which is the form WorkflowStarter.start takes.
			de.norvovex.pmkernel2.entities.Employee employee = (de.norvovex.pmkernel2.entities.Employee) entityRealm.create(projectile.getUser());
			de.norvovex.pmkernel2.entities.Job job = (de.norvovex.pmkernel2.entities.Job) entityRealm.create(jobDoc);
			
			// No message or redisplay follows; whatever the workflow does is left to
			// WorkflowStarter.
			WorkflowStarter.start(application, employee, job);
		}		
	
		else if(e.getActionCommand().equals("PrintEffortSheet")) {

			// Only a job in state exactly 1 is printed, which is stricter than the state 0 test
			// used by the other branches.
			Document job = view.getDocument();
			
			// Check whether document was saved
			
			if(job.getState() != 1) {
				view.showDialog(new ViewDialog((byte) 1
								, application.getCaption("System"
								, "Please save the Document before performing Actions with it"), null));
				return;
			}
			
			// Printing silently does nothing unless the application is a ServletApplication.
			printEffortSheet(job);
	
		}
	}
		
	// -------------------------------------------------------------------------
	// ROUTINES
	// -------------------------------------------------------------------------
	
	/**
	 * Checks the given document for validity.
	 * 
	 * @param job document to check
	 * @return validity
	 */ 
	protected DocumentValidity valid(Document job){
		
		// Runs the generic validator first, then the acceptChange hook, which may store its own
		// validity on the job.
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(job);

		// consider task specific checks
		acceptChange(job);
		// Merges in whatever validity the job holds after the hook, so hook results and earlier
		// stored results are added to the validator's findings.
		if(validity==null){
			validity = job.getValidity();
		} else {
			validity.add(job.getValidity());
		}
		if(validity!=null){
			// Stores the combined validity on the job, so later checks and the view see the same
			// result. A null result is returned without being stored.
			job.setValidity(validity);
			return validity;
		}
		return validity;
	}
	
  
	/**
	 * Hook for task specific checks; marks the document invalid if a check
	 * fails.
	 * 
	 * @return false if invalid, true otherwise
	 */
	protected boolean acceptChange(Document job){
		
		// Subclasses may override this hook. Here the local stays null, so the document is left
		// untouched and true is returned.
		DocumentValidity invalid = null;
		
		if(invalid!=null){
			job.setValidity(invalid);
			return false;
		}
		return true;
	}			
	
	
    /**
     * Fills the effort sheet template for the given job, writes it as an rtf
     * file and shows it for download.
     * 
     * @param job the job to print the effort sheet for
     */         
    private void printEffortSheet(Document job) { 
    
        // The application and the Projectile component are taken from the job, not from a view, so
        // this method needs only the document.
        Application application = job.getApplication();
        Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
        // A download link and a fileset view need a servlet URL, so non-servlet applications leave
        // without any output.
        if(!(application instanceof ServletApplication)) {
            return;
        }    
    
        // create names for output and target file

        String jobNumber = job.stringValue("Number");
        // The purified job number is used both in the file name and in the download link, and the
        // two must match for the link to find the file.
        jobNumber = StringUtils.purifyFileName(jobNumber);
    
        String printFileName = projectile.getSystemDocument().stringValue("InvoicePath");
        String fileServlet = ((ServletApplication)application).getServletURL() + "File";
    
        // Makes sure the invoice directory exists before the template is printed into it.
        new File(printFileName).mkdirs();
    
        // For a purified job number J100, the file becomes InvoicePath/Leistungsschein_J100.rtf.
        printFileName += File.separator + "Leistungsschein_" + jobNumber + ".rtf";
        
        // prepare templates
 
        String sheetTemplate = application.getSystemProperty("ApplicationPath").stringValue() 
                + File.separatorChar 
                + application.getSystemProperty("JobEffortSheetTemplate").stringValue();
        
        // The template path is the ApplicationPath system property joined with the
        // JobEffortSheetTemplate property.
        TemplateReplacer template = new TemplateReplacer(sheetTemplate); // Refers to a RTF-Template
                
        // defaults
        String accountManager = "";
        // Every placeholder starts as an empty string, so a missing project, offer or field
        // replaces its placeholder with nothing instead of leaving it in the output.
        String orderNummer = "";
        String orderDate = "";
        String offerNumber = "";
        String offerDate = "";
        String offerDescription = "";
        String occupation = "";
        String price = "";
        String endDate = "";
        String supplement = "";
        
        // Get Project

        Document projectDoc = null;        
        // An access failure on the project is ignored silently, while a datastore failure is
        // logged; either way projectDoc stays null and the project fields stay empty.
        if (!job.getValue("Project").isNull()) {
            try {
                projectDoc = job.followLink("Project",false);
            } catch (AccessException e) {
            } catch (DatastoreException e) {
                application.log(e);
            }
        }
        
        // Order Number and OrderDate
        
        if(projectDoc != null) {
    		
    		if(!projectDoc.getValue("OrderNumber").isNull()) {
    			orderNummer = projectDoc.stringValue("OrderNumber");
    		}
    		
    		if(!projectDoc.getValue("OrderDate").isNull()) {
    			 orderDate = projectDoc.dateValue("OrderDate").getDateString();
    		}
    		
	        // Get Account Manager
	        
	        if (!projectDoc.getValue("ContentManager").isNull()) {
                accountManager = application.getCaption(projectDoc.documentLinkValue("ContentManager"),false); 
            }	     
	        
	        // Address fields
	        Project projectUtil = new Project(projectDoc);
	
	        // Each key of the returned map is used as a template placeholder and its value as the
	        // replacement text, so the address layout is decided by OfferPrintOut.
	        Map addressFieldMap = OfferPrintOut.writeAddress(null,projectUtil,application);
	        Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
	        while(addressFieldIterator.hasNext()) {
	            String addressFieldKey = (String)addressFieldIterator.next();
	            String addressField = (String)addressFieldMap.get(addressFieldKey);
	            template.replace(addressFieldKey, addressField);
	        }        
        }

        // Get Offer
        
        Document offerDoc = getOffer(job);
        
        // Offer fields are filled only when getOffer found an offer for the job.
        if(offerDoc != null) {
        	offerDate = offerDoc.dateValue("OfferDate").getDateString();
        	offerDescription = offerDoc.stringValue("Description");
        	offerNumber = offerDoc.stringValue("Offer");
        }
        
        
        // Get Occupation
        if (!job.getValue("Occupation").isNull()) {
        	occupation = application.getCaption(job.documentLinkValue("Occupation"),false);
        }
        
        // Calculate Price
        
        ComputationCache recalculateCache = projectile.getComputationCache();
        
		// If the price cannot be computed, the error is logged and the Preis placeholder stays
		// empty.
		try {
			Job jobUtil = new Job(job);
			double hourlyPriceExternal = jobUtil.getHourlyPriceExternal(recalculateCache,true);
			// The price is eight times the external hourly price; for example, 95.0 per hour gives
			// 760 printed with two decimals.
			price = StringUtils.printPrecision(8 * hourlyPriceExternal,2); // 8 hours 
		} catch (DatastoreException e) {
			application.log(e);
		}
		
		// Get EndDate
        
        if (!job.getValue("EndDatePlanning").isNull()) {
        	endDate = job.dateValue("EndDatePlanning").getDateString();
        }

        // Get Supplement if it exists
        
        if(job.hasValue("Supplement") && !job.getValue("Supplement").isNull()) {
        	// Supplement is optional in the document type, so both its presence and a non-null
        	// value are checked.
        	supplement = job.stringValue("Supplement");
        }
        
        // Write the different fields
           
        template.replace("ACM", accountManager);
        // Placeholder names are fixed by the RTF template and must match it exactly; a name that
        // differs leaves the placeholder unreplaced.
        template.replace("AngebotsDatum", offerDate);
        template.replace("AngebotsBezeichnung", offerDescription);
        template.replace("AngebotsNummer", offerNumber);
        template.replace("Preis", price);
        template.replace("Taetigkeit", occupation);
        template.replace("BestellNummer", orderNummer);
        template.replace("BestellDatum", orderDate);
        template.replace("EndeDatum", endDate);
        template.replace("Zusatz", supplement);
        
        // print the rtf-file
        
        template.print(printFileName, fileServlet + "?f=" + "$invoices/Leistungsschein_" + jobNumber);
        // finalize is called directly after printing to release the template once the file is
        // written.
        template.finalize();
        
        // The fileset is built on the $invoices/ prefix, the same one used in the download link
        // above, and holds just the new file.
        DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication)application, false);
        
        fileset.add("Leistungsschein_" + jobNumber + ".rtf");
        
        // The view is opened with the _new target for the download.
        FilesetView filesetView = new FilesetView(
            (ServletApplication)application
            , application.getCaption("Application", "Leistungsschein")
            , fileset, "_new"
        );
    
        // Display fileset
        try {
			application.show(filesetView);
		} catch (ApplicationException e) {
			application.handleException(e);
		}
    }

	/**
	 * Finds the offer a job belongs to by searching for offer lines whose Source is the job. It
	 * returns null when no line exists or no offer could be followed.
	 */
	private Document getOffer(Document job) {

		Application application = job.getApplication();
		
		Document offerDoc = null;
		
		Query query = new Query();
		query.setDocumentType("OfferLine");	
		// The query runs without access control, so lines are found even when the user cannot see
		// them.
		query.setAccessControl(false);
		query.add(Query.exp("Source", "=", new Value(job.createDocumentLink())));
		// Offer lines are matched on their Source value equal to a fresh link to this job.
		CollectionDocument result = application.performQuery(query); 
		int resultSize = result.getDocumentCount();
		
		if(resultSize > 0) {
			
			// With exactly one line, its Offer is followed; access and datastore failures leave
			// the result null.
			if(resultSize == 1) {
				Document offerLine = result.getDocument(0);
				try {
					offerDoc = offerLine.followLink("Offer", false);
				} catch (AccessException e) {
					// access denied!
				} catch (DatastoreException e) {
					// nothing to do			
				}
			
			} else {
				// With several lines, each is followed in turn and overwrites offerDoc, so the
				// offer of the last line that could be followed is returned.
				for(int i=0; i<resultSize; i++) {
					Document offerLine = result.getDocument(i);
					try {				
						offerDoc = offerLine.followLink("Offer", false);
						
						if(offerDoc.getValue("OfferStatus").compareTo((byte) 0, new Value(OfferStatus.INCLUDED.toString()))) {
							
						}					
					} catch (AccessException e) {
						// access denied!
					} catch (DatastoreException e) {
						// nothing to do			
					}
				}
			}
			
		}
		
		// null means that no offer could be determined, and the caller then leaves the offer
		// placeholders empty.
		return offerDoc;
	}	
	
}
