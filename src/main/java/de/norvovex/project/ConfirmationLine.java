/*
 * Wraps a confirmation line document that ties one job, budget or item to a confirmation header.
 * The four-argument constructor creates a new line, links it to the header and fills Description,
 * Hours, AmountInternal, AmountExternal, Cost and Source from the source document according to the
 * type code. calculateSelf later recomputes the amounts from the Source link and the current
 * Hours. Nothing here saves the document; callers take it through getDocument and save it
 * themselves. Access and datastore failures are reported through the application's exception
 * handling rather than thrown, except those from creating the document.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

public class ConfirmationLine
{


    /**
     * The current {@link Document} object 
     */
    protected Document confirmationLine;


    /**
     * Type codes for the four-argument constructor, choosing which add method fills the line; any
     * other value leaves only the Confirmation link set.
     */
    public static final byte JOB = 0;
    public static final byte BUDGET = 1;
    public static final byte ITEM = 2;


    /**
     * Wraps an existing line without changing any of its fields.
     */
    public ConfirmationLine ( Document confirmationLine )
    {

        this.confirmationLine = confirmationLine;

    }




    /**
     * Follows the Confirmation link to the header document; returns null when the field is missing
     * or empty, or when loading fails with an access or not-found error, which is reported to the
     * application first.
     */
    public Document getConfirmation ()
    {

        Value confirmationValue = 
            confirmationLine.getValue( "Confirmation" );

        if ( confirmationValue == null || confirmationValue.isNull() )
            return null;

        DocumentLink linkToConfirmation = 
            confirmationValue.documentLinkValue();

        Document confirmation = null;

        Application application = 
            confirmationLine.getApplication();

        try
        {

            confirmation = 
                application.getDocument( linkToConfirmation );

        }
        catch ( AccessException ex )
        {

            application.handleException( ex );

        }
        catch ( DataNotFoundException ex )
        {

            application.handleException( ex );

        }

        return confirmation;

    }




    /**
     * Creates an unsaved ConfirmationLine document; exceptions from createDocument propagate to
     * the caller. The three type checks are independent, but since the constants differ at most
     * one of them matches.
     */
    public ConfirmationLine ( 
            Document confirmationHeader,
            Document data,
            byte type,
            ComputationCache cache )
        throws Exception
    {

        Application application = 
            confirmationHeader.getApplication();

        confirmationLine =
            application.createDocument( "ConfirmationLine" );

        // The header link is set first, so it exists even if filling the data fails part way.
        confirmationLine.setValue( "Confirmation", 
                new DocumentLink( confirmationHeader ) );

        if ( type == JOB )
        {

            addJobData( data, cache );

        }

        if ( type == BUDGET )
        {

            addBudgetData( data );

        }

        if ( type == ITEM )
        {

            addItemData( data );

        }


        Projectile projectile = 
            (Projectile) application.getData( "Projectile" );
        Document customization = 
            projectile.getCustomization( "Projectile" );



    }




    /**
     * Hours becomes the job's EstimatedTime and AmountExternal is EstimatedTime times the external
     * hourly rate, e.g. 8 hours at 95 gives 760; AmountInternal comes from the job's internal
     * pricing. On a DatastoreException the fields written so far stay and the rest are skipped.
     */
    protected void addJobData ( 
            Document job, 
            ComputationCache cache )
    {

        Application application = 
            confirmationLine.getApplication();

        Job j = new Job( job );

        Projectile projectile = 
            (Projectile) application.getData( "Projectile" );
        Document customization = 
            projectile.getCustomization( "Projectile" );

        try
        {

            double amountInternal = 
                j.getPricingInformationInternal( cache )
                    .getEstimatedWorkCostPartial();
            double hourlyPriceExternal = 
                j.getHourlyPriceExternal( cache );
            double amountExternal = 
                job.doubleValue( "EstimatedTime" ) * hourlyPriceExternal;

            String description = job.getDisplayName(); 


            // The display name is kept unless LineWithoutDocumentType or LineWithoutKey is set;
            // then the text is rebuilt from the type caption (unless LineWithoutDocumentType), the
            // Job key (unless LineWithoutKey), then the Occupation key or the Description.
            // Example: only LineWithoutKey set, LineWithOccupation unset gives "<caption>
            // <Description>".
            if ( customization != null && ( 
                                ( ( customization.hasValue( "LineWithoutDocumentType" ) 
                                    && customization.booleanValue( "LineWithoutDocumentType" ) )
                                ||
                                ( customization.hasValue( "LineWithoutKey" ) &&
                                    customization.booleanValue( "LineWithoutKey" ) ) )
            ) )
            {

                description = "";
                if ( !customization.hasValue( "LineWithoutDocumentType" )
                                    || !customization.booleanValue( "LineWithoutDocumentType" ) )
                    description = 
                        application.getCaption( "Document", job.getType() ) + " ";
                if ( !customization.hasValue( "LineWithoutKey" ) ||
                                        !customization.booleanValue( "LineWithoutKey" ) )
                    description = description + job.getValue( "Job" ) + " ";

                if ( customization.hasValue( "LineWithOccupation" ) 
                        && customization.booleanValue( "LineWithOccupation" ) )
                {

                    // Only the first key of the occupation link is appended.
                    if ( !job.getValue( "Occupation" ).isNull() )
                        description = description + 
                            job.documentLinkValue( "Occupation" ).getKey( 0 );

                }
                else
                {

                    if ( !job.getValue( "Description" ).isNull() )
                        description = description + 
                            job.getValue( "Description" );

                }

            }


            confirmationLine.getValue( "Description" ).
                setValue( description );


            confirmationLine.getValue( "Hours" ).
                setValue( job.doubleValue( "EstimatedTime" ) );


            confirmationLine.getValue( "AmountInternal" ).
                setValue( amountInternal );


            confirmationLine.getValue( "AmountExternal" ).
                setValue( amountExternal );

            // A non-empty StandardJobCost in the config takes precedence; otherwise the line is
            // booked on the application's ProjectCost document.
            Document config = projectile.getConfig();
            if ( config != null && config.hasValue( "StandardJobCost" ) && 
                                    !config.getValue( "StandardJobCost" ).isNull() )
            {

                confirmationLine.setValue( 
                    "Cost", 
                    config.getValue( "StandardJobCost" ) );

            }
            else
            {

                confirmationLine.getValue( "Cost" ).
                    setValue( new DocumentLink( 
                        (Document) application.getData( "ProjectCost" ) ) );

            }


            confirmationLine.getValue( "Source" ).
                setValue( new DocumentLink( job ) );


        }
        catch ( DatastoreException ex )
        {

            application.handleException( ex );

        }
    }




    /**
     * Amounts and Cost are copied from the budget's BudgetIntern, BudgetExtern and Cost fields;
     * the description follows the same flags as for jobs, except that the budget's Description is
     * appended whenever the text is rebuilt.
     */
    protected void addBudgetData (
            Document budget )
    {

        Application application = 
            confirmationLine.getApplication();


        Projectile projectile = 
            (Projectile) application.getData( "Projectile" );
        Document customization = 
            projectile.getCustomization( "Projectile" );


        String description = 
            budget.getDisplayName(); 
        if ( customization != null && ( 
                            ( ( customization.hasValue( "LineWithoutDocumentType" ) 
                                        && customization.booleanValue( "LineWithoutDocumentType" ) )
                            ||
                            ( customization.hasValue( "LineWithoutKey" ) 
                                        && customization.booleanValue( "LineWithoutKey" ) ) )
                        ) )
        {

            // Description is appended only inside this block, so with neither flag set the display
            // name alone is used.
            description = "";

            if ( !customization.hasValue( "LineWithoutDocumentType" )
                        || !customization.booleanValue( "LineWithoutDocumentType" ) )
                description = description + 
                    application.getCaption( "Document", budget.getType() ) + " ";

            if ( !customization.hasValue( "LineWithoutKey" ) 
                        || 
                        !customization.booleanValue( "LineWithoutKey" ) )
                description = description + budget.getValue( "Budget" ) + " ";

                if ( budget.getValue( "Description" ) != null && 
                                !budget.getValue( "Description" ).isNull() )
                    description = description + 
                        budget.getValue( "Description" );

        }


        confirmationLine.getValue( "Description" ).
            setValue( description );

        // Hours defaults to 1 and takes the budget's Amount only when both Amount and Item are
        // set, the same condition under which calculateSelf prices budget lines per unit; e.g.
        // Amount 5 with an Item gives Hours 5.
        double hours = 1;
        if ( !budget.getValue( "Amount" ).isNull() && !budget.getValue( "Item" ).isNull() )
            hours = budget.doubleValue( "Amount" );

        confirmationLine.getValue( "Hours" ).
            setValue( hours );


        confirmationLine.getValue( "AmountInternal" ).
            setValue( budget.getValue( "BudgetIntern" ) );


        confirmationLine.getValue( "AmountExternal" ).
            setValue( budget.getValue( "BudgetExtern" ) );


        confirmationLine.getValue( "Cost" ).
            setValue( budget.getValue( "Cost" ) );


        confirmationLine.getValue( "Source" ).
            setValue( new DocumentLink( budget ) );

    }




    /**
     * An item line counts as one unit, so the amounts are simply the item's purchase and selling
     * prices.
     */
    protected void addItemData( Document item )
    {

        Application application = confirmationLine.getApplication();

        confirmationLine.getValue( "Description" ).
                setValue( item.getValue( "Description" ) );

        confirmationLine.getValue( "Hours" ).setValue( 1 );


        confirmationLine.getValue( "AmountInternal" ).
                setValue( item.getValue( "PurchasePrice" ) );


        confirmationLine.getValue( "AmountExternal" ).
                setValue( item.getValue( "SellingPrice" ) );


        try
        {

            // Looks up Cost documents by their Cost field with access control off; the first hit
            // becomes the line's cost, otherwise VariousCost from the application data, otherwise
            // ProjectCost.
            Query q = new Query();
            q.setAccessControl( false );
            q.setDocumentType( "Cost" );
            q.addQueryExpression( 
                    new QueryExpression( 
                            "Cost", 
                            (byte) 0, 
                            "Fremdleistungen" ) );

            CollectionDocument subcosts = 
                application.performQuery( q );

            // Only the first matching cost is used when several match.
            if ( subcosts.getDocumentCount() > 0 )
            {

                DocumentLink link = new DocumentLink( subcosts.getDocument( 0 ) );

                confirmationLine.getValue( "Cost" ).setValue( link );

            }
            else if ( application.getData( "VariousCost" ) != null )
            {

                DocumentLink link = 
                    new DocumentLink( (Document) application.getData( "VariousCost" ) );

                confirmationLine.getValue( "Cost" ).setValue( link );

            }
            else 
            {

                confirmationLine.getValue( "Cost" ).
                    setValue( new DocumentLink( 
                        (Document) application.getData( "ProjectCost" ) ) );

            }


        }
        catch ( Exception ex )
        {

            // Any failure in the lookup leaves Cost as it was and is passed to the global handler.
            ExceptionHandler.handle( ex );

        }

        // Set outside the try, so the line gets its Source even when the cost lookup failed.
        confirmationLine.getValue( "Source" ).
                setValue( new DocumentLink( item ) );

    }




    /**
     * Recomputes amounts from the Source document and the line's current Hours; returns without
     * change when Source is empty, cannot be loaded, or is not a Job, Item or Budget.
     */
    public void calculateSelf ( ComputationCache cache )
    {

        Application application = 
            confirmationLine.getApplication();


        Value sourceValue = 
            confirmationLine.getValue( "Source" );

        if ( sourceValue == null || sourceValue.isNull() )
            return;


        Document source = null;
        try
        {

            source = 
                application.getDocument( sourceValue.documentLinkValue() );

        }
        catch ( DatastoreException ex )
        {

            application.handleException( ex );

        }
        catch ( AccessException ex )
        {

            application.handleException( ex );

        }

        // source stays null when loading failed above; the error has already been reported.
        if ( source == null )
            return;


        // For jobs only AmountExternal is recomputed, as Hours times the external hourly rate;
        // AmountInternal keeps its stored value.
        if ( source.getType().equals( "Job" ) )
        {

            try
            {

                Job job = new Job( source );

                double hours = 
                    confirmationLine.doubleValue( "Hours" );

                double externalRate = 
                    job.getHourlyPriceExternal( cache );

                double amountExternal = 
                    hours * externalRate;

                confirmationLine.getValue( "AmountExternal" ).
                    setValue( amountExternal );

            }
            catch ( DatastoreException ex )
            {

                application.handleException( ex );

            }

        } 
        else if 
            ( source.getType().equals( "Item" ) )
        {

            // Example: Hours 3, purchase price 10, selling price 15 gives AmountInternal 30 and
            // AmountExternal 45.
            Item item = new Item( source );

            double hours = 
                confirmationLine.doubleValue( "Hours" );

            double purchasePrice = item.getPurchasePrice();
            double sellingPrice = item.getSellingPrice();

            double amountInternal = hours * purchasePrice;
            double amountExternal = hours * sellingPrice;

            confirmationLine.getValue( "AmountExternal" ).
                setValue( amountExternal );

            confirmationLine.getValue( "AmountInternal" ).
                setValue( amountInternal );

        }
        else if 
            ( source.getType().equals( "Budget" ) )
        {

            // Budget lines without Amount or Item keep the copied budget totals, matching the
            // Hours rule in addBudgetData.
            if ( source.getValue( "Amount" ).isNull() 
                            || source.getValue( "Item" ).isNull() )
                return;


            Document item = null;

            try
            {

                DocumentLink link = source.documentLinkValue( "Item" );
                // The budget's item is loaded with access control off, so the amounts can be
                // computed even if the user cannot open the item.
                link.setAccessControl( false );

                item = 
                    application.getDocument( link );

            }
            catch ( DataNotFoundException ex )
            {

                application.handleException( ex );

            }
            catch ( AccessException ex )
            {

                application.handleException( ex );

            }


            if ( item == null )
                return;

            Item i = new Item( item );

            double hours = 
                confirmationLine.doubleValue( "Hours" );

            double purchasePrice = i.getPurchasePrice();
            double sellingPrice = i.getSellingPrice();

            double amountInternal = hours * purchasePrice;
            double amountExternal = hours * sellingPrice;

            confirmationLine.getValue( "AmountExternal" ).
                setValue( amountExternal );

            confirmationLine.getValue( "AmountInternal" ).
                setValue( amountInternal );

        }

    }




    /**
     * Returns the wrapped instance itself, so changes made by calculateSelf are visible to the
     * caller.
     */
    public Document getDocument ()
    {

        return confirmationLine;

    }

}
