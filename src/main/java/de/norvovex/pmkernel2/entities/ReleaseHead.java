/*
 * Declares a release entity that can form a hierarchy: Parent points to another ReleaseHead, and
 * SubReleases holds a collection. Alongside these it has include and exclude collections, linked
 * projects, jobs and versions, and plain string fields. Every property has a DEFAULT_ constant, a
 * getter, a setter and a getNull_/setNull_ pair. Only the Customer and Parent getters declare
 * DataNotFoundException; the raw Collection getters do not.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Collection;

public interface ReleaseHead extends com.infodesire.v20.entity.Entity {

  String DEFAULT_Id = null;

  String getId();
  void setId( String s );
  boolean getNull_Id();
  void setNull_Id();

  String DEFAULT_Name = null;

  String getName();
  void setName( String s );
  boolean getNull_Name();
  void setNull_Name();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String s );
  boolean getNull_Description();
  void setNull_Description();

  Customer DEFAULT_Customer = null;

  Customer getCustomer() throws DataNotFoundException;
  void setCustomer( Customer entity );
  boolean getNull_Customer();
  void setNull_Customer();

  /**
   * A self-typed link, so a chain of parents is followed by repeated getParent calls, each of
   * which may throw DataNotFoundException.
   */
  ReleaseHead DEFAULT_Parent = null;

  ReleaseHead getParent() throws DataNotFoundException;
  void setParent( ReleaseHead entity );
  boolean getNull_Parent();
  void setNull_Parent();

  /**
   * Include and Exclude are separate raw collections, and this contract states neither element
   * type.
   */
  Collection DEFAULT_Include = null;

  Collection getInclude();
  void setInclude( Collection c );
  boolean getNull_Include();
  void setNull_Include();

  Collection DEFAULT_Exclude = null;

  Collection getExclude();
  void setExclude( Collection c );
  boolean getNull_Exclude();
  void setNull_Exclude();

  Collection DEFAULT_SubReleases = null;

  Collection getSubReleases();
  void setSubReleases( Collection c );
  boolean getNull_SubReleases();
  void setNull_SubReleases();

  String DEFAULT_OperatingSystem = null;

  String getOperatingSystem();
  void setOperatingSystem( String s );
  boolean getNull_OperatingSystem();
  void setNull_OperatingSystem();

  String DEFAULT_Database = null;

  String getDatabase();
  void setDatabase( String s );
  boolean getNull_Database();
  void setNull_Database();

  Collection DEFAULT_Projects = null;

  Collection getProjects();
  void setProjects( Collection c );
  boolean getNull_Projects();
  void setNull_Projects();

  Collection DEFAULT_Jobs = null;

  Collection getJobs();
  void setJobs( Collection c );
  boolean getNull_Jobs();
  void setNull_Jobs();

  Collection DEFAULT_Versions = null;

  Collection getVersions();
  void setVersions( Collection c );
  boolean getNull_Versions();
  void setNull_Versions();

}
