/*
 * Writes a file with one '#'-separated line for each project that has a non-blank SAP order number
 * 0010 or 0050. doExport overwrites the file from createOutputFile, because getAppend returns
 * false. It loads every project through findProjects, filters them in memory with isExportable and
 * formats each survivor through ProjectRecord. The project query has no conditions, so all
 * selection happens in isExportable. Without an Application, the list given to setProjects is used
 * instead.
 */
package de.norvovex.modules.aareonSapCo2.project;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.message.Message;
import com.infodesire.v20.message.MessageQueue;

import de.norvovex.modules.aareonSapCo2.AareonSapCo2Event;
import de.norvovex.modules.aareonSapCo2.AbstractExporter;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
  * The ProjectExporter queries the project table for all
  * projects which have a non-empty SAP order number and exports
  * those projects.
  */
public class ProjectExporter extends AbstractExporter
{
   private Application application;
   /**
    * Read only when no Application was given; it is filled through setProjects.
    */
   private List projects;


   public ProjectExporter( Application application )
   {
      this.application = application;
   }



   /**
    * Errors are logged under an empty message and not rethrown. The finally block closes the
    * writer when an exception skipped the close inside the try.
    */
   public synchronized void doExport()
   {

      PrintWriter out = null;
      try
      {
         File outputFile = createOutputFile();
         out = new PrintWriter( new FileWriter( outputFile.getAbsolutePath(),
            getAppend() ) );

         // With no Application and no list set, this is null, and the resulting exception is
         // caught and logged after the file was already truncated.
         List projects = findProjects();
         Iterator i = projects.iterator();
         while( i.hasNext() )
         {
            Project project = (Project) i.next();
            if ( isExportable( project ) )
            {
               ProjectRecord record = new ProjectRecord( project );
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
     * Defines whether the project file must be appended or overwritten
     * if it exists.
     * @return false
     */
   public boolean getAppend()
   {
      // The project file is written anew on every cycle.
      return false;
   }



   public List getProjects()
   {
      return projects;
   }



   public void setProjects( List projects )
   {
      this.projects = projects;
   }



   private List findProjects()
   {
      if ( application != null )
      {
         List result = new ArrayList();
         // A query with no conditions, so every Project document is loaded.
         Query q = Query.create( false, "Project" );
         CollectionDocument projects = application.perform( q );

         for( int i=0; i < projects.getDocumentCount(); i++ )
         {
            Document projectDocument = projects.getDocument( i );
            Project project = new ProjectDocument( projectDocument );
            result.add( project );
         }

         return result;
      }
      else
      {
         return projects;
      }
   }



   private boolean isExportable( Project project )
   {
      // Blank values count as missing. For example, 0010 = "  " and 0050 = null gives false, while
      // 0010 = null and 0050 = "123" gives true.
      return ( project.getSapOrderNo0010() != null && project.getSapOrderNo0010().trim().length() != 0 ) ||
             ( project.getSapOrderNo0050() != null && project.getSapOrderNo0050().trim().length() != 0 );
   }



   @Override
   public boolean getMultipleFiles()
   {
      return false;
   }



   /**
    * No queue is used; projects are only exported through doExport.
    */
   public MessageQueue getMessageQueue()
   {
      return null;
   }



   @Override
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
