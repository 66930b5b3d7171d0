/*
 * Wraps one OfferLine document and fills its Description, Hours, AmountInternal, AmountExternal,
 * Cost and Source values from the record the line is priced from. The two creating constructors
 * build a new, unsaved document linked to its offer. They then hand off to one add*Data method
 * chosen by source kind: job, budget, item, resource usage, or a resource item with a map of usage
 * hours. calculateSelf later reloads the document named by Source and recomputes the amounts from
 * the line's current Hours. All methods read and write the single wrapped document, and
 * customization documents come from the application's "Projectile" data.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;

import java.util.Map;

/**
 *  Item in an offer.
 */
public class OfferLine {

    /**
     * The wrapped document; every add*Data method and calculateSelf writes into it, so a
     * constructor must set it before any of them runs.
     */
    protected Document offerLine;

    /**
     * Source-kind codes for the typed constructor; it has a branch only for JOB, BUDGET, ITEM and
     * RESOURCEUSAGE.
     */
    public final static byte JOB = 0;
    public final static byte BUDGET = 1;
    public final static byte ITEM = 2;
    public final static byte RESOURCEUSAGE = 3;
    public final static byte RESOURCE = 4;

    /**
     * Generates OfferLine utility class wrapping a document of type OfferLine
     *
     * @param offerLine the OfferLine document
     */
    public OfferLine( Document offerLine ) {
        this.offerLine = offerLine;
    }


    /**
     * Returns the parent Offer document
     * @return Offer document
     */
    public Document getOffer() {
        // Follows the Offer link. Returns null when the link is unset, and also when loading
        // fails, because access and not-found errors are only logged.
        Value offerLink = offerLine.getValue( "Offer" );
        if ( offerLink == null || offerLink.isNull() ) {
            return null;
        }
        DocumentLink offerDocLink = offerLink.documentLinkValue();
        Document     offer        = null;
        Application  app          = offerLine.getApplication();
        try {
            offer = app.getDocument( offerDocLink );
        } catch ( AccessException ex ) {
            app.log( ex );
        } catch (DataNotFoundException ex) {
            app.log(ex);
        }
        return offer;
    }


    /**
     * Creates a new OfferLine document that refers to a given resource.
     * The document has to be stored by the caller!
     * @param offer         offer header for the line
     * @param resourceItem  resource for which the line is created
     * @param resourceMap   map with total usage hours per resource
     */
    public OfferLine( Document         offer,
                      Document         resourceItem,
                      Map              resourceMap )
                           throws Exception
    {
        Application app = offer.getApplication();
        // Only creates the document; it is not stored here, so the caller must save it after the
        // resource data is filled in.
        offerLine  = app.createDocument( "OfferLine" );
        offerLine.setValue( "Offer", new DocumentLink( offer ) );
        // Needs offerLine already set, since addResourceData writes every value into it.
        addResourceData( resourceItem, resourceMap );
    }

    
    /**
     * Creates a new OfferLine document that refers to a given source document.
     * The document has to be stored by the caller!
     * @param offerHeader  offer header for which the line is created
     * @param data         source document containing the line data
     * @param type         kind of the source document (JOB, BUDGET, ITEM, RESOURCEUSAGE)
     * @param jobCache     cache for preventing too many lookups
     */
    public OfferLine( Document         offerHeader,
                      Document         data,
                      byte             type,
                      RecalculateCache jobCache )
                           throws Exception
    {
        Application app = offerHeader.getApplication();
        offerLine  = app.createDocument( "OfferLine" );
        offerLine.setValue( "Offer", new DocumentLink( offerHeader ) );
        // At most one add*Data call runs, because the codes are distinct; any other code leaves
        // the line with only its Offer link.
        if (type == JOB) {
          addJobData( data, jobCache );
        }
        if (type == BUDGET) {
          addBudgetData( data );
        }
        if (type == ITEM) {
          addItemData( data );
        }
        if (type == RESOURCEUSAGE) {
          addResourceUsageData( data );
        }
        Projectile projectile = (Projectile)app.getData( "Projectile" );
        Document   config     = projectile.getCustomization( "Projectile" );
        // The hour modifier is a percentage applied after the source data is filled. For example,
        // with 110 an AmountExternal of 1000 becomes 1100, and for a job 10 Hours become 11.
        if ( config != null && config.hasValue( "OfferLineIncludeModifierHours" ) ) {
          double hourModifier = config.doubleValue( "OfferLineIncludeModifierHours" );
          offerLine.getValue( "AmountExternal" ).setValue( offerLine.doubleValue( "AmountExternal" )*hourModifier/100 );
          // Only job lines scale Hours as well; other kinds keep their count and have only the
          // external amount scaled.
          if ( type == JOB ) {
            offerLine.getValue( "Hours" ).setValue( offerLine.doubleValue( "Hours" )*hourModifier/100 );
          }
        }
    }


    /**
     * Prices a job line. Hours come from EstimatedTime, internal cost from the job's estimated
     * partial work cost, and external cost from hours times the job's hourly external price.
     */
    protected void addJobData( Document job, RecalculateCache jobCache ) {
        Application app        = offerLine.getApplication();
        Job         jobObject  = new Job( job );
        Projectile  projectile = (Projectile)app.getData( "Projectile" );
        Document    config     = projectile.getCustomization( "Projectile" );
        try {
            double internalCost = jobObject.getPricingInformationInternal( jobCache ).getEstimatedWorkCostPartial();
            boolean bIgnoreResourceCost = false;
            // When BillResourceCostSeparately is true, resource cost is left out of the hourly
            // price so that resources can be billed on their own lines.
            if ( config != null && config.hasValue( "BillResourceCostSeparately" ) && config.booleanValue( "BillResourceCostSeparately" ) ) {
                bIgnoreResourceCost = true;
            }
            double hourlyExternalPrice = jobObject.getHourlyPriceExternal( jobCache, bIgnoreResourceCost );
            // For example, 8 estimated hours at an hourly external price of 95 give an external
            // amount of 760.
            double externalCost        = job.doubleValue( "EstimatedTime" ) * hourlyExternalPrice;
            String description         = job.getDisplayName();
            // The display name is replaced only if LineWithoutDocumentType or LineWithoutKey is
            // true; the description is then rebuilt from the parts that are not switched off, each
            // followed by a space.
            if (config != null && ( (config.hasValue("LineWithoutDocumentType") && config.booleanValue("LineWithoutDocumentType") ) || (config.hasValue("LineWithoutKey") && config.booleanValue("LineWithoutKey")) )) {
              description = "";
              // Adds the type caption unless LineWithoutDocumentType is true. With only
              // LineWithoutKey true, the result reads "<caption> <Description>".
              if (!config.hasValue("LineWithoutDocumentType") || !config.booleanValue("LineWithoutDocumentType")) {
                description = app.getCaption( "Document", job.getType() )+" ";
              }
              if (!config.hasValue("LineWithoutKey") || !config.booleanValue("LineWithoutKey")) {
                description = description+job.getValue( "Job" )+" ";
              }
              // With LineWithOccupation, the text ends with the first key of the Occupation link,
              // and the job's own Description is not used.
              if (config.hasValue("LineWithOccupation") && config.booleanValue("LineWithOccupation")) {
                if (!job.getValue( "Occupation" ).isNull()) {
                  description = description+job.documentLinkValue( "Occupation" ).getKey(0);
                }
              }
              else {
                if (!job.getValue( "Description" ).isNull()) {
                  description = description+job.getValue( "Description" );
                }
              }
            }
            offerLine.getValue( "Description" ).setValue( description );
            offerLine.getValue( "Hours"            ).setValue( job.doubleValue( "EstimatedTime" ) );
            offerLine.getValue( "AmountInternal"   ).setValue( internalCost );
            offerLine.getValue( "AmountExternal"   ).setValue( externalCost );
            Document agenda  = projectile.getCustomization( "Agenda" );
            String defaultAccount = "3107";
            Document funding = projectile.getCustomization( "Funding" );
            String defaultCost    = "0831";
            Document projectileConfig = projectile.getConfig();
            // Cost is chosen by falling through this order: the Agenda STANDARD_KONTO account, the
            // Funding Standard_Kostenart, the configured StandardJobCost, and finally the
            // application's ProjectCost document.
            if ( agenda != null && agenda.hasValue( "STANDARD_KONTO" ) ) {
              defaultAccount = agenda.stringValue( "STANDARD_KONTO" );
              offerLine.getValue( "Cost" ).setValue( new DocumentLink( ".", "Default", "Cost", new Value( defaultAccount ) ) );
            }
            else if ( funding != null && funding.hasValue( "Standard_Kostenart" ) ) {
              // The link points to the Cost document in the Default database whose key is the
              // configured value.
              defaultCost = funding.stringValue( "Standard_Kostenart" );
              DocumentLink defaultCostLink = new DocumentLink( ".", "Default", "Cost", new Value( defaultCost ) );
              try {
                Document costDoc = null;
                // Access control is switched off for the lookup; a failed load goes to
                // handleException, and the link is stored below anyway.
                defaultCostLink.setAccessControl( false );
                costDoc = app.getDocument( defaultCostLink );
              }
              catch ( DatastoreException ex1 ) {
                app.handleException( ex1 );
              }
              catch ( AccessException ex1 ) {
                app.handleException( ex1 );
              }
              offerLine.getValue( "Cost" ).setValue( defaultCostLink );
            }
            else if (projectileConfig != null && projectileConfig.hasValue("StandardJobCost") && !projectileConfig.getValue("StandardJobCost").isNull()) {
                // Copies the configured value as it stands instead of building a new link.
                offerLine.setValue( "Cost", projectileConfig.getValue("StandardJobCost") );
            }
            else {
                offerLine.getValue( "Cost" ).setValue( new DocumentLink( (Document)app.getData( "ProjectCost" ) ) );
            }
            offerLine.getValue( "Source" ).setValue( new DocumentLink( job ) );
        }
        catch ( DatastoreException ex ) {
            // A datastore failure during pricing is logged and then rethrown unchecked, so the
            // typed constructor fails and no half-filled line is returned.
            app.log( ex );
            throw new IllegalStateException( ex );
        }
    }


    /**
     * Fills a budget line. The amounts are the budget's own BudgetIntern and BudgetExtern totals,
     * and the Cost value is copied from the budget.
     */
    protected void addBudgetData( Document budget ) {
        Application app        = offerLine.getApplication();
        Projectile  projectile = (Projectile)app.getData( "Projectile" );
        Document    config     = projectile.getCustomization( "Projectile" );
        String description = budget.getDisplayName();
            // Uses the same description switches as addJobData, but always ends with the budget's
            // Description when it has one; there is no occupation option.
            if (config != null && ( (config.hasValue("LineWithoutDocumentType") && config.booleanValue("LineWithoutDocumentType") ) || (config.hasValue("LineWithoutKey") && config.booleanValue("LineWithoutKey")) )) {
              description = "";
              if (!config.hasValue("LineWithoutDocumentType") || !config.booleanValue("LineWithoutDocumentType")) {
                description = app.getCaption( "Document", budget.getType() )+" ";
              }
              if (!config.hasValue("LineWithoutKey") || !config.booleanValue("LineWithoutKey")) {
                description =  description+budget.getValue( "Budget" )+" ";
              }
              if ( budget.getValue( "Description" ) != null &&  !budget.getValue( "Description" ).isNull() ) {
                description = description+budget.getValue( "Description" );
              }
            }
        offerLine.getValue( "Description"    ).setValue( description );
        double count = 1;
        // Hours take the budget's Amount only when both Amount and Item are set, otherwise 1.
        // calculateSelf uses the same test to reprice such budgets from the item.
        if ( !budget.getValue( "Amount" ).isNull() && ! budget.getValue( "Item" ).isNull() ) {
            count = budget.doubleValue( "Amount" );
        }
        offerLine.getValue( "Hours"          ).setValue( count );
        offerLine.getValue( "AmountInternal" ).setValue( budget.getValue( "BudgetIntern" ) );
        offerLine.getValue( "AmountExternal" ).setValue( budget.getValue( "BudgetExtern" ) );
        offerLine.getValue( "Cost"           ).setValue( budget.getValue( "Cost" ) );
        offerLine.getValue( "Source"         ).setValue( new DocumentLink( budget ) );
    }


        /**
         * Fills an item line as a single unit, so Hours is 1 and the amounts are the item's
         * purchase and selling prices.
         */
        protected void addItemData( Document item ) {
            Application app = offerLine.getApplication();
            offerLine.getValue( "Description"    ).setValue( item.getValue( "Description" ) );
            offerLine.getValue( "Hours"          ).setValue( 1 );
            offerLine.getValue( "AmountInternal" ).setValue( item.getValue( "PurchasePrice" ) );
            offerLine.getValue( "AmountExternal" ).setValue( item.getValue( "SellingPrice" ) );

            try {
                // Looks up the Cost document whose Cost key equals the fixed value, with access
                // control off. If none is found it falls back to the VariousCost document, then to
                // ProjectCost.
                Query query = new Query();
                query.setAccessControl( false );
                query.setDocumentType( "Cost" );
                query.add( Query.exp( "Cost", "=", new Value( "Fremdleistungen" ) ) );
                CollectionDocument coll = app.performQuery( query );
                if ( coll.getDocumentCount() > 0 ) {
                    DocumentLink costLink = new DocumentLink( coll.getDocument( 0 ) );

                    offerLine.getValue( "Cost" ).setValue( costLink );
                }
                else if ( app.getData( "VariousCost" ) != null ) {
                    DocumentLink costLink = new DocumentLink( (Document)app.getData( "VariousCost" ) );
                        offerLine.getValue( "Cost" ).setValue( costLink );
                }
                else {
                    offerLine.getValue( "Cost" ).setValue( new DocumentLink( (Document)app.getData( "ProjectCost" ) ) );
                }
            }
            catch ( Exception ex ) {
                // Any failure here is only logged, so the line can end up without a Cost value
                // while all other values are still set.
                app.log(  ex );
            }
            offerLine.getValue( "Source" ).setValue( new DocumentLink( item ) );

        }


    /**
     * Prices a resource usage line as DurationOfUse times the prices of the resource item linked
     * by Type.
     */
    protected void addResourceUsageData( Document resourceUsage ) {
        Application app     = offerLine.getApplication();
        Projectile  projectile    = (Projectile)app.getData( "Projectile" );
        double hours = 0;
        offerLine.getValue( "Description"    ).setValue( resourceUsage.getValue( "Description" ) );
        // When DurationOfUse is empty, Hours is not written and both amounts come out as 0.
        if ( resourceUsage.getValue( "DurationOfUse" ) != null && !resourceUsage.getValue( "DurationOfUse" ).isNull() ) {
                hours = resourceUsage.doubleValue( "DurationOfUse" );
                offerLine.getValue( "Hours" ).setValue( hours );
        }
        Document resourceItem = null;
        try {
            // A missing Type or a failed load leaves resourceItem null, so both prices stay 0.
            if ( resourceUsage.getValue( "Type" ) != null && !resourceUsage.getValue( "Type" ).isNull() ) {
                resourceItem = app.getDocument( resourceUsage.documentLinkValue( "Type" ) );
            }
        }
        catch ( AccessException ex2 ) {
            app.handleException( ex2 );
        }
        catch ( DataNotFoundException ex2 ) {
            app.handleException( ex2 );
        }
        double optInternalPrice = 0.0d;
        double optExternalPrice = 0.0d;
        if ( resourceItem != null ) {
            if ( resourceItem.getValue( "PriceInternal" ) != null && !resourceItem.getValue( "PriceInternal" ).isNull() ) {
                optInternalPrice = resourceItem.doubleValue( "PriceInternal" );
            }
            if ( resourceItem.getValue( "PriceExternal" ) != null && !resourceItem.getValue( "PriceExternal" ).isNull() ) {
                optExternalPrice = resourceItem.doubleValue( "PriceExternal" );
            }
        }
        // For example, 3 hours with PriceInternal 20 and PriceExternal 35 give amounts of 60 and
        // 105.
        offerLine.getValue( "AmountInternal" ).setValue( optInternalPrice*hours );
        offerLine.getValue( "AmountExternal" ).setValue( optExternalPrice*hours );
        Document agenda  = projectile.getCustomization( "Agenda" );
        String defaultAccount = "3107";
        // Uses the Agenda STANDARD_KONTO account when it is configured, otherwise ProjectCost. The
        // Funding and StandardJobCost steps from addJobData are not checked here.
        if ( agenda != null && agenda.hasValue( "STANDARD_KONTO" ) ) {
            defaultAccount = agenda.stringValue( "STANDARD_KONTO" );
            offerLine.getValue( "Cost" ).setValue( new DocumentLink( ".", "Default", "Cost", new Value( defaultAccount ) ) );
        }
        else{
            offerLine.getValue( "Cost" ).setValue( new DocumentLink( (Document)app.getData( "ProjectCost" ) ) );
        }
        offerLine.getValue( "Source" ).setValue( new DocumentLink( resourceUsage ) );
    }


    /**
     * Fills a line for a resource item, using the total usage hours looked up in resourceMap.
     */
    protected void addResourceData( Document resourceItem,
                                     Map              resourceMap )
    {
        Application app        = offerLine.getApplication();
        Projectile  projectile = (Projectile)app.getData( "Projectile" );
        double      hours      = 0;

        DocumentLink resourceLink = new DocumentLink( resourceItem );
        // The lookup key is a newly built link, so the map's keys must compare equal to it. Values
        // must be Double, or the cast fails; an absent resource gets 0 hours.
        if ( resourceMap.containsKey( resourceLink ) ) {
                hours = (Double)resourceMap.get( resourceLink );
        }
        offerLine.getValue( "Description"    ).setValue( resourceItem.getValue( "Description" ) );
        offerLine.getValue( "Hours" ).setValue( hours );
        double optInternalPrice = 0.0d;
        double optExternalPrice = 0.0d;
        if ( resourceItem != null ) {
            if ( resourceItem.getValue( "PriceInternal" ) != null && !resourceItem.getValue( "PriceInternal" ).isNull() ) {
                optInternalPrice = resourceItem.doubleValue( "PriceInternal" );
            }
            if ( resourceItem.getValue( "PriceExternal" ) != null && !resourceItem.getValue( "PriceExternal" ).isNull() ) {
                optExternalPrice = resourceItem.doubleValue( "PriceExternal" );
            }
        }
        offerLine.getValue( "AmountInternal" ).setValue( optInternalPrice*hours );
        offerLine.getValue( "AmountExternal" ).setValue( optExternalPrice*hours );
        // Resource lines always book to the application's ProjectCost document.
        offerLine.getValue( "Cost" ).setValue( new DocumentLink( (Document)app.getData( "ProjectCost" ) ) );
        offerLine.getValue( "Source" ).setValue( new DocumentLink( resourceItem ) );
    }


    /**
     * Recomputes the amounts from the document linked by Source, using the line's current Hours,
     * so edits to Hours are reflected. Unlike the typed constructor, no hour modifier is applied
     * here.
     */
    public void calculateSelf(RecalculateCache jobCache) {
        Application app = offerLine.getApplication();
        Value sourceVal = offerLine.getValue( "Source" );
        // With no Source, or a Source that cannot be loaded, the line is left unchanged.
        if (sourceVal == null || sourceVal.isNull()) return;
        Document source = null;
        try {
            source = app.getDocument(sourceVal.documentLinkValue());
        } catch (DatastoreException ex) {
            app.handleException(ex);
        } catch (AccessException ex) {
            app.handleException(ex);
        }
        if (source == null) return;
        // Dispatch uses the source's document type; types not listed here leave the amounts
        // untouched.
        if (source.getType().equals("Job")) {
            try {
                Job job = new Job(source);
                // For a job only AmountExternal is recalculated, as Hours times the hourly
                // external price; AmountInternal keeps the value set when the line was created.
                double hours = offerLine.doubleValue("Hours");
                boolean bIgnoreResourceCost = false;
                Projectile projectile = (Projectile)app.getData( "Projectile" );
                Document   config     = projectile.getCustomization( "Projectile" );
                if ( config != null && config.hasValue( "BillResourceCostSeparately" ) && config.booleanValue( "BillResourceCostSeparately" ) ) {
                    bIgnoreResourceCost = true;
                }
                double hourlyExternalPrice = job.getHourlyPriceExternal(jobCache, bIgnoreResourceCost);
                double externalCost = hours * hourlyExternalPrice;
                offerLine.getValue("AmountExternal").setValue( externalCost );
            } catch (DatastoreException ex) {
                app.handleException(ex);
            }
        }
        else if (source.getType().equals("Item")) {
            // For an item, Hours acts as a quantity: both amounts are that quantity times the
            // purchase or selling price.
            Item item = new Item(source);
            double hours = offerLine.doubleValue("Hours");
            double purchasePrice = item.getPurchasePrice();
            double sellingPrice  = item.getSellingPrice();
            double internalCost  = hours * purchasePrice;
            double externalCost  = hours * sellingPrice;
            offerLine.getValue("AmountExternal").setValue( externalCost );
            offerLine.getValue("AmountInternal").setValue( internalCost );
        } else if (source.getType().equals("Budget")) {
            // Only budgets that have both an Amount and an Item are repriced, from the item loaded
            // with access control off; other budgets keep their fixed totals.
            if (!source.getValue("Amount").isNull() && !source.getValue("Item").isNull()) {
                Document itemDocument = null;
                try {
                    DocumentLink itemLink = source.documentLinkValue("Item");
                    itemLink.setAccessControl(false);
                    itemDocument = app.getDocument(itemLink);
                } catch (DataNotFoundException ex) {
                    app.handleException(ex);
                } catch (AccessException ex) {
                    app.handleException(ex);
                }
                if (itemDocument != null) {
                    Item item = new Item(itemDocument);
                    double hours = offerLine.doubleValue("Hours");
                    double purchasePrice = item.getPurchasePrice();
                    double sellingPrice  = item.getSellingPrice();
                    double internalCost  = hours * purchasePrice;
                    double externalCost  = hours * sellingPrice;
                    offerLine.getValue("AmountExternal").setValue( externalCost );
                    offerLine.getValue("AmountInternal").setValue( internalCost );
                }
            }
        } else if (source.getType().equals("ResourceUsage")) {
            double hours = offerLine.doubleValue("Hours");
            ResourceUsage resourceUsage = null;
            resourceUsage = new ResourceUsage(source);
            double[] prices = {0.0d, 0.0d};
            if (resourceUsage != null) {
                // Index 0 of the returned pair is used as the internal price and index 1 as the
                // external price; both are multiplied by Hours.
                prices = resourceUsage.getPrices( true, true );
            }
            offerLine.getValue("AmountExternal").setValue( prices[1]*hours );
            offerLine.getValue("AmountInternal").setValue( prices[0]*hours );
        } else if (source.getType().equals("ResourceItem")) {
            // An empty price counts as 0, so that side's amount becomes 0.
            double hours = offerLine.doubleValue("Hours");
            double internalPrice = 0.0d;
            double externalPrice = 0.0d;
            if ( ! source.getValue("PriceInternal").isNull()) {
                internalPrice = source.doubleValue("PriceInternal");
            }
            if ( ! source.getValue("PriceExternal").isNull()) {
                externalPrice = source.doubleValue("PriceExternal");
            }
            offerLine.getValue("AmountInternal").setValue( internalPrice*hours );
            offerLine.getValue("AmountExternal").setValue( externalPrice*hours );
        }

    }

    /**
     * Returns the wrapped document
     *
     * @return document for this utility
     */
    public Document getDocument() {
        return offerLine;
    }
}
