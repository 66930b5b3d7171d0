/*
 * Declares the record for one version of a module as an Entity that also extends
 * ModuleVersionFields. It holds text fields for name, number, state, rules and notes, several Date
 * properties, a file count, and one reference back to its module head. Version number, release
 * index and patch are stored as String rather than as numbers, so nothing here orders them
 * numerically.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Date;

import de.norvovex.pmkernel2.entities.impl.ModuleVersionFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface ModuleVersion extends com.infodesire.v20.entity.Entity, ModuleVersionFields {

  String DEFAULT_Id = null;

  String getId();
  void setId( String value );
  boolean getNull_Id();
  void setNull_Id();

  /**
   * ModuleHead is typed as the generic Entity, not as the ModuleHead interface, so callers that
   * need ModuleHead methods must cast the result. The getter declares DataNotFoundException.
   */
  Entity DEFAULT_ModuleHead = null;

  Entity getModuleHead() throws DataNotFoundException;
  void setModuleHead( Entity value );
  boolean getNull_ModuleHead();
  void setNull_ModuleHead();

  String DEFAULT_Name = null;

  String getName();
  void setName( String value );
  boolean getNull_Name();
  void setNull_Name();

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

  Date DEFAULT_ReleaseDate = null;

  Date getReleaseDate();
  void setReleaseDate( Date value );
  boolean getNull_ReleaseDate();
  void setNull_ReleaseDate();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  String DEFAULT_VersionState = null;

  String getVersionState();
  void setVersionState( String value );
  boolean getNull_VersionState();
  void setNull_VersionState();

  /**
   * ValidFrom and ValidTo are separate nullable Dates, and the interface itself does not require
   * ValidFrom to come before ValidTo.
   */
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

  /**
   * NumberOfFiles defaults to 0 and is a primitive int, so only getNull_NumberOfFiles separates an
   * unset count from a real count of zero.
   */
  int DEFAULT_NumberOfFiles = 0;

  int getNumberOfFiles();
  void setNumberOfFiles( int value );
  boolean getNull_NumberOfFiles();
  void setNull_NumberOfFiles();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();

}
