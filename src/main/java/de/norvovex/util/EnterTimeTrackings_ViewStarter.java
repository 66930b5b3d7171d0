/*
 * Collects the parameters for entering time trackings and, once they pass checks, opens
 * EnterTimeTrackings_View on them. perform builds a ParameterView and shows it. The view's
 * constructor calls installParameters, which fills a new document with the Employees, Units, Begin
 * and End values, lays out a label and a field for each, and adds a Start button. Pressing Start
 * runs the listener, which checks the values. The new view is given the parameter view's own
 * document, so both views share one set of values.
 */
package de.norvovex.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringList;

import de.norvovex.projectile.Projectile;

import lombok.SneakyThrows;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * The class contains a View as Dialog.
 * When the dialog is started with its button an other view is shown.
 */


public class EnterTimeTrackings_ViewStarter extends GeneralAction
{
    /**
     * Constructor.
     */

    public EnterTimeTrackings_ViewStarter()
    {
    }

    /**
     * Shows the parameter view of the starter.
     */

    public void perform (Object object)
    {
        // Any exception while building or showing the view goes to the application's handler, so
        // perform never throws to its caller.
        try
        {
        	ParameterView view = new ParameterView (application);
            application.showView (view);
        }
        catch (Exception e) {
            application.handleException (e);
        }
    }
    
    /**
     * This view is an parameter input dialog
     */
    
    public class ParameterView extends BasicView
        {
        	/**
             * Constructor.
             */

        	public ParameterView (Application application)
            {
                // The base view must be set up before installParameters, because that method uses
                // the application and document set here.
                super(application);
                installParameters ();
            }

            /**
             * Here we assemble the parameter fields, which
             * are used to start the time trackings view.
             */

        	@SneakyThrows
        	protected void installParameters ()
            {
		        // A new empty document holds the parameters, so every ParameterView starts from
		        // fresh values.
		        setDocument (new DocumentImpl (application));
                setName (application.getCaption ("EnterTimeTrackingsView", "Enter Time Trackings Parameter"));
                setCaption (application.getCaption ("EnterTimeTrackingsView", "Enter Time Trackings Parameter"));
                redisplay ();
		        clear ();
		        
				// The default period is one whole month. Begin is set to day 1 of its month. End
				// is one month after begin, less one day. For example, a begin of 17 March becomes
				// 1 March; end becomes 1 April, then 31 March.
				DateTime defaultBegin = new DateTime ();
				defaultBegin.setMidnight (false);
				defaultBegin.set (Calendar.DATE, 1);
				DateTime defaultEnd = new DateTime (defaultBegin);
				defaultEnd.add (Calendar.MONTH , 1);
				defaultEnd.add (Calendar.DATE, -1);
                
                try
                {
		            // Employees is a list of document links picked in a select box. It takes no
		            // duplicates and has no "new" entry, and only Employee documents are allowed.
		            document.addValue ("Employees", new Value (new ValueListImpl (application)), false);

                    // The query behind the Employees list defaults to "Employees". The Projectile
                    // customization value IntroTimeTrackerEmployees replaces it only when that
                    // value is present and not null.
                    String employeesQuery = "Employees";
                    Projectile projectile = (Projectile)this.application.getComponentOfType (Projectile.class);
                    Document projectileConfig = projectile.getCustomization("Projectile");
                    if(projectileConfig != null && projectileConfig.hasValue("IntroTimeTrackerEmployees") && !projectileConfig.getValue("IntroTimeTrackerEmployees").isNull ()){
                        employeesQuery = projectileConfig.stringValue ("IntroTimeTrackerEmployees");
                    }

		            document.setProperty ("Employees", "Query", new Value (employeesQuery));
		            document.setProperty ("Employees", "DefaultType", new Value ("DOCUMENT_LINK"));
		            document.setProperty ("Employees", "IsSelectBox", new Value (true));
		            document.setProperty ("Employees", "AllowDuplicates", new Value (false));
		            document.setProperty ("Employees", "ShowNew", new Value (false));
		            document.setProperty ("Employees", "AutoTranslate", new Value (false));
		            document.setProperty ("Employees", "AllowedDocumentType", new Value ("Employee"));

                    // Units uses the same list settings as Employees, with its own fixed query,
                    // and only accepts Unit documents.
                    document.addValue ("Units", new Value (new ValueListImpl (application)), false);
		            document.setProperty ("Units", "Query", new Value ("Units"));
		            document.setProperty ("Units", "DefaultType", new Value ("DOCUMENT_LINK"));
		            document.setProperty ("Units", "IsSelectBox", new Value (true));
		            document.setProperty ("Units", "AllowDuplicates", new Value (false));
		            document.setProperty ("Units", "ShowNew", new Value (false));
		            document.setProperty ("Units", "AutoTranslate", new Value (false));
		            document.setProperty ("Units", "AllowedDocumentType", new Value ("Unit"));
                    
		            // Begin and End start with the computed month bounds as their values.
		            document.addValue ("Begin", new Value (defaultBegin, (byte) 4), false);
		            document.addValue ("End", new Value (defaultEnd, (byte) 4), false);
		            
		        }
                catch (DuplicateValueException e) {}

                // row is the grid row of the next component. Labels go in column 0 and fields in
                // column 2.
                int row = 0;
                
                Color shaded2 = application.getSystemProperty ("Shaded2").colorValue ();

                // Type 1 creates a label, as the LabelComponent cast shows. Type 3 creates an
                // input field bound to the document value of the same name, and type 2 creates a
                // button.
                ViewComponent viewComponent = createViewComponent ((byte) 1, "HeaderLabel", 0, row, 3, 1);
                ((LabelComponent) viewComponent).setCaption (application.getCaption("EnterTimeTrackingsView", "<b>EnterTimeTrackingsView header text</b>"));
                viewComponent.setBackgroundColor(shaded2);

                // Row is raised twice, which leaves one empty row between the header and the first
                // field.
                row++;
                row++;
                
               	viewComponent = createViewComponent((byte) 1, "Employees_Label", 0, row, 1, 1);
               	((LabelComponent) viewComponent).setCaption(application.getCaption("TrackEmployeePresencesView", "Employees"));

                viewComponent = createViewComponent((byte) 3, "Employees", 2, row, 1, 1);
                
                row++;
                
               	viewComponent = createViewComponent((byte) 1, "Units_Label", 0, row, 1, 1);
               	((LabelComponent) viewComponent).setCaption(application.getCaption("TrackEmployeePresencesView", "Units"));

                viewComponent = createViewComponent((byte) 3, "Units", 2, row, 1, 1);
                
                row++;
                
               	viewComponent = createViewComponent((byte) 1, "Begin_Label", 0, row, 1, 1);
               	((LabelComponent) viewComponent).setCaption(application.getCaption("TrackEmployeePresencesView", "Begin"));

                viewComponent = createViewComponent((byte) 3, "Begin", 2, row, 1, 1);
                
                row++;
                
               	viewComponent = createViewComponent((byte) 1, "End_Label", 0, row, 1, 1);
               	((LabelComponent) viewComponent).setCaption(application.getCaption("TrackEmployeePresencesView", "End"));

                viewComponent = createViewComponent((byte) 3, "End", 2, row, 1, 1);
                
                row++;
                
                // The button is cast both to LabelComponent, for its caption, and to
                // ButtonComponent. Its action "actionEvent:Start" reaches the listener below as
                // the command "Start".
                viewComponent = createViewComponent ((byte) 2, "Button_Start", 0, row, 1, 3);
                ((LabelComponent) viewComponent).setCaption(application.getCaption ("TrackEmployeePresencesView", "Start"));
                ((ButtonComponent) viewComponent).setOnAction ("actionEvent:" + "Start");

		        setActionListener (new ExtendedActionListener(){

                    public void actionPerformed (ActionEvent event) throws Exception {
                    	if (event.getActionCommand ().equals ("Start")) {
                        	// Each failed check adds one line to message. An empty message means
                        	// every check passed.
                        	StringList message = new StringList ("\n");

                            if (document.dateTimeValue ("Begin") == null)
                            	message.add(application.getCaption("TrackEmployeePresencesView", "Begin must be set"));
                            
                            if (document.dateTimeValue ("End") == null)
                            	message.add(application.getCaption("TrackEmployeePresencesView", "End must be set"));
                            
                            // The selection fails only when both Employees and Units are empty.
                            // One entry in either list is enough.
                            if ((document.collectionValue ("Employees").size () == 0) && (document.collectionValue ("Units").size () == 0))
                            	message.add (application.getCaption("TrackEmployeePresencesView", "At least one Employee or Unit must be selected"));
                            
                            // The order check runs only when both dates are set, so missing dates
                            // report only their own message. A negative compare means End is
                            // before Begin, so equal dates pass as a one-day period.
                            if (
                            	(document.dateTimeValue ("End") != null) &&
                            	(document.dateTimeValue ("Begin") != null) &&
                            	(document.dateTimeValue ("End").compare (document.dateTimeValue ("Begin")) < 0)
                            ) message.add (application.getCaption("TrackEmployeePresencesView", "End must be after Begin"));
                            
                            // All failures are shown together in one dialog, and the tracking view
                            // is not opened.
                            if (message.toString().length () > 0) {
                                showDialog(new ViewDialog((byte) 2, message.toString(), null));
                            	return;
                            }

                            application.showView (
                            	new EnterTimeTrackings_View (ParameterView.this.getDocument ())
                            );

                            // The parameter view is redrawn after the tracking view opens, so it
                            // stays usable for another start.
                            redisplay ();
                    	}
                	}
                });

            }
        }
}
