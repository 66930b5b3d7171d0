/*
 * Event handlers for Project documents, each named after the event or field it serves. New
 * projects get their defaults here. Field changes pull values from the linked customer, unit,
 * currency or parent project. Validation collects every rule into one DocumentValidity. The
 * insert, update and delete hooks maintain access groups, parent teams, activity states,
 * top-project licence limits and dependent records. No state is kept between calls: each handler
 * looks up the Projectile component and its "Projectile" customization again. Several handlers
 * share private helpers: loadOldVersion supplies the stored copy that checkParent and the activity
 * check compare against, and both beforeInsert and beforeUpdate end with checkLicenses.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.autonumber.AutoNumber;
import com.infodesire.v20.util.autonumber.AutoNumbers;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectWorkflow.ProjectWorkflowManager;
import de.norvovex.projectile.Projectile;
import de.norvovex.resolve.PeriodOutOfRange;
import de.norvovex.timedAction.event.JobActivatedEvent;
import de.norvovex.timedAction.event.NewProjectTeamMemberEvent;
import de.norvovex.workflow.workflows.AdditionalManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no fields, so every handler works only on the document it is given and on components
 * fetched from its Application; handlers can run in any order without shared state.
 */
public class ActionListener_Project extends DefaultActionListener {
    /**
     * Takes one of two paths, chosen by whether ParentProject is empty: a top-level project gets
     * defaults from the customization and the current user, a sub-project only copies its parent's
     * managers.
     */
    public void afterCreate( final ActionEvent e, final Document newDocument ) throws Exception {
        final Application application = newDocument.getApplication();
        Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
        Project projectUtil = new Project( newDocument );
        // Default Behavior
        boolean typeCommisionDefault = true;
        

        // If we have a top-level project, apply settings from model as defaults
        if ( newDocument.getValue( "ParentProject" ).isNull() ) {
            // The customization may be absent, so every read of it below is guarded by a null and
            // hasValue check; with no customization the defaults fall back to passive, no manager
            // suppression and TypeCommision set.
            Document config = projectile.getCustomization( "Projectile" );
            // The default of true is only overridden when the flag exists and is not null; a
            // stored false later keeps TypeCommision from being set to "Aufwand".
            if ( config != null && config.hasValue( "TypeCommisionDefault" ) && !config.getValue( "TypeCommisionDefault" ).isNull() ) typeCommisionDefault = config.booleanValue("TypeCommisionDefault");
            
        	// Set the Active property
            
            if ( config != null && config.hasValue( "ProjectActivePreset" ) && config.booleanValue( "ProjectActivePreset" ) ) {
                // Every new top-level project ends up with an Active value: ACTIVE only when
                // ProjectActivePreset is present and true, PASSIVE in all other cases including a
                // missing customization.
                newDocument.setValue( "Active", ProjectActivity.ACTIVE.toString() );
            }
            else {
                newDocument.setValue( "Active", ProjectActivity.PASSIVE.toString() );
			}
            // Only fills an empty Priority, so a value already given by the creating code or a
            // template default is kept.
            if ( newDocument.getValue( "Priority" ).isNull() ){
            	newDocument.setValue( "Priority", "Priority:3" );
            }
            // set currency, which is derived from config,...
            Document conf = projectile.getConfig();
            // The currency default comes from getConfig, not from the "Projectile" customization
            // read above; with no config or no linked currency the field is left as it is.
            if(conf != null){
	            DocumentLink link = conf.documentLinkValue( "Currency" );
	            if ( link != null ) {
	            	newDocument.setValue( "Currency", link );
	            }
            }
            //... set cost unit
        	newDocument.setValue( "CostUnit", "" );
        	
        	// The same current user may be used three times below, as manager, sales person and
        	// business development manager; each use is skipped when there is no user.
        	Document user = projectile.getUser();
        	ValueList managers = newDocument.collectionValue( "ProjectManagers" );

        	// If the easy-setup option for no top-level project managers is given, ignore this block.
            // Otherwise, define the current user as new top-level project manager
            if ( !( config != null && config.hasValue( "NoProjectManagerPreset" ) && config.booleanValue( "NoProjectManagerPreset" ) ) && user != null) {
            		// Runs unless NoProjectManagerPreset is explicitly true, so a missing
            		// customization still makes the creator a manager.
            		DocumentLink userLink = new DocumentLink( user );
            		managers.add( new Value( userLink ), (byte) 1 );
            }
            
    		// If a sales personnel is possible, add the current user
            if (newDocument.hasValue("SalesPerson") && user != null) {
            	// hasValue guards each field, so templates without SalesPerson or
            	// BusinessDevelopmentManager are left untouched.
            	newDocument.setValue("SalesPerson", new Value(new DocumentLink(user)));
            }
            if (newDocument.hasValue("BusinessDevelopmentManager") && user != null) {
            	newDocument.setValue("BusinessDevelopmentManager", new Value(new DocumentLink(user)));
            }
            
            // Default Behavior
            if ( typeCommisionDefault && newDocument.hasValue( "TypeCommision" ) ) newDocument.setValue( "TypeCommision", new Value("Aufwand") );
        }
        // if we have a sub-project
        else {
            // If the parent link cannot be resolved to a document, the sub-project keeps whatever
            // managers it was created with.
            Document parentProject = null;
            parentProject = projectUtil.getParent();
            
            if ( parentProject != null ) {
                ValueList managers = newDocument.collectionValue( "ProjectManagers" );
                managers.clear();
                ValueList parentManagers = parentProject.collectionValue( "ProjectManagers" );
                // The parent's manager list is wrapped in a new ValueListImpl and written back
                // with setValue, so the sub-project starts with exactly the parent's managers and
                // none of its own.
                managers = new ValueListImpl( parentManagers );
                newDocument.setValue( "ProjectManagers", new Value( managers ) );
            }
        }

    }

    /**
     * Projects imported from MS Project keep their structure and planning fields read-only unless
     * AlterMSProjectDocuments is set; a subproject also gets a static access right of 3.
     */
    public void afterReload( final ActionEvent e, final Document project ) throws Exception {
        Application application = project.getApplication();
        Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
        Document config = projectile.getCustomization( "Projectile" );
        // The lock applies when AlterMSProjectDocuments is missing, not present in the
        // customization, or false, and only for documents whose MSProjectId is set.
        if ( ( config == null || !config.hasValue( "AlterMSProjectDocuments" ) || !config.booleanValue( "AlterMSProjectDocuments" ) )
            && project.hasValue( "MSProjectId" ) && ! project.getValue( "MSProjectId" ).isNull() ) {
            // The loop sets the "Enabled" property of each listed field to false, which covers
            // planning dates, hierarchy links, jobs and milestones.
            String[] fields = { "Description", "ProjectBeginDatePlanning", "ProjectEndDatePlanning", "ParentProject", "Subprojects", "Jobs", "Milestones" };
            for ( int i = 0; i < fields.length; i++ ) {
                project.setProperty( fields[i], "Enabled", new Value( false ) );
            }
            // Only lowers access: a sub-project whose current access is already 3 or less keeps
            // it, and rightsChanged is called only after the property was set.
            if ( project.documentLinkValue( "ParentProject" ) != null && application.getAccessManager().getAccess( project ) > 3 ) {
                project.setProperty( "StaticAccessRight", new Value( 3 ) );
                project.rightsChanged();
            }
        }
    }

    /**
     * Defines onActionChange-Method which is activated on change of the field customer.
     * @param e The activated ActionEvent.
     * @param doc The document in which the method was activated.
     * @throws Exception
     */
    public void onChange_Customer(final ActionEvent e, final Document doc) throws Exception {
		// If loading the customer fails for datastore or access reasons the error is logged,
		// Customer stays null and the document keeps its values.
		Application application = doc.getApplication();
		// only if a customer is linked
		if(doc.getValue("Customer").documentLinkValue() != null) {
			Document Customer = null;
			try{
			 Customer = application.getDocument(doc.getValue("Customer").documentLinkValue());
			} catch(DatastoreException ex){
				application.log(ex);
			} catch(AccessException ex){
				application.log(ex);        
			}
			if(Customer != null){
				// adjust field Currency to selected Customer
				Value currency = Customer.getValue("Currency");
				// Currency is copied only when the customer has a non-null value, so a customer
				// without a currency does not clear the project's one.
				if ( currency != null && !currency.isNull() ) doc.setValue( "Currency", currency );
				
				// The four fields below are copied whenever both documents have the field, even
				// when the customer's value is null, unlike Currency and PaymentTerms.
				if(doc.hasValue("TradeDiscount") && (Customer.hasValue("TradeDiscount"))) doc.setValue("TradeDiscount", Customer.getValue("TradeDiscount"));
				if(doc.hasValue("PaymentPeriod") && (Customer.hasValue("PaymentPeriod"))) doc.setValue("PaymentPeriod", Customer.getValue("PaymentPeriod"));
				if(doc.hasValue("SurchargeForWorkCost") && (Customer.hasValue("SurchargeForWorkCost"))) doc.setValue("SurchargeForWorkCost", Customer.getValue("SurchargeForWorkCost"));
				if(doc.hasValue("TimeUnit") && (Customer.hasValue("TimeUnit"))) doc.setValue("TimeUnit", Customer.getValue("TimeUnit"));
				if ( doc.hasValue( "PaymentTerms" ) && Customer.hasValue( "PaymentTerms" ) ) {
					// PaymentTerms are inherited only when the Project template shows that field
					// (Visible missing or true) and the customer's terms are not null; a hidden
					// field is never filled from the customer.
					DocumentTemplate template = application.getTemplate( "Project" );
					Value visiblePaymentTermsValue = template.getField( "PaymentTerms" ).getProperty( "Visible" );
					if ( visiblePaymentTermsValue == null || visiblePaymentTermsValue.booleanValue() ) {
						if ( !Customer.getValue( "PaymentTerms" ).isNull() ) doc.setValue( "PaymentTerms", Customer.getValue( "PaymentTerms" ) );
					}
				}
			}
		}
		// if customer is null, leave doc unchanged
    }

    /**
     * Defines onActionChange-Method which is activated on change of the field subcontractor.
     * @param e The activated ActionEvent.
     * @param doc The document in which the method was activated.
     * @throws Exception
     */
    public void onChange_Subcontractor(final ActionEvent e, final Document doc) throws Exception {
        // Regenerates the project Number through the autonumber scheme named in the field's
        // "AutoNumber" property; without that property the handler does nothing.
        Application app = doc.getApplication();
        AutoNumbers autoNumbers = (AutoNumbers)app.getComponentOfType( AutoNumbers.class );
        
        String fieldName = "Number";
        Value prop = doc.getProperty( fieldName, "AutoNumber" );
        
        // Is an Autonumber defined?
        if ( prop != null ) {
            AutoNumber autoNumber = autoNumbers.get( doc.getClientId(), prop.stringValue() );
            String lastValue = null;
            // lastValue stays null for an empty Number, otherwise the current number is passed on
            // to generateID.
            if ( !doc.getValue( fieldName ).isNull() ) lastValue = doc.stringValue( fieldName );
            autoNumber.generateID( doc, fieldName, false, lastValue, false );   
        }

    }
    
    /**
     * Defines onActionChange-Method which is activated on change of the field Unit.
     * @param e The activated ActionEvent.
     * @param doc The document in which the method was activated.
     * @throws Exception
     */
    public void onChange_Unit(final ActionEvent e, final Document doc) throws Exception {
		//if the unit is changed, adjust Cost Center and Profit Center to Unit.
		if(doc.hasValue("ProfitCenter") && !doc.getValue("Unit").isNull()){
			// Runs only when the document has a ProfitCenter field and a Unit is linked; the unit
			// must offer both CostCenter and ProfitCenter fields, and each is copied only if it is
			// non-null.
			Document Unit = doc.followLink("Unit",false);
			if(Unit.hasValue("CostCenter") && Unit.hasValue("ProfitCenter")){
				if(!Unit.getValue("CostCenter").isNull()) doc.setValue("CostCenter", Unit.getValue("CostCenter"));
				if(!Unit.getValue("ProfitCenter").isNull()) doc.setValue("ProfitCenter", Unit.getValue("ProfitCenter"));
			}
		}
    }

    /**
     * Defines onActionChange-Method which is activated on change of the field currency.
     * @param e The activated ActionEvent.
     * @param doc The document in which the method was activated.
     * @throws Exception
     */
	public void onChange_Currency(final ActionEvent e, final Document doc) throws Exception {

		Application app = doc.getApplication();
		Projectile projectile = (Projectile)app.getComponentOfType( Projectile.class );

		if (doc.getValue("Currency").documentLinkValue() != null) {
			// get doc from DocLink
			Document target = null;
			try{
                DocumentLink docLink = doc.getValue("Currency").documentLinkValue();
                // Access control is switched off on the link so the currency document loads even
                // when the user has no read right on it.
                docLink.setAccessControl( false );
			    target = app.getDocument(docLink);
		   	}catch(DatastoreException ex){
		   		app.log(ex);
		   	} catch(AccessException ex){
				app.log(ex);        
			}
			// adjust Field rate to exchange rate from and to selected currencies
			if(target != null){
				// Rate stays 0 when no exchange rate exists, and that 0 is still written to the
				// document at 268.
				double rate = 0;
				
                // Converts one unit of the default currency into the selected one at the current
                // time; if convert returns 1.1, Rate becomes 1.1.
                String fromCurrency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
                String toCurrency = target.stringValue("PrintConstant");
                
                // Fetch the exchange rate
                MoneyExchange moneyExchange = (MoneyExchange)app.getData( "MoneyExchange" );
                try{
                    rate = moneyExchange.convert(1, fromCurrency, toCurrency, new DateTime());
                } catch (NoExchangeRateException ex){
                	app.log(ex);
                }
                
				if(target != null){
					doc.setValue("Rate", rate);
				}
			}
			
			// Set Currency for all sub projects towards that of top project
			// (only when the release flag is set in the customization)
			Document projectileConfig = projectile.getCustomization( "Projectile" );			
			// The subproject propagation runs only when the release flag in the "Projectile"
			// customization is present and true; without it, only this document's Rate changes.
			if ( projectileConfig != null && projectileConfig.hasValue( "CommerzbankRelease" ) && projectileConfig.booleanValue( "CommerzbankRelease" ) ) {

				Project projectUtil = new Project( doc );
				CollectionDocument subprojects = projectUtil.getSubprojects( true, false );
				
				// Go through all sub projects and assign new currency
				for( int i = 0; i < subprojects.getDocumentCount(); i++) {
					Document subproj = subprojects.getDocument(i);
					// Each subproject is reloaded before its Currency is overwritten, so the save
					// writes the stored state plus the new currency.
					subproj.reload();
					try {
						subproj.setValue( "Currency", doc.getValue("Currency"));
						// Actions are switched off on the "Default" datastore during the save, so
						// the subproject's own handlers do not run; the finally block switches
						// them on again even if the save fails.
						app.getDatastore("Default").activateActions( false );
						try {
							subproj.save( true );
						} finally {
							app.getDatastore("Default").activateActions( true );
						}
					} catch( DatastoreException ex ) {
						app.log( ex );
					}
				}
			}
		}
	}

	/**
	 * Copies most attributes from the new parent when the document has state 0, then always
	 * recomputes ProjectLevel, also when the parent was cleared.
	 */
	public void onChange_ParentProject(final ActionEvent e, final Document doc) throws Exception {
		Application app = doc.getApplication();
		Projectile projectile = (Projectile) app.getComponentOfType( Projectile.class );
		Project projectUtil = new Project( doc );
		
		Document parent = projectUtil.getParent();
	    // Inheritance needs state 0 and a linked parent; for other states only the ProjectLevel
	    // update at 427 runs.
	    if ( doc.getState() == 0 && doc.getValue( "ParentProject" ).documentLinkValue() != null ) {

	    	projectUtil = new Project( doc );
	    	parent = projectUtil.getParent();
	    	// inherit attributes from parent project
	    	Value val_Active = parent.getValue( "Active" );
	    	Value val_External = parent.getValue( "External" );
	    	Value val_ProjectBeginDatePlanning = parent.getValue( "ProjectBeginDatePlanning" );
	    	Value val_ProjectEndDatePlanning = parent.getValue( "ProjectEndDatePlanning" );	    	
	    	Value val_CostCenter = parent.getValue( "CostCenter" );	    	
	    	Value val_Category = parent.getValue( "Category" );	    	
	    	Value val_Priority = parent.getValue( "Priority" );
	    	Value val_Customer = parent.getValue( "Customer" );
	    	Value val_Contact = parent.getValue( "Contact" );	    	
	    	Value val_Currency = parent.getValue( "Currency" );
	    	
	    	// Active is copied only when the template has the field; External, CostCenter,
	    	// Category, Priority, Customer, Contact and Currency are copied unconditionally, even
	    	// as null.
	    	if ( doc.hasValue( "Active"))	doc.setValue( "Active", val_Active );
	    	doc.setValue( "External", val_External );
	    	// Planning dates are taken from the parent only where the sub-project has none, so
	    	// dates entered before choosing the parent survive.
	    	if (doc.getValue( "ProjectBeginDatePlanning").isNull())doc.setValue( "ProjectBeginDatePlanning", val_ProjectBeginDatePlanning );
	    	if (doc.getValue( "ProjectEndDatePlanning").isNull())doc.setValue( "ProjectEndDatePlanning", val_ProjectEndDatePlanning );
	    	doc.setValue( "CostCenter", val_CostCenter );
	    	doc.setValue( "Category", val_Category );
	    	doc.setValue( "Priority", val_Priority );
	    	doc.setValue( "Customer", val_Customer );
	    	doc.setValue( "Contact", val_Contact );
            doc.setValue( "Currency", val_Currency );			
			if ( doc.hasValue( "Unit" ) ) doc.setValue( "Unit", parent.getValue( "Unit" ) );
			if ( doc.hasValue( "OrderNumber" ) ) {
				// OrderNumber is inherited unless the field's CopyToDuplicate property exists and
				// is false.
				Value copyToDuplicate = doc.getProperty( "OrderNumber", "CopyToDuplicate" );
				if ( copyToDuplicate == null || copyToDuplicate.booleanValue() ) doc.setValue( "OrderNumber", parent.getValue( "OrderNumber" ) );
			}
			if ( doc.hasValue( "TypeCommision" ) ) doc.setValue( "TypeCommision", parent.getValue( "TypeCommision" ) );		

                        // inherit value for PartnerCustomer and PartnerContactPerson
                        if(doc.hasValue( "PartnerCustomer") && doc.hasValue( "PartnerContact")){
                          doc.setValue( "PartnerCustomer", parent.getValue( "PartnerCustomer"));
                          doc.setValue( "PartnerContact", parent.getValue( "PartnerContact"));
                        }
        
            doc.setValue( "Category2", parent.getValue( "Category2" ));
            doc.setValue( "Category3", parent.getValue( "Category3" ));
            doc.setValue( "Category4", parent.getValue( "Category4" ));
            doc.setValue( "Category5", parent.getValue( "Category5" ));
            doc.setValue( "Probability", parent.getValue( "Probability" ));
                        
            Document projectileConfig = projectile.getCustomization( "Projectile" );           	
            // With the release flag set, Account, Branch, Filiale and Country are copied, each
            // only when the parent has a non-null value.
            if ( projectileConfig != null && projectileConfig.hasValue( "CommerzbankRelease" ) && projectileConfig.booleanValue( "CommerzbankRelease" ) ) {
                 if(parent.hasValue( "Account") && !parent.getValue( "Account").isNull()) {
                    doc.setValue("Account", parent.getValue("Account"));
                 }
                 if(parent.hasValue( "Branch") && !parent.getValue( "Branch").isNull()) {
                    doc.setValue("Branch", parent.getValue("Branch"));
                 }
                 if(parent.hasValue( "Filiale") && !parent.getValue( "Filiale").isNull()) {
                    doc.setValue("Filiale", parent.getValue("Filiale"));
                 }
                 if(parent.hasValue( "Country") && !parent.getValue( "Country").isNull()) {
                    doc.setValue("Country", parent.getValue("Country"));
                 }
            }              
            
			if (doc.hasValue("CostUnit") && !parent.getValue("CostUnit").isNull()) {
				Value costUnit = parent.getValue("CostUnit");
				doc.setValue( "CostUnit", costUnit );
			}
			if ( doc.hasValue( "EarningsAccount" ) && !parent.getValue( "EarningsAccount" ).isNull() ) {
                doc.setValue( "EarningsAccount", parent.getValue( "EarningsAccount" ) );
			}

			// copy project managers from parent project
			ValueList managers = doc.collectionValue( "ProjectManagers" );
			managers.clear();

			ValueList parentManagers = parent.collectionValue( "ProjectManagers" );
			managers = new ValueListImpl( parentManagers );
			doc.setValue( "ProjectManagers", new Value( managers ) );

			// Category is copied a second time inside this block, so templates with Employer get
			// the parent's Category even if it was changed since 327.
			if(doc.hasValue("Employer")) {
				if(!parent.getValue("Employer").isNull()){				
					Value employer = parent.getValue("Employer");
					doc.setValue( "Employer", employer );
				}
				doc.setValue("Category", parent.getValue("Category"));

			}

			// Subcontractor is only filled when the sub-project has none, unlike the contract and
			// billing fields below, which are overwritten whenever the parent has a non-null
			// value.
			if ( parent.hasValue( "Subcontractor" ) && !parent.getValue( "Subcontractor" ).isNull() ) {
				if ( doc.getValue( "Subcontractor" ).isNull() ) {
					doc.setValue( "Subcontractor", parent.getValue( "Subcontractor" ) );
				}
			}
				
			if ( parent.hasValue( "ContractCategory" ) && !parent.getValue( "ContractCategory" ).isNull() ) {
				doc.setValue( "ContractCategory", parent.getValue( "ContractCategory" ) );
			}
			if ( parent.hasValue( "ContractType" ) && !parent.getValue( "ContractType" ).isNull() ) {
				doc.setValue( "ContractType", parent.getValue( "ContractType" ) );
			}
			if ( parent.hasValue( "PaymentPeriod" ) && !parent.getValue( "PaymentPeriod" ).isNull() ) {
				doc.setValue( "PaymentPeriod", parent.getValue( "PaymentPeriod" ) );
			}
			// LimitTimeTracking is copied whenever the parent has the field, including a null
			// value.
			if ( parent.hasValue( "LimitTimeTracking" ) ) {
				doc.setValue( "LimitTimeTracking", parent.getValue( "LimitTimeTracking" ) );
			}
			if ( parent.hasValue( "PaymentTerms" ) && !parent.getValue( "PaymentTerms" ).isNull() ) {
				doc.setValue( "PaymentTerms", parent.getValue( "PaymentTerms" ) );
			}
			if ( parent.hasValue( "ContentManager" ) && !parent.getValue( "ContentManager" ).isNull() ) {
				doc.setValue( "ContentManager", parent.getValue( "ContentManager" ) );
			}
			if ( parent.hasValue( "BillingType" ) && !parent.getValue( "BillingType" ).isNull() ) {
				doc.setValue( "BillingType", parent.getValue( "BillingType" ) );
			}
			if ( parent.hasValue( "BillingFlatAmount" ) && !parent.getValue( "BillingFlatAmount" ).isNull() ) {
				doc.setValue( "BillingFlatAmount", parent.getValue( "BillingFlatAmount" ) );
			}
			if (parent.hasValue("Type") && !parent.getValue("Type").isNull() ) {
				doc.setValue( "Type", parent.getValue( "Type" ) );
			}			
		}
		
	    // getProjectLevel runs on the Project built at 303 or 308 and depends on the current
	    // ParentProject link.
	    if ( doc.hasValue( "ProjectLevel" ) ) {
			int level = projectUtil.getProjectLevel();
			doc.setValue( "ProjectLevel", level );
	    }
	}

	/**
	 * Defines onActionChange-Method which is activated on change of the field project.
	 * @param e
	 * @param doc
	 * @throws Exception
	 */
	public void onChange_Project( final ActionEvent e, final Document doc ) throws Exception {
		// getTopProject(false) walks up from this document; TopProject is set only when a top
		// project is found and the template has the field.
		Project projectUtil = new Project( doc );
		
		// Set top project for every parent project
		Document topproject = projectUtil.getTopProject( false );
		
		if ( topproject != null && doc.hasValue( "TopProject" ) && topproject != null ) {
			doc.setValue( "TopProject", new Value( new DocumentLink( topproject ) ) );
		}
	}
	
    /**
     * Defines afterActionValidityCheck-Method which is activated on validityCheck.
     * @param e The activated ActionEvent.
     * @param doc The document in which the method was activated.
     */
	public boolean validityChecking(final ActionEvent e, final Document doc){
		
		// Collects every issue in dvNew. Returns true when there is no issue or the final level is
		// 0. Many checks below run only while dvNew is still null, so once one check has created
		// it they add nothing. The manager, date order, customer, Category5, cost unit, order
		// number, contract, earnings account and number checks always add their entry.
		Application app = doc.getApplication();
		Projectile projectile = (Projectile)app.getComponentOfType( Projectile.class );
		
		// Starts from the template validator's result and then merges the validity that
		// acceptChange may have stored, so a self-parent error becomes part of the result.
		DocumentValidator dv = new DocumentValidator();
		DocumentValidity dvNew = dv.validate(doc);
		// acceptChange can roll ParentProject back, so all later checks see the corrected parent
		// link.
		acceptChange(e,doc);
		if(dvNew == null){
			dvNew = doc.getValidity();
		} else{
			dvNew.add(doc.getValidity());
		}
				
		// Recomputes the risk sums before validating, so a validity check also updates
		// RiskTotalSum and the group sums as a side effect.
		summarizeRisks(doc);
		
		//Activity of project cannot be changed back to passiv since project time has already been recorded 
		Document oldVersion = null;
		// Only stored documents (state not 0) are compared with their stored version; for new
		// documents oldVersion stays null.
		if(doc.getState() != 0){
			oldVersion = loadOldVersion( doc );
			if ( oldVersion != null ) {
				//--- start prevent change back of active project to passive ---
				Value oldActive = oldVersion.getValue( "Active" );
				Value newActive = doc.getValue( "Active" );
				// Per the guard's own comment, this stops an active project from going back to
				// PASSIVE; the stored and new Active values are each compared with PASSIVE.
				if( !oldActive.compareTo( (byte) 0, new Value( ProjectActivity.PASSIVE.toString() ) ) && newActive.compareTo( (byte) 0, new Value( ProjectActivity.PASSIVE.toString()) ) ) {

					Project p = new Project(doc);
					// Booked time or state above zero in the returned Status means work is
					// recorded; Active is then reset to the stored value even when dvNew already
					// exists and no message is added.
					Status s = p.getTime(true,false,new Hashtable(),false);
					
					double time = 0.0;
					time = s.getTime().doubleValue();
					double state = 0.0;
					state = s.getState().doubleValue();
					if (time > 0 || state > 0) {					

						// reset Active to old value
						doc.setValue("Active",oldActive);
						// show error message
						if(dvNew == null){
							dvNew = new DocumentValidity(doc,(byte) 2,null);
							String msg = app.getCaption("Validity", "Activity of project cannot be changed back to passiv since project time has already been recorded");
							dvNew.invalidateField("Active",(byte) 2, msg);
						}
						
					}
				}
				//--- end prevent change back ---
				if ( Server.getServer().hasModule( "AareonSapCo2" ) ) {
					String activity = doc.stringValue( "Active" );
					if(activity != null && activity.equals( ProjectActivity.ACTIVE.toString() )) {
					  dvNew = preventChange(doc, oldVersion, "External", dvNew);
					}
				}
			}
		} 
	

		//Project must have at least one manager.
		int num_managers = 0;
		boolean mayBeEmpty = true;
		// The "Null" property on ProjectManagers switches the check off when true; without the
		// property an empty manager list is an error for top-level projects.
		Value p_mayBeEmpty = doc.getProperty("ProjectManagers", "Null");
		if(p_mayBeEmpty != null){
			mayBeEmpty = !p_mayBeEmpty.booleanValue();
		}
		num_managers = doc.collectionValue("ProjectManagers").size();
		
		if ( doc.getValue("ParentProject").documentLinkValue() == null && num_managers < 1 && mayBeEmpty) {
			if (dvNew == null)
				dvNew = new DocumentValidity(doc,(byte) 2,null);
			String msg = app.getCaption("Validity", "Project must have at least one manager");
			dvNew.invalidateField("ProjectManagers",(byte) 2, msg);
		}	
		
		//Dates of begin and end of project in wrong order
		DateTime pBeginPlan = new DateTime(doc.getValue("ProjectBeginDatePlanning").dateValue());
		DateTime pEndPlan = new DateTime(doc.getValue("ProjectEndDatePlanning").dateValue());
		Value priority = doc.getValue("Priority");
		
		// Begin after end marks ProjectEndDatePlanning, not the begin date; equal dates pass.
		if ( pBeginPlan.compare( pEndPlan ) > 0 ) {
				if (dvNew == null)
					dvNew = new DocumentValidity(doc,(byte) 2,null);
				String msg = app.getCaption("Validity", "Dates of begin and end of project in wrong order");
				dvNew.invalidateField("ProjectEndDatePlanning",(byte) 2, msg);
		}

		// External projects need a customer link; a missing PaymentPeriod is reported only when no
		// error was recorded before it.
		boolean isExternal = doc.booleanValue("External");
		if(isExternal){
		
			// External projects must have a reference to a customer
			if(doc.getValue("Customer").documentLinkValue() == null){
			
				String msg = app.getCaption("Validity", "External projects must have a reference to a customer");
				if ( dvNew == null ) {
					dvNew = new DocumentValidity(doc, (byte) 2, null);
				}
				dvNew.invalidateField( "Customer", (byte) 2, msg );
			}
			
			//For external projects the payment period must be set
			if(doc.hasValue("PaymentPeriod") && doc.getValue("PaymentPeriod").isNull() && dvNew == null){
				
				String msg = app.getCaption("Validity", "For external projects the payment period must be set");
				if ( dvNew == null ) dvNew = new DocumentValidity(doc,(byte) 2,null);
				else {
					dvNew.add( doc.getValidity() );
				}
				dvNew.invalidateField( "PaymentPeriod", (byte) 2, msg );
			}
		}
		
		// Prevent the project from being its own parent
		if(doc.getState() != 0){
			// Passes the already loaded oldVersion so checkParent does not reload; it may still be
			// null and then checkParent tries to load it itself.
			dvNew = checkParent(doc,oldVersion,dvNew);
			
		} 
		
		DocumentTemplate template = app.getTemplate("Project");
		DocumentLink parentLink = doc.documentLinkValue("ParentProject");
		Document topproject = null;
		// topproject holds the direct parent, loaded without access control; a failed load is
		// logged and skips the range and priority checks.
		if(parentLink != null){
			try{
				parentLink.setAccessControl( false );
				topproject = app.getDocument( parentLink );
			}catch( DatastoreException ex ){
				app.log( ex );
			}catch( AccessException ex ){
				app.log( ex );
			}
			// The template's Priority field can switch these checks off through CheckPriority =
			// false; a missing property means the checks run.
			boolean check = true;
			Value p_check = template.getField("Priority").getProperty("CheckPriority");
			if(p_check != null)check = p_check.booleanValue();
			if ( topproject != null && check) {
				DateTime pBeginPlan_TOP = new DateTime(topproject.getValue("ProjectBeginDatePlanning").dateValue());
				DateTime pEndPlan_TOP = new DateTime(topproject.getValue("ProjectEndDatePlanning").dateValue());
				Value priority_TOP = topproject.getValue("Priority");
				
				// PeriodOutOfRange.check gets this project's planning dates and the parent's and
				// returns the possibly extended validity.
				dvNew = PeriodOutOfRange.check( doc, dvNew,  pBeginPlan, pEndPlan, pBeginPlan_TOP, pEndPlan_TOP );
				

				//Priorities of project and its parent project must be the same
				if ( !priority.compareTo( (byte) 0, priority_TOP ) && (dvNew == null) ) {
						dvNew = new DocumentValidity(doc,(byte) 2,null);
						String msg = app.getCaption("Validity", "Priorities of project and its parent project must be the same");
						dvNew.invalidateField("Priority",(byte) 2, msg);
					
				} 
			}
		}
		
		Project project = new Project( doc );
		
		// BillingCategory may hold a value only in sub-projects; a top-level project with a value
		// is an error.
		if(doc.hasValue("BillingCategory") && (doc.getValue("ParentProject").documentLinkValue() == null) && !doc.getValue("BillingCategory").isNull()){
			if(dvNew == null){
				dvNew = new DocumentValidity(doc,(byte) 2,null);
			}
			String msg = app.getCaption("Validity","The Field Billing Category is only for subprojects");
			dvNew.invalidateField("BillingCategory",(byte) 2, msg);
			
		} 
		
		
		//Field must be set for external projects
		if ( template.getField( template.getIndex( "Category3" ) ).getProperty( "Caption" ) != null ) {
			Value caption = template.getField( template.getIndex( "Category3" ) ).getProperty( "Caption" );
			if ( (caption.stringValue().equals( "Bereich" )) && isExternal && (doc.getValue( "Category3" ).isNull() && dvNew == null) ) {
				dvNew = new DocumentValidity( doc, (byte) 2, null );
				String msg = app.getCaption( "Validity", "Field must be set for external projects" );
				dvNew.invalidateField( "Category3", (byte) 2, msg );
			}
		}

		//Field must be set for external projects
		if ( template.getField( template.getIndex( "Category4" ) ).getProperty( "Caption" ) != null ) {
			Value caption = template.getField( template.getIndex( "Category4" ) ).getProperty( "Caption" );
			if ( (caption.stringValue().equals( "Teilbereich" )) && isExternal && (doc.getValue( "Category4" ).isNull() && dvNew == null) ) {
				dvNew = new DocumentValidity( doc, (byte) 2, null );
				String msg = app.getCaption( "Validity", "Field must be set for external projects" );
				dvNew.invalidateField( "Category4", (byte) 2, msg );
			}
		}

		// Field must be a valid TypeProject with respect to external flag
		if ( template.getField( template.getIndex( "Category5" ) ).getProperty( "Caption" ) != null ) {
			Value caption = template.getField( template.getIndex( "Category5" ) ).getProperty( "Caption" );
			// TypeProject "P" is the only type allowed for external projects and forbidden for
			// internal ones: External true with "P" passes, External false with "P" fails,
			// External true with any other code fails.
			if ( caption.stringValue().equals( "TypeProject" ) && !doc.getValue( "Category5" ).isNull() ) {
				String typeProject = doc.stringValue( "Category5" );
 
				// Make sure external projects cannot be internal types
				if ( isExternal && !typeProject.equals( "P" ) ) {
					if ( dvNew == null ) dvNew = new DocumentValidity( doc, (byte) 2, null );
					else {
						dvNew.add( doc.getValidity() );
					}

					String msg = app.getCaption( "Valididity", "This project type is not allowed in external projects" );
					dvNew.invalidateField( "Category5", (byte) 2, msg );
				}

				// Make sure internal projects cannot be external types
				if ( !isExternal && typeProject.equals( "P" ) ) {
					if ( dvNew == null ) dvNew = new DocumentValidity( doc, (byte) 2, null );
					else {
						dvNew.add( doc.getValidity() );
					}

					String msg = app.getCaption( "Valididity", "This project type is not allowed in internal projects" );
					dvNew.invalidateField( "Category5", (byte) 2, msg );
				}
			}
		}

		//--- KHK specific ---
		Document khk = projectile.getCustomization( "KHK" );
		// The cost unit demand is made with level 1 instead of the level 2 used elsewhere, and
		// only for top-level projects without a CostUnit.
		if ( khk != null ) {
			if(khk.hasValue("UseFeature") && khk.booleanValue( "UseFeature" ) ) {
				if ( khk.hasValue( "CreateCostUnit" ) && khk.booleanValue( "CreateCostUnit" ) ) {
					if ( doc.getValue( "ParentProject" ).isNull() && doc.getValue( "CostUnit" ).isNull() ) {
						if ( dvNew == null ) dvNew = new DocumentValidity( doc, (byte) 1, null );
						dvNew.invalidateField( "CostUnit", (byte) 1, app.getCaption( "Validity", "The project needs to have a cost unit, please generate one" ) );
					}			
				}
			}
		}
		//--- KHK specific end ---

		//Make sure the order numbers are globally unique
		if ( doc.hasValue( "SAP_OrderNo0010" ) ) {
			// Searches other Project documents, excluding this one by its Project value, for a
			// clash between either of this document's two order numbers and either column.
			Query q = new Query();
			q.setDocumentType( "Project" );
			q.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Project" ) );
			q.setSpecialProperty( "SQL_FieldRequired_2", new Value( "SAP_OrderNo0010" ) );
			q.setSpecialProperty( "SQL_FieldRequired_3", new Value( "SAP_OrderNo0050" ) );
			q.add( Query.exp( "Project", "!=", doc.getValue( "Project" ) ) );
			
			List expressions = new ArrayList();
			// The four OR-ed terms cover 0010 against 0010, 0050 against 0050 and the two crossed
			// cases, each excluding matches equal to the Value built from byte 0.
			expressions.add(Query.and(Query.exp( "SAP_OrderNo0010", "=", doc.getValue( "SAP_OrderNo0010") ), Query.exp( "SAP_OrderNo0010", "!=", new Value((byte)0))));
			expressions.add(Query.and(Query.exp( "SAP_OrderNo0050", "=", doc.getValue( "SAP_OrderNo0050") ), Query.exp( "SAP_OrderNo0050", "!=", new Value((byte)0))));
			expressions.add(Query.and(Query.exp( "SAP_OrderNo0010", "=", doc.getValue( "SAP_OrderNo0050") ), Query.exp( "SAP_OrderNo0010", "!=", new Value((byte)0))));
			expressions.add(Query.and(Query.exp( "SAP_OrderNo0050", "=", doc.getValue( "SAP_OrderNo0010") ), Query.exp( "SAP_OrderNo0050", "!=", new Value((byte)0))));
			q.add(Query.or((QueryExpression[]) expressions.toArray(new QueryExpression[expressions.size()])));

			
			CollectionDocument res = app.performQuery( q );
			if ( res.getDocumentCount() > 0 ) {
				if ( dvNew == null ) dvNew = new DocumentValidity( doc, (byte) 2, null );
				else {
					dvNew.add( doc.getValidity() );
				}
				
				// Only the first conflicting document is named; each order number field is marked
				// only when its own value matches one of that document's two numbers.
				Document conflictingDoc = res.getDocument( 0 );
				
				if ( !doc.getValue( "SAP_OrderNo0010" ).isNull() ) {
					if ( doc.stringValue( "SAP_OrderNo0010" ).equals( conflictingDoc.stringValue( "SAP_OrderNo0010" ) ) || doc.stringValue( "SAP_OrderNo0010" ).equals( conflictingDoc.stringValue( "SAP_OrderNo0050" ) ) ) {
					
						
						dvNew.invalidateField( "SAP_OrderNo0010", (byte) 2, new LocalizedString( "Error", "Not unique: contents of field is also used by: $0", conflictingDoc.getDisplayName() ));

					}
				}
				
				if ( !doc.getValue( "SAP_OrderNo0050" ).isNull() ) {
					if ( doc.stringValue( "SAP_OrderNo0050" ).equals( conflictingDoc.stringValue( "SAP_OrderNo0050" ) ) || doc.stringValue( "SAP_OrderNo0050" ).equals( conflictingDoc.stringValue( "SAP_OrderNo0010" ) ) ) {
					
						dvNew.invalidateField( "SAP_OrderNo0050", (byte) 2, new LocalizedString( "Error", "Not unique: contents of field is also used by: $0", conflictingDoc.getDisplayName() ));
					}
				}
				
			}
			
			// The two order numbers of one project are compared with each other; a non-null 0010
			// that matches 0050 marks 0010.
			if ( !doc.getValue( "SAP_OrderNo0010" ).isNull() && doc.getValue( "SAP_OrderNo0010" ).compareTo( (byte) 0, doc.getValue( "SAP_OrderNo0050" ) ) ) {
				if ( dvNew == null ) dvNew = new DocumentValidity( doc, (byte) 2, null );
				else {
					dvNew.add( doc.getValidity() );
				}

				dvNew.invalidateField( "SAP_OrderNo0010", (byte) 2, app.getCaption( "Validity", "Order numbers in project must not be equal" ) );
			}	
		}
		
		//Check that contract type matches with contract category
		if(doc.hasValue("ContractCategory") && doc.hasValue("ContractType")){
		// Only the first matching type rule applies: VER needs GK or GKE, ZKA needs GK, types
		// starting with Verband need EK or GKE, Andere needs ED; any other type passes, so ZKA
		// with GKE fails while XYZ with anything passes.
		String cat = "";
		String type = "";
				if(!doc.getValue("ContractCategory").isNull() && !doc.getValue("ContractType").isNull()){
				cat = doc.stringValue("ContractCategory");
				type = doc.stringValue("ContractType");
				boolean incorrect = false;
				if(type.equals("VER") && !cat.equals("GK") && !cat.equals("GKE")){
				incorrect = true;
				}
				else if (type.equals("ZKA") && !cat.equals("GK")){
				incorrect = true;
				}
				else if(type.startsWith("Verband") && !cat.equals("EK") && !cat.equals("GKE")){
				incorrect = true;
				}
				else if(type.equals("Andere") && !cat.equals("ED")){
				incorrect = true;
				}
				if(incorrect){
					if ( dvNew == null )
						dvNew = new DocumentValidity( doc, (byte) 2, null );
						else
						{
						dvNew.add( doc.getValidity() );
						}
					String msg = app.getCaption("Validity", "Combination of contract category and type is not valid");
					dvNew.invalidateField("ContractType",(byte) 2, msg);
					}

				}
			}
		
		// External projects require an earnings account
		if(doc.hasValue("EarningsAccount") && doc.booleanValue("External")){
			if(doc.getValue("EarningsAccount").isNull()){
				if(dvNew == null){
					dvNew = new DocumentValidity(doc,(byte) 2,null);
				}
				else{
					dvNew.add(doc.getValidity());
				}
				String msg = app.getCaption("Validity","External projects require an earnings account");
				dvNew.invalidateField("EarningsAccount",(byte) 2,msg);
				}
		}
		
		// With IsNumber set, any letter makes Number invalid while digits, signs and spaces pass:
		// "12-3" passes, "12A" fails at index 2 and the loop stops after the first message.
		Value isNumber = doc.getProperty("Number", "IsNumber");
		if(isNumber != null && isNumber.booleanValue() && !doc.getValue("Number").isNull()){
			String number = doc.stringValue("Number");
			for(int i = 0; i < number.length();i++)
			{
				char x = number.charAt(i);
				if(Character.isLetter(x)){
					if(dvNew == null){
						dvNew = new DocumentValidity(doc,(byte) 2,null);
					}
					else{
						dvNew.add(doc.getValidity());
					}
					String msg = app.getCaption("Validity","Contents of field must be a number");
					dvNew.invalidateField("Number",(byte) 2,msg);
					break;
				}
				}
		} 
	
		// validContact may append a contact warning to whatever was collected so far.
		dvNew = validContact(dvNew, doc);
		
		// With no validity object the document counts as valid; otherwise it is stored on the
		// document and only level 0 returns true.
		if(dvNew != null){
			doc.setValidity(dvNew);
			if(dvNew.getValidity() == 0){
				return true;
			}else{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Rejects a change that makes the project its own parent.
	 * @param e The activated ActionEvent.
	 * @param doc The document in which the method was activated.
	 */
	@Override
	public boolean acceptChange( final ActionEvent e, final Document doc ) {  
		// Only stored documents are checked, because checkParent needs the stored version to roll
		// back to; a new document is always accepted.
		DocumentValidity dvNew = null;
		if(doc.getState() != 0){
			dvNew = checkParent(doc,null,dvNew);
		}
		
		// A self-parent found by checkParent is stored as the document's validity and the change
		// is rejected.
		if(dvNew != null){
			doc.setValidity(dvNew);
			return false;
		}
		return true;
	}
	
	public void beforeUpdate(final ActionEvent e, final Document doc) throws Exception {

		// Snapshots CostUnit before setPriority and the other updates run, so it can be written
		// back at 933 when the cost unit customization is active.
		Value costCenter_KHK = new Value(doc.getValue("CostUnit"));
		Application app = doc.getApplication();
		Projectile projectile = (Projectile) app.getComponentOfType( Projectile.class );
		// A copy reloaded from the datastore gives the stored state with notifications off; if it
		// cannot be loaded the whole method returns, skipping access groups, licence and workflow
		// updates.
		Document oldProject = new DocumentImpl(doc,true,false);
		oldProject.setNotifyOn(false);
		try {
			oldProject.reload();
		} catch(DatastoreException ex) {
			app.log(ex);
			return;
		}
		
		Project projectUtil = new Project( doc );
		if ( doc.getState() != 0 ) AdditionalManager.copyAPLZPL( doc, oldProject, true );
		
		// Update access rights
		try {
			// Access groups are rebuilt from the stored parent link to the new one, which also
			// covers a changed parent.
			projectUtil.generateAccessGroups( oldProject.documentLinkValue( "ParentProject" ), doc.documentLinkValue( "ParentProject" ), true );
		}catch( DatastoreException ex ){
			app.log( ex );
		}
		
		if(doc.getState() != 0){
			
			//Update attributes
			Value oldPriority = oldProject.getValue("Priority");
			Value newPriority = doc.getValue("Priority");
			
			boolean needsUpdate = false;
			//--- KHK specific ---
			Document khk = projectile.getCustomization( "KHK" );
			if ( khk != null ) {
				if(khk.hasValue("UseFeature") && khk.booleanValue( "UseFeature" ) ) {
					if ( khk.hasValue( "CreateCostUnit" ) && khk.booleanValue( "CreateCostUnit" ) ) {
							 Value oldCostCentre = oldProject.getValue( "CostUnit" );
							 Value newCostCentre = doc.getValue( "CostUnit" );
							 
							 // A changed CostUnit sets needsUpdate, which forces setPriority at
							 // 886 even when Priority itself is unchanged.
							 if( !oldCostCentre.compareTo( (byte) 0, newCostCentre ) ){ //changed
								 needsUpdate = true;
							 }
					}			
				}
			}
			//--- KHK specific end ---
			
			if ( !oldPriority.compareTo( (byte) 0, newPriority ) || needsUpdate) {
				projectUtil.setPriority();
			}
		
			//Add Members
			DocumentLink parent = doc.documentLinkValue("ParentProject");
			Document pProject;
			if(parent != null){
				try{
					parent.setAccessControl( false );
					// The parent is loaded with access control off so members can be added even
					// without rights on the parent.
					pProject = app.getDocument( parent,true );
					
					// If new employees were assigned to a sub project ...
					boolean change = false;
					
					// ... add them to parent project
					ValueList pProjectTeam = pProject.collectionValue( "ProjectTeam" );
					Vector projectTeam = pProjectTeam.asVector();
					Collection myTeam = doc.collectionValue( "ProjectTeam" ).asVector();
					// subtract yields this project's team members missing from the parent team,
					// and the same is then done for managers; team {A,B}, managers {C} and parent
					// team {A} give a parent team {A,B,C}.
					Collection newMembers = CollectionUtils.subtract( myTeam, projectTeam );
					if ( newMembers.size() > 0 ) {
						change = true;
						Iterator iteration = newMembers.iterator();
						while ( iteration.hasNext() ) pProjectTeam.add( (Value) iteration.next() );
					}
					
					// ... add them to parent managers
					ValueList tmpProjectManagers = doc.collectionValue( "ProjectManagers" );
					Collection projectManagers = tmpProjectManagers.asVector();
					newMembers = CollectionUtils.subtract( projectManagers, projectTeam );
					if ( newMembers.size() > 0 ) {
						change = true;
						Iterator iteration = newMembers.iterator();
						while ( iteration.hasNext() ) pProjectTeam.add( (Value) iteration.next() );
					}
					
					// ... and store the parent with its new members
					if ( change ) pProject.save( true );
				}
				catch(Exception ex){
					app.log(ex);
				}
			}
		
			// --- KHK specific ---
			if ( khk != null ) {
				if(khk.hasValue("UseFeature") && khk.booleanValue( "UseFeature" ) ) {
					if ( khk.hasValue( "CreateCostUnit" ) && khk.booleanValue( "CreateCostUnit" ) ) {
							doc.setValue( "CostUnit", costCenter_KHK );
					}			
				}
			}
			// --- KHK specific end ---
			
			doc.setValue("Priority", newPriority);
			//New customer inherit also the customer
			if ( ( oldProject.getValue( "Customer" ) .compareTo( (byte) 1, doc.getValue( "Customer" ) ) ||
				   oldProject.getValue( "Contact" ). compareTo( (byte) 1, doc.getValue( "Contact" ) ) 
				 ) &&
				 doc.collectionValue("Subprojects").size() > 0 ) {
					// The inheritance question is asked only when a view is present and
					// subprojects exist; the first option names the action event
					// SubprojectsInheritCustomer, the second is empty.
					View view = app.getCurrentView();
					if (view != null) {
						String message = app.getCaption("Application", "Shall the customer change be handed down to all sub projects?");
						String[] options = new String[2];
						options[0] = "actionEvent:SubprojectsInheritCustomer";
						options[1] = "";
						view.showDialog(new ViewDialog((byte) 4, message, null, options, ViewDialog.yesNoCaptions(app)));
					}
			}
			// The same dialog pattern asks about the External flag, needing a view and at least
			// one subproject or job.
			if ( ( oldProject.getValue( "External" ) .compareTo( (byte) 1, doc.getValue( "External" ) ) )  &&
				 ( doc.collectionValue("Subprojects").size() > 0 || doc.collectionValue("Jobs").size() > 0 ) ) {
					View view = app.getCurrentView();
					if (view != null) {
						String message = app.getCaption("Application", "Shall the change of the external flag be handed down to all sub projects and jobs?");
						String[] options = new String[2];
						options[0] = "actionEvent:SubprojectsInheritExternal";
						options[1] = "";
						view.showDialog(new ViewDialog((byte) 4, message, null, options, ViewDialog.yesNoCaptions(app)));
					}
			}
			// check if something in project team have been changed
			ValueList oldProjectTeam = oldProject.collectionValue("ProjectTeam");
			ValueList newProjectTeam = doc.collectionValue("ProjectTeam");
			ValueList addedEmployees = new ValueListImpl(app);
			//Check if there are any new Employees in project team and if yes put them in an extra List
			for(int i = 0; i < newProjectTeam.size();i++){
				Value v = newProjectTeam.get(i);
				if(!oldProjectTeam.contains(v)){
					addedEmployees.add(v,(byte) 1);
				}
			}
			Document eventDoc = new DocumentImpl(app);
			//Does somebody enter the project team?
			if(addedEmployees.size()>0){
				eventDoc.addValue("Project",new Value(doc.createDocumentLink()),false);
				//Store all new Employees in Employees field in eventDoc
				eventDoc.addValue("Employees",new Value(addedEmployees),false);
				Server.getServer().getTimedActionManager().performEvent(eventDoc, new NewProjectTeamMemberEvent());
			}
		}
		// The licence check and the workflow notification run for every update that passed the
		// reload at 846, new or stored.
		checkLicenses( app, projectile, doc );
		
		ProjectWorkflowManager projectWorkflowManager = (ProjectWorkflowManager )app.getComponentOfType( ProjectWorkflowManager.class );
		projectWorkflowManager.stateChanged( doc );
	}
	
	/**
	 * Propagates team, budget and hierarchy changes after the project was saved.
	 * @param e
	 * @param doc
	 * @throws Exception
	 */
	public void afterUpdate(final ActionEvent e, final Document doc) throws Exception{
		Application app = doc.getApplication();
		Projectile projectile = (Projectile) app.getComponentOfType( Projectile.class );
		// The cache goes to hasChanged at 1052 so the recalculation can reuse computed values.
		ComputationCache recalculateCache = projectile.getComputationCache();
		// This holds the document as it was before the update. Every check below
		// compares it with the saved state.
		Document beforeUpdate = doc.getDocumentBeforeUpdate();
		
		// add the teams of the sub projects to this project
		if( !beforeUpdate.getValue("Subprojects").equals(doc.getValue("Subprojects"))){
			ValueList pv = doc.collectionValue("Subprojects");
			for(int i = 0; i < pv.size();i++){
				DocumentLink link = pv.get(i).documentLinkValue();
				link.setAccessControl(false);
				try{
					Document p = app.getDocument(link);
					ValueList ml1 = p.collectionValue("ProjectTeam");
					for(int j = 0; j < ml1.size(); j++){
						new Project(doc).addTeamMember(ml1.get(j).documentLinkValue(),true);
					}
					ValueList ml2 = p.collectionValue("ProjectManagers");
					for(int j = 0; j < ml2.size(); j++){
						new Project(doc).addTeamMember(ml2.get(j).documentLinkValue(),true);
					}
				} catch(DatastoreException ex){
					// skip sub projects that cannot be loaded
				}
			}
		}
		// When Jobs changed, each job's Employee is added to the team unless already there; jobs
		// without a link or that fail to load are skipped.
		if(!beforeUpdate.getValue("Jobs").equals(doc.getValue("Jobs"))){
			ValueList jobs = doc.collectionValue("Jobs");
			ValueList projectTeam = doc.collectionValue("ProjectTeam");
			for(int i = 0; i < jobs.size();i++){
				DocumentLink link = jobs.get(i).documentLinkValue();
				if(link != null){
					link.setAccessControl(false);
					try{
						Document j = app.getDocument(link);
						//Check if the employee is already a ProjectTeamMember
						Value employee = j.getValue("Employee");
						if(!projectTeam.contains(employee)){
							new Project(doc).addTeamMember(employee.documentLinkValue(),true);
						}
					} catch(DatastoreException ex){
						// skip jobs that cannot be loaded
					}
				}
			}
		}
		// Any change to Budget, Subprojects, Jobs or ParentProject triggers one hasChanged
		// recalculation.
		if ( !beforeUpdate.getValue( "Budget" ).equals( doc.getValue( "Budget" ) ) ||
		     !beforeUpdate.getValue( "Subprojects" ).equals( doc.getValue( "Subprojects" ) ) ||
		     !beforeUpdate.getValue( "Jobs" ).equals( doc.getValue( "Jobs" ) ) ||
		     !beforeUpdate.getValue( "ParentProject" ).equals( doc.getValue( "ParentProject" ) )
            ) {
			Project projectUtil = new Project( doc );
			projectUtil.hasChanged( false, true, recalculateCache, true, true );
		}
		
		// Only a changed ParentProject moves the project in the hierarchy through changeHierarchy.
		if ( !beforeUpdate.getValue( "ParentProject" ).equals( doc.getValue( "ParentProject" ) ) ) {
			Project projectUtil = new Project( doc );
			projectUtil.changeHierarchy( doc );
		}
		
		// Update assessment data when the sub projects changed
		if ( !beforeUpdate.getValue( "Subprojects" ).equals( doc.getValue( "Subprojects" ) )) {
			Project.updateAssessmentData( doc, app);
		}
		

		// A changed TopProject resets TargetTime to 0 on this project, all subprojects and all
		// jobs when the top project's activity (or this project's own when there is no top
		// project) is one of the configured active states.
		if(!beforeUpdate.getValue("TopProject").equals(doc.getValue("TopProject"))){
			ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) app.getComponentOfType( ProjectWorkflowConfig.class );
		    Collection activeStates = projectWorkflowConfig.getActiveStates();
		    Document topProj = doc.followLink("TopProject", false);
		    Value activityState = doc.getValue("Active");
		    // use the activity of the top project if there is one
		    if(topProj != null) activityState = topProj.getValue("Active"); 
		    if(activeStates.contains(activityState)) {
		        Project projectUtil = new Project(doc);
		        // Actions are off while these saves run, so saving this document inside its own
		        // afterUpdate does not call the handlers again; the finally block restores them
		        // even if a save throws.
		        doc.getDatastore().activateActions(false);
		        try {
		        doc.setValue("TargetTime", 0.0);
		        doc.save(true);
		        CollectionDocument subprojects = projectUtil.getSubprojects(true,false);
		        for(int i = 0; i < subprojects.getDocumentCount(); i++) {
		            Document sub = subprojects.getDocument(i);
		            sub.setValue("TargetTime", 0.0);
		            sub.save(true);
		        }
		        CollectionDocument jobs = projectUtil.getJobs(true,false);
		        for(int i = 0; i < jobs.getDocumentCount(); i++) {
		            Document jobDoc = jobs.getDocument(i);
		            jobDoc.setValue("TargetTime", 0.0);
		            jobDoc.save(true);
		        }
		        } finally {
		        doc.getDatastore().activateActions(true);
		        }
		    }
		}
	}
	
	public void beforeInsert( final ActionEvent e, final Document doc ) throws Exception {
		Application app = doc.getApplication();
		Projectile projectile = (Projectile) app.getComponentOfType( Projectile.class );
		
		// Runs before access groups, so the values it copies are in place when the rights are
		// built.
		AdditionalManager.copyAPLZPL( doc, null, true );

		
		// Generate access groups and add manager of the parent to the read-rights group
		try {
			Project projectUtil = new Project( doc );
			// There is no old parent on insert, so access groups are built from null to the new
			// parent; the rights then get relatives and friends from the first two access IDs.
			projectUtil.generateAccessGroups( null, doc.documentLinkValue( "ParentProject" ), false );
			IndividualAccessRights accessRights = AccessManagerImpl.getRights( doc, true );

			Integer[] accessIDs = projectile.getAccessIDs( doc );
			
			accessRights.setRelatives( accessIDs[0] );
			accessRights.setFriends( accessIDs[1] );
		}catch( DatastoreException ex ){
			app.log( ex );
		}
		
		String active_String = ProjectActivity.ACTIVE.toString();
		String advance_String = ProjectActivity.ADVANCE.toString();
		
		
		// Inserting a project that is ACTIVE or ADVANCE fires JobActivatedEvent for it.
		if ( doc.stringValue( "Active" ).equals( active_String ) || doc.stringValue( "Active" ).equals( advance_String ) ) {
			Server.getServer().getTimedActionManager().performEvent( doc, new JobActivatedEvent() );
		}
		
		ProjectWorkflowManager projectWorkflowManager = (ProjectWorkflowManager) app.getComponentOfType( ProjectWorkflowManager.class );
		projectWorkflowManager.stateChanged( doc );
		
		// adjust the activity of the parent project to the new sub project
		DocumentLink parent = doc.documentLinkValue( "ParentProject" );
		// An ACTIVE sub-project makes its parent ACTIVE; an ADVANCE sub-project moves the parent
		// to ADVANCE only from a configured passive or design state, so a passive parent becomes
		// ADVANCE while a parent in any other state is left.
		if ( parent != null ) {
			parent.setAccessControl( false );
			// Unlike the other parent loads, this one has no try block, so a load failure leaves
			// beforeInsert with an exception.
			Document p = app.getDocument( parent, true );
			
			if ( doc.stringValue( "Active" ).equals( active_String ) ) {
				if ( !p.stringValue( "Active" ).equals( active_String ) ) {
					p.setValue( "Active", active_String );
					p.save( true );
				}
			}
			
			if ( doc.stringValue( "Active" ).equals( advance_String ) &&
				 !doc.getValue( "Active" ).compareTo( (byte) 0, p.getValue( "Active" ) ) ) {
				ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) app.getComponentOfType( ProjectWorkflowConfig.class );
				Collection passiveStates = projectWorkflowConfig.getPassiveStates();
				Collection plannedStates = projectWorkflowConfig.getDesignStates();
				Value activityOfParentProject = p.getValue( "Active" );
				
				if ( passiveStates.contains( activityOfParentProject ) || plannedStates.contains( activityOfParentProject )) {
					p.setValue( "Active", advance_String );
					p.save( true );
				}
			}
		}
		// The licence check runs last, after the parent may already have been saved.
		checkLicenses( app, projectile, doc );
	}
	
	public void beforeDelete( final ActionEvent e, final Document doc ) throws Exception {
		Application app = doc.getApplication();
		Projectile projectile = (Projectile) app.getComponentOfType( Projectile.class );
		
		Document p = projectile.getCustomization( "Projectile" );
		// Deleting an ACTIVE project is refused only when DisallowDeleteActiveProjects is set;
		// other states are always deletable.
		if ( p != null && p.hasValue( "DisallowDeleteActiveProjects" ) && p.booleanValue( "DisallowDeleteActiveProjects" ) && doc.stringValue( "Active" ).equals( ProjectActivity.ACTIVE.toString() ) ){
			throw new ApplicationException(app.getCaption("Error", "It is not allowed to delete active Projects"));
		}
				
		  // Only when a ProjectCostCenter template exists, the first record linked to this project
		  // is deleted; further matches stay, and a failure is logged without stopping the delete.
		  if( doc.getDatastore().getTemplateDatastore().getTemplate("ProjectCostCenter") != null ){
			  Query q = Query.create(true, "ProjectCostCenter");
			  	q.add(Query.exp("Project", "=", new Value( new DocumentLink(doc) )));
			  		  
				CollectionDocument cl = app.performQuery(q);
					if(cl.getDocumentCount() != 0){
						try{					
						Document toDelete = cl.getDocument(0);
						toDelete.delete(true, true, null);
						}catch(Exception ex){
							app.log(ex);
						}					
		  }
		 }	
	}
		
	public void afterDelete(final ActionEvent e, final Document doc) throws Exception{
		Application app = doc.getApplication();
		try {
			// Rights groups are removed after the project is gone; a datastore failure is logged
			// and the delete stands.
			Project.removeRightsGroups(doc);
		} catch (DatastoreException ex) {
			app.log(ex);
		}
	} 
	
	
	/**
	 * Adds a warning, not an error, when WarningSubProjectContact is set and a sub-project's
	 * Contact differs from its parent's; datastore failures are logged, access failures ignored,
	 * and sum is returned unchanged otherwise.
	 */
	private DocumentValidity validContact(DocumentValidity sum, Document doc) {
		Application app = doc.getApplication();
		Projectile projectile = (Projectile) app.getComponentOfType( Projectile.class );
		
		Document p = projectile.getCustomization( "Projectile" );
	
        if ( p != null && p.hasValue( "WarningSubProjectContact" ) && p.booleanValue( "WarningSubProjectContact" ) && doc.documentLinkValue( "ParentProject" ) != null) {
			DocumentLink parentProjectLink = doc.documentLinkValue( "ParentProject" );
			parentProjectLink.setAccessControl( false );
			try {
				Document parentProject = app.getDocument( parentProjectLink );
				if ( !parentProject.getValue( "Contact" ).equals( doc.getValue( "Contact" ) ) ) {
					sum = warn( doc, sum, "Contact", new LocalizedString( "Validity", "Contact of Project differs from Contact of ParentProject" ));
				}
			}
			catch( DatastoreException ex ) {
				app.log( ex );
			}
			catch( AccessException ex ){}
			return sum;
		}
		
		return sum;
	}

	/**
	 * Applies only to top-level projects and only when a positive limit is set; a limit of 0 or
	 * less means no check.
	 */
	private void checkLicenses( final Application app, final Projectile projectile, final Document doc ) throws ApplicationException {
		int maxProjects = projectile.getAmountTopProjects();
		if ( maxProjects > 0 && doc.getValue("ParentProject").isNull()){
			Query query = Query.create( false, "Project" );
			query.add(Query.exp("ParentProject", "=", new Value((byte)8)));
			CollectionDocument allTopProjects = app.performQuery(query);
			int actualProjects = allTopProjects.getDocumentCount();
			// On update the stored project itself is not one more.
			if ( allTopProjects.contains( doc ) ) actualProjects--;
			if (actualProjects >= maxProjects) {
				throw new ApplicationException( new LocalizedString("Error","Number of TopProjects exceeds maximum number as stated in product licence") );
			}
		}
	}

	/**
	 * Load document as it is in the dataset
	 */
	private Document loadOldVersion( Document current ) {
		// Builds a copy of the document and reloads it from the datastore with notifications off,
		// giving the stored state without touching the document being edited; returns null on
		// datastore failure.
		Document old = new DocumentImpl(current,true,false);
		old.setNotifyOn(false);
		try {
			old.reload();
		} catch(DatastoreException ex) {
			current.getApplication().log(ex);
			return null;
		}
		return old;
	}
	
	/**
	 * Prevent project to be inserted as its own parent project
     *
	 */
	private DocumentValidity checkParent( Document doc, Document old, DocumentValidity sum ) {
		// Without a stored version there is nothing to roll back to, so the check is skipped.
		if ( old == null ) {
			old = loadOldVersion( doc );
		}
		if ( old == null ) {
			return sum;
		}
		// Prevent the project from being set as its own parent
		if ( doc.createDocumentLink().equals(doc.documentLinkValue("ParentProject")) ) {
			if(sum == null){
				sum = new DocumentValidity(doc,(byte) 2,null);
				String msg = doc.getApplication().getCaption("Validity", "Parent project must not be this project");
				sum.invalidateField("ParentProject",(byte) 2, msg);
			}
			
			// Roll back parent project to before-update value
			doc.setValue("ParentProject",old.getValue("ParentProject"));
		}
		return sum;
	}
	
    /**
     * Compares the field with the stored version by equals and adds an error whose text names the
     * field's caption.
     */
    private DocumentValidity preventChange(Document doc, Document old, String field, DocumentValidity sum) {
        if ( !doc.getValue( field ).equals( old.getValue( field )) ){
            if(sum == null){
                sum = new DocumentValidity(doc, (byte) 2, null);
            }
            sum.invalidateField( field, (byte) 2, new LocalizedString("AareonSapCo2", "Field may not be changed after project was activated: '$0'", doc.getApplication().getCaption("Document", field)).toString( doc.getApplication() ) );
        }
        return sum;    
    }
				
	/**
	   records the time of the last activity change
	**/
	public void onChange_Active( final ActionEvent e, final Document doc ) throws Exception {
	
		// LastActivityChange is stamped on every change; the passive, active or closed stamp is
		// added according to the new activity.
		doc.setValue( "LastActivityChange", new DateTime() );
		
		if ( !doc.getValue( "Active" ).isNull() ) {
			String active = doc.stringValue( "Active" );
			ProjectActivity activity = ProjectActivity.forName( active );
			if ( activity == ProjectActivity.PASSIVE ) {
				doc.setValue( "LastActivityChangePassive", new DateTime() );
			}			
			else if ( activity == ProjectActivity.ACTIVE ) {
				doc.setValue( "LastActivityChangeActive", new DateTime() );
			}			
			else if ( activity.isClosed() ) {
				doc.setValue( "LastActivityChangeClosed", new DateTime() );
			}
		}
	}

	
	/**
	 * Risk fields are named "Risk", a three-character group and three more characters, ten in all;
	 * those ending in "Sum" hold the group sums, and RiskTotalSum gets the total.
	 */
	protected void summarizeRisks( Document doc ) {
		if ( !doc.hasValue( "RiskTotalSum" ) ) return;
	
		String prefix = "Risk";
		String sumSuffix = "Sum";
		int expectedLength = 10;
				
		Map riskGroupSum = new HashMap();
		int sumTotal = 0;
				
		for ( int i = 0; i < doc.size( ); i++ ) {
			String fieldName = doc.getName( i );
			// The length test drops RiskTotalSum (twelve characters) and any other field that does
			// not fit the pattern.
			if ( !fieldName.startsWith( prefix ) || fieldName.length( ) != expectedLength ) continue;
					
			String group = fieldName.substring( prefix.length( ), prefix.length( ) + 3 );
			// Sum fields such as RiskABCSum have the pattern length and are skipped, so sums are
			// not added into themselves.
			if ( fieldName.endsWith( sumSuffix ) ) continue;
					
			int fieldValue = doc.intValue( fieldName );
			sumTotal += fieldValue;
					
			int currentSum = fieldValue;
			if ( riskGroupSum.containsKey( group ) ) currentSum += ((Integer)riskGroupSum.get( group )).intValue( );
			// RiskABC001 = 2 and RiskABC002 = 3 give group ABC a sum of 5 and add 5 to the total.
			riskGroupSum.put( group, new Integer( currentSum ) );
		}
		
		for ( Iterator iter = riskGroupSum.keySet( ).iterator( ); iter.hasNext( ); ) {
			String group = (String)iter.next( );
			String sumField = prefix + group + sumSuffix;
			// A group without its own sum field still counts toward RiskTotalSum but its sum is
			// not written anywhere.
			if ( doc.hasValue( sumField ) ) doc.setValue( sumField, ((Integer)riskGroupSum.get( group )).intValue( ) );
		}
		
		doc.setValue( "RiskTotalSum", new Value( sumTotal ) );
	}
	
}
