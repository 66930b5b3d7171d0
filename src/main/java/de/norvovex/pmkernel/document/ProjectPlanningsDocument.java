/*
 * Loads the project plannings that belong to the current job and creates new planning documents.
 * loadPlannings queries every ProjectPlanning document whose Job field links to getJob(), wraps
 * each one with that job, passes the sorted set to the model, and records each loaded id in
 * loadedPlannings.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.ProjectPlanning;
import de.norvovex.pmkernel.model.ProjectPlanningsModel;

import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

public class ProjectPlanningsDocument extends ProjectPlanningsModel {

  private Application application;
  private Datastore datastore;

  public ProjectPlanningsDocument( Datastore datastore ) {

    this.datastore = datastore;
    this.application = datastore.getApplication();
  }

  protected void loadPlannings() {

    Query query = Query.create( false, "ProjectPlanning" );
    query.setSpecialProperty( "SQL_LoadAll", Value.create( true ) );

    DocumentLink jobLink = new DocumentLink(
        datastore.getName(), "Job", Value.create( getJob().getId() ) );
    query.add( Query.exp( "Job", "=", Value.create( jobLink ) ) );


    // TreeSet orders plannings by their natural ordering. If two plannings compare equal, the set
    // keeps only the first, but both ids still go into loadedPlannings.
    SortedSet<ProjectPlanning> plannings = new TreeSet<>();
    loadedPlannings = new HashSet<>();
    CollectionDocument documents = datastore.query( query );
    for( int i=0; i<documents.getDocumentCount(); i++ ) {
      Document document = documents.getDocument( i );
      ProjectPlanning planning = new ProjectPlanningDocument( document, getJob() );
      plannings.add( planning );
      loadedPlannings.add( planning.getId() );
    }

    setPlannings( plannings );
  }

  protected ProjectPlanning createProjectPlanning( Job job ) {

    // The new document is created here but not saved.
    Document document = application.create( "ProjectPlanning" );
    return new ProjectPlanningDocument( document, job );
  }
}
