/*
 * Holds an in-memory copy of a module version's fields, each wrapped in a SnapshotValue, filled
 * either by single setters or all at once by copying from another ModuleVersion. A field reference
 * left null means the value was never captured or was cleared by its setNull_ method, and the
 * getters then fall back to the DEFAULT_ constants (or 0 for the file count). The has method
 * exposes that captured-or-not distinction by field name. The entity lifecycle methods do nothing:
 * nothing is stored, removed or reloaded, and the metadata getters return null or fixed flags.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.ModuleVersion;

import java.util.Date;

public class ModuleVersionSnapshot extends AbstractSnapshotEntity implements ModuleVersion {

  
  /**
   * Each field stays null until its setter runs, and its setNull_ method puts it back to null;
   * both getNull_ and has treat a null reference as absent.
   */
  private SnapshotValue id;
  private SnapshotValue moduleHead;
  private SnapshotValue name;
  private SnapshotValue versionNumber;
  private SnapshotValue versionDate;
  private SnapshotValue releaseDate;
  private SnapshotValue description;
  private SnapshotValue versionState;
  private SnapshotValue validFrom;
  private SnapshotValue validTo;
  private SnapshotValue releaseIndex;
  private SnapshotValue patch;
  private SnapshotValue rules;
  private SnapshotValue numberOfFiles;
  private SnapshotValue note;

  
  /**
   * Leaves every field null, so each getter returns its default and has reports false for every
   * name until setters are called.
   */
  public ModuleVersionSnapshot() {
  }

  
  /**
   * Copies each property of the given version through the setters, so afterwards has reports true
   * for every known field name except possibly moduleHead; a null original throws
   * NullPointerException on the first call.
   */
  public ModuleVersionSnapshot( ModuleVersion original ) {
    
    setId( original.getId() );
    
    // A DataNotFoundException while resolving the module head is swallowed, leaving moduleHead
    // null; the snapshot is still built, getNull_ModuleHead returns true and has("moduleHead")
    // returns false.
    try {
      setModuleHead( original.getModuleHead() );
    } catch ( DataNotFoundException ex ) {
    }
    
    setName( original.getName() );
    
    setVersionNumber( original.getVersionNumber() );
    
    setVersionDate( original.getVersionDate() );
    
    setReleaseDate( original.getReleaseDate() );
    
    setDescription( original.getDescription() );
    
    setVersionState( original.getVersionState() );
    
    setValidFrom( original.getValidFrom() );
    
    setValidTo( original.getValidTo() );
    
    setReleaseIndex( original.getReleaseIndex() );
    
    setPatch( original.getPatch() );
    
    setRules( original.getRules() );
    
    // getNumberOfFiles returns a primitive, so the copy always stores a concrete number and cannot
    // carry over a null count.
    setNumberOfFiles( original.getNumberOfFiles() );
    
    setNote( original.getNote() );
    
  }

  
  /**
   * Returns DEFAULT_Id when the field was never set, was cleared, or holds a SnapshotValue that
   * reports itself null; every getter below follows the same pattern.
   */
  public String getId() {
    if ( getNull_Id() ) {
      return DEFAULT_Id;
    } else {
      return id.stringValue();
    }
  }

  public void setId( String value ) {
    id = new SnapshotValue( value );
  }

  /**
   * True for an absent field as well as for a wrapped value that reports null, unlike has, which
   * checks only the reference.
   */
  public boolean getNull_Id() {
    return id == null || id.isNull();
  }

  public void setNull_Id() {
    id = null;
  }
  
  /**
   * The default branch does no lookup, so a DataNotFoundException can only come from entityValue
   * on a captured head.
   */
  public Entity getModuleHead() throws DataNotFoundException {
    if ( getNull_ModuleHead() ) {
      return DEFAULT_ModuleHead;
    } else {
      return moduleHead.entityValue();
    }
  }

  public void setModuleHead( Entity value ) {
    moduleHead = new SnapshotValue( value );
  }

  public boolean getNull_ModuleHead() {
    return moduleHead == null || moduleHead.isNull();
  }

  public void setNull_ModuleHead() {
    moduleHead = null;
  }
  
  public String getName() {
    if ( getNull_Name() ) {
      return DEFAULT_Name;
    } else {
      return name.stringValue();
    }
  }

  public void setName( String value ) {
    name = new SnapshotValue( value );
  }

  public boolean getNull_Name() {
    return name == null || name.isNull();
  }

  public void setNull_Name() {
    name = null;
  }
  
  public String getVersionNumber() {
    if ( getNull_VersionNumber() ) {
      return DEFAULT_VersionNumber;
    } else {
      return versionNumber.stringValue();
    }
  }

  public void setVersionNumber( String value ) {
    versionNumber = new SnapshotValue( value );
  }

  public boolean getNull_VersionNumber() {
    return versionNumber == null || versionNumber.isNull();
  }

  public void setNull_VersionNumber() {
    versionNumber = null;
  }
  
  public Date getVersionDate() {
    if ( getNull_VersionDate() ) {
      return DEFAULT_VersionDate;
    } else {
      return versionDate.dateValue();
    }
  }

  public void setVersionDate( Date value ) {
    versionDate = new SnapshotValue( value );
  }

  public boolean getNull_VersionDate() {
    return versionDate == null || versionDate.isNull();
  }

  public void setNull_VersionDate() {
    versionDate = null;
  }
  
  public Date getReleaseDate() {
    if ( getNull_ReleaseDate() ) {
      return DEFAULT_ReleaseDate;
    } else {
      // Unlike versionDate, validFrom and validTo, which read through dateValue, this getter reads
      // through dateTimeValue, so code treating all four dates alike must account for this
      // difference.
      return releaseDate.dateTimeValue();
    }
  }

  public void setReleaseDate( Date value ) {
    releaseDate = new SnapshotValue( value );
  }

  public boolean getNull_ReleaseDate() {
    return releaseDate == null || releaseDate.isNull();
  }

  public void setNull_ReleaseDate() {
    releaseDate = null;
  }
  
  public String getDescription() {
    if ( getNull_Description() ) {
      return DEFAULT_Description;
    } else {
      return description.stringValue();
    }
  }

  public void setDescription( String value ) {
    description = new SnapshotValue( value );
  }

  public boolean getNull_Description() {
    return description == null || description.isNull();
  }

  public void setNull_Description() {
    description = null;
  }
  
  public String getVersionState() {
    if ( getNull_VersionState() ) {
      return DEFAULT_VersionState;
    } else {
      return versionState.stringValue();
    }
  }

  public void setVersionState( String value ) {
    versionState = new SnapshotValue( value );
  }

  public boolean getNull_VersionState() {
    return versionState == null || versionState.isNull();
  }

  public void setNull_VersionState() {
    versionState = null;
  }
  
  public Date getValidFrom() {
    if ( getNull_ValidFrom() ) {
      return DEFAULT_ValidFrom;
    } else {
      return validFrom.dateValue();
    }
  }

  public void setValidFrom( Date value ) {
    validFrom = new SnapshotValue( value );
  }

  public boolean getNull_ValidFrom() {
    return validFrom == null || validFrom.isNull();
  }

  public void setNull_ValidFrom() {
    validFrom = null;
  }
  
  public Date getValidTo() {
    if ( getNull_ValidTo() ) {
      return DEFAULT_ValidTo;
    } else {
      return validTo.dateValue();
    }
  }

  public void setValidTo( Date value ) {
    validTo = new SnapshotValue( value );
  }

  public boolean getNull_ValidTo() {
    return validTo == null || validTo.isNull();
  }

  public void setNull_ValidTo() {
    validTo = null;
  }
  
  public String getReleaseIndex() {
    if ( getNull_ReleaseIndex() ) {
      return DEFAULT_ReleaseIndex;
    } else {
      return releaseIndex.stringValue();
    }
  }

  public void setReleaseIndex( String value ) {
    releaseIndex = new SnapshotValue( value );
  }

  public boolean getNull_ReleaseIndex() {
    return releaseIndex == null || releaseIndex.isNull();
  }

  public void setNull_ReleaseIndex() {
    releaseIndex = null;
  }
  
  public String getPatch() {
    if ( getNull_Patch() ) {
      return DEFAULT_Patch;
    } else {
      return patch.stringValue();
    }
  }

  public void setPatch( String value ) {
    patch = new SnapshotValue( value );
  }

  public boolean getNull_Patch() {
    return patch == null || patch.isNull();
  }

  public void setNull_Patch() {
    patch = null;
  }
  
  public String getRules() {
    if ( getNull_Rules() ) {
      return DEFAULT_Rules;
    } else {
      return rules.stringValue();
    }
  }

  public void setRules( String value ) {
    rules = new SnapshotValue( value );
  }

  public boolean getNull_Rules() {
    return rules == null || rules.isNull();
  }

  public void setNull_Rules() {
    rules = null;
  }
  
  /**
   * Returns a literal 0 instead of a DEFAULT_ constant when no count is held, so callers cannot
   * tell an absent count from a stored 0 without getNull_NumberOfFiles.
   */
  public int getNumberOfFiles() {
    if ( getNull_NumberOfFiles() ) {
      return 0;
    } else {
      return numberOfFiles.intValue();
    }
  }

  /**
   * The parameter is a primitive, so a null count cannot be passed here; only
   * setNull_NumberOfFiles clears it.
   */
  public void setNumberOfFiles( int value ) {
    numberOfFiles = new SnapshotValue( value );
  }

  public boolean getNull_NumberOfFiles() {
    return numberOfFiles == null || numberOfFiles.isNull();
  }

  public void setNull_NumberOfFiles() {
    numberOfFiles = null;
  }
  
  public String getNote() {
    if ( getNull_Note() ) {
      return DEFAULT_Note;
    } else {
      return note.stringValue();
    }
  }

  public void setNote( String value ) {
    note = new SnapshotValue( value );
  }

  public boolean getNull_Note() {
    return note == null || note.isNull();
  }

  public void setNull_Note() {
    note = null;
  }
  
  /**
   * Matches the exact lowercase field names and tests only whether the SnapshotValue reference
   * exists, so a value stored by a setter counts as present regardless of what its isNull reports.
   * Unknown names return false, and a null argument throws NullPointerException from field.equals.
   */
  public boolean has( String field ) {
    
    if ( field.equals( "id" ) ) {
      return id != null;
    } else if ( field.equals( "moduleHead" ) ) {
      return moduleHead != null;
    } else if ( field.equals( "name" ) ) {
      return name != null;
    } else if ( field.equals( "versionNumber" ) ) {
      return versionNumber != null;
    } else if ( field.equals( "versionDate" ) ) {
      return versionDate != null;
    } else if ( field.equals( "releaseDate" ) ) {
      return releaseDate != null;
    } else if ( field.equals( "description" ) ) {
      return description != null;
    } else if ( field.equals( "versionState" ) ) {
      return versionState != null;
    } else if ( field.equals( "validFrom" ) ) {
      return validFrom != null;
    } else if ( field.equals( "validTo" ) ) {
      return validTo != null;
    } else if ( field.equals( "releaseIndex" ) ) {
      return releaseIndex != null;
    } else if ( field.equals( "patch" ) ) {
      return patch != null;
    } else if ( field.equals( "rules" ) ) {
      return rules != null;
    } else if ( field.equals( "numberOfFiles" ) ) {
      return numberOfFiles != null;
    } else if ( field.equals( "note" ) ) {
      return note != null;
    } else {
      return false;
    }
  
  }
  
  /**
   * A snapshot carries no entity type, realm or validity result; these three return null, so
   * callers must check before dereferencing.
   */
  public EntityType getEntityType() {
    return null;
  }

  public EntityRealm getRealm() {
    return null;
  }

  public DocumentValidity checkValid() {
    return null;
  }

  /**
   * The persistence calls are empty and throw nothing, so changes to a snapshot live only in this
   * object.
   */
  public void save() throws ApplicationException, DatastoreException {
    
  }

  public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
    
  }

  public void remove() throws ApplicationException, DatastoreException {
    
  }

  /**
   * Fixed permissions: removal is reported as disallowed while updates and reads are reported as
   * allowed, independent of access rights, which are never stored.
   */
  public boolean getRemoveAllowed() {
    return false;
  }

  public boolean getUpdateAllowed() {
    return true;
  }

  public String getCaption( boolean includeType ) {
    return null;
  }

  public void reload() throws DatastoreException {
    
  }

  /**
   * Returns false for every argument, including this same instance; as an overload taking Entity
   * it does not replace Object.equals(Object).
   */
  public boolean equals( Entity entity ) {
    return false;
  }

  /**
   * Reports false, consistent with save doing nothing.
   */
  public boolean isPersistent() {
    return false;
  }

  public boolean getReadAllowed() {
    return true;
  }
  
  /**
   * No view is built for a snapshot; callers receive null.
   */
  public View createView( Application application ) {
    return null;
  }
  
  public IndividualAccessRights getIndividualAccessRights() {
    return null;
  }

  /**
   * Ignores the argument, so getIndividualAccessRights keeps returning null and rightsHaveChanged
   * stays false.
   */
  public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
    
  }

  public boolean rightsHaveChanged() {
    return false;
  }

  
}
