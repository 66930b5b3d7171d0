/*
 * Imports customers and then their contacts from two semicolon-delimited text files into the
 * Default datastore, creating Customer and Contact documents. perform loads three translation
 * tables from a customization document, then runs customerImport before contactImport, because
 * each contact finds its customer through customerKey, which matches the Skyrix id stored in a
 * customer's ContactNumber. Each line is split by getFields, and its category, country or title is
 * mapped through getTranslatedValue; a record whose value cannot be mapped is skipped. Records
 * already present are skipped too, so the same files can be imported again without creating
 * duplicates.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ImportSkyrixCustomer extends GeneralAction
{
  /**
   * Lookup tables from an imported value to the value stored in the datastore, built by
   * getTranslationTable. All three stay null until getTranslations finds the SkyrixImport
   * customization, and perform uses that null to stop early.
   */
  private Hashtable  categoryTranslation = null;
  private Hashtable  countryTranslation = null;
  private Hashtable  titleTranslation = null;

	/**
	 * Set at the start of perform; it supplies the customization document and the default currency
	 * given to every new customer.
	 */
	Projectile projectile = null;

	/**
	 * The argument is not used. Both imports run in sequence even if the customer file cannot be
	 * read, and the success message comes only from the end of contactImport.
	 */
	public void perform (Object s)
	{
    String customerFileName = "";

    String contactFileName = "";

		projectile = (Projectile)application.getData( "Projectile" );

		getTranslations();
		// Without the customization no value can be translated, so nothing is imported.
		if (categoryTranslation == null)
		{
			application.showMessage("Anpassung SkyrixImport fehlt, nichts importiert");
			return;
		}

    //Import Customers
    customerFileName = "./data/import/skyrix/enterprise.txt";
    // Must run before contactImport: a contact whose customer is not yet in the datastore is
    // skipped there.
    customerImport(customerFileName);

    //Import Contacts
    contactFileName = "./data/import/skyrix/contact.txt";
    contactImport(contactFileName);
  }

  /**
   * Creates a Contact for each line whose customer exists and whose Number is new, then adds the
   * contact to that customer's Contacts collection. The steps for one record are lookup, duplicate
   * check, create and save, and then link.
   */
  private void contactImport(String contactFileName)
  {
    BufferedReader  reader = null;
    String record = null;
    
    File          readfile = new File(contactFileName);

    // This controls whether the finally block attaches the new contact to its customer. Only the
    // title skip clears it. It is reset for every record.
    boolean       doFinally = true;
    
    try
    {
      FileReader fr = new FileReader(readfile);
      reader = new BufferedReader(fr); 
      
      while ((record=reader.readLine())!=null)
      {
        doFinally  = true;
        
        Vector fields=getFields(record,';');
        // Lines with fewer than 15 fields are passed over without a message, and fields after
        // index 14 are ignored.
        if (fields.size() < 15) continue;
        
        String id=(String)fields.elementAt(0);
        String firmID=(String)fields.elementAt(1);
        String firmName=(String)fields.elementAt(2);
        String name=(String)fields.elementAt(3);
        String vorname=(String)fields.elementAt(4);
        String vorname2=(String)fields.elementAt(5);
        String nickname=(String)fields.elementAt(6);
        String graduate=(String)fields.elementAt(7);
        String sex=(String)fields.elementAt(8);
        String url=(String)fields.elementAt(9);
        String keyword=(String)fields.elementAt(10);
        String comment=(String)fields.elementAt(11);
        String email=(String)fields.elementAt(12);
        String phone=(String)fields.elementAt(13);
        String fax=(String)fields.elementAt(14);

        //Get DocumentLink for the respective customer
        DocumentLink customerLink = new DocumentLink();
        customerLink.setServer( "." );
        customerLink.setDatastore("Default");
        customerLink.setDocumentType("Customer");
        // firmID is the customer's Skyrix id, and customerKey turns it into the datastore key.
        // That key is null when no customer was imported with this id.
        customerLink.setKey(0, customerKey(firmID), false);
        Document customer = null;
        try
        {
          customer = application.getDocument(customerLink);
          // The caption comes from the customer's Customer1 value, which customerImport fills from
          // the first address field.
          customerLink.setCaption( customer.stringValue( "Customer1" ) );
        } catch (DatastoreException ex)
        {
          application.handleException(ex);
        } catch (AccessException ex)
        {
          application.handleException(ex);
        }
        // An unknown firm, or a lookup that threw, leaves customer null, so the contact is not
        // imported.
        if (customer == null) continue;
        
        //Überprüfen, ob der Contact schon in der Datenbank vorhanden ist
        Query query = new Query();
        query.setDocumentType( "Contact" );
        query.addQueryExpression(new QueryExpression("Number", (byte) 0, new Value( id )));
        CollectionDocument result=application.performQuery( query);
        // A contact's Number holds its Skyrix id, so an id imported in an earlier run is not
        // imported again.
        if (result.getDocumentCount() > 0)
        {
          continue;
        }

        //Have DocumentLink. Now create contact
        Document newContact = null;
        boolean saved = false;
        try
        {
          // Actions are switched off on the Default datastore and on the datastore of its template
          // while the contact is built. The finally block switches both back on, and it also runs
          // after the title skip or an exception.
          application.getDatastore("Default").activateActions(false);
          application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);
          
          newContact = application.createDocument("Contact");
          newContact.setValue( "Number", new Value( id ));
          newContact.setValue( "Customer", new Value( customerLink ));
          
          String translatedTitle = getTranslatedValue(titleTranslation,graduate,"Title");
          // The title is translated before save, so on a skip save is never reached and saved
          // stays false.
          if (translatedTitle.equals("Skip this record"))
          {
            //Skip this record
            doFinally = false;
            continue; 
          } 
          newContact.setValue("Title", new Value( translatedTitle ));
          // The two first names are joined with a space, so an empty second name leaves a trailing
          // space: "Anna" and "" give "Anna ".
          newContact.setValue("ContactFirstName", new Value(vorname+" "+vorname2));
          newContact.setValue("ContactName", new Value(name) );
          newContact.setValue("Department", new Value( "" ));
          newContact.setValue("Function", new Value("") );
          newContact.setValue("PhoneNumber", new Value(phone) );
          newContact.setValue("PhonePrivate", new Value("") );
          newContact.setValue("Handy", new Value("") );
          newContact.setValue("Email", new Value(email));
          newContact.setValue("Address", new Value("") );
          newContact.setValue("PostalCode", new Value("") );
          newContact.setValue("City", new Value("") );
          newContact.setValue("Country", new Value("") );
          newContact.setValue("Note", new Value( comment ) );
          newContact.setValue( "Number", new Value( id ));
          newContact.save( true );
          saved = true;
        } catch (DataNotFoundException ex)
        {
          application.handleException(ex);
        } catch (DatastoreException ex)
        {
          application.handleException(ex);
        } catch (ApplicationException ex)
        {
          application.handleException(ex);
        } catch (Exception ex)
        {
          application.handleException(ex);
        } finally
        {
          try
          {
            application.getDatastore("Default").activateActions(true);
            application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
            // saved becomes true only when save returned normally, so a failed or skipped contact
            // is never linked to the customer.
            if (doFinally && saved) 
            {
              
              //Add contact to customer
              Collection collection = new Collection(application);
              DocumentLink newContactLink = new DocumentLink(newContact);
              collection.add(new Value(newContactLink));
              Collection contacts = customer.collectionValue("Contacts");
              if (contacts != null)
              {
                collection.add(contacts, false);
              }
              customer.setValue( "Contacts", new Value( collection ));
              // This save happens after actions were switched back on.
              customer.save(true);
            }
            
          } catch (DatastoreException ex)
          {
            application.handleException(ex);
          } catch (ApplicationException ex)
          {
            application.handleException(ex);
          }
        }
      }
      
      // Shown once after the whole contact file has been read, however many records were skipped
      // or failed.
      application.showMessage("Kunden und Ansprechpartner erfolgreich importiert");
      return;
    }
    catch (FileNotFoundException e)
    {
      //read file not found
      System.out.println("Request to open non-existant or inaccessible file "+contactFileName);
      // If the file cannot be opened, no contact is imported. A read error in the middle of the
      // file stops the loop, and contacts saved before it remain saved.
      application.handleException(e);
    }
    catch (IOException e)
    {
      System.out.println(e);
    }
    finally
    {
      // The reader is closed on every path, including after the early return on success.
      if (reader != null)
      {
        try
        {
          reader.close();
        } catch (IOException e)
        {
          System.out.println(e);
        }
      }
    }
    
  }

  /**
   * Creates a Customer for each Skyrix id not yet stored, and keeps that id in ContactNumber so
   * that customerKey and contactImport can find the customer later.
   */
  private void customerImport(String customerFileName)
  {
    BufferedReader  reader = null;
    String record = null;
    
    File          readfile = new File(customerFileName);

    try
    {
      FileReader fr = new FileReader(readfile);
      reader = new BufferedReader(fr); 
      
      while ((record=reader.readLine())!=null)
      {
        Vector fields=getFields(record,';');
        // Lines with fewer than 14 fields are skipped. Index 13 is the last field read.
        if (fields.size() < 14) continue;
        
        String id=(String)fields.elementAt(0);
        String address1=(String)fields.elementAt(1);
        String address2=(String)fields.elementAt(2);
        String address3=(String)fields.elementAt(3);
        String category=(String)fields.elementAt(4);
        String strasse=(String)fields.elementAt(5);
        String plz=(String)fields.elementAt(6);
        String ort=(String)fields.elementAt(7);
        String land=(String)fields.elementAt(8);
        String telephone=(String)fields.elementAt(9);
        String fax=(String)fields.elementAt(10);
        String owner_login=(String)fields.elementAt(11);
        String owner_id=(String)fields.elementAt(12);
        String comment=(String)fields.elementAt(13);

        //Überprüfen, ob der Kunde schon in der Datenbank vorhanden ist
        DocumentLink customerLink = new DocumentLink();
        customerLink.setServer( "." );
        customerLink.setDatastore("Default");
        customerLink.setDocumentType("Customer");
        customerLink.setKey(0, customerKey(id), false);
        Document customer = null;
        try
        {
          customer = application.getDocument(customerLink);
        } catch (DatastoreException ex)
        {
        } catch (AccessException ex)
        {
          application.handleException(ex);
        }
        // A customer that already holds this Skyrix id is left unchanged. Otherwise customer stays
        // null and the record is created.
        if (customer != null)
        {
          continue;
        }

        //Have DocumentLink. Now create customer
        try
        {
          Document newCustomer = application.createDocument("Customer");
          newCustomer.setValue("ContactNumber", new Value( id ));
          newCustomer.setValue( "Customer1", new Value( address1 ));
          newCustomer.setValue( "Customer2", new Value( address2 ));
          newCustomer.setValue( "Customer3", new Value( address3 ));
          
          // Category is translated before Country, and a skip on either ends the record before
          // save, so no customer is written. With a "$Default" mapping, the category can already
          // have been added to its collection even when the country then causes a skip.
          String translatedCategory = getTranslatedValue(categoryTranslation,category,"Category");
          if (translatedCategory.equals("Skip this record"))
          {
            //Skip this record
            continue; 
          } 
          newCustomer.setValue("Category", new Value( translatedCategory) );
          newCustomer.setValue("Reference", new Value( "") );
          newCustomer.setValue("ContactType", new Value( "") );
          newCustomer.setValue("Branch", new Value( "") );
          newCustomer.setValue("Address", new Value( strasse) );
          newCustomer.setValue("PostalCode", new Value( plz) );
          newCustomer.setValue("City", new Value( ort) );
          
          String translatedLand = getTranslatedValue(countryTranslation,land,"Country");
          if (translatedLand.equals("Skip this record"))
          {
            //Skip this record
            continue; 
          } 
          newCustomer.setValue("Country", new Value( translatedLand ));
          newCustomer.setValue("Language", new Value("") );
          newCustomer.setValue("PhoneNumber", new Value( telephone) );
          newCustomer.setValue("FaxNumber", new Value( fax) );
          newCustomer.setValue("Email", new Value( "") );
          newCustomer.setValue("WWW", new Value( "") );
          newCustomer.setValue("Employee", new Value( "") );
          newCustomer.setValue("PaymentPeriod", new Value( "") );
          // Every imported customer gets the application's default currency as a link.
          Document currencyDocument = projectile.getDefaultCurrency();
          newCustomer.setValue("Currency", new Value(new DocumentLink (currencyDocument)) );
          newCustomer.setValue("HourlyPrice", new Value( "") );
          newCustomer.setValue("Special", new Value( "") );
          newCustomer.setValue("Product", new Value( "") );
          newCustomer.setValue("Note", new Value( comment ));
          newCustomer.save( true );
        } catch (DataNotFoundException ex)
        {
          application.handleException(ex);
        } catch (DatastoreException ex)
        {
          application.handleException(ex);
        } catch (ApplicationException ex)
        {
          application.handleException(ex);
        } catch (Exception ex)
        {
          application.handleException(ex);
        }
      }
      
    }
    catch (FileNotFoundException e)
    {
      //read file not found
      System.out.println("Request to open non-existant or inaccessible file "+customerFileName);
      application.handleException(e);
    }
    catch (IOException e)
    {
      System.out.println(e);
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        } catch (IOException e)
        {
          System.out.println(e);
        }
      }
    }
    
  }
  
  /**
   * The key of the customer imported with this Skyrix id (its ContactNumber), else none: an unknown
   * id is a new customer.
   */
  private String customerKey(String skyrixId)
  {
    // Imported customers are recognised by ContactNumber, which customerImport fills with the
    // Skyrix id.
    Query query = new Query();
    query.setDocumentType( "Customer" );
    query.addQueryExpression(new QueryExpression("ContactNumber", (byte) 0, new Value( skyrixId )));
    CollectionDocument result=application.performQuery( query);
    // When several customers match, the key of the first result is used.
    return result.getDocumentCount() > 0 ? result.getDocumentLink(0).getKey(0) : null;
  }

  /**
   * Splits at each delimiter and keeps empty fields. Example: "a;;c" gives "a", "" and "c".
   */
  private Vector getFields(String record,char delimiter)
  {
    Vector fields=new Vector();
    int i=0;
    // The loop stops once it has consumed the last delimiter, and the rest after that delimiter
    // becomes the final field. Trace for "a;b;c": lastIndex is 3, so the loop adds "a" (end 1) and
    // then "b" (end 3) and stops, and substring(4) adds "c".
    int lastIndex=record.lastIndexOf(delimiter);
    int endIndex=-1;
    int startIndex=-1;
    
    // With no delimiter present, lastIndex and the first endIndex are both -1. The loop adds
    // nothing and ends, so the whole record becomes the only field.
    do
    {
      endIndex=record.indexOf(delimiter,startIndex+1);
      if ((startIndex+1 > -1) && (endIndex > -1))
      {
        String field=record.substring(startIndex+1,endIndex);
        fields.addElement(field);
      }
      startIndex=endIndex;
    } while (endIndex!=lastIndex);
    String field=record.substring(startIndex+1);
    fields.addElement(field);
    
    return fields;
  }

  /**
   * Reads the three translation collections from the SkyrixImport customization. If that document
   * is absent, all tables stay null.
   */
  private void getTranslations()
  {
    Document translationDocument=null;
    translationDocument = projectile.getCustomization( "SkyrixImport" );
    if (translationDocument != null)
    {
      Collection categoryTranslations = translationDocument.collectionValue("CategoryTranslationTable");
      categoryTranslation = getTranslationTable(categoryTranslations);
      Collection countryTranslations = translationDocument.collectionValue("CountryTranslationTable");
      countryTranslation = getTranslationTable(countryTranslations);
      Collection TitleTranslations = translationDocument.collectionValue("TitleTranslationTable");
      titleTranslation = getTranslationTable(TitleTranslations);
    }
  }

  /**
   * Each entry has the form key=value and is split at the first '='. For example, "Herr=Mr." maps
   * "Herr" to "Mr.", and a value may itself contain '='. A later entry with the same key replaces
   * the earlier one, and an entry without '=' makes substring throw.
   */
  private Hashtable getTranslationTable(Collection collection)
  {
    Hashtable translationTable = new Hashtable();

    for (int i=0; i < collection.size(); i++)
    {
      int index;
      String expression = collection.get(i).stringValue();
      index = expression.indexOf('=');
      String key = expression.substring(0,index);
      String value = expression.substring(index+1);
      translationTable.put(key,value);
    }

    return translationTable;
  }
  
  /**
   * Lookup order is the exact key, then the value of "$Default", and otherwise the text "Skip this
   * record". For {Herr=Mr., $Default=$Default}, "Herr" gives "Mr." and "Dr" gives "Dr" itself.
   * Without the "$Default" entry, "Dr" gives the skip text. Callers compare with that text, so a
   * table value equal to it also skips.
   */
  private String getTranslatedValue(Hashtable translationTable, String originalString, String collectionName)
  {
    String translatedString = (String)translationTable.get(originalString);
    if (translatedString == null)
    {
      String defaultKey = new String("$Default");
      boolean hasDefaultKey = (translationTable.containsKey(defaultKey));
      if (hasDefaultKey)
      {
        // Key is not in translation table, but fallback to "$Default" key is available
        translatedString = (String)translationTable.get(defaultKey);
        if (translatedString == null)
        {
            // Value of fallback is not set.
          translatedString=""; // set translatedString empty
        }
        else
        {
          // Value of fallback is set.
          // Check, if it is $Default and replace with the originalString and syncronizing
          // the translation-table with the collection.
          if (translatedString.equals("$Default"))
          {
            try
            {
              // Try to get the translation-collection
              CollectionManager collectionManager	= application.getCollectionManager();
              // collectionName names the application collection of allowed values behind the
              // target field: Title, Category or Country.
              Collection translationCollection 		= collectionManager.getCollection(collectionName);
              
              // An unseen value is added once, by saving the Collection document that hosts this
              // collection. Later records with the same value then find it already contained.
              if (! translationCollection.contains( new Value(originalString)))
              {
                // Add missing value in collection by saving its hosting collection-document.
                DocumentLink hostLink = new DocumentLink(".", "Collections", "Collection", new Value(collectionName));
                Document     hostDocument = application.getDocument(hostLink);
                
                translationCollection.add(new Value(originalString));
                hostDocument.save(true);
              }
            }
            catch (DatastoreException ex)
            {
              application.handleException( ex );
            }
            catch (ApplicationException ex)
            {
              application.handleException( ex );
            }
            catch (AccessException ex)
            {
              application.handleException( ex );
            }
            // The original value is passed through even when updating the collection failed,
            // because those exceptions are only handled and not rethrown.
            translatedString = originalString;
          }
        }
      }
      else
      {
        // Key is not in translation table and no fallback to "$Default" key available
        // Skip this record
        translatedString = "Skip this record";
      }
    }
    return translatedString;
  }
}
