/*
 * Builds the state behind a ticket list view: ticket filters fed from the view's document, a
 * module tree navigator, the list of displayed tickets and counts over that list.
 * FilterManager.setFilters copies the view values into the filters. TicketListManager.reload then
 * runs each filter's query part against the default datastore, narrows the result to the selected
 * module subtree and runs each filter's collection part. TicketStatisticsManager.buildStatistics
 * counts over the tickets that reload produced, so it must run after reload. The module cache must
 * be loaded through loadCache or lazyInit before upward navigation or a module-based reload reads
 * the full module list.
 */
package de.norvovex.modules.productManagement;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.QueryIf;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The four managers are non-static inner classes, so they share this builder's application,
 * datastore and error log directly.
 */
public class ViewTicketsViewBuilder
{

	private Application         application;
	private Datastore           datastore;

	/**
	 * Set once the module cache has been loaded, so repeated lazyInit calls query the datastore
	 * only the first time.
	 */
	private boolean cacheLoaded = false;
	
	/**
	 * Replaced by each setFilters call, so getErrors reports only the messages from the latest set
	 * of filter values.
	 */
	private Log errorLog = new Log();


	public FilterManager         filters;
	public ModuleNavigator       moduleNavigator = null;
	public TicketStatisticsManager ticketStatistics;
	public TicketListManager     ticketListManager;


	public ViewTicketsViewBuilder( Application application ) {
		this.application = application;
		application.getModule( "ProductManagement" );
		// The FilterManager constructor reads the Ticket template through application, which is
		// stored just above.
		this.filters = new FilterManager();
		this.datastore = application.getDefaultDatastore();
		this.ticketListManager = new TicketListManager();
		// The datastore must be assigned before this line, because the ModuleNavigator constructor
		// immediately queries it for the unassigned module list.
		this.moduleNavigator = new ModuleNavigator();
		this.ticketStatistics = new TicketStatisticsManager();
	}



	public void lazyInit() {
		loadCache( false );
	}



	/**
	 * With force false the cache is loaded at most once; with force true allModules and the
	 * unassigned list are reloaded even if already present.
	 */
	public void loadCache( boolean force ) {
		if ( force == false && cacheLoaded == true )
			return;

		moduleNavigator.reloadCache();
		cacheLoaded = true;
	}



	/**
	 * Clearing the selected module along with setting the flag makes reload and the display take
	 * the unassigned branch rather than a module subtree.
	 */
	public void setUnassignedTickets() {
		moduleNavigator.selectedModule = null;
		moduleNavigator.viewNonassignedTickets = true;
	}



	/**
	 * Picks one of three captions in order: the unassigned flag wins over any module, then no
	 * selected module gives the "Wood level" caption, otherwise the selected module is linked and
	 * shown.
	 */
	public void setModuleOnDisplayDescription( ViewTicketsView view ) {
		if ( moduleNavigator.viewNonassignedTickets ) {
			((LabelComponent)view.get( "SelectedModule" )).setCaption( new LocalizedString( "ViewTicket", "Unassigned tickets" ).toString( application ) );
			view.get( "ModuleLink" ).setVisible( false );
		}
		else if ( moduleNavigator.selectedModule == null ) {
			((LabelComponent)view.get( "SelectedModule" )).setCaption( new LocalizedString( "ViewTicket", "Wood level" ).toString( application ) );
			view.get( "ModuleLink" ).setVisible( false );
		}
		else {
			((LabelComponent)view.get( "SelectedModule" )).setCaption( new LocalizedString( "ViewTicket", "Selected module:" ).toString( application ) );
			// The link is written into the view document before the field is made visible, so the
			// shown link points at the current module.
			view.getDocument().setValue( "ModuleLink", moduleNavigator.selectedModule.createDocumentLink() );
			view.get( "ModuleLink" ).setVisible( true );
		}
	}



	public Log getErrors() {
		return errorLog;
	}


	/**
	 * Maps each filter's id, which is its class name, to the filter instance; get(Class) relies on
	 * that same key.
	 */
	public class FilterManager extends HashMap<String, TicketFilter>
	{
		private static final long serialVersionUID = 1L;

		public FilterManager() {
			add( new EmployeeFilter() );
			add( new FixedVersionFilter() );
			add( new FreetextFilter() );
			add( new SeverityFilter() );
			add( new StatusFilter() );
			add( new TypeFilter() );
			add( new DateSpanFilter() );
			add( new CustomersFilter() );

			// This filter exists only when the Ticket template has an IsStandardFeature value, so
			// get(StandardVersionFilter.class) can return null.
			if ( application.getTemplate( "Ticket" ).hasValue( "IsStandardFeature" ) ) {
				add( new StandardVersionFilter() );
			}
		}



		/**
		 * A second filter with the same id would replace the first.
		 */
		void add( TicketFilter f ) {
			put( f.getId(), f );
		}



		/**
		 * Looks up by Class#getName, matching BaseFilter.getId; a filter stored under any other
		 * key would not be found here.
		 */
		Object get( Class c ) {
			return get( c.getName() );
		}



		/**
		 * Overrides HashMap.clear to reset every filter's values while keeping all entries, so the
		 * filters stay registered.
		 */
		public void clear() {
			Iterator i = values().iterator();
			while ( i.hasNext() ) {
				TicketFilter f = (TicketFilter)i.next();
				f.reset();
			}
		}



		/**
		 * Reads each filter's fields from the view document; if loading the employee document
		 * throws, set is skipped and the employee filter keeps its previous values.
		 */
		public void setFilters( Document viewDoc ) {

			// A fresh log, so problems such as mismatched fixed versions are reported only for
			// this set of values.
			errorLog = new Log();

			// Set values for all filters.

			try {
				((EmployeeFilter)get( EmployeeFilter.class )).set(
					application.getDocument( viewDoc.get( "EmployeeValue" ).documentLinkValue() ),
					viewDoc.get( "IncludeDeveloperValue" ).booleanValue(),
					viewDoc.get( "IncludeTesterValue" ).booleanValue() );
			} catch ( DataNotFoundException ex ) {
			} catch ( AccessException ex ) {
			}

			((FixedVersionFilter)get( FixedVersionFilter.class )).set( viewDoc, application );

			((StatusFilter)get( StatusFilter.class )).set( viewDoc.get( "StatusValue" ).collectionValue() );

			((TypeFilter)get( TypeFilter.class )).set( viewDoc.get( "TypeValue" ).collectionValue() );

			((SeverityFilter)get( SeverityFilter.class )).set( viewDoc.get( "SeverityValue" ).collectionValue() );

			((FreetextFilter)get( FreetextFilter.class )).set( viewDoc.get( "QueryValue" ).toString(), viewDoc.get( "UseFulltextQuery" ).booleanValue() );

			((DateSpanFilter)get( DateSpanFilter.class )).set( viewDoc.dateValue( "DateStartValue" ), viewDoc.dateValue( "DateEndValue" ) );

			((CustomersFilter)get( CustomersFilter.class )).set( viewDoc.collectionValue( "CustomersValue" ) );

			// Guarded because this filter is registered only for templates with IsStandardFeature.
			if ( get( StandardVersionFilter.class ) != null ) {
				((StandardVersionFilter)get( StandardVersionFilter.class )).set( viewDoc.booleanValue( "StdVersionValue" ) );
			}
		}



		// Common base for all filters.

		private abstract class BaseFilter
		{
			/**
			 * The fully qualified class name is the map key, giving one filter per class.
			 */
			public String getId() {
				return getClass().getName();
			}



			/**
			 * Pass-through default; only filters that must inspect loaded tickets override it.
			 */
			public CollectionDocument applyCollectionFilter( CollectionDocument coll ) {
				return coll;
			}



			public void reset() {}
		}



		/**
		 * With a single role checked the datastore query does the work; with both roles checked
		 * the loaded tickets are filtered afterwards, keeping those where the employee is a
		 * developer or a tester.
		 */
		private class EmployeeFilter extends BaseFilter
			implements TicketFilter
		{
			Document selectedEmployee;
			boolean employeeIsDeveloper;
			boolean employeeIsTester;



			public void set( Document employee, boolean isDev, boolean isTester ) {
				selectedEmployee = employee;
				employeeIsDeveloper = isDev;
				employeeIsTester = isTester;
			}



			public void applyQueryFilter( QueryIf q ) {
				if ( selectedEmployee != null ) {
					// When both roles are checked no expression is added here and
					// applyCollectionFilter handles that case; when neither is checked nothing is
					// restricted.
					if ( ! ((employeeIsDeveloper == true) && (employeeIsTester == true)) ) {
						if ( employeeIsDeveloper ) {
							QueryExpression d = new QueryExpression( "Developers", (byte)9, new Value( selectedEmployee.createDocumentLink() ) );
							q.add( d );
						}

						if ( employeeIsTester ) {
							QueryExpression t = new QueryExpression( "Testers", (byte)9, new Value( selectedEmployee.createDocumentLink() ) );
							q.add( t );
						}
					}
				}
			}



			public CollectionDocument applyCollectionFilter( CollectionDocument coll ) {
				// See if an employee is selected and see if we need a filter.
				if ( (selectedEmployee != null) && employeeIsDeveloper && employeeIsTester ) {
					// Iterate over all tickets now and find the correct ones.

					CollectionDocument filtered = new CollectionDocumentImpl( application );

					Iterator i = coll.toList().iterator();
					while ( i.hasNext() ) {
						Document loadedTicket = (Document)i.next();

						boolean doAdd = false;

						if ( employeeIsDeveloper ) {
							ValueList containedDevelopers = loadedTicket.get( "Developers" ).collectionValue();

							doAdd |= containedDevelopers.contains( new Value( selectedEmployee.createDocumentLink() ) );
						}

						// Testers are checked only if the developer check failed, so a ticket is
						// added at most once. Example: employee listed only as tester gives
						// developer false, tester true, ticket kept.
						if ( !doAdd && employeeIsTester ) {
							ValueList containedTesters = loadedTicket.get( "Testers" ).collectionValue();

							doAdd |= containedTesters.contains( new Value( selectedEmployee.createDocumentLink() ) );
						}

						if ( doAdd ) {
							filtered.addDocument( loadedTicket );
						}
					}
					return filtered;
				}

				return coll;
			}



			/**
			 * Clearing the employee disables both parts of this filter, since each first checks
			 * selectedEmployee for null.
			 */
			public void reset() {
				selectedEmployee = null;
			}
		}



		private class FreetextFilter extends BaseFilter
			implements TicketFilter
		{
			String searchString;
			boolean useFulltext;



			public void set( String text, boolean fulltext ) {
				searchString = text;
				useFulltext = fulltext;
			}



			/**
			 * With fulltext off the text is matched against the Keywords field; with it on it
			 * becomes the query's freetext search. A null string, as after reset, adds nothing.
			 */
			public void applyQueryFilter( QueryIf query ) {
				if ( searchString == null )
					return;

				if ( useFulltext == false ) {
					query.add( new QueryExpression( "Keywords", (byte)9, new Value( searchString ) ) );
				} else {
					query.setFreetext( searchString );
				}
			}



			public void reset() {
				searchString = null;
			}
		}



		private class FixedVersionFilter extends BaseFilter
			implements TicketFilter
		{
			/**
			 * Links of the versions in the chosen range, in the module's Versions order; an empty
			 * collection means no restriction.
			 */
			Collection fixedVersionLinks;



			public void set( Document viewDoc, Application application ) {
				// Analyze query for a FixedVersion filter.

				fixedVersionLinks = new ArrayList();

				// The collection is replaced before any early return, so a missing range, a failed
				// lookup or a module mismatch leaves it empty and the filter adds nothing.
				Value start = viewDoc.getValue( "FixedVersionStartValue" );
				Value end = viewDoc.getValue( "FixedVersionEndValue" );

				if ( start.isNull() && end.isNull() ) {
					return;
				}

				try {
					DocumentLink startID = null;
					DocumentLink endID = null;

					// The module whose Versions list is walked comes from the start version's
					// ModuleHead, or from the end version's when only an end is given.
					Document component = null;
					Document selectedFixedVersionStart = null;
					if ( !start.isNull() ) {
						startID = start.documentLinkValue();
						selectedFixedVersionStart = application.getDocument( startID );
						component = application.getDocument( selectedFixedVersionStart.documentLinkValue( "ModuleHead" ) );
					}

					if ( !end.isNull() ) {
						endID = end.documentLinkValue();
						Document selectedFixedVersionEnd = application.getDocument( endID );

						if ( startID == null ) {
							component = application.getDocument( selectedFixedVersionEnd.documentLinkValue( "ModuleHead" ) );
						} else {
							// When both ends are given they must share one ModuleHead; otherwise
							// the message is logged and the collection stays empty.
							if ( selectedFixedVersionStart.documentLinkValue( "ModuleHead" ).equals( selectedFixedVersionEnd.documentLinkValue( "ModuleHead" ) ) == false ) {
								errorLog.log(
									new LocalizedString( "ProductManagement", "FixedVersion-filter is ignored. Ending FixedVersion does not match starting FixedVersion." ) );
								return;
							}
						}
					}

					// Reached only with at least one end set, so component has been loaded.
					collectVersions( startID, endID, component.collectionValue( "Versions" ) );
				} catch ( DataNotFoundException ex ) {
					// do nothing.
				} catch ( AccessException ex ) {
					// do nothing.
				}
			}



			/**
			 * Collects in list order from startID, or from the first entry when startID is null,
			 * through endID inclusive. Example: versions A,B,C,D with start B and end C give B,C;
			 * start B and no end give B,C,D; a start not in the list gives nothing.
			 */
			private void collectVersions( DocumentLink startID, DocumentLink endID, ValueList versions ) {
				// Function only works as intended, if order in list of followups is correct.
				// That is, the second version is a follow up of the first, the third a follow up of the second and so on.
				Iterator i = versions.iterator();
				boolean hasStarted = ( startID == null );

				while ( i.hasNext() ) {
					DocumentLink l = ((Value)i.next()).documentLinkValue();

					if ( hasStarted == false ) {
						if ( l.equals( startID ) ) {
							hasStarted = true;
						}
						else
							continue;
					}

					fixedVersionLinks.add( l );

					if ( (endID != null) && l.equals( endID ) ) {
						break;
					}
				}

			}



			/**
			 * Builds one FixedVersion expression per collected link and adds them to the query as
			 * a single compound expression.
			 */
			public void applyQueryFilter( QueryIf query ) {
				if ( fixedVersionLinks.size() == 0 )
					return;

				Iterator i = fixedVersionLinks.iterator();
				Collection qeList = new ArrayList();
				while ( i.hasNext() ) {
					qeList.add( new QueryExpression( "FixedVersion", (byte)0, new Value( (DocumentLink)i.next() ) ) );
				}

				query.add( new QueryExpression( false, (QueryExpression[])qeList.toArray( new QueryExpression[0] ) ) );
			}



			public void reset() {
				fixedVersionLinks = new ArrayList();
			}
		}



		private class StatusFilter extends BaseFilter
			implements TicketFilter
		{
			ValueList status;



			/**
			 * Keeps the given list itself, so reset clears that same ValueList object.
			 */
			public void set( ValueList status ) {
				this.status = status;
			}



			/**
			 * Each selected status becomes one Status expression and all are added as one compound
			 * expression; an empty list adds nothing.
			 */
			public void applyQueryFilter( QueryIf query ) {
				if ( status.size() == 0 )
					return;

				Iterator i = status.iterator();
				List<QueryExpression> expressions = new ArrayList<QueryExpression>();
				while ( i.hasNext() ) {
					Value queryValueAsValue = (Value)i.next();
					QueryExpression qe = new QueryExpression( "Status", (byte)0, queryValueAsValue );
					expressions.add( qe );
				}
				query.add( new QueryExpression( false, expressions.toArray( new QueryExpression[0] ) ) );
			}



			public void reset() {
				status.clear();
			}
		}



		private class TypeFilter extends BaseFilter
			implements TicketFilter
		{
			ValueList types;



			public void set( ValueList types ) {
				this.types = types;
			}



			public void applyQueryFilter( QueryIf query ) {
				if ( types.size() == 0 )
					return;

				Iterator i = types.iterator();
				List<QueryExpression> expressions = new ArrayList<QueryExpression>();
				while ( i.hasNext() ) {
					Value s = (Value)i.next();
					// Unlike StatusFilter, the value is passed as its string form.
					QueryExpression qe = new QueryExpression( "Type", (byte)0, s.toString() );
					expressions.add( qe );
				}
				query.add( new QueryExpression( false, expressions.toArray( new QueryExpression[0] ) ) );
			}



			public void reset() {
				types.clear();
			}
		}



		private class SeverityFilter extends BaseFilter
			implements TicketFilter
		{
			ValueList severities = null;



			public void set( ValueList severities ) {
				this.severities = severities;
			}



			public void applyQueryFilter( QueryIf query ) {
				// A null list, the state after reset, and an empty list both add nothing.
				if ( (severities == null) || (severities.size() == 0) )
					return;

				Iterator i = severities.iterator();
				List<QueryExpression> expressions = new ArrayList<QueryExpression>();
				while ( i.hasNext() ) {
					Value s = (Value)i.next();
					QueryExpression qe = new QueryExpression( "Severity", (byte)0, s.toString() );
					expressions.add( qe );
				}
				query.add( new QueryExpression( false, expressions.toArray( new QueryExpression[0] ) ) );

			}



			public void reset() {
				severities = null;
			}
		}



		private class DateSpanFilter extends BaseFilter
			implements TicketFilter
		{
			DateTime start = null;
			DateTime end = null;



			public void set( DateTime start, DateTime end ) {
				this.start = start;
				this.end = end;
			}



			/**
			 * Each FoundDate bound is added on its own, so either end of the span may be left
			 * open.
			 */
			public void applyQueryFilter( QueryIf query ) {
				if ( start != null ) {
					query.add( new QueryExpression( "FoundDate", (byte)5, new Value( start ) ) );
				}

				if ( end != null ) {
					query.add( new QueryExpression( "FoundDate", (byte)3, new Value( end ) ) );
				}

			}



			public void reset() {
				start = null;
				end = null;
			}
		}



		private class CustomersFilter extends BaseFilter
			implements TicketFilter
		{
			ValueList customers = null;



			public void set( ValueList customers ) {
				this.customers = customers;
			}



			/**
			 * Same pattern as severities: one Customer expression per selected value as a string,
			 * grouped into one compound expression.
			 */
			public void applyQueryFilter( QueryIf query ) {
				if ( (customers == null) || (customers.size() == 0) )
					return;

				Iterator i = customers.iterator();
				List<QueryExpression> expressions = new ArrayList<QueryExpression>();
				while ( i.hasNext() ) {
					Value s = (Value)i.next();
					QueryExpression qe = new QueryExpression( "Customer", (byte)0, s.toString() );
					expressions.add( qe );
				}
				query.add( new QueryExpression( false, expressions.toArray( new QueryExpression[0] ) ) );

			}



			public void reset() {
				customers = null;
			}
		}



		private class StandardVersionFilter extends BaseFilter
			implements TicketFilter
		{
			boolean isStandardVersion = false;



			public void set( boolean isStandard ) {
				this.isStandardVersion = isStandard;
			}



			/**
			 * Only true adds a restriction; false shows all tickets rather than only non-standard
			 * ones.
			 */
			public void applyQueryFilter( QueryIf query ) {
				if ( isStandardVersion == true ) {
					query.add( new QueryExpression( "IsStandardFeature", (byte)0, new Value( isStandardVersion ) ) );
				}
			}



			public void reset() {
				isStandardVersion = false;
			}

		}
	}



	/**
	 * Tracks the selected module and the unassigned flag, and derives module lists from the cached
	 * full list.
	 */
	public class ModuleNavigator
	{

		Document                 selectedModule = null;
		boolean                  viewNonassignedTickets = false;
		/**
		 * Full ModuleHead list from reloadCache; null until the cache is loaded, and every tree
		 * walk here reads it.
		 */
		CollectionDocument       allModules = null;
		CollectionDocument       nonAssignedModules = null;
		/**
		 * Cached result of getModulesSubtree, rebuilt only when reload is true.
		 */
		private CollectionDocument modulesSubTree = null;
		private CollectionDocument modulesDisplayed;



		ModuleNavigator() {
			loadNonAssignedModules();
		}



		private void loadNonAssignedModules() {
			QueryIf q = new Query();
			q.setDocumentType( "ModuleHead" );
			// These modules are the list displayed when no module is selected.
			q.add( new QueryExpression( "Parent", (byte)0, new Value( (byte)8 ) ) );
			nonAssignedModules = datastore.query( q );
		}



		/**
		 * If the link can't be loaded the exceptions are swallowed and the previous selection and
		 * flag stay unchanged.
		 */
		public void setModule( DocumentLink link ) {
			try {
				selectedModule = application.getDocument( link );
				viewNonassignedTickets = false;
			} catch ( DataNotFoundException ex ) {
			} catch ( AccessException ex ) {
			}
		}



		public void setWoodLevel() {
			selectedModule = null;
			viewNonassignedTickets = false;
		}



		/**
		 * At a module without a parent the selection becomes null, which is the top level.
		 */
		public void setUpperModule() {
			selectedModule = getParentModule( selectedModule );
		}



		public Document getSelectedModule() {
			return selectedModule;
		}



		/**
		 * Resolves the Parent link by a linear scan over allModules, comparing each module's own
		 * link; a parent missing from the cache yields null just as a missing Parent does.
		 */
		private Document getParentModule( Document module ) {
			if ( module.get( "Parent" ).isNull() ) {
				return null;
			}

			DocumentLink link = module.get( "Parent" ).documentLinkValue();
			Iterator i = allModules.toList().iterator();
			Document m = null;
			while ( i.hasNext() ) {
				m = (Document)i.next();
				if ( m.createDocumentLink().equals( link ) ) {
					return m;
				}
			}

			return null;
		}



		/**
		 * Must be called after the selection changes; getModulesOnDisplay returns the collection
		 * stored here.
		 */
		public void reloadModulesOnDisplay() {
			if ( selectedModule == null ) {
				modulesDisplayed = nonAssignedModules;
			} else {
				modulesDisplayed = getChildModules( selectedModule );
			}
		}



		public CollectionDocument getModulesOnDisplay() {
			return modulesDisplayed;
		}



		/**
		 * Loads every ModuleHead with the SQL_LoadAll property, then refreshes the unassigned
		 * list, so both lists come from the same reload.
		 */
		public void reloadCache() {
			QueryIf q = new Query();
			q.setDocumentType( "ModuleHead" );
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			allModules = datastore.query( q );

			loadNonAssignedModules();
		}



		/**
		 * Scans the whole cached list for modules whose Parent equals this module, so each call
		 * costs one pass over allModules; modules without a parent are skipped.
		 */
		private CollectionDocument getChildModules( Document module ) {
			// Slow method - read cache and traverse modules.
			DocumentLink l = new DocumentLink( module );
			CollectionDocument c = new CollectionDocumentImpl( application );
			Iterator i = allModules.iterator();
			while ( i.hasNext() ) {
				Document m = (Document)i.next();
				Value parent = m.get( "Parent" );
				if ( (parent == null) || parent.isNull() )
					continue;
				if ( parent.documentLinkValue().equals( l ) ) {
					c.addDocument( m );
				}
			}
			return c;
		}



		/**
		 * With no module selected the whole cached list is the subtree; otherwise the selected
		 * module plus all its descendants, reusing the cached result unless reload is true.
		 */
		private CollectionDocument getModulesSubtree( boolean reload ) {

			if ( selectedModule == null )
				return allModules;

			if ( (modulesSubTree != null) && (reload == false) )
				return modulesSubTree;

			// else build subtree.
			modulesSubTree = new CollectionDocumentImpl( application );
			// We consider the selected module also as belonging to the subtree considered.
			modulesSubTree.addDocument( selectedModule );
			getTreeBeyond( selectedModule, modulesSubTree );
			return modulesSubTree;

		}



		/**
		 * Depth-first: adds all direct children, then recurses into each. Example: A with children
		 * B,C and B with child D yields A,B,C,D once the caller has added A.
		 */
		private void getTreeBeyond( Document mod, CollectionDocument mods ) {
			CollectionDocument c = getChildModules( mod );
			if ( (c == null) || (c.getDocumentCount() == 0) )
				return;
			mods.add( c, false );
			// recurse
			Iterator i = c.iterator();
			Document m;
			while ( i.hasNext() ) {
				m = (Document)i.next();
				getTreeBeyond( m, mods );
			}
		}



		/**
		 * Counts the unassigned modules in that mode; otherwise counts the cached subtree without
		 * rebuilding it, so the count reflects the last reload.
		 */
		public int getModulesConsideredCount() {
			return (viewNonassignedTickets) ? nonAssignedModules.getDocumentCount() : getModulesSubtree( false ).getDocumentCount();
		}
	}



	/**
	 * Counts the displayed tickets by status, type, severity, developer and tester.
	 */
	public class TicketStatisticsManager
	{

		private Map<String, Integer> statStatus = new HashMap<String, Integer>();
		private Map<String, Integer> statType = new HashMap<String, Integer>();
		private Map<String, Integer> statSeverity = new HashMap<String, Integer>();
		private Map<String, Integer> statDeveloper = new HashMap<String, Integer>();
		private Map<String, Integer> statTester = new HashMap<String, Integer>();
		boolean show = false;



		/**
		 * Starts a key at 1 and increments it afterwards. Example: keys X, Y, X give X=2, Y=1.
		 */
		private void addToStatistic( Map<String, Integer> map, String fieldName ) {
			if ( map.containsKey( fieldName ) == false ) {
				map.put( fieldName, new Integer( 1 ) );
			} else {
				Integer x = new Integer( map.get( fieldName ).intValue() + 1 );
				map.put( fieldName, x );
			}
		}



		public void setShowStatistics( boolean showStatistics ) {
			ticketStatistics.show = showStatistics;
		}



		public boolean showStatistics() {
			return show;
		}



		/**
		 * The getters return the current map objects; buildStatistics replaces them, so maps
		 * fetched earlier keep their old counts.
		 */
		public Map getStatusStatistic() {
			return statStatus;
		}



		public Map getTypeStatistic() {
			return statType;
		}



		public Map getSeverityStatistic() {
			return statSeverity;
		}



		public Map getDeveloperStatistic() {
			return statDeveloper;
		}



		public Map getTesterStatistic() {
			return statTester;
		}



		/**
		 * Counts over ticketsDisplayed, so run it after TicketListManager.reload. Status and
		 * severity are keyed by their captions, type by its raw string, developers and testers by
		 * display name.
		 */
		public void buildStatistics() {
			statStatus = new HashMap<String, Integer>();
			statType = new HashMap<String, Integer>();
			statSeverity = new HashMap<String, Integer>();
			statDeveloper = new HashMap<String, Integer>();
			statTester = new HashMap<String, Integer>();
			Iterator i = ticketListManager.ticketsDisplayed.iterator();
			while ( i.hasNext() ) {
				Document t = (Document)i.next();
				Value status = t.get( "Status" );
				Value type = t.get( "Type" );
				Value severity = t.get( "Severity" );

				// Null or empty values are not counted, so one map's counts can sum to fewer than
				// the number of tickets.
				if ( (status != null) && (status.isNull() == false) ) {
					addToStatistic( statStatus, application.getCaption( "Value.Status", status.toString() ) );
				}

				if ( (type != null) && (type.isNull() == false) ) {
					addToStatistic( statType, type.toString() );
				}

				if ( (severity != null) && (severity.isNull() == false) ) {
					addToStatistic( statSeverity, application.getCaption( "Value.Severity", severity.toString() ) );
				}

				// A ticket adds one for each developer it lists; links that can't be loaded are
				// skipped.
				Iterator<Value> developers = t.collectionValue( "Developers" ).iterator();
				while ( developers.hasNext() ) {
					DocumentLink developer = developers.next().documentLinkValue();
					Document d = null;

					try {
						d = application.getDocument( developer );
					} catch ( DataNotFoundException ex ) {
					} catch ( AccessException ex ) {
					}

					if ( d != null ) {
						addToStatistic( statDeveloper, d.getDisplayName( false ) );
					}
				}

				Iterator<Value> testers = t.collectionValue( "Testers" ).iterator();
				while ( testers.hasNext() ) {
					DocumentLink tester = testers.next().documentLinkValue();
					Document d = null;
					try {
						d = application.getDocument( tester );
					} catch ( DataNotFoundException ex ) {
					} catch ( AccessException ex ) {
					}

					if ( d != null ) {
						addToStatistic( statTester, d.getDisplayName( false ) );
					}
				}
			}
		}

	}



	public class TicketListManager
	{
		/**
		 * Holds the tickets from the last reload; empty until reload runs.
		 */
		CollectionDocument ticketsDisplayed;



		TicketListManager() {
			ticketsDisplayed = new CollectionDocumentImpl( application );
		}



		public CollectionDocument getTickets() {
			return ticketsDisplayed;
		}



		/**
		 * Starts from a new collection each time, so callers holding the old one keep the previous
		 * list. Each branch builds a fresh Query because filteredQuery adds filter expressions to
		 * the query it is given.
		 */
		public void reload() {
			ticketsDisplayed = new CollectionDocumentImpl( application );

			// Unassigned mode restricts ModuleHead in the query and passes no module list, so no
			// subtree narrowing happens.
			if ( moduleNavigator.viewNonassignedTickets == true ) {
				// Select all tickets assigned to no modules.
				QueryIf q = new Query();
				q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
				q.setDocumentType( "Ticket" );
				q.add( new QueryExpression( "ModuleHead", (byte)0, new Value( (byte)8 ) ) );
				ticketsDisplayed.add( filteredQuery( q, null ), false );
			}
			else {
				QueryIf q = new Query();
				q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
				q.setDocumentType( "Ticket" );
				// The subtree is rebuilt here so a changed selection is picked up.
				CollectionDocument filtered = filteredQuery( q, moduleNavigator.getModulesSubtree( true ) );
				ticketsDisplayed.add( filtered, false );
			}
		}



		/**
		 * Runs in order: every filter's query part, the datastore query, a pass that keeps only
		 * tickets of the given modules when modules is non-null, then every filter's collection
		 * part.
		 */
		private CollectionDocument filteredQuery( QueryIf query, CollectionDocument modules ) {
			// Apply filters.
			Iterator i = filters.values().iterator();
			while ( i.hasNext() ) {
				TicketFilter filter = (TicketFilter)i.next();
				filter.applyQueryFilter( query );
			}

			CollectionDocument tickets = datastore.query( query );

			if ( modules != null ) {
				CollectionDocument ticketsOfModules = new CollectionDocumentImpl( application );
				// Modules are the outer loop, so results are grouped in module order and the pass
				// costs modules times tickets comparisons; tickets with a null ModuleHead link
				// never match.
				for ( int m = 0; m < modules.getDocumentCount(); m++ ) {
					DocumentLink moduleLink = modules.getDocumentLink( m );

					for ( int t = 0; t < tickets.getDocumentCount(); t++ ) {
						Document ticket = tickets.getDocument( t );
						DocumentLink currentModuleLink = ticket.documentLinkValue( "ModuleHead" );

						if ( (currentModuleLink != null) && currentModuleLink.equals( moduleLink ) ) {
							ticketsOfModules.addDocument( ticket );
						}
					}
				}

				tickets = ticketsOfModules;
			}

			// Call all collection document only filters on the collection document.
			Iterator filterIterator = filters.values().iterator();
			// Each collection filter receives the previous one's result; among these filters only
			// EmployeeFilter narrows it, the rest pass it through.
			while ( filterIterator.hasNext() ) {
				TicketFilter filter = (TicketFilter)filterIterator.next();
				tickets = filter.applyCollectionFilter( tickets );
			}

			return tickets;
		}
	}
}
