/*
 * Contract for job queries: an access level by name, existence per project, lookup by internal
 * index, and whether a project is closed on a given day.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;

public interface JobAccessProvider {
    public int getJobAccess( String name );
    public boolean jobExists( String project, String job );
    public int getJobIndexInternal( String job );
    public Document getJobInternal( int i );
    public boolean isJobClosed( String project, DateTime day );
}
