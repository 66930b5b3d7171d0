/*
 * Handles module document events by their action command. A module's Type is its depth in the
 * ParentModule chain, where a top-level module is 0, capped at the last index of the Module_Type
 * collection. It is set on creation and again when the parent changes on a module without a state.
 * Creation also links the current user as Employee, and validation merges the validator's result
 * with the document's own validity.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Module implements ExtendedActionListener {


  public void actionPerformed( ActionEvent e ) throws Exception {

    Document document = (Document)e.getSource();
    Application application = document.getApplication();

    if (( e.getActionCommand().equals( "AfterCreate" ) )) {

      // set the type from the depth of the module in the module tree
      int level = getLevel( document );
      int maxLevel = getMaxLevel( application );
      // getMaxLevel returns -1 for an empty Module_Type collection, which callers treat as no cap.
      // Example: 3 entries give a cap of 2, so a module at depth 4 gets Type 2.
      if( maxLevel != -1 ) {
        if( level > maxLevel ) {
          level = maxLevel;
        }
      }
      document.setValue( "Type", level );

      // set the module leader this user
      Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
      document.setValue("Employee", new DocumentLink( projectile.getUser() ) );

    } else if (( e.getActionCommand().equals( "BeforeDelete" ) )) {

    } else if( e.getActionCommand().equals( "ValidityChecking" ) ) {
      valid( document );

    }
    else if( e.getActionCommand().equals( "AcceptChange" ) ) {
      acceptChange( document );
    }
    else if( e.getActionCommand().equals( "OnChange_ParentModule" ) ) {
      // Only a module without a state is re-typed, so stored modules keep their Type when the
      // parent changes.
      if( document.getState()==0 ) {
        int level = getLevel( document );
        int maxLevel = getMaxLevel( application );
        if( maxLevel!=-1 ) {
          if( level > maxLevel ) level = maxLevel;
        }
          document.setValue( "Type", level );
      }
    }

  }


  /**
   * The highest allowed level is the collection size minus one.
   */
  private int getMaxLevel( Application application ) {
    return application.getCollectionManager().getCollection( "Module_Type" ).size()-1;
  }


  /**
   * Recurses up the ParentModule links, adding 1 per parent, with access control switched off on
   * each link. If loading a parent fails with a datastore error, that level counts as 1 and the
   * error is logged; if access is refused, it counts as 0. Example: when a grandparent cannot be
   * accessed, the parent gets 0 and the module gets 1.
   */
  private int getLevel( Document module ) {
    if( module.documentLinkValue( "ParentModule" ) != null ) {
      DocumentLink link = module.documentLinkValue( "ParentModule" );
      link.setAccessControl( false );
      try {
        Document parent = module.getApplication().getDocument( link );
        return getLevel ( parent )+ 1;
      }
      catch( DatastoreException ex ) {
        module.getApplication().log( ex );
        return 1;
      }
      catch( AccessException ex ) {
        return 0;
      }
    } else
      // no parent: this is a top level module
      return 0;
  }   // getLevel


  protected boolean valid( Document document ) {
    Application application = document.getApplication();
    Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);

    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate( document );

    acceptChange( document );

    // A non-null result from either source is stored on the document and makes valid return false.
    if( validity == null ) validity = document.getValidity();
    else validity.add( document.getValidity() );

    if( validity != null ) {
      document.setValidity( validity );
      return false;
    }

    return true;
  }


protected boolean acceptChange( Document document ) {
  DocumentValidity validity = null;

  if( validity != null ) {
    document.setValidity( validity );
    return false;
  } else {
    return true;
  }
}
}
