/*
 * Holds per-recalculation lookups so that repeated reads of the same data skip the datastore. It
 * keeps six maps of documents keyed by a pair of ids, a document-by-link cache, a map of job
 * tracking periods and a buffer of deferred project change notifications. The optLevel field, set
 * in the constructor, controls caching: storing in the six pair maps needs a value above 0, and
 * caching in getDocument needs a value above 1. Callers check with a has method, read with get and
 * store with put. Buffered project changes stay pending until unbufferProjectHasChanged runs them
 * and empties the buffer.
 */
package de.norvovex.projectile;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.SimpleCompoundKey;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Caches important documents necessary for the finance and project management during recalculation. This
 * caching mechanism reduces costly querying for required data
 */
public class RecalculateCache {

  /** 
   * 0 no caching, 
   * 1 value buffering on, 
   * 2 value buffering plus query caching on 
   */
  public byte optLevel = 2;

  /**
   * Starts from optLevel 2 and overrides it with the system property OptLevel when that is set and
   * not blank. The parsed int is narrowed to byte, so 300 becomes 44. A value that does not parse
   * is printed and leaves 2 in place. Because optLevel is public and read on each put and
   * getDocument call, a later change affects only later calls.
   */
  public RecalculateCache() {
    
    String optLevelProperty = System.getProperty( "OptLevel" );
    if ( ( optLevelProperty != null ) && ( optLevelProperty.trim().length() > 0 ) ) {
      try {
        optLevel = ( byte )Integer.parseInt( optLevelProperty );
      } catch ( NumberFormatException ex ) {
        ex.printStackTrace();
      }
    }
  }
  
  /**
   * Projectwise occupation documents keyed by project id and occupation id; it stays empty while
   * optLevel is 0 or below.
   */
  private Map projectwiseOccupationDocuments = new HashMap(); 

  /**
   * Each call builds a fresh SimpleCompoundKey, so hits rely on that class comparing keys by their
   * two ids.
   */
  public boolean hasProjectwiseOccupationDocument( String projectId, String occupationId  ) {
    return ( projectwiseOccupationDocuments.containsKey( 
      new SimpleCompoundKey( projectId, occupationId ) ) );
  }
  
  /**
   * Returns null both for a missing pair and for a pair stored with null; has tells the two apart.
   */
  public Document getProjectwiseOccupationDocument( String projectId, String occupationId  ) {
    return ( ( Document )projectwiseOccupationDocuments.get( 
      new SimpleCompoundKey( projectId, occupationId ) ) );
  }
  
  /**
   * Stores only when optLevel is above 0, so at optLevel 0 every has returns false and every get
   * returns null; a second put for an equal key replaces the first document.
   */
  public void putProjectwiseOccupationDocument( String projectId, String occupationId, Document projectwiseOccupation ) {
    if ( optLevel > 0 ) {
      projectwiseOccupationDocuments.put( new SimpleCompoundKey( projectId, occupationId ), projectwiseOccupation );
    }
  }

  
  /**
   * Same has, get and put scheme as the occupation map, keyed by project id and employee id.
   */
  private Map projectwiseExternalPriceDocuments = new HashMap(); 

  public boolean hasProjectwiseExternalPriceDocument( String projectId, String employeeId  ) {
    return ( projectwiseExternalPriceDocuments.containsKey( 
      new SimpleCompoundKey( projectId, employeeId ) ) );
  }
  
  public Document getProjectwiseExternalPriceDocument( String projectId, String employeeId  ) {
    return ( ( Document )projectwiseExternalPriceDocuments.get( 
      new SimpleCompoundKey( projectId, employeeId ) ) );
  }
  
  public void putProjectwiseExternalPriceDocument( 
      String projectId, String employeeId, Document projectwiseExternalPrice ) {
    if ( optLevel > 0 ) {
      projectwiseExternalPriceDocuments.put( 
        new SimpleCompoundKey( projectId, employeeId ), projectwiseExternalPrice );
    }
  }


  /**
   * Same scheme again, keyed by project id and resource item id.
   */
  private Map projectwiseResourceItemDocuments = new HashMap(); 

  public boolean hasProjectwiseResourceItemDocument( String projectId, String resourceItemId  ) {
    return ( projectwiseResourceItemDocuments.containsKey( 
      new SimpleCompoundKey( projectId, resourceItemId ) ) );
  }
  
  public Document getProjectwiseResourceItemDocument( String projectId, String resourceItemId  ) {
    return ( ( Document )projectwiseResourceItemDocuments.get( 
      new SimpleCompoundKey( projectId, resourceItemId ) ) );
  }
  
  public void putProjectwiseResourceItemDocument( 
      String projectId, String resourceItemId, Document projectwiseResourceItem ) {
    if ( optLevel > 0 ) {
      projectwiseResourceItemDocuments.put( 
        new SimpleCompoundKey( projectId, resourceItemId ), projectwiseResourceItem );
    }
  }
  

  /**
   * Customer-level counterpart of the projectwise occupation map, keyed by customer id and
   * occupation id, with the same optLevel rule on put.
   */
  private Map customerwiseOccupationDocuments = new HashMap(); 

  public boolean hasCustomerwiseOccupationDocument( String customerId, String occupationId  ) {
    return ( customerwiseOccupationDocuments.containsKey( 
      new SimpleCompoundKey( customerId, occupationId ) ) );
  }
  
  public Document getCustomerwiseOccupationDocument( String customerId, String occupationId  ) {
    return ( ( Document )customerwiseOccupationDocuments.get( 
      new SimpleCompoundKey( customerId, occupationId ) ) );
  }
  
  public void putCustomerwiseOccupationDocument( String customerId, String occupationId, Document customerwiseOccupation ) {
    if ( optLevel > 0 ) {
      customerwiseOccupationDocuments.put( new SimpleCompoundKey( customerId, occupationId ), customerwiseOccupation );
    }
  }

  
  /**
   * Keyed by customer id and employee id; put is gated by optLevel like the others.
   */
  private Map customerwiseExternalPriceDocuments = new HashMap(); 

  public boolean hasCustomerwiseExternalPriceDocument( String customerId, String employeeId  ) {
    return ( customerwiseExternalPriceDocuments.containsKey( 
      new SimpleCompoundKey( customerId, employeeId ) ) );
  }
  
  public Document getCustomerwiseExternalPriceDocument( String customerId, String employeeId  ) {
    return ( ( Document )customerwiseExternalPriceDocuments.get( 
      new SimpleCompoundKey( customerId, employeeId ) ) );
  }
  
  public void putCustomerwiseExternalPriceDocument( 
      String customerId, String employeeId, Document customerwiseExternalPrice ) {
    if ( optLevel > 0 ) {
      customerwiseExternalPriceDocuments.put( 
        new SimpleCompoundKey( customerId, employeeId ), customerwiseExternalPrice );
    }
  }


  /**
   * Keyed by customer id and resource item id; put is gated by optLevel like the others.
   */
  private Map customerwiseResourceItemDocuments = new HashMap(); 

  public boolean hasCustomerwiseResourceItemDocument( String customerId, String resourceItemId  ) {
    return ( customerwiseResourceItemDocuments.containsKey( 
      new SimpleCompoundKey( customerId, resourceItemId ) ) );
  }
  
  public Document getCustomerwiseResourceItemDocument( String customerId, String resourceItemId  ) {
    return ( ( Document )customerwiseResourceItemDocuments.get( 
      new SimpleCompoundKey( customerId, resourceItemId ) ) );
  }
  
  public void putCustomerwiseResourceItemDocument( 
      String customerId, String resourceItemId, Document customerwiseResourceItem ) {
    if ( optLevel > 0 ) {
      customerwiseResourceItemDocuments.put( 
        new SimpleCompoundKey( customerId, resourceItemId ), customerwiseResourceItem );
    }
  }
  

  /**
   * Documents fetched by getDocument, keyed by the link object itself; it is only filled when
   * optLevel is above 1.
   */
  private Map documentCache = new HashMap();
  
  /**
   * Returns null for a null link. Above optLevel 1, a cached document is returned as is; on a
   * miss, the document is fetched with access control off and then stored. A DatastoreException
   * propagates and caches nothing. At optLevel 0 or 1, every call goes to the application.
   */
  public Document getDocument( Application application, DocumentLink link ) throws DatastoreException {
    if ( link == null ) return null;
    if ( optLevel > 1 ) {
      Document result = ( Document )documentCache.get( link );
      if ( result == null ) {
        // Switches access control off on the caller's own link object, and it stays off after the
        // call.
        link.setAccessControl( false );
        try {
          result = application.getDocument( link );
        } catch ( AccessException ex ) {
          // this cannot happen, because access control is disabled.
        }
        // A null result, for example after the AccessException branch, is stored too; get returns
        // null for it, so the next call fetches again.
        documentCache.put( link, result );
      } 
      return ( result );
    } else {
      Document result = null;
      link.setAccessControl( false );
      try {
        result = application.getDocument( link );
      } catch ( AccessException ex ) {
        // this cannot happen, because access control is disabled.
      }
      return ( result );
    }
  }
  
  /**
   * Indicates that project has changed notifications are currently buffered.
   */
  private boolean projectHasChangedIsBuffered = false;

  public boolean getProjectHasChangedIsBuffered() {
    return ( projectHasChangedIsBuffered );
  }
  
  /**
   * Callers set this to defer notifications; unbufferProjectHasChanged resets it to false, and
   * bufferProjectHasChanged does not read it.
   */
  public void setProjectHasChangedIsBuffered( boolean projectHasChangedIsBuffered ) {
    this.projectHasChangedIsBuffered = projectHasChangedIsBuffered;
  }
  
  /**
   * Pending change notifications keyed by the project document's Project string value.
   */
  private Map projectHasChangedBuffer = new HashMap();
  
  /**
   * Keys by the Project value, so buffering the same project twice keeps only the latest document
   * and flags; a null projectDocument fails with a NullPointerException.
   */
  public void bufferProjectHasChanged( Document projectDocument, boolean recalculateSubProjectsAlso, 
      boolean notifyParent, boolean setCosts, boolean setTimes ) { 
    projectHasChangedBuffer.put( projectDocument.stringValue( "Project" ), 
      new ProjectHasChanged( projectDocument, recalculateSubProjectsAlso, notifyParent, setCosts, setTimes ) ); 
  }
  
  /**
   * Replays each buffered notification in HashMap order, which is unspecified. For each one it
   * reloads the document, wraps it in a Project and calls hasChangedImpl with the application's
   * ComputationCache. A failed reload is logged and the document is used as held. A BaseException
   * from one project is logged and the remaining ones still run.
   */
  public void unbufferProjectHasChanged() {
    Iterator i = projectHasChangedBuffer.values().iterator();
    while ( i.hasNext() ) {
      ProjectHasChanged buffer = ( ProjectHasChanged )i.next();
      Document projectDocument = buffer.getProjectDocument();
      try {
        projectDocument.reload();
      } catch ( DatastoreException ex ) {
        projectDocument.getApplication().log( ex );
      }
      Project project = new Project( projectDocument );
      Application application = buffer.getProjectDocument().getApplication();
      try {
        project.hasChangedImpl( 
          buffer.getRecalculateSubProjectsAlso(), buffer.getNotifyParent(), ComputationCache.getInstance( application ), buffer.getSetCosts(), buffer.getSetTimes() );
      } catch ( BaseException ex ) {
        application.log( ex );
      }
    }
    // Clearing only after the loop means that a project whose recalculation failed also drops out
    // of the buffer.
    projectHasChangedBuffer.clear();
    projectHasChangedIsBuffered = false;
  }
  
  /**
   * Value holder for the arguments of one deferred hasChangedImpl call, together with the project
   * document whose Project value keys it in the buffer.
   */
  private class ProjectHasChanged {
    private Document projectDocument;
    private boolean recalculateSubProjectsAlso;
    private boolean notifyParent;
    private boolean setCosts;
    private boolean setTimes;
    
    public ProjectHasChanged( Document projectDocument, boolean recalculateSubProjectsAlso, 
      boolean notifyParent, boolean setCosts, boolean setTimes ) {
        setProjectDocument( projectDocument );
        setRecalculateSubProjectsAlso( recalculateSubProjectsAlso );
        setNotifyParent( notifyParent );
        setSetCosts( setCosts );
        setSetTimes( setTimes );
    }

    public Document getProjectDocument() {
      return ( projectDocument );
    }

    public void setProjectDocument(Document projectDocument) {
      this.projectDocument = projectDocument;
    }

    public boolean getRecalculateSubProjectsAlso() {
      return ( this.recalculateSubProjectsAlso );
    }

    public void setRecalculateSubProjectsAlso(boolean recalculateSubProjectsAlso) {
      this.recalculateSubProjectsAlso = recalculateSubProjectsAlso;
    }

    public boolean getNotifyParent() {
      return ( this.notifyParent );
    }

    public void setNotifyParent(boolean notifyParent) {
      this.notifyParent = notifyParent;
    }

    public boolean getSetCosts() {
      return ( this.setCosts );
    }

    public void setSetCosts(boolean setCosts) {
      this.setCosts = setCosts;
    }
    
    public boolean getSetTimes() {
      return ( this.setTimes );
    }

    public void setSetTimes(boolean setTimes) {
      this.setTimes = setTimes;
    }
  }
  
  /**
   * Tracking period per job id; the map is public, so callers may also fill it directly. Unlike
   * the document maps, storing here ignores optLevel.
   */
  public Map jobTrackingPeriods = new HashMap();
  
  /**
   * Once set, nothing here resets it, and from then on hasTrackingPeriod answers true for every
   * job id.
   */
  private boolean allJobTrackingPeriodsCached = false;
  
  public void putTrackingPeriod( String jobId, TimePeriod trackingPeriod ) {
    jobTrackingPeriods.put( jobId, trackingPeriod );
  }
  
  /**
   * With all periods cached, a job id absent from the map still counts as present, and
   * getTrackingPeriod then returns null for it.
   */
  public boolean hasTrackingPeriod( String jobId ) {
    return ( allJobTrackingPeriodsCached || jobTrackingPeriods.containsKey( jobId ) );
  }
  
  public TimePeriod getTrackingPeriod( String jobId ) {
    return ( ( TimePeriod )jobTrackingPeriods.get( jobId ) );
  }

  public boolean getAllJobTrackingPeriodsCached() {
    return ( allJobTrackingPeriodsCached );
  }
  
  public void setAllJobTrackingPeriodsCached() {
    allJobTrackingPeriodsCached = true;
  }

}
