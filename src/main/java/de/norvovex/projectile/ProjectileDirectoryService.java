/*
 * Maps loosely typed entities to datastore documents through the private resolve method, and
 * answers directory questions on top of that. The entities can be documents, employee wrappers,
 * Value objects, name strings, Employee entities, document links or users. isManager,
 * getPropertyNames and getProperty all resolve first and return null when nothing matches. User
 * lookups go through the AccessManager by employee key, and group membership comes from querying
 * employees whose DefaultRole links to the group. Addressbooks are fetched lazily from application
 * components and cached until reload clears them; every public method synchronizes on the
 * instance.
 */
package de.norvovex.projectile;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.Group;
import com.infodesire.v20.access.User;
import com.infodesire.v20.access.persistence.RoleLink;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.SeparateApplicationAdapter;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.mail.mail2.Addressbook;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.mail.ContactAddressbook;
import de.norvovex.mail.CustomerAddressbook;
import de.norvovex.mail.EmployeeExternalAddressbook;
import de.norvovex.mail.EmployeeInternalAddressbook;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel2.entities.Employee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves Employee, Customer and Contact entities to documents and answers user, property, group
 * and addressbook lookups for them. All public methods are synchronized.
 */
public class ProjectileDirectoryService implements DirectoryService {

	private AccessManager accessManager;

	/**
	 * Property names offered per document type; getPropertyNames reads it and can add entries for
	 * types not yet listed, so it can grow at runtime.
	 */
	private static Map<String, String[]> availableProperties;

	/**
	 * Public and mutable, so types added here elsewhere widen what mayReceiveExternalMail accepts.
	 */
	public static Set<String> mayReceiveExternalMail;



	static {
		availableProperties = new HashMap<String, String[]>();
		availableProperties.put( "Employee", new String[] {"DisplayName", "Email"} );
		availableProperties.put( "Customer", new String[] {"DisplayName", "Email"} );
		availableProperties.put( "Contact", new String[] {"DisplayName", "Email"} );

		mayReceiveExternalMail = new HashSet<String>();
		mayReceiveExternalMail.add( "Employee" );
		mayReceiveExternalMail.add( "Customer" );
		mayReceiveExternalMail.add( "Contact" );
	}



	/**
	 * Claims an entity only when it resolves to an Employee, Customer or Contact document;
	 * returning this means this service answers for it, null means it does not.
	 */
	@Override
	public synchronized DirectoryService isManager( String clientId, Object entity ) {
		Document document = resolve( clientId, entity );
		if(document == null) return null;
		String type = document.getType();
		if(type.equals("Employee") || type.equals("Customer") || type.equals("Contact"))
			return this;
		else
			return null;
	}



	private SeparateApplicationAdapter applicationAdapter;



	public ProjectileDirectoryService( SeparateApplicationAdapter applicationAdapter, AccessManager accessManager ) {
		this.applicationAdapter = applicationAdapter;
		this.accessManager = accessManager;
	}



	// from mapping to user
	public synchronized User getUser( String clientId, Object userObject ) {
		// Employee links skip loading the document: the link's first key is used directly as the
		// user name, the reverse of how remapUser builds links from user names.
		if(userObject != null && userObject instanceof DocumentLink && ((DocumentLink)userObject).getType().equals("Employee")) {
			return accessManager.getUserByName( clientId, ((DocumentLink)userObject).getKey(0));
		}

		Document employee = resolve( clientId, userObject );
		if(employee == null) return null;
		if(!employee.getType().equals( "Employee" ))
			return null;

		// For other inputs the resolved document's Employee field supplies the user name; anything
		// that does not resolve to an Employee gives null.
		return accessManager.getUserByName( clientId, employee.stringValue( "Employee"));
	}



	// for mapping to document
	public synchronized Document remapUser( User user ) {
		// The Employee key is the user's name in the application's default datastore, e.g. user
		// "abc" maps to the Employee with key "abc".
		DocumentLink link2Employee = new DocumentLink(
				applicationAdapter.getApplication().getDefaultDatastore().getName(), 
				"Employee",
				Value.create( user.getName()));
		link2Employee.setAccessControl( false );
		Document employee = null;
		try {
			// A missing Employee document is not treated as an error: DataNotFoundException is
			// swallowed and null returned, while other exceptions are logged and also give null.
			employee = applicationAdapter.getApplication().getDocument( user.getClientId(), link2Employee, false);
		} catch( DataNotFoundException ex ) {

		} catch( Exception ex ) {
			applicationAdapter.getApplication().log( ex );
		}

		return employee;
	}



	@Override
	public synchronized String[] getPropertyNames( String clientId, Object entity ) {
		Document document = resolve( clientId, entity );
		if(document == null) return null;
		String type = document.getType();

		// Types already in the static map return the stored array itself, so callers share that
		// array.
		String[] names = availableProperties.get( type);
		if(names == null) {
			if(type.equals("Employee")) {
				String[] n = {"DisplayName", "Email"};
				names = n;
			} else if(type.equals("Customer")) {
				String[] n = {"DisplayName", "Email"};
				names = n;
			} else if(type.equals("Contact")) {
				String[] n = {"DisplayName", "Email"};
				names = n;
			}

			// Stores the result for the type; for a type outside the three known ones names stays
			// null, so null is stored and returned.
			availableProperties.put( type, names);
		}

		return names;
	}



	@SuppressWarnings("unused")
	@Override
	public synchronized String getProperty( String clientId, Object entity, String name ) {
		Document document = resolve( clientId, entity );
		if(document == null) return null;
		// DisplayName works for any resolved document type and goes through getCaption; only Email
		// depends on the type.
		if(name.equals("DisplayName")) {
			return applicationAdapter.getApplication().getCaption( document.getDisplayName( false));
		}
		String type = document.getType();

		if(type.equals("Employee")) {
			if(name.equals( "Email"))
				return document.stringValue( "Email");
		} else if(type.equals("Customer")) {
			if(name.equals( "Email"))
				return document.stringValue( "Email");
		} else if(type.equals("Contact")) {
			if(name.equals( "Email"))
				return document.stringValue( "Email");
		}

		// Unknown property names, and Email on any other type, give null.
		return null;
	}



	/**
	 * Map various types to document.
	 */
	private Document resolve( String clientId, Object entity ) {
		// Inputs are tried in a fixed order: ready documents, Value unwrapping, free-text name
		// search, Employee entities, document links, then users; anything else yields null.
		if(entity instanceof Document) {
			return (Document)entity;
		}
		if(entity instanceof EmployeeDocument)
			return ((EmployeeDocument)entity).getDocument();

		// A string Value becomes search text, while a link Value is unwrapped into entity so the
		// DocumentLink branch below loads it.
		String searchQuery = null;
		if(entity instanceof Value) {
			// type 0: string value, type 8: document link value
			if(((Value)entity).getType() == 0)
				searchQuery = ((Value)entity).stringValue();
			else if(((Value)entity).getType() == 8)
				entity = ((Value)entity).documentLinkValue();
		}

		if(entity instanceof String) {
			searchQuery = (String)entity;
		}
		if(searchQuery != null) {
			searchQuery = searchQuery.trim();

			// search by name

			Query q = new Query();
			q.setDocumentType("Employee");
			// The trimmed text is matched against either Name or FirstName with the like operator,
			// limited to the given client.
			q.add(Query.or( Query.exp("Name", "like", new Value( searchQuery)), Query.exp("FirstName", "like", new Value( searchQuery))));
			q.setClientId( clientId);
			CollectionDocument coll = applicationAdapter.getApplication().getDefaultDatastore().query(q);
			// Only an unambiguous hit counts: with zero matches, or two or more, the entity is
			// treated as unknown and null is returned.
			if(coll.getDocumentCount() == 0 || coll.getDocumentCount() > 1) {
				return null;
			}
			return coll.getDocument(0);
		}

		// An Employee entity becomes a link to the Default datastore keyed by its id, and the link
		// branch below then loads it.
		if(entity instanceof Employee)
			entity = new DocumentLink("Default", "Employee", new Value(((Employee)entity).getId()));
		if(entity instanceof DocumentLink) {
			// The link is copied before access control is switched off, so the caller's own link
			// object keeps its setting.
			DocumentLink documentLink = new DocumentLink((DocumentLink)entity);
			documentLink.setAccessControl( false);
			try {
				// Any failure while loading is logged and turned into null.
				return applicationAdapter.getApplication().getDocument( clientId, documentLink, false);
			} catch(Exception ex) {
				applicationAdapter.getApplication().log( ex);
			}
			return null;
		}

		// Users are resolved by name through remapUser.
		if(entity instanceof User)
			return remapUser( (User) entity );

		return null;
	}



	@Override
	public synchronized User[] getMembersOfGeneralGroup( String clientId, String groupName ) {
		// An unknown group yields an empty array rather than null.
		Group group = accessManager.getGroupByName( clientId, groupName );
		if(group == null)
			return new User[0];

		RoleLink roleLink = new RoleLink( group );
		// Members are the employees whose DefaultRole field links to the group's role, queried on
		// the Default datastore for the given client.
		Query q = Query.create( false, "Employee" );
		q.add( Query.exp( "DefaultRole", "=", new Value( roleLink.getDocumentLink() ) ) );
		q.setClientId( clientId );
		CollectionDocument employees = applicationAdapter.getApplication().perform( q, "Default" );

		List<User> users = new ArrayList<>();
		for(int i = 0; i < employees.getDocumentCount(); i++) {
			// Each hit is mapped through getUser, and employees for whom no user is found are left
			// out.
			User user = getUser( clientId, employees.getDocumentLink( i));
			if(user != null)
				users.add( user );
		}

		return users.toArray( new User[users.size()] );
	}



	@Override
	public synchronized void reload() {
		// Clearing both caches makes the next getAddressbooks or getPrimaryAddressbook call fetch
		// the components again.
		addressBooks = null;
		primaryAddressbook = null;
	}



	@Override
	public synchronized boolean mayReceiveInternalMail(String type) {
		// Only the Employee type may receive internal mail.
		return StringUtils.equal( "Employee", type, true, true, false );
	}



	@Override
	public synchronized boolean mayReceiveExternalMail(String type) {
		return mayReceiveExternalMail.contains( type );
	}



	/**
	 * Addressbooks keyed by their own names, built on the first getAddressbooks call; null means
	 * not built yet.
	 */
	private Map<String, Addressbook> addressBooks;

	private Addressbook primaryAddressbook;



	@Override
	public synchronized Map<String, Addressbook> getAddressbooks() {
		if(addressBooks == null) {
			addressBooks = new HashMap<String, Addressbook>();
			Application application = applicationAdapter.getApplication();

			// The internal employee book comes through getPrimaryAddressbook, so both caches hold
			// the same instance.
			Addressbook addressbook = getPrimaryAddressbook();
			// Keys are each book's getName, so a later book with the same name would replace an
			// earlier one.
			addressBooks.put( addressbook.getName(), addressbook);

			addressbook = (EmployeeExternalAddressbook)application.getComponentOfType( EmployeeExternalAddressbook.class);
			addressBooks.put( addressbook.getName(), addressbook);

			addressbook = (CustomerAddressbook)application.getComponentOfType( CustomerAddressbook.class);
			addressBooks.put( addressbook.getName(), addressbook);

			addressbook = (ContactAddressbook)application.getComponentOfType( ContactAddressbook.class);
			addressBooks.put( addressbook.getName(), addressbook);
		}

		return addressBooks;
	}



	@Override
	public synchronized Addressbook getPrimaryAddressbook() {
		if(primaryAddressbook == null) {
			primaryAddressbook = (Addressbook)applicationAdapter.getApplication().getComponentOfType( EmployeeInternalAddressbook.class);
		}

		return primaryAddressbook;
	}



	/**
	 * In processes, a recipient may be set to a "group", which stands for an internal group,
	 * and the process engine needs to know the proper translation to a human readable text.
	 */
	@Override
	public synchronized LocalizedString getWorkflowGroupName( String clientId, String workflowGroupId ) {
		if(workflowGroupId != null && workflowGroupId.length() > 0) {
			// The first character, in either case, picks the target type and the rest is the key:
			// "P42" gives Project "42", "u7" Unit "7", and "g3" Group "3" in the Rights datastore.
			char sign = Character.toLowerCase( workflowGroupId.charAt( 0 ) );
			DocumentLink link = null;
			if(sign == 'p')
				link = new DocumentLink( "Default", "Project", new Value( workflowGroupId.substring( 1 ) ) );
			else if(sign == 'u')
				link = new DocumentLink( "Default", "Unit", new Value( workflowGroupId.substring( 1 ) ) );
			else if(sign == 'g')
				link = new DocumentLink( "Rights", "Group", new Value( workflowGroupId.substring( 1 ) ) );

			if(link != null) {
				link.setAccessControl( false );
				return new LocalizedString( null, applicationAdapter.getApplication().getCaption( clientId, link, true ) );
			}
		}

		// A null or empty id, or one with any other prefix, falls back to a generic "Group $0"
		// text with the id as its argument.
		return new LocalizedString( "System", "Group $0", workflowGroupId );
	}

}
