/*
 * Builds the ticket list and statistics for a ticket view from the application's default
 * datastore. The list reflects a module the caller navigates to and the filter settings read from
 * a saved view document. The usual order is lazyInit or loadCache, then FilterManager.setFilters,
 * then navigation through ModuleNavigator. After that, TicketListManager.reload runs one filtered
 * ticket query per module in the current subtree, or one query for unassigned tickets, and
 * TicketStatisticsManager.buildStatistics counts the tickets that reload produced. The inner
 * classes share the outer instance's application, datastore, errorLog and filters. The ticket and
 * module caches that loadCache fills must exist before reload, getLoadedTicket or any module
 * navigation reads them.
 */
package de.norvovex.modules.productManagement;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.QueryIf;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewTicketsViewBuilder
{
	private Application application;
	private Datastore datastore;
	/**
	 * Guards loadCache so that lazyInit queries the datastore only once; loadCache(true) bypasses
	 * it and re-queries.
	 */
	private boolean cacheLoaded = false;
	/**
	 * Replaced by a fresh Log on every setFilters call, so it only holds messages from the most
	 * recent view settings.
	 */
	private Log errorLog = new Log();
	/**
	 * Runs before the constructor body, so application is still unset here; the FilterManager
	 * constructor only stores this reference and builds the filters, and reads application later.
	 */
	public FilterManager filters = new FilterManager( this );
	public ModuleNavigator moduleNavigator = null;
	public TicketStatisticsManager ticketStatistics;
	public TicketListManager ticketListManager;

	/**
	 * datastore must be assigned before ModuleNavigator is created, because the ModuleNavigator
	 * constructor queries the datastore at once.
	 */
	public ViewTicketsViewBuilder( Application application )
	{
		this.application = application;
		this.datastore = application.getDefaultDatastore();
		this.ticketListManager = new TicketListManager();
		this.moduleNavigator = new ModuleNavigator();
		this.ticketStatistics = new TicketStatisticsManager();
	}

	public void lazyInit()
	{
		loadCache( false );
	}

	/**
	 * Loads every Ticket document into ticketListManager.allTickets and then refreshes the module
	 * caches, so both caches come from the same load.
	 */
	public void loadCache( boolean force )
	{
		if( force || ! cacheLoaded ) {
			QueryIf qt = new Query();
			qt.setDocumentType( "Ticket" );
			qt.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			ticketListManager.allTickets = datastore.query( qt );
			// Runs after the ticket query so that allModules and nonAssignedModules are refreshed
			// whenever the tickets are.
			moduleNavigator.reloadCache();
			cacheLoaded = true;
		}
	}

	/**
	 * Clears the selection and sets the flag, so reload, getModulesConsideredCount and
	 * setModuleOnDisplayDescription all take their unassigned-ticket branch.
	 */
	public void setUnassignedTickets()
	{
		moduleNavigator.selectedModule = null;
		moduleNavigator.viewNonassignedTickets = true;
	}

	/**
	 * Holds the navigation state. A null selectedModule means the top level, and
	 * viewNonassignedTickets overrides the selection wherever both are checked.
	 */
	public class ModuleNavigator
	{
		Document selectedModule = null;
		boolean viewNonassignedTickets = false;
		/**
		 * Filled only by reloadCache; getParentModule, getChildModules and the null-selection case
		 * of getModulesSubtree all read it.
		 */
		CollectionDocument allModules = null;
		CollectionDocument nonAssignedModules = null;
		/**
		 * Cached result of getModulesSubtree, rebuilt only when reload is true.
		 */
		private CollectionDocument modulesSubTree = null;
		private CollectionDocument modulesDisplayed;

		ModuleNavigator()
		{
			loadNonAssignedModules();
		}

		/**
		 * Stores the ModuleHead documents whose Parent matches the given expression;
		 * reloadModulesOnDisplay shows this set when no module is selected.
		 */
		private void loadNonAssignedModules()
		{
			QueryIf q = new Query();
			q.setDocumentType( "ModuleHead" );
			q.add( new QueryExpression( "Parent", (byte) 0, new Value( (byte) 8 ) ) );
			nonAssignedModules = datastore.query( q );
		}

		/**
		 * If the link cannot be resolved or access is denied, both the previous selection and the
		 * unassigned flag stay as they were.
		 */
		public void setModule( DocumentLink link )
		{
			try {
				selectedModule = application.getDocument( link );
				viewNonassignedTickets = false;
			}
			catch( DataNotFoundException ex ) {}
			catch( AccessException ex ) {}
		}

		/**
		 * Returns to the top level and leaves unassigned-ticket mode.
		 */
		public void setWoodLevel()
		{
			selectedModule = null;
			viewNonassignedTickets = false;
		}

		/**
		 * Requires a selected module, because getParentModule reads its Parent value. The
		 * selection becomes null, meaning the top level, when there is no parent or the parent is
		 * not in allModules.
		 */
		public void setUpperModule()
		{
			selectedModule = getParentModule( selectedModule );
		}

		public Document getSelectedModule()
		{
			return selectedModule;
		}

		/**
		 * Scans allModules linearly and compares each module's created link with the Parent link;
		 * it returns null when nothing matches.
		 */
		private Document getParentModule( Document m )
		{
			if( m.get( "Parent" ).isNull() ) {
				return null;
			}
			DocumentLink l = m.get( "Parent" ).documentLinkValue();
			Iterator i = allModules.toList().iterator();
			Document m2 = null;
			while( i.hasNext() ) {
				m2 = (Document)i.next();
				if( m2.createDocumentLink().equals( l ) ) {
					return m2;
				}
			}
			return null;
		}

		/**
		 * Must be called after each navigation change; until then getModulesOnDisplay returns the
		 * previous set, or null before the first call.
		 */
		public void reloadModulesOnDisplay()
		{
			if( selectedModule == null ) {
				modulesDisplayed = nonAssignedModules;
			}
			else {
				modulesDisplayed = getChildModules( selectedModule );
			}
		}

		public CollectionDocument getModulesOnDisplay()
		{
			return modulesDisplayed;
		}

		public void reloadCache()
		{
			QueryIf q = new Query();
			q.setDocumentType( "ModuleHead" );
			allModules = datastore.query( q );
			loadNonAssignedModules();
		}

		/**
		 * Builds a new collection of the modules in allModules whose Parent link equals a link to
		 * m, skipping modules with a missing or null Parent. The parameter m is reused as the loop
		 * variable.
		 */
		private CollectionDocument getChildModules( Document m )
		{
			DocumentLink l = new DocumentLink( m );
			CollectionDocument c = new CollectionDocumentImpl( application );
			Iterator i = allModules.toList().iterator();
			while( i.hasNext() ) {
				m = (Document)i.next();
				Value parent = m.get( "Parent" );
				if( parent != null && ! parent.isNull() ) {
					if( parent.documentLinkValue().equals( l ) ) {
						c.addDocument( m );
					}
				}
			}
			return c;
		}

		/**
		 * With no selection this returns allModules itself. Otherwise it returns the cached
		 * subtree unless reload is true; reload passes true, while getModulesConsideredCount
		 * passes false and reuses the subtree that reload last built.
		 */
		private CollectionDocument getModulesSubtree( boolean reload )
		{
			if( selectedModule == null ) {
				return allModules;
			}
			if( modulesSubTree != null && ! reload ) {
				return modulesSubTree;
			}
			modulesSubTree = new CollectionDocumentImpl( application );
			modulesSubTree.addDocument( selectedModule );
			getTreeBeyond( selectedModule, modulesSubTree );
			return modulesSubTree;
		}

		/**
		 * Appends the subtree depth-first, one level of children at a time. Example: A has
		 * children B and C, and B has child D; starting from [A], the result is A, B, C, D. Each
		 * level does a full scan of allModules.
		 */
		private void getTreeBeyond( Document m, CollectionDocument mods )
		{
			CollectionDocument c = getChildModules( m );
			if( c == null || c.getDocumentCount() == 0 ) {
				return;
			}
			mods.add( c, false );
			Iterator i = c.toList().iterator();
			while( i.hasNext() ) {
				m = (Document)i.next();
				getTreeBeyond( m, mods );
			}
		}

		/**
		 * Counts the modules that reload would query in its current mode.
		 */
		public int getModulesConsideredCount()
		{
			return viewNonassignedTickets
				? nonAssignedModules.getDocumentCount()
				: getModulesSubtree( false ).getDocumentCount();
		}
	}

	/**
	 * Maps each filter's class name to the filter. Every filter can add query expressions before
	 * the datastore query and can also post-process the result collection.
	 */
	public static class FilterManager extends HashMap
	{
		private final ViewTicketsViewBuilder viewBuilder;

		/**
		 * Registers nine filters. Because this is a HashMap, the order in which filteredQuery
		 * applies them follows hash order, not this registration order.
		 */
		public FilterManager( ViewTicketsViewBuilder viewBuilder )
		{
			this.viewBuilder = viewBuilder;
			add( new EmployeeFilter() );
			add( new FixedVersionFilter() );
			add( new FreetextFilter() );
			add( new SeverityFilter() );
			add( new StatusFilter() );
			add( new TypeFilter() );
			add( new DateSpanFilter() );
			add( new CustomersFilter() );
			add( new StandardVersionFilter() );
		}

		/**
		 * Keys by getId, which is the runtime class name, so a second instance of the same filter
		 * class replaces the first.
		 */
		void add( TicketFilter f )
		{
			put( f.getId(), f );
		}

		/**
		 * Looks up a filter by class name, which matches the key that add stores through getId.
		 */
		Object get( Class c )
		{
			return get( c.getName() );
		}

		/**
		 * Overrides HashMap.clear so that it keeps all entries and only resets each filter's own
		 * state.
		 */
		public void clear()
		{
			TicketFilter f;
			Iterator i = values().iterator();
			while( i.hasNext() ) {
				f = (TicketFilter)i.next();
				f.reset();
			}
		}

		/**
		 * Copies each setting from the view document into its filter. Only the employee lookup's
		 * DataNotFoundException and AccessException are caught here, so any exception from the
		 * other setters propagates to the caller.
		 */
		public void setFilters( Document viewDoc )
		{
			viewBuilder.errorLog = new Log();
			// If the employee document cannot be loaded, set is not called, so the EmployeeFilter
			// keeps its previous state.
			try {
				( (EmployeeFilter) get( EmployeeFilter.class ) ).set(
					viewBuilder.application.getDocument(
						viewDoc.get( "EmployeeValue" ).documentLinkValue() ),
					viewDoc.get( "IncludeDeveloperValue" ).booleanValue(),
					viewDoc.get( "IncludeTesterValue" ).booleanValue() );
			}
			catch( DataNotFoundException ex ) {}
			catch( AccessException ex ) {}

			( (FixedVersionFilter)
				get( FixedVersionFilter.class ) ).set( viewDoc, viewBuilder.application );

			( (StatusFilter) get( StatusFilter.class ) ).set(
				viewDoc.get( "StatusValue" ).collectionValue() );

			( (TypeFilter) get( TypeFilter.class ) ).set(
				viewDoc.get( "TypeValue" ).collectionValue() );

			( (SeverityFilter) get( SeverityFilter.class ) ).set(
				viewDoc.get( "SeverityValue" ).collectionValue() );

			( (FreetextFilter) get( FreetextFilter.class ) ).set(
				viewDoc.get( "QueryValue" ).toString(), viewDoc.get( "UseFulltextQuery" ).booleanValue() );

			( (DateSpanFilter) get( DateSpanFilter.class ) ).set(
				viewDoc.dateValue( "DateStartValue" ),
				viewDoc.dateValue( "DateEndValue" ) );

			( (CustomersFilter) get( CustomersFilter.class ) ).set(
				viewDoc.collectionValue( "CustomersValue" ) );

			( (StandardVersionFilter) get( StandardVersionFilter.class ) ).set(
				viewDoc.booleanValue( "StdVersionValue" ) );
		}

		/**
		 * Gives the filters their defaults: the id is the class name, the collection pass returns
		 * its input unchanged, and reset does nothing.
		 */
		private abstract class BaseFilter
		{
			public String getId()
			{
				return getClass().getName();
			}
			public CollectionDocument applyCollectionFilter( CollectionDocument coll )
			{
				return coll;
			}
			public void reset() {}
		}

		/**
		 * With only the developer or only the tester flag set, the filter adds a query expression.
		 * With both flags set, it filters the result in applyCollectionFilter instead. With
		 * neither flag, or with no employee, it leaves tickets unrestricted.
		 */
		private class EmployeeFilter extends BaseFilter implements TicketFilter
		{
			Document selectedEmployee;
			boolean employeeIsDeveloper;
			boolean employeeIsTester;

			public void set(
				Document selectedEmployee,
				boolean employeeIsDeveloper,
				boolean employeeIsTester )
			{
				this.selectedEmployee = selectedEmployee;
				this.employeeIsDeveloper = employeeIsDeveloper;
				this.employeeIsTester = employeeIsTester;
			}

			public void applyQueryFilter( QueryIf q )
			{
				if( selectedEmployee == null ) {
					return;
				}
				// developer OR tester cannot be expressed in the query, see applyCollectionFilter
				if( employeeIsDeveloper && employeeIsTester ) {
					return;
				}
				if( employeeIsDeveloper ) {
					QueryExpression d =
						new QueryExpression(
							"Developers", (byte) 9,
								new Value( selectedEmployee.createDocumentLink() ) );
					q.add( d );
				}
				if( employeeIsTester ) {
					QueryExpression t =
						new QueryExpression(
							"Testers", (byte) 9,
								new Value( selectedEmployee.createDocumentLink() ) );
					q.add( t );
				}
			}

			/**
			 * Acts only when an employee is selected and both flags are set. It keeps a ticket if
			 * the employee's link is in Developers, or else in Testers, of the cached copy from
			 * allTickets, and the returned collection holds those cached documents rather than the
			 * queried ones.
			 */
			public CollectionDocument applyCollectionFilter( CollectionDocument coll )
			{
				if( selectedEmployee == null ) {
					return coll;
				}
				if( ! ( employeeIsDeveloper && employeeIsTester ) ) {
					return coll;
				}
				CollectionDocument filtered = new CollectionDocumentImpl( viewBuilder.application );
				Iterator i = coll.toList().iterator();
				while( i.hasNext() ) {
					Document loadedTicket = viewBuilder.ticketListManager.getLoadedTicket( (Document) i.next() );
					boolean doAdd = false;
					if( employeeIsDeveloper ) {
						Collection containedDevelopers = loadedTicket.get( "Developers" ).collectionValue();
						doAdd |= containedDevelopers.contains( new Value( selectedEmployee.createDocumentLink() ) );
					}
					if( ! doAdd ) {
						if( employeeIsTester ) {
							Collection containedTesters = loadedTicket.get( "Testers" ).collectionValue();
							doAdd |=  containedTesters.contains( new Value( selectedEmployee.createDocumentLink() ) );
						}
					}
					if( doAdd ) {
						filtered.addDocument( loadedTicket );
					}
				}
				return filtered;
			}

			/**
			 * Clears only the employee; the flags remain, but both apply methods ignore them while
			 * selectedEmployee is null.
			 */
			public void reset()
			{
				selectedEmployee = null;
			}
		}

		private class FixedVersionFilter extends BaseFilter implements TicketFilter
		{
			java.util.Collection fixedVersionLinks; // = <DocumentLink>
			/**
			 * The list is replaced first, so any early return or caught lookup failure leaves it
			 * empty, which means no restriction. When both ends are given, they must share the
			 * same ModuleHead, otherwise the message is logged and the filter is ignored.
			 */
			public void set( Document viewDoc, Application application )
			{
				fixedVersionLinks = new ArrayList();
				Value start = viewDoc.getValue( "FixedVersionStartValue" );
				Value end = viewDoc.getValue( "FixedVersionEndValue" );
				if( start.isNull() && end.isNull() ) {
					return;
				}
				try {
					DocumentLink startID = null;
					DocumentLink endID = null;
					Document component = null;
					Document selectedFixedVersionStart = null;
					if( ! start.isNull() ) {
						startID = start.documentLinkValue();
						selectedFixedVersionStart = application.getDocument( startID );
						// The start version's ModuleHead supplies the ordered Versions list;
						// without a start, the end version's ModuleHead supplies it.
						component = application.getDocument(
							selectedFixedVersionStart.documentLinkValue( "ModuleHead" ) );
					}
					if( ! end.isNull() ) {
						endID = end.documentLinkValue();
						Document selectedFixedVersionEnd = application.getDocument( endID );
						if( startID != null ) {
							if( ! selectedFixedVersionStart.documentLinkValue( "ModuleHead" ).equals(
									selectedFixedVersionEnd.documentLinkValue( "ModuleHead" ) ) )
							{
								viewBuilder.errorLog.log(
									new LocalizedString( "ProductManagement",
										"FixedVersion-filter is ignored. " +
											"Ending FixedVersion does not match starting FixedVersion." ) );
								return;
							}
						}
						else {
							component = application.getDocument(
								selectedFixedVersionEnd.documentLinkValue( "ModuleHead" ) );
						}
					}
					collectVersions( startID, endID, component.collectionValue( "Versions" ) );
				}
				catch( DataNotFoundException ex ) {}
				catch( AccessException ex ) {}
			}

			/**
			 * Walks the versions in list order. Example: for [v1, v2, v3, v4] with start v2 and
			 * end v3 it collects [v2, v3]; with no start it begins at v1, and with no end it runs
			 * to v4. If the start is not in the list it collects nothing, and an end that comes
			 * before the start is never reached.
			 */
			private void collectVersions(
				DocumentLink startID,
				DocumentLink endID,
				Collection versions )
			{
				Iterator i = versions.asVector().iterator();
				boolean hasStarted = startID == null ? true : false;
				while( i.hasNext() ) {
					DocumentLink l = ((Value)i.next()).documentLinkValue();
					if( ! hasStarted ) {
						if( l.equals( startID ) ) {
							hasStarted = true;
						}
					}
					if( hasStarted ) {
						fixedVersionLinks.add( l );
						if( endID != null && l.equals( endID ) ) {
							break;
						}
					}
				}
			}

			/**
			 * Adds one FixedVersion expression per collected version and combines them into a
			 * single compound expression; an empty list adds nothing.
			 */
			public void applyQueryFilter( QueryIf query )
			{
				if( fixedVersionLinks.size() == 0 ) {
					return;
				}
				Iterator i = fixedVersionLinks.iterator();
				java.util.Collection qeList = new ArrayList(); // == <QueryExpression>
				while( i.hasNext() ) {
					qeList.add(
						new QueryExpression(
							"FixedVersion", (byte) 0,
								new Value( (DocumentLink) i.next() ) ) );
				}
				query.add(
					new QueryExpression(
						false, (QueryExpression[])qeList.toArray( new QueryExpression[0] ) ) );
			}

			public void reset()
			{
				fixedVersionLinks = new ArrayList();
			}
		}

		/**
		 * Set must be called before applyQueryFilter or reset, because status starts out null and
		 * both methods call it without a null check.
		 */
		private class StatusFilter extends BaseFilter implements TicketFilter
		{
			Collection status;

			public void set( Collection status )
			{
				this.status = status;
			}

			public void applyQueryFilter( QueryIf query )
			{
				if( status.size() == 0 ) {
					return;
				}
				Iterator i = status.asVector().iterator();
				List expressions = new ArrayList();
				while( i.hasNext() ) {
					// The Value itself is passed to the expression, whereas the Type, Severity and
					// Customer filters pass the value's string form.
					Value queryValueAsValue = (Value)i.next();
					queryValueAsValue.stringValue();
					QueryExpression qe =
						new QueryExpression( "Status", (byte) 0, queryValueAsValue );
					expressions.add( qe );
				}
				query.add(
					new QueryExpression(
						false, (QueryExpression[]) expressions.toArray( new QueryExpression[0] ) ) );
			}

			public void reset()
			{
				status.clear();
			}
		}

		/**
		 * Same pattern as StatusFilter, keyed on Type. It also needs set to run before
		 * applyQueryFilter or reset, because types starts out null.
		 */
		private class TypeFilter extends BaseFilter implements TicketFilter
		{
			Collection types;

			public void set( Collection types )
			{
				this.types = types;
			}

			public void applyQueryFilter( QueryIf query )
			{
				if( types.size() == 0 ) {
					return;
				}
				Iterator i = types.asVector().iterator();
				List expressions = new ArrayList();
				while( i.hasNext() ) {
					Value s = (Value)i.next();
					QueryExpression qe =
						new QueryExpression( "Type", (byte) 0, s.toString() );
					expressions.add( qe );
				}
				query.add(
					new QueryExpression(
						false, (QueryExpression[]) expressions.toArray( new QueryExpression[0] ) ) );
			}

			public void reset()
			{
				types.clear();
			}
		}

		/**
		 * Unlike Status and Type, this filter checks for null, so it can be applied before set
		 * runs or after reset.
		 */
		private class SeverityFilter extends BaseFilter implements TicketFilter
		{
			Collection severities = null;

			public void set( Collection severities )
			{
				this.severities = severities;
			}

			public void applyQueryFilter( QueryIf query )
			{
				if( severities == null || severities.size() == 0 ) {
					return;
				}
				Iterator i = severities.asVector().iterator();
				List expressions = new ArrayList();
				while( i.hasNext() ) {
					Value s = (Value)i.next();
					QueryExpression qe =
						new QueryExpression( "Severity", (byte) 0, s.toString() );
					expressions.add( qe );
				}
				query.add(
					new QueryExpression(
						false, (QueryExpression[]) expressions.toArray( new QueryExpression[0] ) ) );
			}

			public void reset()
			{
				severities = null;
			}
		}

		/**
		 * The two bounds are independent, and a null bound adds no expression, so either end of
		 * the FoundDate range can stay open.
		 */
		private class DateSpanFilter extends BaseFilter implements TicketFilter
		{
			DateTime start = null;
			DateTime end = null;

			public void set( DateTime start, DateTime end)
			{
				this.start = start;
				this.end = end;
			}

			public void applyQueryFilter( QueryIf query )
			{
				if( start != null ) {
					query.add(
						new QueryExpression(
							"FoundDate", (byte) 5, new Value( start ) ) );
				}
				if( end != null ) {
					query.add(
						new QueryExpression(
							"FoundDate", (byte) 3, new Value( end ) ) );
				}
			}

			public void reset()
			{
				start = null;
				end = null;
			}
		}

		/**
		 * Adds one Customer expression per value as a string and combines them into a single
		 * expression; null or empty adds nothing.
		 */
		private class CustomersFilter extends BaseFilter implements TicketFilter
		{
			Collection customers = null;

			public void set( Collection customers )
			{
				this.customers = customers;
			}

			public void applyQueryFilter( QueryIf query )
			{
				if( customers == null || customers.size() == 0 ) {
					return;
				}
				Iterator i = customers.asVector().iterator();
				List expressions = new ArrayList();
				while( i.hasNext() ) {
					Value s = (Value)i.next();
					QueryExpression qe =
						new QueryExpression( "Customer", (byte) 0, s.toString() );
					expressions.add( qe );
				}
				query.add(
					new QueryExpression(
						false, (QueryExpression[]) expressions.toArray( new QueryExpression[0] ) ) );
			}

			public void reset()
			{
				customers = null;
			}
		}

		private class StandardVersionFilter extends BaseFilter implements TicketFilter
		{
			boolean isStandardVersion = false;
			public void set( boolean isStandardVersion )
			{
				this.isStandardVersion = isStandardVersion;
			}

			/**
			 * Only true restricts the result. False means no restriction.
			 */
			public void applyQueryFilter( QueryIf query )
			{
				if( isStandardVersion ) {
					query.add(
						new QueryExpression(
							"IsStandardFeature", (byte) 0, new Value( isStandardVersion ) ) );
				}
			}

			public void reset()
			{
				isStandardVersion = false;
			}
		}

		/**
		 * A null search string adds nothing. Otherwise the filter either adds a Keywords
		 * expression or hands the text to the query's full-text search, depending on useFulltext.
		 */
		private class FreetextFilter extends BaseFilter implements TicketFilter
		{
			String searchString;
			boolean useFulltext;

			public void set( String searchString, boolean useFulltext )
			{
				this.searchString = searchString;
				this.useFulltext = useFulltext;
			}

			public void applyQueryFilter( QueryIf query )
			{
				if( searchString == null ) {
					return;
				}
				if( ! useFulltext ) {
					query.add( new QueryExpression( "Keywords", (byte) 9, new Value( searchString ) ) );
				}
				else {
					query.setFreetext( searchString );
				}

			}

			public void reset()
			{
				searchString = null;
			}
		}
	}

	/**
	 * allTickets is assigned directly by the outer loadCache. ticketsDisplayed is replaced, not
	 * cleared, on every reload, so a collection returned earlier by getTickets keeps its old
	 * contents.
	 */
	public class TicketListManager
	{
		private CollectionDocument allTickets;
		CollectionDocument ticketsDisplayed;

		TicketListManager()
		{
			ticketsDisplayed = new CollectionDocumentImpl( application );
		}

		public CollectionDocument getTickets()
		{
			return ticketsDisplayed;
		}

		/**
		 * Finds the cached ticket with an equal Id value by linear scan, and falls back to the
		 * given document when none matches.
		 */
		private Document getLoadedTicket( Document ticket )
		{
			Iterator i = allTickets.toList().iterator();
			while( i.hasNext() ) {
				Document d = (Document)i.next();
				if( ticket.get( "Id" ).equals( d.get( "Id" ) ) ) {
					return d;
				}
			}
			return ticket;
		}

		/**
		 * In unassigned mode this runs one query. Otherwise it rebuilds the subtree and runs one
		 * filtered query per module, appending each result. Example: with no module selected and
		 * three modules in allModules, it runs three queries, each with every filter applied.
		 */
		public void reload()
		{
			ticketsDisplayed = new CollectionDocumentImpl( application );
			if( moduleNavigator.viewNonassignedTickets ) {
				QueryIf q = new Query();
				q.setDocumentType( "Ticket" );
				q.add(
					new QueryExpression(
						"ModuleHead", (byte) 0, new Value( (byte) 8 ) ) );
				ticketsDisplayed.add( filteredQuery( q ), false );
				return;
			}
			Iterator i = moduleNavigator.getModulesSubtree( true ).toList().iterator();
			while( i.hasNext() ) {
				Document m = (Document)i.next();
				QueryIf q = new Query();
				q.setDocumentType( "Ticket" );
				q.add(
					new QueryExpression(
						"ModuleHead", (byte) 0,
							new Value( m.createDocumentLink() ) ) );
				CollectionDocument filtered = filteredQuery( q );
				ticketsDisplayed.add( filtered, false );
			}
		}

		private CollectionDocument getNonAssignedTickets()
		{
			QueryIf q = new Query();
			q.setDocumentType( "Ticket" );
			q.add(
				new QueryExpression(
					"ModuleHead", (byte) 1, new Value( (byte) 8 ) ) );
			return filteredQuery( q );
		}

		/**
		 * Works in two passes. Every filter first adds its expressions to the query, which is
		 * modified in place, and the query runs once. Then every filter in turn post-processes the
		 * result, each receiving the previous filter's output.
		 */
		private CollectionDocument filteredQuery( QueryIf query )
		{
			TicketFilter f;
			Iterator i = filters.values().iterator();
			while( i.hasNext() ) {
				f = (TicketFilter)i.next();
				f.applyQueryFilter( query );
			}
			CollectionDocument coll = datastore.query( query );
			i = filters.values().iterator();
			while( i.hasNext() ) {
				f = (TicketFilter)i.next();
				coll = f.applyCollectionFilter( coll );
			}
			return coll;
		}
	}

	/**
	 * setFilters replaces this log, so a reference taken before a setFilters call no longer
	 * receives new messages.
	 */
	public Log getErrors()
	{
		return errorLog;
	}

	/**
	 * Checks the unassigned flag first, then an empty selection, and only for a selected module
	 * writes its link into the view document's ModuleLink and shows that field.
	 */
	public void setModuleOnDisplayDescription( ViewTicketsView view )
	{
		if( moduleNavigator.viewNonassignedTickets ) {
			view.get( "SelectedModule" ).setCaption(
				new LocalizedString( "ViewTicket", "Unassigned tickets" ).toString( application ) );
			view.get( "ModuleLink" ).setVisible( false );
			return;
		}
		if( moduleNavigator.selectedModule == null ) {
			view.get( "SelectedModule" ).setCaption(
				new LocalizedString( "ViewTicket", "Wood level" ).toString( application ) );
			view.get( "ModuleLink" ).setVisible( false );
			return;
		}
		view.get( "SelectedModule" ).setCaption(
			new LocalizedString( "ViewTicket", "Selected module:" ).toString( application ) );
		view.getDocument().setValue( "ModuleLink", moduleNavigator.selectedModule.createDocumentLink() );
		view.get( "ModuleLink" ).setVisible( true );
	}

	/**
	 * Counts the displayed tickets by status, type, severity, developer and tester. Each map goes
	 * from a display string to an Integer count, and show is a flag the view reads through
	 * showStatistics.
	 */
	public class TicketStatisticsManager
	{
		private Map statStatus = new HashMap();
		private Map statType = new HashMap();
		private Map statSeverity = new HashMap();
		private Map statDeveloper = new HashMap();
		private Map statTester = new HashMap();
		boolean show = false;

		/**
		 * Starts a key at 1 and adds 1 on each later call with the same key. Example: "Open"
		 * reaches 2 after two calls.
		 */
		private void addToStatistic( Map map, String fieldName )
		{
			if( ! map.containsKey( fieldName ) ) {
				map.put( fieldName, new Integer( 1 ) );
				return;
			}
			Integer x = new Integer( ( (Integer) map.get( fieldName ) ).intValue() + 1 );
			map.put( fieldName, x );
		}

		/**
		 * Sets show on the builder's ticketStatistics, which is this instance whenever this
		 * manager is the one the builder created.
		 */
		public void setShowStatistics( boolean showStatistics )
		{
			// FIXME: Warum steht hier nicht this sondern ViewTicketsViewBuilder.this?
			ViewTicketsViewBuilder.this.ticketStatistics.show = showStatistics;
		}

		public boolean showStatistics()
		{
			return show;
		}

		public Map getStatusStatistic()
		{
			return statStatus;
		}

		public Map getTypeStatistic()
		{
			return statType;
		}

		public Map getSeverityStatistic()
		{
			return statSeverity;
		}

		public Map getDeveloperStatistic()
		{
			return statDeveloper;
		}

		public Map getTesterStatistic()
		{
			return statTester;
		}


		/**
		 * The maps are replaced rather than cleared, so maps returned earlier keep their old
		 * counts. Counts cover ticketsDisplayed, so call reload first. Status and severity are
		 * keyed by caption, type by its raw string. A ticket counts once for each developer and
		 * each tester it lists that can be loaded.
		 */
		public void buildStatistics()
		{
			statStatus = new HashMap();
			statType = new HashMap();
			statSeverity = new HashMap();
			statDeveloper = new HashMap();
			statTester = new HashMap();
			Iterator i = ticketListManager.ticketsDisplayed.toList().iterator();;
			while( i.hasNext() ) {
				Document t = (Document)i.next();
				Value status = t.get( "Status" );
				Value type = t.get( "Type" );
				Value severity = t.get( "Severity" );
				// Different raw statuses that share one caption are merged into a single count.
				if( status != null && ! status.isNull() ) {
					addToStatistic(
						statStatus,
						application.getCaption( "Value.Status", status.toString() ) );
				}
				if( type != null && ! type.isNull() ) {
					addToStatistic( statType, type.toString() );
				}
				if( severity != null && ! severity.isNull() ) {
					addToStatistic(
						statSeverity,
						application.getCaption( "Value.Severity", severity.toString() ) );
				}
				// Developer links that cannot be resolved or accessed are skipped without a
				// message. Employees who share a display name are counted under one key.
				Enumeration developers = t.collectionValue( "Developers" ).values();
				while( developers.hasMoreElements() ) {
					DocumentLink developer = ( (Value)developers.nextElement() ).documentLinkValue();
					Document d = null;
					try {
						d = application.getDocument( developer );
					}
					catch( DataNotFoundException ex ) {}
					catch( AccessException ex ) {}
					if( d != null ) {
						addToStatistic( statDeveloper, d.getDisplayName( false ) );
					}
				}
				// Tester links are counted like developers: unresolvable links are skipped, and
				// equal display names share one count.
				Enumeration testers = t.collectionValue( "Testers" ).values();
				while( testers.hasMoreElements() ) {
					DocumentLink tester = ( (Value)testers.nextElement() ).documentLinkValue();
					Document d = null;
					try {
						d = application.getDocument( tester );
					}
					catch( DataNotFoundException ex ) {}
					catch( AccessException ex ) {}
					if( d != null ) {
						addToStatistic( statTester, d.getDisplayName( false ) );
					}
				}
			}
		}
	}
}
