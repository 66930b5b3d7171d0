package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * This class is here to catch the Action events from an Address document instance.
 * You can add additional methods to the class and call them in the
 * actionPerformed() method.
 */
public class ActionListener_Address
  implements ExtendedActionListener
{

  /**
   * Implementation of ActionListener interface. This method is called when the
   * action event occurs on the object it is registered with. This method selects
   * the appropriate method to call.
   */
  public void actionPerformed( ActionEvent e )
    throws Exception
  {
    Document document = (Document)e.getSource();

    // AfterCreate
    if( e.getActionCommand().equals( "AfterCreate" ) )
    {
	Application app = document.getApplication();
        Projectile projectile = (Projectile)app.getData( "Projectile" );
        // country
        Document config = projectile.getConfig();
        // AfterCreate presets Country from the Projectile config. A null value leaves the field
        // unset.
        Value country = config.getValue("Country");
        if (country != null)
        {
            document.setValue("Country",country);
        }
    } else
      if( e.getActionCommand().equals( "ValidityChecking" ) )
    {
      valid( document );
    } else
      if( e.getActionCommand().equals( "AcceptChange" ) )
    {
      acceptChange( document );
    }
  }

  //************************************************************************
  //
  //                           Local methods
  //
  //************************************************************************

  protected boolean valid(Document document)
  {
    // delegate to automatic validity check
    DocumentValidator validator = new DocumentValidator();
    // The validator result and the document's own validity are merged; either one may be null.
    DocumentValidity validity = validator.validate(document);

    // accept the changes before making your checks:
    acceptChange(document);

    if( validity == null )
        validity = document.getValidity();
    else
      validity.add( document.getValidity() );

    // only one 'address for accounting' for each customer allowed
    Application app = document.getApplication();
    Projectile projectile = (Projectile)app.getData( "Projectile" );
    Document config = projectile.getCustomization( "Projectile" );
    // The check applies only when OnlyOneAccountingAddress is true and AddressType is
    // Fakturaanschrift. The isNull test runs before stringValue is compared.
    if( config != null &&
        config.hasValue( "OnlyOneAccountingAddress" ) &&
        config.booleanValue( "OnlyOneAccountingAddress" ) == true &&
        document.getValue( "AddressType" ).isNull() == false &&
        document.stringValue( "AddressType" ).equals( "Fakturaanschrift" ) )
    {
        // Counts Address documents of the same Customer with type Fakturaanschrift, also filtered
        // on this document's own Address key. Access control is off so hidden addresses count too.
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "Address" );
        query.addQueryExpression( new QueryExpression( "Customer",
                                                       (byte) 0,
                                                       document.getValue( "Customer" ) ) );
        query.addQueryExpression( new QueryExpression( "AddressType",
                                                       (byte) 0,
                                                       new Value( "Fakturaanschrift" ) ) );
        query.addQueryExpression( new QueryExpression( "Address",
                                                       (byte) 1,
                                                       document.getValue( "Address" ) ) );

        CollectionDocument result = app.performQuery( query );
        if( result.getDocumentCount() > 0 )
        {
            // The message goes through getCaption under "Error".
            String message = app.getCaption( "Error",
                "Only one document of this type is allowed for one customer" );
            if( validity == null )
                validity = new DocumentValidity( app, (byte) 2, null );

            validity.invalidateField( "AddressType", (byte) 2,
                                      message );
        }
    }

    // Any validity makes the method return false.
    if( validity != null )
    {
        document.setValidity( validity );
        return false;
    } else
        return true;
  }

  /**
   * Normalizes the format of the input data. It does the same for all documents
   * containing validity errors. normalization is typically done when the user
   * is trying to leave the field with normalize-on-exit or when the user tries
   * to accept all changes. This is a handwritten method that you can customize.
   * @return returns true if the object is valid
   */
  protected boolean acceptChange( Document document )
  {
    // Nothing is normalized yet, so the method returns true.
    DocumentValidity validity = null;

    // normalize data format here:

    if( validity != null )
    {
      document.setValidity( validity );
      return false;
    } else
      return true;
  }
}
