package de.norvovex.templates.application;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

/**
 * Listener for installations with no defaults of its own. Validation only combines the generic
 * validator with the document's existing validity.
 */
public class ActionListener_Installation implements ExtendedActionListener {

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

    if( e.getActionCommand().equals("ValidityChecking") ) {

      this.valid( document );

    }
    else if( e.getActionCommand().equals("AcceptChange") ) {

      this.acceptChange( document );
    }
    else if( e.getActionCommand().equals("AfterInsert") ) {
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

    document.getApplication();
    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate( document );


    // As written, acceptChange reports nothing; it remains the place for change checks.
    this.acceptChange( document );

    // A null validator result is replaced by the document's own validity; otherwise the two are
    // merged. Any remaining finding is stored on the document and makes valid return false.
    if( validity == null )
      validity = document.getValidity();
    else
      validity.add( document.getValidity() );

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
