/*
 * Writes a plain-text export file with one formatted line for each project that has a non-blank
 * order number of either kind. doExport gets its projects in one of two ways. With an application
 * it queries for all Project documents; without one it uses the list given to setProjects. Each
 * exportable project is then formatted through ProjectRecord. getAppend returns false, so each run
 * starts the file afresh, and doExport is synchronized so two runs cannot write at once. The
 * queue-related methods do nothing here: there is no queue and no message, and export reports
 * success without writing anything.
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

public class ProjectExporter extends AbstractExporter {

    private Application application;
    private List projects;

    public ProjectExporter( Application application ) {

        this.application = application;
    }

    /**
     * Any exception is logged and ends the run, whether it comes from opening the file, the query
     * or formatting. Lines printed before the failure stay in the file because the writer is still
     * closed in the finally block.
     */
    public synchronized void doExport() {

        PrintWriter out = null;
        try {
            File outputFile = createOutputFile();
            out = new PrintWriter( new FileWriter( outputFile.getAbsolutePath(), getAppend() ) );

            List projects = findProjects();
            Iterator i = projects.iterator();
            while ( i.hasNext() ) {

                Project project = (Project)i.next();
                if ( isExportable ( project ) ) {

                    ProjectRecord record = new ProjectRecord ( project );
                    out.println( record.format() );
                }
            }
            out.close();
        } catch ( Exception ex ) {

            getLogger().error( "", ex );
        } finally {
            if ( out != null ) {
                out.close();
            }
        }
    }

    public boolean getAppend() {
        return false;
    }

    public List getProjects() {
        return projects;
    }

    public void setProjects( List projects ) {
        this.projects = projects;
    }

    private List findProjects() {

        // The application takes priority. The list set through setProjects is only used when the
        // exporter was built with a null application.
        if ( application != null ) {

            List result = new ArrayList();

            Query q = Query.create( false, "Project" );
            CollectionDocument projects = application.perform( q );

            for ( int i=0; i<projects.getDocumentCount(); i++ ) {

                Document projectDocument = projects.getDocument ( i );
                Project project = new ProjectDocument ( projectDocument );
                result.add( project );
            }

            return result;
        } else {

            return projects;
        }
    }

    /**
     * Trimming means a value of only spaces counts as missing. For example, 0010 set to "  " and
     * 0050 set to "4711" still passes, through the second test.
     */
    private boolean isExportable ( Project project ) {

        // either 0010 or 0050 order num

        return ( project.getSapOrderNo0010() != null &&
                     project.getSapOrderNo0010().trim().length() != 0 ) ||
               ( project.getSapOrderNo0050() != null &&
                     project.getSapOrderNo0050().trim().length() != 0 );
    }

	public boolean getMultipleFiles() {

		return false;
	}

	public MessageQueue getMessageQueue() {

		return null;
	}

	public boolean export(
			Message message,
			PrintWriter out) {

		return true;
	}

	public Message createMessage(
			Entity entity,
			AareonSapCo2Event event) {

		return null;
	}

}
