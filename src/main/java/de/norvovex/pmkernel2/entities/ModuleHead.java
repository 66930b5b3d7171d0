/*
 * Declares the module-head record as an Entity. It holds plain text fields, raw Collection
 * properties for related records such as versions, jobs, tickets and dependency links, and single
 * references to a parent ModuleHead and a supplier Customer. Only the two single-reference getters
 * declare DataNotFoundException, so reading one of those can fail where reading a text or
 * collection value cannot. Each property carries its own unset flag, so callers test getNull_
 * before trusting a getter result that equals the default.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;

import java.util.Collection;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface ModuleHead extends com.infodesire.v20.entity.Entity {

  String DEFAULT_Id = null;

  String getId();
  void setId( String value );
  boolean getNull_Id();
  void setNull_Id();

  String DEFAULT_Name = null;

  String getName();
  void setName( String value );
  boolean getNull_Name();
  void setNull_Name();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  String DEFAULT_Type = null;

  String getType();
  void setType( String value );
  boolean getNull_Type();
  void setNull_Type();

  /**
   * Collections here are raw java.util.Collection, so the compiler does not check element types
   * and each caller must cast the elements it reads.
   */
  Collection DEFAULT_Keywords = null;

  Collection getKeywords();
  void setKeywords( Collection value );
  boolean getNull_Keywords();
  void setNull_Keywords();

  /**
   * Parent is typed as ModuleHead, so a head can point to another head of the same kind; unlike
   * the text getters above, reading it declares DataNotFoundException.
   */
  ModuleHead DEFAULT_Parent = null;

  ModuleHead getParent() throws DataNotFoundException;
  void setParent( ModuleHead value );
  boolean getNull_Parent();
  void setNull_Parent();

  Collection DEFAULT_SubModules = null;

  Collection getSubModules();
  void setSubModules( Collection value );
  boolean getNull_SubModules();
  void setNull_SubModules();

  Collection DEFAULT_Informed = null;

  Collection getInformed();
  void setInformed( Collection value );
  boolean getNull_Informed();
  void setNull_Informed();

  Collection DEFAULT_Developers = null;

  Collection getDevelopers();
  void setDevelopers( Collection value );
  boolean getNull_Developers();
  void setNull_Developers();

  Collection DEFAULT_Testers = null;

  Collection getTesters();
  void setTesters( Collection value );
  boolean getNull_Testers();
  void setNull_Testers();

  Collection DEFAULT_Approvers = null;

  Collection getApprovers();
  void setApprovers( Collection value );
  boolean getNull_Approvers();
  void setNull_Approvers();

  Collection DEFAULT_Projects = null;

  Collection getProjects();
  void setProjects( Collection value );
  boolean getNull_Projects();
  void setNull_Projects();

  /**
   * Dependency links are declared as two separate collections, one for each direction, and no
   * method here ties them together.
   */
  Collection DEFAULT_DependentModuleHeads = null;

  Collection getDependentModuleHeads();
  void setDependentModuleHeads( Collection value );
  boolean getNull_DependentModuleHeads();
  void setNull_DependentModuleHeads();

  Collection DEFAULT_DependsOnModuleHeads = null;

  Collection getDependsOnModuleHeads();
  void setDependsOnModuleHeads( Collection value );
  boolean getNull_DependsOnModuleHeads();
  void setNull_DependsOnModuleHeads();

  Collection DEFAULT_Jobs = null;

  Collection getJobs();
  void setJobs( Collection value );
  boolean getNull_Jobs();
  void setNull_Jobs();

  Collection DEFAULT_Tickets = null;

  Collection getTickets();
  void setTickets( Collection value );
  boolean getNull_Tickets();
  void setNull_Tickets();

  String DEFAULT_ObtainingMode = null;

  String getObtainingMode();
  void setObtainingMode( String value );
  boolean getNull_ObtainingMode();
  void setNull_ObtainingMode();

  Customer DEFAULT_Supplier = null;

  Customer getSupplier() throws DataNotFoundException;
  void setSupplier( Customer value );
  boolean getNull_Supplier();
  void setNull_Supplier();

  /**
   * CurrentVersionNumber is a primitive int whose default is 0, and an int getter cannot return
   * null, so getNull_CurrentVersionNumber is how a caller tells an unset number from a stored 0.
   */
  int DEFAULT_CurrentVersionNumber = 0;

  int getCurrentVersionNumber();
  void setCurrentVersionNumber( int value );
  boolean getNull_CurrentVersionNumber();
  void setNull_CurrentVersionNumber();

  Collection DEFAULT_Versions = null;

  Collection getVersions();
  void setVersions( Collection value );
  boolean getNull_Versions();
  void setNull_Versions();

}
