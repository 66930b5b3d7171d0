/*
 * Answers directory questions for Employee, Customer and Contact documents by first turning any
 * supported entity into a datastore Document through resolve. isManager, getUser, getPropertyNames
 * and getProperty all start from resolve and return null when it yields nothing. remapUser works
 * in the other direction, from a User name to an Employee document. Each of the three types offers
 * DisplayName and Email, and the addressbook is created on first request and reused afterwards.
 */
package de.norvovex.projectile;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.Addressbook;
import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.components.SeparateApplicationAdapter;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.QueryIf;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.document.EmployeeDocument;

import java.util.Hashtable;

/**
 * Directory Service für das Projectile
 */
public class ProjectileDirectoryService implements DirectoryService
{
    private AccessManager accessManager;
    /**
     * Per-type cache of property names, filled by getPropertyNames; only the three known types are
     * ever stored.
     */
    private Hashtable availableProperties = new Hashtable();
    private ProjectileAddressbook addressbook;
    private SeparateApplicationAdapter applicationAdapter;

    
    /**
     * Returns this service for the three handled types, and null for anything else, including
     * entities that resolve cannot turn into a document.
     */
    public DirectoryService isManager(Object entity)
    { Document document = resolve(entity);
        if (document == null) 
            return null;
        
        String type = document.getType();
        if (!type.equals("Employee") &&
            !type.equals("Customer") &&
            !type.equals("Contact"))
            return null;
        return this;
    }
    
    public ProjectileDirectoryService(
        SeparateApplicationAdapter applicationAdapter,
        AccessManager accessManager)
    {
        this.applicationAdapter = applicationAdapter;
        this.accessManager = accessManager;
    }
    
    /**
     * Only Employee documents map to a user; their Employee field holds the user name passed to
     * the access manager.
     */
    public User getUser(Object userObject)
    { Document employee = resolve(userObject);
        if (employee == null) 
            return null;
        if (!employee.getType().equals("Employee")) 
            return null;
        
        try {
            // The user name is read from the Employee field. A DatastoreException is logged and
            // yields null.
            return accessManager.getUserByName(employee.stringValue("Employee"));
        }
        catch(DatastoreException ex)
        { applicationAdapter.getApplication().log(ex);
        }
        
        return null;
    }
    
    
    /**
     * Looks up the Employee document keyed by the user's name in the default datastore, with
     * access control turned off on the link. A missing document gives null without logging; any
     * other exception is logged and also gives null.
     */
    public Object remapUser(User user)
    { DocumentLink link2Employee =
        new DocumentLink("." , applicationAdapter.getApplication().getDefaultDatastore().getName(), "Employee", Value.create(user.getName()));
      link2Employee.setAccessControl(false);
      
      Document employee = null;
      try
      { employee = applicationAdapter.getApplication().getDocument(link2Employee);
      }
      catch(DataNotFoundException ex)
      {}
      catch(Exception ex)
      { applicationAdapter.getApplication().log(ex); 
      }
      return employee;
    }
    
    /**
     * Types other than the three give null and are not cached, so each such call checks the type
     * again. For the known types, the cached array instance itself is returned.
     */
    public String[] getPropertyNames(Object entity)
    { Document document = resolve(entity);
        if (document == null) 
            return null;
        
        String type = document.getType();
        String[] names = (String[])availableProperties.get(type);
        if (names == null)
        {
            if (type.equals("Employee"))
            {
                String[] n = {"DisplayName", "Email"};
                names = n;
            }
            else
            if (type.equals("Customer"))
            {
                String[] n = {"DisplayName", "Email"};
                names = n;
            }
            else
            if (type.equals("Contact"))
            {
                String[] n = {"DisplayName", "Email"};
                names = n;
            }
            if (names != null)
                availableProperties.put(type,names);
        }
        
        return names;
    }
    
    /**
     * DisplayName works for any resolved document and goes through the application's caption
     * lookup. Email is read only for the three known types, and every other property name gives
     * null.
     */
    public String getProperty(Object entity, String name)
    { Document document = resolve(entity);
        if (document == null) 
            return null;
        
        if (name.equals("DisplayName"))
            return applicationAdapter.getApplication().getCaption(document.getDisplayName(false));
        
        String type = document.getType();
        if (type.equals("Employee"))
        {
            if (name.equals("Email"))
                return document.stringValue("Email");
        }
        else 
        if (type.equals("Customer"))
        {
            if (name.equals("Email"))
                return document.stringValue("Email");
        }
        else
        if (type.equals("Contact"))
        {
            if (name.equals("Email"))
                return document.stringValue("Email");
        }
        return null;
    }



    /**
     * The order of checks matters. A Value of type 8 is replaced by its document link and then
     * falls through to the DocumentLink branch, while a Value of type 0 or a String becomes a
     * search text. Any other kind of entity gives null.
     */
    private Document resolve(Object entity)
    {
        if (entity instanceof Document)
            return (Document)entity;
            
        if (entity instanceof EmployeeDocument)
            return ((EmployeeDocument)entity).getDocument();
        
        String searchQuery = null;
            
        if (entity instanceof Value)
        {
            // type 0: string value, type 8: document link
            if (((Value)entity).getType() == 0)
                searchQuery = ((Value)entity).stringValue();
            else if (((Value)entity).getType() == 8)
                entity = ((Value)entity).documentLinkValue();
        }
            
        if (entity instanceof String)
        {
            searchQuery = (String)entity;
        }
        
        if ( searchQuery != null )
        { 
            // The trimmed text is matched against both Name and FirstName of Employee documents,
            // combined in one expression. Only exactly one hit counts, so a text that matches no
            // employee, or two of them, gives null.
            searchQuery = searchQuery.trim();
            QueryIf q = new Query();
            q.setDocumentType("Employee");
            QueryExpression	ln = new QueryExpression( "Name", (byte) 8, searchQuery );
            QueryExpression	fn = new QueryExpression( "FirstName", (byte) 8, searchQuery );
            q.add(new QueryExpression(false, ln, fn));
            CollectionDocument coll = applicationAdapter.getApplication().getDefaultDatastore().query(q);
            if (coll.getDocumentCount() == 0 || coll.getDocumentCount() > 1)
                return null;
            return coll.getDocument(0);
        }
        
        if (entity instanceof DocumentLink)
        {
            // Access control is switched off on a new link built from the given one, not on the
            // caller's object. Any failure to load the document is logged and gives null.
            DocumentLink documentLink = new DocumentLink( (DocumentLink)entity );
            documentLink.setAccessControl( false );
            try
            {
                return applicationAdapter.getApplication().getDocument(documentLink);
            }
            catch(Exception ex)
            {
                applicationAdapter.getApplication().log(ex);
                return null;
            }
        }
        
        // A User is mapped back through remapUser, which gives its Employee document or null.
        if (entity instanceof User)
            return (Document)remapUser((User)entity);
        return null;
    }



    /**
     * Created on the first call with the adapter's current application, then reused on later
     * calls.
     */
    public Addressbook getAddressbook()
    {
        if ( addressbook == null )
            addressbook = new ProjectileAddressbook(applicationAdapter.getApplication());
        return addressbook;
    }

}
