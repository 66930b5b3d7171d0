package de.norvovex.pmkernel.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;

import de.norvovex.projectile.Projectile;

/**
 * Access rules of the project's charts (not to be confused with the framework's
 * com.infodesire.v20.chart.ChartUtils): a chart that loads jobs without access control shows a
 * job only if the user may read it, works on it himself, manages its project or manages a unit
 * its employee belongs to.
 */
public class ChartUtils {

  /**
   * Minimal access (read) a user needs on a job document to see it without further reason.
   */
  public static final int READ_ACCESS = 2;

  /**
   * The manager roles of the current user: whether he is project manager of any project and
   * unit manager of any unit. Without a user (no employee for the login) neither role applies.
   */
  public static ChartAccessLevel getChartAccessLevels( Application application ) {
    Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
    Document user = projectile == null ? null : projectile.getUser();
    if( user == null ) {
      return new ChartAccessLevel( false, false );
    }
    Value userLink = new Value( user.createDocumentLink() );
    return new ChartAccessLevel(
        manages( application, "Project", "ProjectManagers", userLink ),
        manages( application, "Unit", "UnitManagers", userLink ) );
  }

  /**
   * Whether the job may be shown to the user: he may read the job document, he is the job's
   * employee, (as project manager) he manages the job's project, or (as unit manager) the job's
   * employee is among his subordinates.
   *
   * @param userEmployee the employee of the current user, may be null
   * @param job          the job document
   * @param subordinates the members of the units the user manages (Employee.getUnitSubordinates)
   * @param level        the user's manager roles (getChartAccessLevels)
   */
  public static boolean isJobToBeAdded( Document userEmployee, Document job, ValueList subordinates,
      ChartAccessLevel level ) {
    if( job == null ) {
      return false;
    }
    if( job.getAccess() >= READ_ACCESS ) {
      return true;
    }
    if( userEmployee == null ) {
      return false;
    }
    Value employee = job.hasValue( "Employee" ) ? job.getValue( "Employee" ) : null;
    DocumentLink userLink = userEmployee.createDocumentLink();
    if( employee != null && !employee.isNull() ) {
      if( userLink.equals( employee.documentLinkValue() ) ) {
        return true;
      }
      if( level != null && level.isUnitManager() && subordinates != null && subordinates.contains( employee ) ) {
        return true;
      }
    }
    if( level != null && level.isProjectManager() ) {
      return isProjectManager( job, userLink );
    }
    return false;
  }

  /**
   * Whether the user is among the project managers of the job's project.
   */
  private static boolean isProjectManager( Document job, DocumentLink userLink ) {
    DocumentLink projectLink = job.documentLinkValue( "Project" );
    if( projectLink == null ) {
      return false;
    }
    Application application = job.getApplication();
    Document project;
    try {
      projectLink.setAccessControl( false );
      project = application.getDocument( projectLink );
    } catch( Exception ex ) {
      application.log( ex );
      return false;
    }
    if( project == null || !project.hasValue( "ProjectManagers" ) ) {
      return false;
    }
    ValueList managers = project.collectionValue( "ProjectManagers" );
    for( int i = 0; i < managers.size(); i++ ) {
      if( userLink.equals( managers.get( i ).documentLinkValue() ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether any document of the type lists the user in the given collection field.
   */
  private static boolean manages( Application application, String documentType, String field, Value userLink ) {
    Query query = Query.create( false, documentType );
    query.add( Query.exp( field, "contains", userLink ) );
    CollectionDocument result = application.performQuery( query );
    return result != null && result.getDocumentCount() > 0;
  }

}
