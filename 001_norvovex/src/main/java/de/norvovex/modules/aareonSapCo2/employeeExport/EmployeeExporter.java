/*
 * Writes a file with one '#'-separated line for each employee matched by a query with the
 * conditions Active = true, Status = "Fixed" and PersonalNumber not empty, sorted on
 * PersonalNumber. doExport opens the file from createOutputFile in overwrite mode, because
 * getAppend returns false, takes the employees from findEmployees and formats each one through
 * EmployeeRecord. Without an Application, findEmployees falls back to the list given to
 * setEmployees. The message-based members return fixed values and do no work.
 */
package de.norvovex.modules.aareonSapCo2.employeeExport;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.message.Message;
import com.infodesire.v20.message.MessageQueue;

import de.norvovex.modules.aareonSapCo2.AareonSapCo2Event;
import de.norvovex.modules.aareonSapCo2.AbstractExporter;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.document.EmployeeDocument;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
  * The EmployeeExporter queries the employee table for all
  * employees which currently have the state 'Fixed' and exports those
  * employees.
  */
public class EmployeeExporter extends AbstractExporter
{
   /**
    * When null, findEmployees skips the datastore query and returns the employees field instead.
    */
   private Application application;
   /**
    * Read only when no Application was given; it is filled through setEmployees.
    */
   private List employees;

   
   public EmployeeExporter(Application application )
   {
      this.application = application;
   }
   


   /**
    * Errors are logged, not rethrown. The finally block also closes the writer when an exception
    * skipped the close inside the try.
    */
   public synchronized void doExport()
   {

      PrintWriter out = null;
      try
      {
         File outputFile = createOutputFile();
         out = new PrintWriter( new FileWriter( outputFile.getAbsolutePath(),
            getAppend() ) );
         
         // If there is no Application and setEmployees was never called, this list is null and
         // iterating it throws. The catch block then logs the error, and the output file has
         // already been truncated to empty.
         List employees = findEmployees();
         Iterator i = employees.iterator();
         while( i.hasNext() )
         {
            Employee employee = (Employee) i.next();
            // isExportable always returns true, so every employee the query returns is written.
            if ( isExportable( employee ) )
            {
               EmployeeRecord record = new EmployeeRecord( employee );
               out.println( record.format() );
            }
         }
         
         out.close();
      }
      catch ( Exception ex )
      {
         getLogger().error( "", ex );
      }
      finally
      {
         if ( out != null )
         {
            out.close();
         }
      }
   }
   
   
   
   
   /**
     * Defines whether the employee file must be appended or overwritten
     * if it exists.
     * @return false
     */
   public boolean getAppend()
   {
      // The employee file is written anew on every cycle.
      return false;
   }
   
   
   
   public List getEmployees()
   {
      return employees;
   }
   
   
   
   public void setEmployees( List employees )
   {
      this.employees = employees;
   }
   
   
   
   /**
    * Wraps each document of the query result in an EmployeeDocument, keeping the query's sort
    * order.
    */
   private List findEmployees()
   {
      if ( application != null )
      {
         List result = new ArrayList();
         Query q = Query.create( false, "Employee" );
         q.add( Query.exp( "Active", "=", new Value( true ) ) );
         q.add( Query.exp( "Status", "=", new Value( "Fixed" ) ) );
         q.add( Query.exp( "PersonalNumber", "!=", new Value("") ) );
         Sorting s = new Sorting( application );
         s.sort( "PersonalNumber", true );
         q.setSorting( s );
         CollectionDocument employees = application.perform( q );
            
         for( int i=0; i < employees.getDocumentCount(); i++ )
         {
            Document employeeDocument = employees.getDocument( i );
            Employee employee = new EmployeeDocument( employeeDocument );
            result.add( employee );
         }

         return result;
      }
      else
      {
         // Returns the list set through setEmployees as it is, which may be null.
         return employees;
      }
   }
   
   
   
   
   // for now, all active, fixed employees with a non-blank PersonalNumber are
   // exportable
   private boolean isExportable( Employee employee )
   {
      return true;
   }
   
   
   
   public boolean getMultipleFiles()
   {
      return false;
   }



   public MessageQueue getMessageQueue()
   {
      return null;
   }



   public boolean export( Message message, PrintWriter out )
   {
      // not implemented
      return true;
   }



   public Message createMessage( Entity entity, AareonSapCo2Event event )
   {
      // not implemented
      return null;
   }

}
