/*
 * Handles the commands fired from an employee time account change view: a checked delete with
 * confirmation, the deletion itself, and moving the booking date through a popup. Delete and
 * SetBookingDate both load the linked employee and compare against its DateEntryFlexibleTime,
 * refusing changes that fall on or before that date. NowRemove also deletes the document named in
 * LinkedDocument, clearing the link fields on both sides first. The popup keeps a link back to the
 * change in its own document, and its listener writes the entered date and saves only on OK.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;

/**
 * Commands are matched by exact string in an else-if chain; any other command is ignored.
 */
public class ActionListener_EmployeeTimeAccountChange
  implements ExtendedActionListener
{

  public void actionPerformed(ActionEvent e) throws Exception
  {
    View view = (View)e.getSource();
    Application application = view.getApplication();
    
    // The employee date check runs in the Delete branch before this command is offered.
    if (e.getActionCommand().equals("NowRemove"))
    {
      Document employeeTimeAccountChange = view.getDocument(true);                   
      // Both documents have their LinkedDocument field emptied before deletion: the linked one
      // just before it is deleted, and this one before its own deletion.
      if (!employeeTimeAccountChange.getValue("LinkedDocument").isNull())
      {
        Document linkedDoc = null;
        DocumentLink link = employeeTimeAccountChange.documentLinkValue("LinkedDocument");
        link.setAccessControl( false );
        
        // An access failure is ignored and a datastore failure is only logged; in both cases
        // linkedDoc stays null and only this document is deleted.
        try
        {
          linkedDoc = application.getDocument(link);
        } catch (AccessException ex){}
          catch (DatastoreException ex){ application.log(ex); }

          if(linkedDoc != null)
          {

            linkedDoc.setValue("LinkedDocument", new Value((byte) 8));
            linkedDoc.delete(true, true, ArchiveManagerContainer.DEFAULT);
          }
            employeeTimeAccountChange.setValue("LinkedDocument", new Value((byte) 8));
      }
      employeeTimeAccountChange.delete(true, true, ArchiveManagerContainer.DEFAULT);
        
          
      application.close(view);
    }
    
    else 
    if (e.getActionCommand().equals("Delete"))
    {
      Document employeeTimeAccountChange = view.getDocument(true);
      
      DateTime bookingDate = employeeTimeAccountChange.dateValue("BookingDate");
      DocumentLink employeeLink = employeeTimeAccountChange.documentLinkValue("Employee");
      
      employeeLink.setAccessControl( false );
      // Loaded with access control disabled on the link; unlike in NowRemove, a failure here is
      // not caught and propagates.
      Document employee = application.getDocument(employeeLink);
      
      // Deletion is blocked when the employee date is on or after the booking date: booking day 10
      // with employee day 10 compares to 0 and is refused, while employee day 9 passes.
      if (  !employee.getValue("DateEntryFlexibleTime").isNull()
          &&   employee.dateValue("DateEntryFlexibleTime").compare(bookingDate) >= 0
          )
      {
        view.showMessage(application.getCaption("Error", "Can't delete TimeAccountChange: Employee Timeaccount is booked later than BookingDate"));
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
    if (e.getActionCommand().equals("SetBookingDate"))
    {
      // The popup's document is a scratch form with a link back to the change and a Date field;
      // nothing is saved until OK.
      View timeEntryView = application.getViewManager().createView();
      Document timeEntryViewDocument = timeEntryView.getDocument(true);      
      
      Document employeeTimeAccountChange = view.getDocument(true);
      
      DocumentLink employeeLink = employeeTimeAccountChange.documentLinkValue("Employee");
      
      employeeLink.setAccessControl( false );
      Document employee = application.getDocument(employeeLink);
      // Stays null when the employee has no DateEntryFlexibleTime, which skips the date lock below
      // and the check on OK.
      DateTime lastEmployeeBookingDate = null;
      if (!employee.getValue("DateEntryFlexibleTime").isNull())
        lastEmployeeBookingDate = employee.dateValue("DateEntryFlexibleTime");
      
      DateTime previousDate = employeeTimeAccountChange.dateValue("BookingDate");
      
      
      timeEntryViewDocument.addValue("Document", new Value(new DocumentLink(employeeTimeAccountChange)), false);

      timeEntryViewDocument.addValue("Date", new Value((byte) 4), false);
      // Previous day 5 with employee day 8 compares below 0, so day 5 is kept and the field
      // disabled; previous day 9, or no employee date, starts the field with a freshly constructed
      // DateTime.
      if(lastEmployeeBookingDate != null && previousDate.compare(lastEmployeeBookingDate)< 0)
      {
        timeEntryViewDocument.setValue("Date", new Value(previousDate));
        timeEntryViewDocument.setProperty("Date", "Enabled", new Value("0"));
        
      }
      
      else
         timeEntryViewDocument.setValue("Date", new Value(new DateTime()));

      // create the view layout
      ViewComponent component;
      
      // Everything sits in row 0: the label in column 0, the date field in column 2 and OK in
      // column 4.
      component = timeEntryView.createViewComponent((byte) 1, "label", 0, 0, 1, 1);
      ((LabelComponent)component).setCaption(application.getCaption("Please insert End Date"));
      
      
      component = timeEntryView.createViewComponent((byte) 3, "Date", 2, 0, 1, 1);
      
      // OK button
      component = timeEntryView.createViewComponent((byte) 2, "Button_OK", 4, 0, 1, 1);
      ((LabelComponent)component).setCaption(application.getCaption("OK"));
      ((ButtonComponent)component).setOnAction("actionEvent:OK");
      
      
      // set action listener of view
      timeEntryView.setActionListener(new ExtendedActionListener()
      {
        public void actionPerformed(ActionEvent e) throws Exception
        {
          View view = (View)e.getSource();
          Application application = view.getApplication();

          if (e.getActionCommand().equals("OK"))
          {
            Document timeEntryViewDocument = view.getDocument();
           
            DateTime enteredDate = timeEntryViewDocument.dateTimeValue("Date");
            Document employeeTimeAccountChange = timeEntryViewDocument.documentLinkValue("Document").getDocument(); 
            DocumentLink employeeLink = employeeTimeAccountChange.documentLinkValue("Employee");
            employeeLink.setAccessControl( false );
            // The employee is loaded again here, so the check uses its date at the time OK is
            // pressed, not when the popup opened.
            Document employee = application.getDocument(employeeLink);
            
            DateTime lastEmployeeBookingDate = null;
            if (!employee.getValue("DateEntryFlexibleTime").isNull())
              lastEmployeeBookingDate = employee.dateValue("DateEntryFlexibleTime");
            // Equal dates are refused as well, e.g. entered day 8 with employee day 8 compares to
            // 0 and shows the error.
            if(lastEmployeeBookingDate != null && enteredDate.compare(lastEmployeeBookingDate)<= 0)
            {
              view.showDialog( new ViewDialog( (byte) 2,
                                               application.getCaption("Error", "end date not allowed"),
                                               null ) );
            }
            else
            {
              employeeTimeAccountChange.setValue("BookingDate", enteredDate);
              
              // A rejected save shows the same error as the date check and keeps the popup open;
              // the change document is not reloaded afterwards.
              if(employeeTimeAccountChange.save(false))
              {
                application.close(view);
              }
              else
              {
                view.showDialog( new ViewDialog( (byte) 2,
                                                 application.getCaption("Error", "end date not allowed"),
                                                 null ) );
              }
            }
          }
        }
      });

      application.showView(timeEntryView);
    }

  }
}
