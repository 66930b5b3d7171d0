package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Listener for holidays. It fills defaults from the configuration and warns when working times in
 * the holiday period use presences not allowed on free days.
 */
public class ActionListener_Holyday implements ExtendedActionListener {

/*
  * -----------------------------------------------------------------------
  * Application Events
  * -----------------------------------------------------------------------
  */


  /**
  * The method <code>actionPerformed</code> handles the application events of the document.
  * @param  e an <code>ActionEvent</code> object containing information about the triggered event
  * @exception Exception if an error occurs
  */
  public void actionPerformed(ActionEvent e) throws Exception {

    Document document = (Document) e.getSource();

    if( e.getActionCommand().equals("AfterCreate") ) {

      Application application = document.getApplication();
      Projectile projectile = (Projectile) application.getData( "Projectile" );

      Document config = projectile.getConfig();

	  Value branch = config.getValue( "Filiale" );
      if( branch != null ) {
        document.setValue( "Filiale", branch );
      }
      // New holidays start as full days when the type has the field.
      if( document.hasValue("HalfDay") ) {
        document.setValue("HalfDay", new Value( false ) );
      }
    }
    else if( e.getActionCommand().equals("ValidityChecking") ) {

      this.valid( document );

    }
    else if( e.getActionCommand().equals("AcceptChange") ) {

      this.acceptChange( document );
    }
    else if( e.getActionCommand().equals("AfterInsert") ) {
    }
    else if( e.getActionCommand().equals("BeforeInsert") ) {

      Application application = document.getApplication();

      // alle Arbeitszeiten im Urlaubszeitraum heraussuchen
      Query q = new Query();
      // Access control is off so working times of all users are found, not only those visible to
      // the current user.
      q.setAccessControl( false );
      q.setDocumentType( "WorkingTime" );
      q.addQueryExpression( new QueryExpression("Date", (byte) 5, document.getValue("DateBegin")));
      // A holiday without DateEnd is checked as the single day DateBegin.
      if ( document.getValue("DateEnd").isNull() )
        q.addQueryExpression( new QueryExpression("Date", (byte) 3, document.getValue("DateBegin")));
      else
        q.addQueryExpression( new QueryExpression("Date", (byte) 3, document.getValue("DateEnd")));

      // nur die an freien Tagen nicht erlaubten Anwesenheiten
      Collection disallowedPresences = application.getCollectionManager().getCollection( "PresenceNotOnFreeDays" );

      // With no disallowed presences configured nothing can conflict, so the query is skipped. A
      // single presence takes one expression; several are combined into one expression holding one
      // condition per presence.
      if( disallowedPresences.size() == 0 )
        return;
      else if( disallowedPresences.size() == 1 ) {
        q.addQueryExpression( new QueryExpression("Presence", (byte) 0, disallowedPresences.get(0)) );
      }
      else {

        QueryExpression[] expressions = new QueryExpression[disallowedPresences.size()];
        for( int i = 0; i < disallowedPresences.size(); i++ ) {
          expressions[i] = new QueryExpression("Presence", (byte) 0, disallowedPresences.get(i));
        }
        q.addQueryExpression( new QueryExpression(false, expressions) );
      }

      // ist doch was dabei?
      CollectionDocument allPresences = application.performQuery( q );
      // This is only a warning: no exception is thrown, so the insert goes ahead. Without a
      // current view, nothing is shown.
      if( allPresences.getDocumentCount() != 0 ) {

        View view = application.getCurrentView();
        if( view != null )
          view.showDialog( new ViewDialog( (byte) 1, application.getCaption("Error", "There are presences during the Holiday which are not allowed on free days"), null ) );
      }
    
    }
    else if( e.getActionCommand().equals("BeforeDelete") ) {

    }
  }

  /*
  * -----------------------------------------------------------------------
  * validation methods
  * -----------------------------------------------------------------------
  */


  /**
  * The method <code>valid</code> performs all validation tasks needed. If you
  * add a validation method, do not do this here, but write a method to handle
  * this extra validation task and call he method from this method.
  * @return true if the document is valid
  * @param  document a <code>Document</code> object which has to be validated
  */
  protected boolean valid( Document document ) {

    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate( document );

    Application application = document.getApplication();


    this.acceptChange( document );

    if( validity == null )
      validity = document.getValidity();
    else
      validity.add( document.getValidity() );

    // Both dates are built before the null check below; the order test uses them only when DateEnd
    // has a value.
    DateTime begin = new DateTime( document.getValue( "DateBegin" ).dateValue() );
	DateTime end = new DateTime( document.getValue( "DateEnd" ).dateValue() );

    String endString = document.getValue( "DateEnd" ).stringValue();

    if ( endString != null ) {
      // The order check runs only when no other finding exists, so a wrong order is reported only
      // when everything else passed. For example, a begin on the 10th and an end on the 8th
      // invalidate DateEnd.
      if ( ( begin.compare( end ) > 0 ) && ( validity == null ) ) {
      	validity = new DocumentValidity( application, (byte) 2, null );
      	validity.invalidateField( "DateEnd", (byte) 2,  "Wrong order of begin and end of holiday" );

      }
    }

    if( validity != null ) {
      document.setValidity( validity );
      return false;
    }
    else {
      return true;
    }

  }

  /**
  * The method <code>acceptChange</code> is the hook for checks on accepted
  * changes; it currently reports no problems.
  * @return true if the change can be accepted.
  * @param  document a <code>Document</code> object which has to be validated
  */
  protected boolean acceptChange( Document document ) {

    // Always null here, so the method returns true. A check added above the test would set it and
    // block the change.
    DocumentValidity validity = null;


    if( validity != null ) {
      document.setValidity( validity );
      return false;
    }
    else {
      return true;
    }

  }


}
