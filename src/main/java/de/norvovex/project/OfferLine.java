/*
 * Wraps an offer-line document, fills it from a job, budget, item, resource usage or resource
 * item, and later reprices it. Both constructors create a new "OfferLine" document and link it to
 * the given offer header. Each then passes the source to one of the add...Data methods, which set
 * Description, Hours, AmountInternal, the external amounts, Cost and Source. calculateSelf follows
 * the Source link again, reprices by the source's document type using the line's current Hours,
 * and then applies the trade discount. setExternalAmount writes both the original and the current
 * external amount, so the discount step starts from the undiscounted price.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.Projectile;

import java.util.Map;

public class OfferLine extends ProjectDependantImpl
                       implements HeaderDependant {


    /**
     * Type codes for the four-argument constructor. It handles JOB, BUDGET, ITEM and
     * RESOURCEUSAGE; RESOURCE matches none of its branches, and resource items go through the
     * constructor that takes a resource map.
     */
    public static final byte JOB = 0;
    public static final byte BUDGET = 1;
    public static final byte ITEM = 2;
    public static final byte RESOURCEUSAGE = 3;
    public static final byte RESOURCE = 4;


    public OfferLine( Document bobData ){
        super( bobData );
    }


    /**
     * Returns null when getOffer resolves no offer document, so callers must handle a missing
     * header.
     */
    public Header getHeader() {
        Document offerHeader = getOffer();
        if (offerHeader == null) {
            return null;
        }
        return new OfferHeader( offerHeader );
    }


    /**
     * Yields null both when the Offer link is empty and when resolving it fails. Access and
     * not-found errors are logged and never rethrown.
     */
    public Document getOffer(){
        Value valueOffer = bobData.getValue( "Offer" );
        if( valueOffer == null || valueOffer.isNull() ) return null;
        else{
            DocumentLink linkToOffer = valueOffer.documentLinkValue();

            Document offer = null;
            Application myApp = bobData.getApplication();

            try{
                offer = myApp.getDocument( linkToOffer );
            }
            catch( AccessException ex ){
                myApp.log( ex );
            }
            catch( DataNotFoundException ex2 ){
                myApp.log( ex2 );
            }

            return offer;
        }
    }


    /**
     * Builds a line for a resource item. Its hours come from resourceMap rather than from the item
     * itself.
     */
    public OfferLine( Document offerHeader,
                      Document data,
                      Map resourceMap ) throws Exception{

        // The new document must reach the superclass first, because every later step reads and
        // writes bobData.
        super( offerHeader.getApplication().createDocument( "OfferLine" ) );

        bobData.setValue( "Offer"
                        , new DocumentLink( offerHeader )
                        );

        addResourceData( data, resourceMap );
    }


    public OfferLine( Document offerHeader,
                      Document data,
                      byte type,
                      ComputationCache recalculateCache ) throws Exception{

        super( offerHeader.getApplication().createDocument( "OfferLine" ) );

        // The Offer link is set before the type dispatch because addJobData follows it to read
        // OfferDate.
        bobData.setValue( "Offer"
                        , new DocumentLink( offerHeader )
                        );

        // At most one branch runs. For any other type the line keeps only its Offer link, although
        // the modifier below still runs on its amounts.
        if( type == JOB ) addJobData( data, recalculateCache );
        if( type == BUDGET ) addBudgetData( data );
        if( type == ITEM ) addItemData( data );
        if( type == RESOURCEUSAGE ) addResourceUsageData( data );

        /*
         * Gesamtnetto mit neuem Faktor (Option) ändern
         */
        Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
        Document config = projectile.getCustomization( "Projectile" );
        // The modifier is a percentage applied after the type-specific data is set. With a value
        // of 80, an AmountExternal of 1000 becomes 800 in both the original and the current
        // external field. AmountInternal is left unchanged.
        if( config != null && config.hasValue( "OfferLineIncludeModifierHours" ) ){
            double modifier = config.doubleValue( "OfferLineIncludeModifierHours" );
            setExternalAmount( bobData, bobData.doubleValue( "AmountExternal" ) * modifier / 100 );

            // Only job lines scale their Hours, for example 10 estimated hours at 80 become 8.
            // Other types keep their quantity.
            if( type == JOB ){
                // Echtes Volume nach Modifikator:
                bobData.getValue( "Hours" ).setValue( bobData.doubleValue( "Hours" ) * modifier / 100 );
            }
        }
    }

    /**
     * Prices the job at EstimatedTime times an internal hourly salary and an external hourly
     * price. It derives the description and chooses a cost link from a fallback chain. Datastore
     * failures abort the construction of the line.
     */
    protected void addJobData( Document job, ComputationCache recalculateCache ){
        Application myApp = bobData.getApplication();

        Job jobUtil = new Job( job );
        Projectile projectile = (Projectile) myApp.getComponentOfType( Projectile.class );
        Document config = projectile.getCustomization( "Projectile" );

        try{
            // Defaults to the current date. It is replaced by the header's OfferDate when the
            // header can be read; an access error silently keeps the default.
            DateTime offerDate = new DateTime();
            try{
                Document offerHeaderDocument = bobData.followLink( "Offer", false );
                offerDate = offerHeaderDocument.dateValue( "OfferDate" );
            }
            catch( AccessException aex ){
            }

            // Interner Stundensatz
            double salaryPerHourInternal = JobPricing.getHourlySalary(myApp, job, offerDate, recalculateCache, true ).doubleValue();

            // The same flag is computed in calculateSelf. Both places must agree, or repricing
            // would change the external amount.
            boolean externalCostSeparately = false;
            if( config != null && config.hasValue( "BillResourceCostSeparately" ) && config.booleanValue( "BillResourceCostSeparately" ) ){
                // Kosten des Materials nicht über Job verrechnen
                externalCostSeparately = true;
            }
            double salaryPerHourExternal = jobUtil.getHourlyPriceExternal( recalculateCache, externalCostSeparately );
            // For example, 5 estimated hours at an external price of 90 give 450 per line. The
            // internal amount is computed the same way with the salary.
            double externalAmountOfJob = job.doubleValue( "EstimatedTime" ) * salaryPerHourExternal;
            double internalAmountOfJob = job.doubleValue( "EstimatedTime" ) * salaryPerHourInternal;


            String description = job.getDisplayName();

            // The display name is kept unless LineWithoutDocumentType or LineWithoutKey is set. In
            // that case the text is rebuilt from the parts that are not suppressed, for example
            // "caption description" when only the key is left out. LineWithOccupation is consulted
            // only inside this rebuilt form.
            if( config != null ){
                if( (config.hasValue( "LineWithoutDocumentType" ) && config.booleanValue( "LineWithoutDocumentType" )) 
                    || (config.hasValue( "LineWithoutKey" ) && config.booleanValue( "LineWithoutKey" )) ){
                    description = "";

                    if( ! ( config.hasValue( "LineWithoutDocumentType" ) && config.booleanValue( "LineWithoutDocumentType" ) ) ){
                        description = myApp.getCaption( "Document", job.getType() ) + " ";
                    }
                    if( ! ( config.hasValue( "LineWithoutKey" ) && config.booleanValue( "LineWithoutKey" ) ) ){
                        description += job.getValue( "Job" ) + " ";
                    }

                    if( config.hasValue( "LineWithOccupation" ) && config.booleanValue( "LineWithOccupation" ) ){
                        if( ! job.getValue( "Occupation" ).isNull() ){
                            // Appends only the first key component of the occupation link, not the
                            // occupation's description.
                            description += job.documentLinkValue( "Occupation" ).getKey( 0 );
                        }
                    }
                    else{
                        if( ! job.getValue( "Description" ).isNull() ){
                            description += job.getValue( "Description" );
                        }
                    }
                }
            }

            bobData.getValue( "Description" ).setValue( description );
            // Hours starts as the estimated time; the constructor's modifier may scale it
            // afterwards.
            bobData.getValue( "Hours" ).setValue( job.doubleValue( "EstimatedTime" ) );

            bobData.getValue( "AmountInternal" ).setValue( internalAmountOfJob );
            /*
             * Ursprungsbetrag setzen
             */
            setExternalAmount( bobData, externalAmountOfJob );

            // Standardkonto:
            Document agenda = projectile.getCustomization( "Agenda" );
            String defaultConto = "3107";
            // Kostenart aus VD-Konfiguration ermitteln:
            Document funding = projectile.getCustomization( "Funding" );
            String defaultCost = "0831";

            Document projectileConfig = projectile.getConfig();

            // The cost is chosen in a fixed order, and the first match wins: the agenda's
            // STANDARD_KONTO key, then the funding Standard_Kostenart key, then the config's
            // StandardJobCost value, then the application's ProjectCost data.
            if( agenda != null && agenda.hasValue( "STANDARD_KONTO" ) ){
                defaultConto = agenda.stringValue( "STANDARD_KONTO" );
                bobData.getValue( "Cost" ).setValue( new DocumentLink( ".", "Default", "Cost", new Value( defaultConto ) ) );
            }
            else if( funding != null && funding.hasValue( "Standard_Kostenart" ) ){
                defaultCost = funding.stringValue( "Standard_Kostenart" );
                DocumentLink costLink = new DocumentLink( ".", "Default", "Cost", new Value( defaultCost ) );
                try{
                    Document costDoc = null;
                    costLink.setAccessControl( false );
                    costDoc = myApp.getDocument( costLink );
                }
                catch( DatastoreException ex ){
                    myApp.log( ex );
                }
                catch( AccessException ex ){
                    myApp.log( ex );
                }
                // The link is stored even when the lookup above failed and was only logged.
                bobData.getValue( "Cost" ).setValue( costLink );
            }
            else if( projectileConfig != null && projectileConfig.hasValue( "StandardJobCost" ) && ! projectileConfig.getValue( "StandardJobCost" ).isNull() ){
                bobData.setValue( "Cost", projectileConfig.getValue( "StandardJobCost" ) );
            }
            else{
                bobData.getValue( "Cost" ).setValue( new DocumentLink( (Document) myApp.getData( "ProjectCost" ) ) );
            }

            bobData.getValue( "Source" ).setValue( new DocumentLink( job ) );
        }
        catch( DatastoreException ex ){
            myApp.log( ex );
            throw new IllegalStateException( ex );
        }
    }

    /**
     * Same description rules as for jobs, but without the occupation option: the budget's
     * Description is appended whenever it is present. Amounts and Cost are copied from the budget.
     */
    protected void addBudgetData( Document budget ){
        Application myApp = bobData.getApplication();
        Projectile projectile = (Projectile) myApp.getComponentOfType( Projectile.class );
        Document config = projectile.getCustomization( "Projectile" );

        String description = budget.getDisplayName();

        if( config != null ){
            if( (config.hasValue( "LineWithoutDocumentType" ) && config.booleanValue( "LineWithoutDocumentType" )) 
                || (config.hasValue( "LineWithoutKey" ) && config.booleanValue( "LineWithoutKey" )) ){
                description = "";

                if( ! ( config.hasValue( "LineWithoutDocumentType" ) && config.booleanValue( "LineWithoutDocumentType" ) ) ){
                    description = myApp.getCaption( "Document", budget.getType() ) + " ";
                }
                if( ! ( config.hasValue( "LineWithoutKey" ) && config.booleanValue( "LineWithoutKey" ) ) ){
                    description += budget.getValue( "Budget" ) + " ";
                }

                if( budget.getValue( "Description" ) != null && ! budget.getValue( "Description" ).isNull() ){
                    description += budget.getValue( "Description" );
                }
            }
        }

        bobData.getValue( "Description" ).setValue( description );

        // The quantity defaults to 1. Amount is used as the quantity only when the budget also
        // links an Item, which is the same condition under which calculateSelf prices a budget
        // through its item.
        double hours = 1;
        if( ! budget.getValue( "Amount" ).isNull() && ! budget.getValue( "Item" ).isNull() ){
            // Regel bei Items für Menge
            hours = budget.doubleValue( "Amount" );
        }

        bobData.getValue( "Hours" ).setValue( hours );

        // The internal amount is the BudgetIntern value copied as it is. The external amount goes
        // through setExternalAmount so that the discount base is also set.
        bobData.getValue( "AmountInternal" ).setValue( budget.getValue( "BudgetIntern" ) );
        setExternalAmount( bobData, budget.doubleValue( "BudgetExtern" ) );

        bobData.getValue( "Cost" ).setValue( budget.getValue( "Cost" ) );

        bobData.getValue( "Source" ).setValue( new DocumentLink( budget ) );
    }


    /**
     * The item counts as one unit: its purchase price becomes the internal amount and its selling
     * price the external amount.
     */
    protected void addItemData( Document item ){
        Application myApp = bobData.getApplication();

        // Beschreibung
        bobData.getValue( "Description" ).setValue( item.getValue( "Description" ) );

        // Folgende Stückzahl: 1
        bobData.getValue( "Hours" ).setValue( 1 );

        // Einkaufspreis:
        bobData.getValue( "AmountInternal" ).setValue( item.getValue( "PurchasePrice" ) );

        // Verkaufspreis:
        setExternalAmount( bobData, item.doubleValue( "SellingPrice" ) );

        // Projektkostenart
        try{
            // ggf. suchen, ob es eine Kostenart "Fremdleistungen" gibt:
            Query q = new Query();
            // The search runs without access control, so a matching cost document is found even if
            // the current user could not read it.
            q.setAccessControl( false );
            q.setDocumentType( "Cost" );
            q.add( Query.exp( "Cost", "=", new Value( "Fremdleistungen" ) ) );
            CollectionDocument result = myApp.performQuery( q );
            // The first matching cost document wins. Otherwise the application's VariousCost data
            // is used if present, and ProjectCost if not.
            if( result.getDocumentCount() > 0 ){
                bobData.getValue( "Cost" ).setValue( new DocumentLink( result.getDocument( 0 ) ) );
            }
            else if( myApp.getData( "VariousCost" ) != null ){
                // Ansonsten sonstige Kosten:
                DocumentLink variousCostLink = new DocumentLink( (Document) myApp.getData( "VariousCost" ) );
                bobData.getValue( "Cost" ).setValue( variousCostLink );
            }
            else{
                bobData.getValue( "Cost" ).setValue( new DocumentLink( (Document) myApp.getData( "ProjectCost" ) ) );
            }
        }
        catch( Exception ex ){
            // Any failure is only logged. The line may then have no Cost, but Source is still set
            // below.
            myApp.log( ex );
        }

        // Quelle
        bobData.getValue( "Source" ).setValue( new DocumentLink( item ) );
    }


    /**
     * Prices a resource usage at its linked resource item's prices times DurationOfUse. For
     * example, 3 hours at an external price of 40 give 120.
     */
    protected void addResourceUsageData( Document resourceUsage ){
        Application myApp = bobData.getApplication();
        Projectile projectile = (Projectile) myApp.getComponentOfType( Projectile.class );

        // Without a DurationOfUse, hours stay 0, Hours on the line is not written, and both
        // amounts become 0.
        double hours = 0.0;

        // Beschreibung
        bobData.getValue( "Description" ).setValue( resourceUsage.getValue( "Description" ) );

        // Nutzungsdauer
        if( resourceUsage.getValue( "DurationOfUse" ) != null && ! resourceUsage.getValue( "DurationOfUse" ).isNull() ){
            hours = resourceUsage.doubleValue( "DurationOfUse" );
            bobData.getValue( "Hours" ).setValue( hours );
        }

        // Gerätetyp ermitteln, Preise holen:
        Document resourceItem = null;

        try{
            // If the Type link is empty or cannot be resolved, both prices stay 0.
            if ( resourceUsage.getValue( "Type" ) != null && ! resourceUsage.getValue( "Type" ).isNull() ){
                resourceItem = myApp.getDocument( resourceUsage.documentLinkValue( "Type" ) );
            }
        }
        catch( AccessException ex ){
            myApp.log( ex );
        }
        catch( DataNotFoundException ex ){
            myApp.log( ex );
        }

        double priceInternal = 0.0;
        double priceExternal = 0.0;

        if( resourceItem != null ){
            if( resourceItem.getValue( "PriceInternal" ) != null && ! resourceItem.getValue( "PriceInternal" ).isNull() ){
                priceInternal = resourceItem.doubleValue( "PriceInternal" );
            }
            if( resourceItem.getValue( "PriceExternal" ) != null && ! resourceItem.getValue( "PriceExternal" ).isNull() ){
                priceExternal = resourceItem.doubleValue( "PriceExternal" );
            }
        }

        bobData.getValue( "AmountInternal" ).setValue( priceInternal * hours );
        setExternalAmount( bobData, priceExternal * hours );


        // Standardkonto:
        Document agenda = projectile.getCustomization( "Agenda" );
        String defaultConto = "3107";

        // Only the agenda's STANDARD_KONTO key or ProjectCost is considered here; the funding and
        // config fallbacks used for jobs do not apply.
        if( agenda != null && agenda.hasValue( "STANDARD_KONTO" ) ){
            defaultConto = agenda.stringValue( "STANDARD_KONTO" );
            bobData.getValue( "Cost" ).setValue( new DocumentLink( ".", "Default", "Cost", new Value( defaultConto ) ) );
        }
        else{
            bobData.getValue( "Cost" ).setValue( new DocumentLink( (Document) myApp.getData( "ProjectCost" ) ) );
        }

        // Quelle
        bobData.getValue( "Source" ).setValue( new DocumentLink( resourceUsage ) );
    }


    /**
     * The hours are looked up in resourceMap, keyed by a DocumentLink to the item. This relies on
     * DocumentLink equality, and the map's values must be Double for the cast to work. An absent
     * key gives 0 hours and therefore 0 amounts.
     */
    protected void addResourceData( Document resourceItem, Map resourceMap ){
        Application myApp = bobData.getApplication();

        // Nutzungsdauer:
        double hours = 0.0;
        DocumentLink theResourceLink = new DocumentLink( resourceItem );
        if( resourceMap.containsKey( theResourceLink ) ){
            hours = (Double)resourceMap.get( theResourceLink );
        }

        // Beschreibung
        bobData.getValue( "Description" ).setValue( resourceItem.getValue( "Description" ) );

        // Nutzungsdauer
        bobData.getValue( "Hours" ).setValue( hours );

        double priceInternal = 0.0;
        double priceExternal = 0.0;

        if( resourceItem != null ){
            if( resourceItem.getValue( "PriceInternal" ) != null && ! resourceItem.getValue( "PriceInternal" ).isNull() ){
                priceInternal = resourceItem.doubleValue( "PriceInternal" );
            }
            if( resourceItem.getValue( "PriceExternal" ) != null && ! resourceItem.getValue( "PriceExternal" ).isNull() ){
                priceExternal = resourceItem.doubleValue( "PriceExternal" );
            }
        }
        bobData.getValue( "AmountInternal" ).setValue( priceInternal * hours );
        setExternalAmount( bobData, priceExternal * hours );

        // Resource-item lines always get the application's ProjectCost.
        bobData.getValue( "Cost" ).setValue( new DocumentLink( (Document) myApp.getData( "ProjectCost" ) ) );

        // Quelle
        bobData.getValue( "Source" ).setValue( new DocumentLink( resourceItem ) );
    }


    /**
     * Reprices the line from its Source using the stored Hours, so an edited quantity is honoured.
     * Each branch resets the external original through setExternalAmount before the discount is
     * applied. Without a Source nothing is recalculated.
     */
    public void calculateSelf( ComputationCache recalculateCache ){

        Application myApp = bobData.getApplication();

        Value sourceValue = bobData.getValue( "Source" );
        if( sourceValue != null && ! sourceValue.isNull() ){
            Document jobOrItem = null;

            try{
                jobOrItem = myApp.getDocument( sourceValue.documentLinkValue() );
            }
            catch( DatastoreException ex ){
                myApp.log( ex );
            }
            catch( AccessException ex ){
                myApp.log( ex );
            }

            // If the source cannot be resolved, the amounts stay as they were, but the trade
            // discount below is still applied.
            if( jobOrItem != null ){
                // Gucken, welchen Typ es hat
                if( jobOrItem.getType().equals( "Job" ) ){
                    // Stundensätze herausfinden:
                    try{
                        Job jobUtil = new Job( jobOrItem );
                        double myHours = bobData.doubleValue( "Hours" );

                        // Externe Kosten getrennt?
                        boolean externalCostSeparately = false;
                        Projectile projectile = (Projectile) myApp.getComponentOfType( Projectile.class );
                        Document config = projectile.getCustomization( "Projectile" );
                        if( config != null && config.hasValue( "BillResourceCostSeparately" ) && config.booleanValue( "BillResourceCostSeparately" ) ){
                            // Kosten des Materials nicht über Job verrechnen
                            externalCostSeparately = true;
                        }

                        // The external amount is the stored hours times the job's current external
                        // hourly price.
                        double salaryPerHourExternal = jobUtil.getHourlyPriceExternal( recalculateCache, externalCostSeparately );
                        double externalAmountOfJob = myHours * salaryPerHourExternal;
                        setExternalAmount( bobData, externalAmountOfJob );

                        // Interner Stundensatz
                        DateTime offerDate = new DateTime();
                        try{
                            // Interner Stundensatz zurückgerechnet auf Angebotsdatum
                            Document offerHeaderDocument = bobData.followLink( "Offer", false );
                            offerDate = offerHeaderDocument.dateValue( "OfferDate" );
                        }
                        catch( AccessException aex ){
                        }

                        // Compute hourly price based on offer date instead of current date
                        DateTime dateOfComputation = offerDate;
                        // The internal salary is taken as of the offer date, falling back to now,
                        // the same way as in addJobData.
                        double salaryPerHourInternal = JobPricing.getHourlySalary(myApp, jobOrItem, dateOfComputation, recalculateCache, true).doubleValue();
                        double internalAmountOfJob = myHours * salaryPerHourInternal;
                        bobData.setValue( "AmountInternal", internalAmountOfJob );
                    }
                    catch( DatastoreException ex ){
                        myApp.log( ex );
                    }
                }
                else if( jobOrItem.getType().equals( "Item" ) ){
                    Item item = new Item( jobOrItem );
                    double myHours = bobData.doubleValue( "Hours" );

                    double priceInternal = item.getPurchasePrice();
                    double priceExternal = item.getSellingPrice();

                    double internalAmountOfItem = myHours * priceInternal;
                    double externalAmountOfItem = myHours * priceExternal;

                    setExternalAmount( bobData, externalAmountOfItem );
                    bobData.getValue( "AmountInternal" ).setValue( internalAmountOfItem );
                }
                else if( jobOrItem.getType().equals( "Budget" ) ){
                    // Preis für Active Budget Ressource
                    if( ! jobOrItem.getValue( "Amount" ).isNull() && ! jobOrItem.getValue( "Item" ).isNull() ){
                        // Daten des zugehörigen Geräts
                        Document item = null;
                        try{
                            DocumentLink itemLink = jobOrItem.documentLinkValue( "Item" );
                            itemLink.setAccessControl( false );
                            item = myApp.getDocument( itemLink );
                        }
                        catch( DataNotFoundException ex ){
                            myApp.log( ex );
                        }
                        catch( AccessException ex ){
                            myApp.log( ex );
                        }

                        if( item != null ){
                            Item itemUtil = new Item( item );
                            double myHours = bobData.doubleValue( "Hours" );

                            double priceInternal = itemUtil.getPurchasePrice();
                            double priceExternal = itemUtil.getSellingPrice();

                            double internalAmountOfItem = myHours * priceInternal;
                            double externalAmountOfItem = myHours * priceExternal;

                            setExternalAmount( bobData, externalAmountOfItem );
                            bobData.getValue( "AmountInternal" ).setValue( internalAmountOfItem );
                        }


                    }
                }
                else if( jobOrItem.getType().equals( "ResourceUsage" ) ){
                    double myHours = bobData.doubleValue( "Hours" );

                    ResourceUsage resUtil = null;
                    resUtil = new ResourceUsage( jobOrItem );

                    // Defaults to zero prices. Index 0 is used as the internal price and index 1
                    // as the external price, as the two lines below show.
                    double priceData[] = {0.0, 0.0};
                    if( resUtil != null ){
                        priceData = resUtil.getPrices( true, true );
                    }

                    setExternalAmount( bobData, priceData[1] * myHours );
                    bobData.getValue( "AmountInternal" ).setValue( priceData[0] * myHours );
                }
                else if( jobOrItem.getType().equals( "ResourceItem" ) ){
                    double myHours = bobData.doubleValue( "Hours" );

                    double priceInternal = 0.0;
                    double priceExternal = 0.0;
                    // A null price counts as 0, so the amount becomes 0 rather than failing.
                    if( ! jobOrItem.getValue( "PriceInternal" ).isNull() ){
                        priceInternal = jobOrItem.doubleValue( "PriceInternal" );
                    }

                    if( ! jobOrItem.getValue( "PriceExternal" ).isNull() ){
                        priceExternal = jobOrItem.doubleValue( "PriceExternal" );
                    }

                    bobData.getValue( "AmountInternal" ).setValue( priceInternal * myHours );
                    setExternalAmount( bobData, priceExternal * myHours );
                }
            }

            // Runs after every branch, including the case where no branch matched, so the discount
            // always uses the latest AmountExternalOriginal.
            calculateTradeDiscount( bobData );
        }
    }


    public Document getDocument(){
        return bobData;
    }


    @Override
    public Project getProject(){

        try{
            // Follows Offer and then Project. Denied access yields null, while a broken link
            // throws an unchecked exception.
            return new Project( bobData.followLinks( "Offer.Project", false, false, true, false ) );
        }
        catch( AccessException ex ){
            return null;
        }
        catch( DataNotFoundException ex ){
            throw new RuntimeException( "Broken link from '" + bobData + "' via" + " Offer.Project" );
        }
    }


     /**
      * Berechnet den externen Betrag nach Abzug des Rabatts
      * @param offerLine Document
      */
    public static void calculateTradeDiscount( Document offerLine ){
        // Returns early only when the line lacks both fields. The discount percentage is applied
        // to the kept original, never to the current amount, so repeated calls do not compound.
        // For example, an original of 1000 at 15 gives 150 off, leaving 850.
        if( ! offerLine.hasValue( "TradeDiscount" ) &&
             ! offerLine.hasValue( "ExternalAmountOriginal" ) ) return;

        // Erstes Mal, dass der TradeDiscount gesetzt wird: Ursprünglichen Betrag merken:
        if( offerLine.getValue( "AmountExternalOriginal" ).isNull() ){
            // On the first call the current external amount becomes the original, which later
            // discounts are based on.
            offerLine.setValue( "AmountExternalOriginal", offerLine.getValue( "AmountExternal" ) );
        }

        double trdVal = offerLine.doubleValue( "TradeDiscount" );
        double origPrice = offerLine.doubleValue( "AmountExternalOriginal" );
        double discountAmount = origPrice * trdVal / 100;
        origPrice -= discountAmount;
        offerLine.setValue( "AmountExternal", origPrice );
    }


     /**
      * Berechnet den Einzelpreis aus externem Betrag und Stunden
      * @param offerLine Document
      */
    public static void calculateUnitPrice( Document offerLine ){
        // Does nothing for lines without a UnitPrice field. Zero hours give a unit price of 0
        // instead of dividing by zero; otherwise, for example, 450 over 5 hours gives 90.
        if( ! offerLine.hasValue( "UnitPrice" ) ) return;

        double unitPrice = 0;
        double hours = offerLine.doubleValue( "Hours" );
        double externalPrice = offerLine.doubleValue( "AmountExternal" );

        if( hours != 0 ){
            unitPrice = externalPrice / hours;
        }

        offerLine.setValue( "UnitPrice", unitPrice );
    }


    private void setExternalAmount( Document position, double amount ){
        // Both fields must move together. Otherwise calculateTradeDiscount would discount a stale
        // original and overwrite the new amount.
        position.setValue( "AmountExternalOriginal", amount );
        position.setValue( "AmountExternal", amount );
    }

    public void adoptHeaderRights( boolean save )
            throws DatastoreException, ApplicationException {

        // The save flag is passed through unchanged to the shared header-rights logic.
        HeaderUtils.adoptHeaderRights( this, save );
    }

}
