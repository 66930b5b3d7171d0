/*
 * Handles the commands fired from an employee contract view: a checked delete with confirmation,
 * the deletion itself, editing of the contract dates and vacation in a popup, and copying into a
 * new contract. Delete runs a contract check and, if it passes, shows a yes/no dialog whose yes
 * option carries the NowRemove command, which does the actual deletion and closes the view.
 * SetTime builds a popup view whose own document holds a link back to the contract plus editable
 * copies of its fields; the popup's own listener writes them back on OK. NewContractCopy copies
 * most fields of a saved contract into a fresh EmployeeContract document, saves it and shows it.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;

import de.norvovex.pmkernel.util.EmployeeUtils;

import java.awt.event.ActionEvent;

/**
 * Commands are matched by exact string in an else-if chain, so an unknown command falls through
 * and does nothing.
 */
public class ActionListener_EmployeeContract implements ExtendedActionListener
{
  /**
   * event handler for toolbar and button actions
   */
  public void actionPerformed(ActionEvent e) throws Exception
  {
    View view = (View)e.getSource();
    Application application = view.getApplication();
    
    // No contract check runs here; the Delete branch does that check before it offers this
    // command.
    if (e.getActionCommand().equals("NowRemove"))
    {
      Document employeeContract = view.getDocument(true);
      employeeContract.delete(true, true, ArchiveManagerContainer.DEFAULT);
      application.close(view);
    }
    
    else 
    if (e.getActionCommand().equals("Delete"))
    {
      Document employeeContract = view.getDocument(true);
      // The "delete" operation name is passed to checkContract, and a failed check ends the action
      // before any confirmation is offered.
      EmployeeUtils.EmployeeContractCheck ecc = EmployeeUtils.checkContract(employeeContract, "delete");
      
      if (!ecc.getOK())
      {
        String message = ecc.getMessage();
        String reason = ecc.getReason();
        
        // The check's message and reason are joined with a colon to form the caption key, e.g.
        // message M and reason overlap look up M:overlap under Validity.
        String caption = application.getCaption( "Validity", message + ":" + reason );
        view.showDialog( new ViewDialog((byte) 1,
                                        application.getCaption("Validity", caption),
                                        null) );
        return;
      }
      
      // DontRemove has no branch in this listener, so choosing it leaves the document untouched.
      String[] options = new String[2];
      options[0] = "actionEvent:NowRemove";
      options[1] = "actionEvent:DontRemove";
      
      view.showDialog( new ViewDialog( (byte) 4,
                                       application.getCaption("Question", "REALLY_DELETE"),
                                       null,
                                       options,
                                       ViewDialog.yesNoCaptions( application ) ) );
      //If confirmed, NowRemove will be called
      
    }
    
    else
    if (e.getActionCommand().equals("SetTime"))
    {
      Document employeeContract = view.getDocument(true);
      // Checked as "alter"; a failure with reason overlap is tolerated because the begin date is
      // then locked below, while any other failure aborts with a message.
      EmployeeUtils.EmployeeContractCheck ecc = EmployeeUtils.checkContract(employeeContract, "alter");
      String message = ecc.getMessage();
      String reason = ecc.getReason();
      
      if (!ecc.getOK() && !reason.equals("overlap"))
      {
        String caption = application.getCaption( "Validity", message + ":" + reason );
        view.showDialog( new ViewDialog( (byte) 1,
                                       application.getCaption("Validity", caption),
                                       null) );
        return;
      }
        
      // The popup's document is a scratch form: edits land there and reach the contract only when
      // OK is handled.
      View timeEntryView = application.getViewManager().createView();
      timeEntryView.setCaption(application.getCaption("ContractDuration"));
      Document timeEntryViewDocument = timeEntryView.getDocument(true);
      // The inner listener gets only the popup view, so it finds the contract again through this
      // stored link.
      timeEntryViewDocument.addValue("Document", new Value(new DocumentLink(employeeContract)), false);
      
      // begin date
      timeEntryViewDocument.addValue("BeginDate",new Value((byte) 4),false);
      // With an overlap the begin date is shown but disabled, so only the end date can change.
      if (ecc.getReason().equals("overlap"))
        timeEntryViewDocument.setProperty( "BeginDate", "Enabled", new Value("0"));
      timeEntryViewDocument.setValue("BeginDate", employeeContract.getValue("ContractBegin"));
      
      // end date
      timeEntryViewDocument.addValue("EndDate", new Value((byte) 4),false);
      timeEntryViewDocument.setValue("EndDate", employeeContract.getValue("ContractEnd"));
      
      
      // total vacation
      boolean hasTotalVacation = false;
      // Vacation is offered only when the contract already has a non-null TotalVacation; otherwise
      // the field is never added to the form.
      if (employeeContract.hasValue("TotalVacation") && !employeeContract.getValue("TotalVacation").isNull())
      {
        timeEntryViewDocument.addValue("TotalVacation",new Value((byte) 2),false);
        timeEntryViewDocument.setValue("TotalVacation", employeeContract.getValue("TotalVacation"));
        timeEntryViewDocument.setProperty( "TotalVacation", "Unit", new Value("d"));
        hasTotalVacation = true;
      }
      
      // create the view layout
      int row = 0;
      ViewComponent component;
      
      // row counts grid rows and steps of 2 leave a spacer row: title at 0, Begin at 2, End at 3,
      // vacation at 5 and OK at 7, or OK at 5 without vacation.
      component = timeEntryView.createViewComponent((byte) 1, "label", 0, row, 1, 1);
      ((LabelComponent)component).setCaption(application.getCaption("Please insert Contract Duration"));
      row+=2;

      
      timeEntryView.addLabel(new Geometry(1, 1, 0, row), application.getCaption("Begin"), null);
      component = timeEntryView.createViewComponent((byte) 3, "BeginDate", 1, row, 1, 1);
      
      ++row;
      timeEntryView.addLabel(new Geometry(1, 1, 0, row), application.getCaption("End"), null);
      component = timeEntryView.createViewComponent((byte) 3, "EndDate", 1, row, 1, 1);
      
      row+=2;
      
      if (hasTotalVacation)
      {
        component = timeEntryView.createViewComponent((byte) 1, "label", 0, row, 1, 1);
        ((LabelComponent)component).setCaption(application.getCaption("Document", "TotalVacation"));
        
        component = timeEntryView.createViewComponent((byte) 3, "TotalVacation", 1, row, 1, 1);
        row+=2;
      }
      
      
      // OK button
      component = timeEntryView.createViewComponent((byte) 2, "Button_OK", 1, row, 1, 1);
      ((LabelComponent)component).setCaption(application.getCaption("OK"));
      ((ButtonComponent)component).setOnAction("actionEvent:OK");
      
      //set action listener
      timeEntryView.setActionListener(new ExtendedActionListener()
      {
        public void actionPerformed(ActionEvent e) throws Exception
        {
          View view = (View)e.getSource();
          Application application = view.getApplication();

          if (e.getActionCommand().equals("OK"))
          {
            Document timeEntryViewDocument = view.getDocument();
            // The contract is reached through the link stored when the popup was built.
            Document employeeContract = timeEntryViewDocument.documentLinkValue("Document").getDocument();
            
            employeeContract.setValue( "ContractEnd", timeEntryViewDocument.dateTimeValue("EndDate"));
            employeeContract.setValue( "ContractBegin", timeEntryViewDocument.dateTimeValue("BeginDate"));
            // This is true only when the vacation field was added at build time, so a contract
            // without vacation is never given one here.
            if (timeEntryViewDocument.hasValue("TotalVacation"))
              employeeContract.setValue( "TotalVacation", timeEntryViewDocument.getValue("TotalVacation"));
            
            // A rejected save shows an error and reloads the contract so the refused values do not
            // stay in it; the popup stays open for another try.
            if( employeeContract.save(false) )
            {
              employeeContract.documentLinkValue("Employee");
              application.close(view);
            } else
            {
              view.showDialog( new ViewDialog( (byte) 2,
                                               application.getCaption("Error", "date not allowed"),
                                               null ) );
              employeeContract.reload();
            }
          }
        }
      });
      
      application.showView(timeEntryView);
    }
    
    else
    if( e.getActionCommand().equals("NewContractCopy") )
    {
      Document employeeContract = view.getDocument(true);
      // Only a document in state 1 is copied; any other state is refused with a request to save
      // first.
      if(employeeContract.getState() != 1)
      {
        view.showDialog( new ViewDialog( (byte) 1,
                                         application.getCaption( "System",
                                                                 "Please save the Document before performing Actions with it"),
                                         null) );
        return;
      }
      
      Document newContract = application.createDocument("EmployeeContract");
      String fieldName = "";
      // Fields are walked by index, and the EmployeeContract field and both contract dates are not
      // copied.
      for(int fieldIndex = 0; fieldIndex < employeeContract.size(); fieldIndex++)
      {
        fieldName = employeeContract.getName(fieldIndex);
        
        if( !employeeContract.getName(fieldIndex).equals("EmployeeContract")
         && !employeeContract.getName(fieldIndex).equals("ContractBegin")
         && !employeeContract.getName(fieldIndex).equals("ContractEnd") )
        newContract.setValue(fieldName, employeeContract.getValue(fieldName));         

      }
      
      // A DatastoreException goes to the application's handler, and the new contract is shown
      // afterwards in either case.
      try
      {
        
        newContract.save(false);
        application.getDatastore( "Default" ).activateActions( true );
      } catch( DataNotFoundException ex )
      {
      } catch( DatastoreException ex )
      {
        application.handleException( ex );
      }
      application.showDocument( newContract );
    }
  }
}
