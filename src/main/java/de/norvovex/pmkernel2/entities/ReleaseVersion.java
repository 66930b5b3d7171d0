/*
 * Declares the release-version record as an Entity. It holds identity and descriptive text, a
 * reference to its release head, version and validity dates, installation and licence details, and
 * raw Collections for projects, jobs, included and excluded items and module versions. Only the
 * ReleaseHead getter declares DataNotFoundException; the other getters declare no checked
 * exception.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface ReleaseVersion extends com.infodesire.v20.entity.Entity {

  String DEFAULT_Id = null;

  String getId();
  void setId( String value );
  boolean getNull_Id();
  void setNull_Id();

  /**
   * ReleaseHead is typed as the generic Entity, so the compiler accepts any entity kind here.
   */
  Entity DEFAULT_ReleaseHead = null;

  Entity getReleaseHead() throws DataNotFoundException;
  void setReleaseHead( Entity value );
  boolean getNull_ReleaseHead();
  void setNull_ReleaseHead();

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

  /**
   * VersionNumber, ReleaseIndex and Patch are all Strings, so nothing in the types orders them
   * numerically; compared as strings, "1.10" comes before "1.9".
   */
  String DEFAULT_VersionNumber = null;

  String getVersionNumber();
  void setVersionNumber( String value );
  boolean getNull_VersionNumber();
  void setNull_VersionNumber();

  Date DEFAULT_VersionDate = null;

  Date getVersionDate();
  void setVersionDate( Date value );
  boolean getNull_VersionDate();
  void setNull_VersionDate();

  Date DEFAULT_ValidFrom = null;

  Date getValidFrom();
  void setValidFrom( Date value );
  boolean getNull_ValidFrom();
  void setNull_ValidFrom();

  Date DEFAULT_ValidTo = null;

  Date getValidTo();
  void setValidTo( Date value );
  boolean getNull_ValidTo();
  void setNull_ValidTo();

  Date DEFAULT_InstallationDate = null;

  Date getInstallationDate();
  void setInstallationDate( Date value );
  boolean getNull_InstallationDate();
  void setNull_InstallationDate();

  /**
   * InstallationBy is a raw Collection, so more than one installer can be recorded, and element
   * types are unchecked.
   */
  Collection DEFAULT_InstallationBy = null;

  Collection getInstallationBy();
  void setInstallationBy( Collection value );
  boolean getNull_InstallationBy();
  void setNull_InstallationBy();

  String DEFAULT_InstallationType = null;

  String getInstallationType();
  void setInstallationType( String value );
  boolean getNull_InstallationType();
  void setNull_InstallationType();

  /**
   * LicenceAmount is a primitive int defaulting to 0, so getNull_LicenceAmount tells an unset
   * amount from a licence count of zero. LicenceBegin and LicenceEnd are separate Dates, with no
   * ordering enforced here.
   */
  int DEFAULT_LicenceAmount = 0;

  int getLicenceAmount();
  void setLicenceAmount( int value );
  boolean getNull_LicenceAmount();
  void setNull_LicenceAmount();

  Date DEFAULT_LicenceBegin = null;

  Date getLicenceBegin();
  void setLicenceBegin( Date value );
  boolean getNull_LicenceBegin();
  void setNull_LicenceBegin();

  Date DEFAULT_LicenceEnd = null;

  Date getLicenceEnd();
  void setLicenceEnd( Date value );
  boolean getNull_LicenceEnd();
  void setNull_LicenceEnd();

  String DEFAULT_ReleaseIndex = null;

  String getReleaseIndex();
  void setReleaseIndex( String value );
  boolean getNull_ReleaseIndex();
  void setNull_ReleaseIndex();

  String DEFAULT_Patch = null;

  String getPatch();
  void setPatch( String value );
  boolean getNull_Patch();
  void setNull_Patch();

  String DEFAULT_Rules = null;

  String getRules();
  void setRules( String value );
  boolean getNull_Rules();
  void setNull_Rules();

  Collection DEFAULT_Projects = null;

  Collection getProjects();
  void setProjects( Collection value );
  boolean getNull_Projects();
  void setNull_Projects();

  Collection DEFAULT_Jobs = null;

  Collection getJobs();
  void setJobs( Collection value );
  boolean getNull_Jobs();
  void setNull_Jobs();

  /**
   * Include and Exclude are two independent raw Collections, and no method here keeps an item out
   * of both.
   */
  Collection DEFAULT_Include = null;

  Collection getInclude();
  void setInclude( Collection value );
  boolean getNull_Include();
  void setNull_Include();

  Collection DEFAULT_Exclude = null;

  Collection getExclude();
  void setExclude( Collection value );
  boolean getNull_Exclude();
  void setNull_Exclude();

  /**
   * ModuleVersions is a raw Collection. ModuleVersion declares no ReleaseVersion property of its
   * own, so this collection is the link from the release side.
   */
  Collection DEFAULT_ModuleVersions = null;

  Collection getModuleVersions();
  void setModuleVersions( Collection value );
  boolean getNull_ModuleVersions();
  void setNull_ModuleVersions();

}
