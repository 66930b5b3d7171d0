/*
 * Writes one line per employee, formatted by EmployeeRecord, to the file given by
 * createOutputFile. Because getAppend is false, any earlier content of that file is replaced.
 * Employees come from a datastore query when an Application was supplied, and otherwise from the
 * list handed in through setEmployees.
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
 * Exporter for employees &rarr; Aareon
 */
public class EmployeeExporter extends AbstractExporter {

    private Application application;
    private List employees;


    public EmployeeExporter( Application application ) {
        
        this.application = application;
            
    }


    /**
     * Synchronized so that exports on one instance run one at a time. Any failure, a null employee
     * list included, is logged and ends the export; closing the writer in finally keeps the lines
     * already printed.
     */
    @Override
    public synchronized void doExport() {

        PrintWriter out = null;
        try {

            File outputFile = createOutputFile();
            out = new PrintWriter( new FileWriter( outputFile.getAbsolutePath(),
                getAppend() ) );

            // This local shadows the field of the same name; findEmployees decides which of the
            // two sources is used.
            List employees = findEmployees();

            for( Iterator employeeIterator = employees.iterator(); employeeIterator
                .hasNext(); ) {

                Employee employee = (Employee)employeeIterator.next();
                if( isExportable( employee ) ) {

                    EmployeeRecord record = new EmployeeRecord( employee );
                    out.println( record.format() );

                }

            }

            out.close();

        }
        catch( Exception ex ) {
            getLogger().error( "", ex );
        }
        finally {
            if( out != null ) {
                out.close();
            }
        }

    }


    /**
     * false makes doExport's FileWriter truncate the file instead of adding to it.
     */
    public boolean getAppend() {

        return false;

    }


    public boolean getMultipleFiles() {

        return false;

    }


    public List getEmployees() {
        
        return employees;
        
    }


    /**
     * Only read when the exporter was built without an Application.
     */
    public void setEmployees( List employees ) {
        
        this.employees = employees;
        
    }


    /**
     * The query keeps employees that are active, have status Fixed and a non-empty personal
     * number, sorted by personal number, and wraps each result document as an EmployeeDocument.
     * Without an application, the list from setEmployees is returned unchanged, possibly null.
     */
    @SuppressWarnings( "unchecked" )
    private List findEmployees() {

        if( application != null ) {
            
            List result = new ArrayList();

            Query query = Query.create( false, "Employee" );
            query.add( Query.exp( "Active", "=", new Value( true ) ) );
            query.add( Query.exp( "Status", "=", new Value( "Fixed" ) ) );
            query.add( Query.exp( "PersonalNumber", "!=", new Value( "" ) ) );
    
            Sorting sorting = new Sorting( application);
            sorting.sort( "PersonalNumber", true );
            query.setSorting( sorting );
    
            CollectionDocument employees = application.perform( query );
    
            for( int i = 0; i < employees.getDocumentCount(); ++i ) {
    
                Document employeeDocument = employees.getDocument( i );
                Employee employee = new EmployeeDocument( employeeDocument );
    
                result.add( employee );
    
            }
    
    
            return result;
            
        }
        else {
        
            return employees;
            
        }

    }


    private boolean isExportable( Employee employee ) {

        // Every employee is considered exportable
        return true;

    }

    @Override
    public MessageQueue getMessageQueue() {
        return null;
    }

    @SuppressWarnings( "unused" )
    @Override
    public boolean export(Message message, PrintWriter out) {
        return true;
    }


    @SuppressWarnings( "unused" )
    @Override
    public Message createMessage(Entity entity, AareonSapCo2Event event ) {
        return null;
    }

}
