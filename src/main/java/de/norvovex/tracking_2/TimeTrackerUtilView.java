/*
 * Builds a one-row toolbar view for a TimeTrackerBase: a day picker with Apply (and optional
 * prev/next), a most-recent count with confirm, and customer, project and sub-project filter
 * fields. install() clears and rebuilds both the backing document and the layout from the state of
 * base plus the fields filterExpanded, filterProjectLink and filterSubProjectLink, so every
 * handler first pushes the edited value into base or those fields and then calls install().
 * actionPerformed hands each event to the ActionListenerHelper and then notifies the main time
 * tracker view, and day changes also trigger a SubEvent_DaySelectionView action there.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.cgi.impl.DateTimeField;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.gui.view.TableComponent;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Collection;

public class TimeTrackerUtilView extends BasicView implements ExtendedActionListener
{

 /**
  * Set by the static probe below: true only if DateTimeField has a public no-arg
  * hasPrevNextButtons method; a missing method or a missing class is caught and leaves it false.
  * When true, install registers this view as document action listener and does not build its own
  * prev/next buttons.
  */
 private static boolean bsmSupportsPrevNextButtons = false;
 static
 {
 	try
 	{
 		DateTimeField.class.getMethod("hasPrevNextButtons", (Class[]) null);
 		bsmSupportsPrevNextButtons = true;
 	}
 	catch(Exception ex) {}
 	catch(NoClassDefFoundError ex) {}
 }

 /**
  * actionPerformed hands every incoming event to this helper before any forwarding happens.
  */
 private ActionListenerHelper actionHelper;


	private TimeTrackerBase base;
	private boolean showFilter;
	private boolean filterExpanded = true; // wenn false, wird der Filterbereich nicht angezeigt

/**
 * Guards base.createFilterCustomerQuery() so it runs at most once per view instance, although
 * install() runs again after every action.
 */
private boolean hasFilteredCustomers = false;
private boolean showDaySelection;
/**
 * The two links keep the project selections across install(), which clears the document; install
 * writes them back into the FilterProject and FilterSubProject fields.
 */
private DocumentLink filterProjectLink;
private DocumentLink filterSubProjectLink;

	

	/**
	 * The flags must be stored before install() runs because install reads showFilter and
	 * showDaySelection; the action listener is set only after the first build.
	 */
	public TimeTrackerUtilView(TimeTrackerBase base, boolean showFilter, boolean showDaySelection)
	{
		super(base.getApplication());
		this.base = base;
		this.showFilter = showFilter;
		this.showDaySelection = showDaySelection;
		
		actionHelper = new ActionListenerHelper(this);
		
		install();
		
		setActionListener(this);
	}


	protected void install()
	{
		clear();
		// Wipes every value, including the user's filter choices, which is why those choices are
		// kept in fields and restored below.
		getDocument(true).clear();
		document.setType("TimeTrackerUtilView");
		setComponentSpacing(2);
		
		// 1. Create document values
		try
		{
			document.addValue("Begin", new Value(base.getStartDay(), (byte) 4), false);
			document.setProperty("Begin", "OnChange", Value.create("actionEvent:DateChange"));
			

			if(bsmSupportsPrevNextButtons)
			{
		  application.registerDocumentActionListener("", "TimeTrackerUtilView", this);
			}
			
			// A configured count of zero or less is shown as 1; for example, 0 becomes 1, while 7
			// stays 7.
			if(base.getConfig().getMostRecent() <= 0)
				document.addValue("MostRecent", new Value(1), false);
			else
				document.addValue("MostRecent", new Value(base.getConfig().getMostRecent()), false);

			document.setProperty("MostRecent", "TextColumns", new Value(5));
												
				
			// While the filter is collapsed, none of the filter values are added, so the filter
			// fields exist only in the expanded state.
			if(filterExpanded)
			{
				if(base.useFilterCustomers())
				{
					if(!hasFilteredCustomers)
					{
						hasFilteredCustomers = true;
						base.createFilterCustomerQuery();
					}
					document.addValue("FilterCustomer", new Value((byte) 8), false);
					if(base.getFilterCustomer() != null) {
						document.setValue("FilterCustomer", new Value(new DocumentLink(base.getFilterCustomer())));
					}
					document.setProperty("FilterCustomer", "AllowedDocumentType", new Value("Customer"));
					document.setProperty("FilterCustomer", "Collection", new Value("TimeTracker_FilterCustomers"));
					document.setProperty("FilterCustomer", "ShowNew", new Value(false));
			    document.setProperty("FilterCustomer", "ShowCopy", new Value(false));
			    document.setProperty("FilterCustomer", "ShowPaste", new Value(false));
			    document.setProperty("FilterCustomer", "ShowGoto", new Value(false));
			    document.setProperty("FilterCustomer", "ShowRemove", new Value(false));
			    document.setProperty("FilterCustomer", "OnConfirm", new Value("actionEvent:OnConfirm_Customer"));

				}
				
				document.addValue("FilterProject", new Value((byte) 8), false);
				if(filterProjectLink != null) {
					document.setValue("FilterProject", filterProjectLink);
				}

				document.setProperty("FilterProject", "AllowedDocumentType", new Value("Project"));
				document.setProperty("FilterProject", "Collection", new Value("TimeTracker_FilterProjects"));
				document.setProperty("FilterProject", "ShowNew", new Value(false));
		    document.setProperty("FilterProject", "ShowCopy", new Value(false));
		    document.setProperty("FilterProject", "ShowPaste", new Value(false));
		    document.setProperty("FilterProject", "ShowGoto", new Value(false));
		    document.setProperty("FilterProject", "ShowRemove", new Value(false));
		    
		    document.setProperty("FilterProject", "OnConfirm" , new Value("actionEvent:OnConfirm_Project"));

		    
		    // The second hierarchy mode takes precedence: the Hierarchy property of FilterProject
		    // is set only when it is off and the first mode is on.
		    if(base.useFilterProjectHierarchy2()) {
		        document.addValue("FilterSubProject", new Value((byte) 8), false);				        
		        document.setProperty("FilterSubProject", "Collection", new Value("TimeTracker_FilterSubProjects"));
		        document.setProperty("FilterSubProject", "ShowNew", new Value(false));
				    document.setProperty("FilterSubProject", "ShowCopy", new Value(false));
				    document.setProperty("FilterSubProject", "ShowPaste", new Value(false));
				    document.setProperty("FilterSubProject", "ShowGoto", new Value(false));
				    document.setProperty("FilterSubProject", "ShowRemove", new Value(false));
				    if(filterSubProjectLink != null) {
							document.setValue("FilterSubProject", filterSubProjectLink);
						}
		    }
		    else if(base.useFilterProjectHierarchy1()) {
		        document.setProperty("FilterProject", "Hierarchy", new Value(base.getFilterProjectHierarchy1()));
		    }
		}

		}
		catch(DuplicateValueException ex) { /* ignore */ }
		
		
		// 2. Initialize Layout
		int x = 0;
		ViewComponent c = null;
		
		if(showDaySelection)
		{
			 // Prev/Next-Buttons nicht über TimeTrackerUtilView-Controller definieren,
			 // wenn der BSManager sie schon automatisch dazu schaltet
			 if(!bsmSupportsPrevNextButtons) {
				c = createViewComponent((byte) 2, "Button_Previous", x, 0, 1, 1);
				((LabelComponent) c).setImage("scroll_prev_b1_lightgray_22.gif");
				((ButtonComponent) c).setOnAction("actionEvent:Previous");
				((LabelComponent) c).setToolTip(application.getCaption("TimeTracker", "Previous"));
				install(c);
				x++;
				c = createViewComponent((byte) 2, "Button_Next", x, 0, 1, 1);
				((LabelComponent) c).setImage("scroll_next_b1_lightgray_22.gif");
				((ButtonComponent) c).setOnAction("actionEvent:Next");
				((LabelComponent) c).setToolTip(application.getCaption("TimeTracker", "Next"));
				install(c);
				x++;
			}
			
			
			c = createViewComponent((byte) 3, "Begin", x, 0, 1, 1);
			install(c);
			x++;
			// The second increment leaves one column unused between the Begin field and the Apply
			// button.
			x++;
			
			c = createViewComponent((byte) 2, "Button_Apply", x, 0, 1, 1);
			((LabelComponent) c).setImage("ok_b1_green_22.gif");
			((ButtonComponent) c).setOnAction("actionEvent:Apply");
			((LabelComponent) c).setToolTip(application.getCaption("TimeTracker", "Apply"));
			install(c);
			x++;
			c = createViewComponent((byte) 1, "Empty_Space", x, 0, 1, 1);
			c.setWidth("50");
			install(c);
			x++;
		}
		
		// This checks the config, not the document, so the MostRecent value added above can exist
		// without any of these controls. The label, field and confirm button sit in a nested table
		// that takes a single column of the row.
		if(base.getConfig().has("MostRecent"))
		{
			c = addTable("MostRecentTable", new Geometry(1,1,x++,0), null);
			((TableComponent) c).setComponentSpacing(3);
			Geometry gh = new Geometry(1, 1, -1, 0);
			addLabel(gh = gh.next(), "MostRecent", "MostRecentTable");
			addField(gh = gh.next(), "MostRecent", "MostRecentTable");
			addButton(gh = gh.next(), null, "ok_b1_green_22.gif", "Confirm", "actionEvent:ConfirmMostRecent", "MostRecentTable");
		}

		if(showFilter)
		{
			
			
			
			// The toggle button's image and tooltip show the action a click will perform: collapse
			// when the filter is expanded, expand when it is collapsed.
			if(filterExpanded)
			{
				
				c = createViewComponent((byte) 2, "Button_ToggleFilter", x, 0, 1, 1);
				((LabelComponent) c).setImage("reduce_b1_lightgray_22.gif");
				((ButtonComponent) c).setOnAction("actionEvent:ToggleFilter");
				((LabelComponent) c).setToolTip(application.getCaption("TimeTracker", "Collapse Filter"));
				install(c);
				x++;
			} else {
				
				c = createViewComponent((byte) 2, "Button_ToggleFilter", x, 0, 1, 1);
				((LabelComponent) c).setImage("expand_b1_lightgray_22.gif");
				((ButtonComponent) c).setOnAction("actionEvent:ToggleFilter");
				((LabelComponent) c).setToolTip(application.getCaption("TimeTracker", "Expand Filter"));
				install(c);
				x++;
			}
			
			
			if(filterExpanded)
		  {
		  if(base.useFilterCustomers())
		  {
		  c = createViewComponent((byte) 3, "FilterCustomer", x, 0, 1, 1);
		  install(c);
		  x++;
			// The customer field advances x twice, so the project field starts two columns further
			// along.
			x++;

		  }
		  
		  c = createViewComponent((byte) 3, "FilterProject", x, 0, 1, 1);
		  install(c);
		  x++;

		  if(base.useFilterProjectHierarchy2()) {
		      

		      c = createViewComponent((byte) 2, "Button_SetSubProjects", x, 0, 1, 1);
					((LabelComponent) c).setImage("ok_b1_green_22.gif");
					((ButtonComponent) c).setOnAction("actionEvent:GetSubProjects");
					((LabelComponent) c).setToolTip(application.getCaption("TimeTracker", "GetSubProjects"));
					install(c);
					x++;
	
					c = createViewComponent((byte) 3, "FilterSubProject", x, 0, 1, 1);
					install(c);
					x++;
 
		    }
			}
		}
		
		

		// A trailing space with 100% width takes up the rest of the row, so the controls before it
		// keep their column positions.
		c = addSpace(new Geometry(1, 1, x, 0), null);
    c.setWidth("100%");
    x++;


		redisplay();
	}

	/**
	 * Events whose command starts with SubEvent are handled but not forwarded again, so
	 * notifications coming from the main view are not echoed back to it.
	 */
	public void actionPerformed(ActionEvent actionEvent) throws Exception
	{
		actionHelper.handle(actionEvent);
		if(!actionEvent.getActionCommand().startsWith("SubEvent"))
			application.performViewAction(base.getTimeTrackerView(), "actionEvent:SubEvent_TimeTrackerUtilView");
	}


	/**
	 * Passes Begin as both start and end, so the selected range is a single day. Nothing happens
	 * if Begin is empty.
	 */
	public void apply(ActionEvent e, View view) throws Exception
	{
		if(document.dateTimeValue("Begin") != null)
		{
			base.setTime(document.dateTimeValue("Begin"), document.dateTimeValue("Begin"));
			application.performViewAction(base.getTimeTrackerView(), "actionEvent:SubEvent_DaySelectionView");
			install();
		}
	}

	/**
	 * Called through the OnChange property set on Begin. The document parameter shadows the field,
	 * and the date is read from the parameter.
	 */
	public void dateChange(ActionEvent e, Document document) throws Exception
	{
		if(document.dateTimeValue("Begin") != null)
		{
			base.setTime(document.dateTimeValue("Begin"), document.dateTimeValue("Begin"));
			application.performViewAction(base.getTimeTrackerView(), "actionEvent:SubEvent_DaySelectionView");
			install();
		}
	}


	/**
	 * Moves the selection one day back from Begin, notifies the day selection view, and rebuilds
	 * so that Begin shows the new day from base.getStartDay().
	 */
	public void previous(ActionEvent e, View view) throws Exception
	{
		if(document.dateTimeValue("Begin") != null)
		{
			DateTime day = new DateTime(document.dateTimeValue("Begin"));
			day.add(Calendar.DATE, -1);
			base.setTime(day, day);
			application.performViewAction(base.getTimeTrackerView(), "actionEvent:SubEvent_DaySelectionView");
			install();
		}
	}


	/**
	 * Like previous, but moves the day one forward.
	 */
	public void next(ActionEvent e, View view) throws Exception
	{
		if(document.dateTimeValue("Begin") != null)
		{
			DateTime day = new DateTime(document.dateTimeValue("Begin"));
			day.add(Calendar.DATE, 1);
			base.setTime(day, day);
			application.performViewAction(base.getTimeTrackerView(), "actionEvent:SubEvent_DaySelectionView");
			install();
		}
	}

 
 
 /**
  * Fills the TimeTracker_FilterSubProjects collection from the base's jobs. A job is skipped when
  * AutomatedReleaseForTimeTracker is present and false, when it has a Closed date, or when it has
  * no Project. Otherwise its project is loaded without access control and kept if its Active value
  * is among the workflow's active states and it is a sub-project of the chosen top project.
  * Without a top project, only setProject runs.
  */
 public void getSubProjects(ActionEvent e, View view) throws BaseException
 {
    if(!document.getValue("FilterProject").isNull()) {
        ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) application.getComponentOfType(ProjectWorkflowConfig.class);
        Collection activeStates = projectWorkflowConfig.getActiveStates();
      
        DocumentLink topProjectLink = document.documentLinkValue("FilterProject");
        topProjectLink.setAccessControl(false);
        ValueList relevantSubProjects = new ValueListImpl(application);
        
        for(int j = 0; j < base.jobCountInternal(); j++)
        {
            Document jobDoc = base.getJobInternal(j);
            if(jobDoc.hasValue("AutomatedReleaseForTimeTracker") && !jobDoc.booleanValue("AutomatedReleaseForTimeTracker")) continue;
            
            DateTime closed = jobDoc.dateTimeValue("Closed");
            if( closed != null)
                continue;
            
            if(jobDoc.getValue("Project").isNull()) {
                continue;
            }
            
            DocumentLink projectLink = jobDoc.documentLinkValue("Project");
            projectLink.setAccessControl(false);

            Document projectDocument;
            try {
                projectDocument = application.getDocument(projectLink);
                Value active = projectDocument.getValue("Active");
                if(active!=null && activeStates.contains(active))
                {
                    if(new Project(projectDocument).isSubProjectOf(topProjectLink)) {
                       relevantSubProjects.add(new Value(projectLink), (byte) 1);
                    }
                }
            }
            catch (AccessException ex){
            }
            catch (DatastoreException ex) 
            {
                application.log(ex);
            }

        }

        relevantSubProjects.sort(application);
        application.getCollectionManager().setCollection("TimeTracker_FilterSubProjects", relevantSubProjects);
        document.setProperty("FilterSubProject", "Collection", new Value("TimeTracker_FilterSubProjects"));
        // Clears the sub-project choice only when a top project had been stored before and its
        // first key differs from the current one. For example, switching from project A to project
        // B resets the sub-project, while the first selection (stored link null) keeps it.
        if(filterProjectLink!=null && !filterProjectLink.getKey(0).equals(topProjectLink.getKey(0))) {
            filterSubProjectLink = null;
            document.setValue("FilterSubProject", new Value((byte) 8));
        }

    }			
  	setProject(e, view);
    install();
 }
 /**
  * A non-empty sub-project takes precedence as the base's project filter; otherwise the top
  * project is used and the stored sub-project is dropped. In both cases the top project is
  * remembered for the next install().
  */
 public void setProject(ActionEvent e, View view)  throws   BaseException    {
     if(document.hasValue("FilterSubProject") && !document.getValue("FilterSubProject").isNull()) {
         base.setFilterProject( document.documentLinkValue("FilterSubProject"));
         filterSubProjectLink = document.documentLinkValue("FilterSubProject");
     }
     else {
         base.setFilterProject( document.documentLinkValue("FilterProject"));
         filterSubProjectLink = null;
     }
     filterProjectLink = document.documentLinkValue("FilterProject");
     install();
 }
 /**
  * Same steps as setProject; it is reached through the OnConfirm property of FilterProject.
  */
 public void onConfirm_Project(ActionEvent e, View view)  throws   BaseException    {
     if(document.hasValue("FilterSubProject") && !document.getValue("FilterSubProject").isNull()) {
         base.setFilterProject( document.documentLinkValue("FilterSubProject"));
         filterSubProjectLink = document.documentLinkValue("FilterSubProject");
     }
     else {
         base.setFilterProject( document.documentLinkValue("FilterProject"));
         filterSubProjectLink = null;
     }
     filterProjectLink = document.documentLinkValue("FilterProject");
     install();
 }
 
	public void setCustomer(ActionEvent e, View view) throws BaseException
	{
		base.setFilterCustomer(document.documentLinkValue("FilterCustomer") );
		install();
	}

	/**
	 * Same steps as setCustomer; it is reached through the OnConfirm property of FilterCustomer.
	 */
	public void onConfirm_Customer(ActionEvent e, View view) throws BaseException
	{
		base.setFilterCustomer(document.documentLinkValue("FilterCustomer") );
		install();
	}

	/**
	 * install() reads the count back from base.getConfig(), so the field shows whatever the config
	 * holds afterwards, with values of zero or less shown as 1.
	 */
	public void confirmMostRecent(ActionEvent e, View view) throws BaseException
	{
		base.setMostRecent(document.intValue("MostRecent"));
		install();
	}

	/**
	 * When expanding, the project query is rebuilt before the flag flips. Collapsing keeps the
	 * stored links, so the earlier choices come back on expand.
	 */
	public void toggleFilter(ActionEvent e, View view) throws BaseException
	{     
			if(!filterExpanded) {
				base.createFilterProjectQuery();
			}
     
      filterExpanded = !filterExpanded;
      install();
	}
	
	  
}
