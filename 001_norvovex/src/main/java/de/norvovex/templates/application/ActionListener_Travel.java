/*
 * Reacts to lifecycle and field events on a travel document by branching on the action command in
 * actionPerformed. On creation it presets employee, dates, flat rate, cost and status fields from
 * the current user and configuration. On validity checking, valid recomputes overnight stays and
 * expense totals through the Travel, Drive and Receipt helpers and gathers field errors into one
 * DocumentValidity. Before deletion it refuses billed travels, on project change it writes the
 * project into linked drives and receipts, and before insert it maps access IDs from the linked
 * project. The application field is set at the start of each event and is read by valid,
 * getReimbursementAmount and travelCost.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.modules.consulting.DocumentBasedConsultingConfig;
import de.norvovex.project.Drive;
import de.norvovex.project.Receipt;
import de.norvovex.project.Travel;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ActionListener_Travel implements ExtendedActionListener
{
    /**
     * Overwritten from the event's document on every actionPerformed call; valid,
     * getReimbursementAmount and travelCost read it, so they rely on an event having been handled
     * first, while the static getPassengerExpenses fetches its own Application.
     */
    protected Application application;

    /**
     * Commands that match none of the branches fall through with no effect. Exceptions from the
     * flat-rate query and the ApplicationException of BeforeDelete propagate to the caller.
     */
    public void actionPerformed( ActionEvent e ) throws Exception
    {
        // The event source must be a Document; any other source makes this cast throw
        // ClassCastException.
        Document document = (Document) e.getSource();
        application = document.getApplication();

        if ( e.getActionCommand().equals( "AfterCreate" ) )
        {
            // Benutzer-Mitarbeiter zuweisen
            Projectile projectile = (Projectile) application.getData( "Projectile" );
            // With no current user the Employee field stays unset.
            Document user = projectile.getUser();

            if ( user != null )
            {
                user.getValue( "Employee" );
                // The link points at the user document returned by getUser.
                document.setValue( "Employee", new DocumentLink( user ) );
            }

            // Midnight of the current day, used for TimeEnd and ReceiptDate; for example
            // 14:37:12.500 becomes 00:00:00.000 of the same date.
            DateTime today = application.now();
            today.set( Calendar.HOUR_OF_DAY, 0 );
            today.set( Calendar.MINUTE, 0 );
            today.set( Calendar.SECOND, 0 );
            today.set( Calendar.MILLISECOND, 0 );

            Document projectile_default = projectile.getCustomization( "Projectile" );
            // TimeEnd is preset unless the Projectile customization exists, has DoNotPresetDate
            // and that flag is true; a missing customization or missing flag both lead to
            // presetting.
            if ( projectile_default == null || !projectile_default.hasValue( "DoNotPresetDate" )
                    || !projectile_default.booleanValue( "DoNotPresetDate" ) )
                document.setValue( "TimeEnd", new Value( today, (byte) 5 ) );

            // Standardreise-Pauschale ermitteln
            Document config = projectile.getConfig();
            Query query = new Query();

            // Without a config no flat rate is looked up and FlatRate stays unset.
            if ( config != null )
            {
                Value country = config.getValue( "Country" );
                query = new Query();
                query.setDocumentType( "FlatRate" );
                // Matches FlatRate documents on the Country value of the config.
                query.addQueryExpression( new QueryExpression( "Country", (byte) 0, country ) );
                CollectionDocument collection = application.performQuery( query );
                int found = collection.getDocumentCount();
                // When several flat rates match the country, only the first document of the result
                // is linked.
                if ( found > 0 )
                {
                    Document flatRate = application.performQuery( query ).getDocument( 0 );
                    if ( flatRate != null )
                        document.setValue( "FlatRate", new DocumentLink( flatRate ) );
                }
            }

            // set standard travel cost
            if ( document.hasValue( "Cost" ) && config != null && config.hasValue( "StandardTravelCost" )
                    && !config.getValue( "StandardTravelCost" ).isNull() )
                document.setValue( "Cost", config.getValue( "StandardTravelCost" ) );

            // set cashed-up to false
            if ( document.hasValue( "CashUp" ) )
                document.setValue( "CashUp", new Value( false ) );

            // set receipt date
            if ( document.hasValue( "ReceiptDate" ) )
                document.setValue( "ReceiptDate", new Value( today, (byte) 4 ) );

            // set status
            if ( document.hasValue( "Status" ) )
                document.setValue( "Status", new Value( "Not Included" ) );

            // set travel checked
            if ( document.hasValue( "TravelChecked" ) )
                document.setValue( "TravelChecked", new Value( "unchecked" ) );
        }
        else
            // check state
            if ( e.getActionCommand().equals( "ValidityChecking" ) )
                valid( document );
            else
                // adapt entries if necessary
                if ( e.getActionCommand().equals( "AcceptChange" ) )
                    acceptChange( document );
                else
                    if ( e.getActionCommand().equals( "AfterInsert" ) )
                    {
                        // nothing to do after insert
                    }
                    else
                        // only delete non-billed travels
                        if ( e.getActionCommand().equals( "BeforeDelete" ) )
                        {
                            document.getApplication();
                            boolean isBilled = false;
                            // A missing or null CashUp counts as not billed, so only a CashUp of
                            // true blocks deletion, by throwing to the caller of this event.
                            if ( document.getValue( "CashUp" ) != null && !document.getValue( "CashUp" ).isNull() )
                                isBilled = document.booleanValue( "CashUp" );
                            
                            if ( isBilled )
                                throw new ApplicationException(
                                        new LocalizedString(
                                                "Error",
                                                "This travel has already been invoiced and may not be deleted: '$0' ",
                                                document.getDisplayName() ) );
                        }
                        else
                            // propagate project to drives and receipts
                            if ( e.getActionCommand().equals( "OnChange_Project" ) )
                            {
                                // old doc
                                if ( document.getState() != 0 )
                                {
                                    // project
                                    Value projectValue = null;
                                    // An empty Project is not propagated, so the drives and
                                    // receipts keep the project they had.
                                    if ( document.getValue( "Project" ) != null && !document.getValue( "Project" ).isNull() )
                                        projectValue = document.getValue( "Project" );

                                    if ( projectValue != null )
                                    {
                                        Collection drives = null;
                                        Collection receipts = null;

                                        // load drives and receipts
                                        if ( document.getValue( "Drives" ) != null && !document.getValue( "Drives" ).isNull() )
                                            drives = document.collectionValue( "Drives" );

                                        if ( document.getValue( "Receipts" ) != null && !document.getValue( "Receipts" ).isNull() )
                                            receipts = document.collectionValue( "Receipts" );

                                        // accordingly, set project reference
                                        if ( drives != null )
                                        {
                                            for ( int driveIndex = 0; driveIndex < drives.size(); driveIndex++ )
                                            {
                                                // load drive
                                                Document drive = null;
                                                try
                                                {
                                                    // A DatastoreException or AccessException goes to
                                                    // handleException and leaves drive null, so that
                                                    // drive is skipped and the loop carries on with the
                                                    // next one.
                                                    drive = application.getDocument(
                                                            drives.get( driveIndex ).documentLinkValue(), true );
                                                }
                                                catch ( DatastoreException ex )
                                                {
                                                    application.handleException( ex );
                                                }
                                                catch ( AccessException ex )
                                                {
                                                    application.handleException( ex );
                                                }
                                                if ( drive != null )
                                                {
                                                    // set project
                                                    drive.setValue( "Project", projectValue );

                                                    // save without triggering actions
                                                    application.getDatastore( "Default" ).activateActions( false );
                                                    // Actions are turned off on both the Default
                                                    // datastore and its template's datastore before the
                                                    // save; the finally block turns both back on even
                                                    // when save throws, otherwise later saves would run
                                                    // with actions off.
                                                    application.getDatastore( "Default" ).getTemplateDatastore().getDatastore().activateActions( false );

                                                    try
                                                    {
                                                        drive.save( true );
                                                    }
                                                    finally
                                                    {
                                                        application.getDatastore( "Default" ).activateActions( true );
                                                        application.getDatastore( "Default" ).getTemplateDatastore().getDatastore()
                                                                .activateActions( true );
                                                    }
                                                }
                                            }
                                        }

                                        // receipts
                                        if ( receipts != null )
                                        {
                                            // Receipts follow the same load, set and save sequence
                                            // as drives, with the same per-item switching of
                                            // actions.
                                            for ( int incomeIndex = 0; incomeIndex < receipts.size(); incomeIndex++ )
                                            {
                                                // load receipt
                                                Document receipt = null;
                                                try
                                                {
                                                    receipt = application.getDocument(
                                                            receipts.get( incomeIndex ).documentLinkValue(), true );
                                                }
                                                catch ( DatastoreException ex )
                                                {
                                                    application.handleException( ex );
                                                }
                                                catch ( AccessException ex )
                                                {
                                                    application.handleException( ex );
                                                }
                                                if ( receipt != null )
                                                {
                                                    // set project
                                                    receipt.setValue( "Project", projectValue );

                                                    // save without triggering actions
                                                    application.getDatastore( "Default" ).activateActions( false );
                                                    application.getDatastore( "Default" ).getTemplateDatastore().getDatastore().activateActions( false );

                                                    try
                                                    {
                                                        receipt.save( true );
                                                    }
                                                    finally
                                                    {
                                                        application.getDatastore( "Default" ).activateActions( true );
                                                        application.getDatastore( "Default" ).getTemplateDatastore().getDatastore()
                                                                .activateActions( true );
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (e.getActionCommand().equals("BeforeInsert")) {
                				// set access rights
                				Application application = document.getApplication();
                				// getValue("Project") is dereferenced directly, so the template
                				// must define a Project field; only an unset link skips the access
                				// mapping.
                				if (document.getValue("Project").documentLinkValue() != null) {
                					// A project that cannot be found is ignored and the travel
                					// keeps the rights from getRights, while other datastore and
                					// access errors go to handleException.
                					try {
                						// map access rights
                						Document project = application.getDocument(document.getValue("Project").documentLinkValue());
                						Projectile projectile = (Projectile) document.getApplication().getData("Projectile");
                						AccessManager accessManager = application.getAccessManager();
                						AccessFormat accessFormat = accessManager.getRights(document, true);
                						// Index 0 of the returned IDs becomes relatives and index
                						// 1 becomes friends; the other fields of the AccessFormat
                						// keep what getRights returned.
                						int[] access = projectile.getAccessIDs(project);
                						accessFormat.relatives = access[0];
                						accessFormat.friends = access[1];
                						document.setAccess(accessFormat);
                					} catch (DataNotFoundException ex) {
                					} catch (DatastoreException ex) {
                						application.handleException(ex);
                					} catch (AccessException ex) {
                						application.handleException(ex);
                					}
                				}
                			}
    }

    /**
     * Returns true only when no validity object was built; otherwise it stores the gathered
     * validity on the document and returns false. It also writes NumberOvernightStay,
     * CateringExpenses, TravelExpenses, AccommadionExpenses, Sum, SumGros, ReimbursementAmount and
     * AmountPaid, so each check changes the document.
     */
    protected boolean valid( Document document )
    {
        // default validation
        DocumentValidator validator = new DocumentValidator();
        // A null result means the standard field checks passed; later checks create a
        // DocumentValidity only when they find an error.
        DocumentValidity validity = validator.validate( document );

        // The Travel helper wraps this document and supplies the night count, catering, drive and
        // receipt amounts used below.
        Travel travelUtil = new Travel( document );

        // always recalculate overnight stay
        int nightsLikeDates = travelUtil.calculateOverNightStays();
        // The night count as entered, compared below with the count derived from the dates.
        int nightsLikeDocument = document.intValue( "NumberOvernightStay" );

        // A missing TimeBegin or TimeEnd leaves its variable null, which skips the order check
        // and, for TimeEnd, the future-date check.
        DateTime begin = null;
        if ( !document.getValue( "TimeBegin" ).isNull() )
            begin = new DateTime( document.getValue( "TimeBegin" ).dateTimeValue() );
        DateTime end = null;
        if ( !document.getValue( "TimeEnd" ).isNull() )
            end = new DateTime( document.getValue( "TimeEnd" ).dateTimeValue() );
        if ( begin != null && end != null )
        {
            // A positive compare result means begin lies after end, which is reported on TimeEnd.
            if ( begin.compare( end ) > 0 )
            {
                // When the validator found nothing, a new validity is created; otherwise the
                // document's current validity is merged in before the field is marked.
                if ( validity == null )
                    validity = new DocumentValidity( application, (byte) 2, null );
                else
                    validity.add( document.getValidity() );

                validity.invalidateField( "TimeEnd", (byte) 2, "Dates of begin and end of travel in wrong order" );
            }
        }

        if ( document.getState() != 0 )
        {
            // old travel

            // load old doc from DB and compare date values

            Document original = new DocumentImpl( document );
            // original is built from this document and then reloaded to hold the stored values; a
            // DatastoreException goes to handleException, and the comparison below uses whatever
            // original then holds.
            try
            {
                original.cloneFrom( document, true, false );
                original.reload();
            }
            catch ( DatastoreException ex )
            {
                application.handleException( ex );
            }

            // If the user changed the night count, the entry is kept unless it exceeds the
            // date-derived count or is empty; with dates giving 3 nights, an entry of 2 stays and
            // 5 is reset to 3. Only when the count is unchanged but a date moved is it overwritten
            // without condition.
            if ( !document.getValue( "NumberOvernightStay" ).compareTo( (byte) 0,
                    original.getValue( "NumberOvernightStay" ) ) )
            {
                // numbers don't match

                if ( nightsLikeDocument > nightsLikeDates || document.stringValue( "NumberOvernightStay" ) == null )
                {
                    // use calculated night count
                    document.setValue( "NumberOvernightStay", new Value( nightsLikeDates ) );
                }
            }

            else
                if ( !document.getValue( "TimeBegin" ).compareTo( (byte) 0, original.getValue( "TimeBegin" ) )
                        || !document.getValue( "TimeEnd" ).compareTo( (byte) 0, original.getValue( "TimeEnd" ) ) )
                {
                    // dates don't match

                    // override entered overnight stays
                    document.setValue( "NumberOvernightStay", new Value( nightsLikeDates ) );
                }
        }

        // new travel

        else
        {
            // A new travel always takes the night count derived from its dates.
            document.setValue( "NumberOvernightStay", new Value( nightsLikeDates ) );
        }

        // now adapt entries
        acceptChange( document );

        if ( validity == null )
            validity = document.getValidity();
        else
            validity.add( document.getValidity() );

        // additional properties

        // end not in future?
        DateTime now = application.now();
        // The limit is midnight at the start of tomorrow, so any end time today passes; at 9 March
        // 15:00 the limit is 10 March 00:00 and only later ends count as future.
        now.add( Calendar.DAY_OF_YEAR, 1 );
        now.set( Calendar.HOUR_OF_DAY, 0 );
        now.set( Calendar.MINUTE, 0 );
        now.set( Calendar.SECOND, 0 );
        now.set( Calendar.MILLISECOND, 0 );
        Projectile projectile = (Projectile) application.getData( "Projectile" );
        Document config = projectile.getCustomization( "Projectile" );
        // The check is skipped when end is null or the Projectile customization sets
        // AllowFutureDatesTravel to true. It fires only while no other error exists, because it
        // replaces validity instead of merging into it.
        if ( end != null && ( config == null || !config.hasValue( "AllowFutureDatesTravel" ) || !config.booleanValue( "AllowFutureDatesTravel" ) ) )
            if ( now.compare( end ) < 0 && validity == null )
            {
                // return time in future

                // set invalid
                validity = new DocumentValidity( application, (byte) 2, null );
                validity.invalidateField( "TimeEnd", (byte) 2, "End of travel cannot be dated in the future" );
            }

        // recalculate catering flat rate
        double cateringExpenses = travelUtil.recalculateFlatRate( document );
        // The three amounts written here add up to Sum; for example catering 24, travel 60.30 and
        // receipts 89 give 173.30.
        document.setValue( "CateringExpenses", new Value( cateringExpenses ) );

        // calculate travel expenses
        double travelExpenses = travelUtil.calculateTravelExpenses();
        document.setValue( "TravelExpenses", new Value( travelExpenses ) );

        // calculate accommadion expenses
        double receiptExpenses = travelUtil.calculateReceiptExpenses();
        document.setValue( "AccommadionExpenses", new Value( receiptExpenses ) );

        // calculate sum
        double sum = cateringExpenses + travelExpenses + receiptExpenses;
        document.setValue( "Sum", new Value( sum ) );
        
        // set gross sum
        if ( document.hasValue( "SumGros" ) )
        {
            // Index 1 of travelCost is the external total, which with useNetto false counts
            // receipts at their gross amounts.
            double[] travelCost = travelCost( document, false );
            double sumGros = travelCost[1];
            document.setValue( "SumGros", new Value( sumGros ) );
        }

        // recalculate reimbursement amount
        if ( document.hasValue( "TravelAdvanceAmount" ) && document.hasValue( "ReimbursementAmount" ) )
        {
            double advance = document.doubleValue( "TravelAdvanceAmount" );
            // The result goes negative when the advance exceeds the costs, e.g. 173.30 minus an
            // advance of 200 gives -26.70.
            double reimbursement = sum - advance;
            document.setValue( "ReimbursementAmount", reimbursement );
        }

        // recalculate paid amount
        if ( document.hasValue( "AmountPaid" ) )
        {
            // AmountPaid comes from getReimbursementAmount, which sums catering, qualifying
            // receipts and drive costs on its own and does not use the ReimbursementAmount set
            // just above.
            double reimbursement = getReimbursementAmount( document );
            document.setValue( "AmountPaid", new Value( reimbursement ) );
        }

        // modification of cashed-up travels?
        if ( document.getState() != 0 )
        {
            Document original = null;
            // load old document
            original = new DocumentImpl( document );
            // The stored version is loaded again so the freshly computed Sum can be compared with
            // the saved one.
            try
            {
                original.cloneFrom( document, true, false );
                original.reload();
            }
            catch ( DatastoreException ex )
            {
                application.handleException( ex );
            }
            // Both sums are rounded to two decimals before comparing so that differences below a
            // cent do not count as a change.
            Value originalSum = new Value( original.doubleValue( "Sum" ) );
            originalSum.round( 2 );
            Value oldSum = new Value( document.doubleValue( "Sum" ) );
            oldSum.round( 2 );
            if ( !oldSum.compareTo( (byte) 0, originalSum ) )
            {
                // differs
                boolean isBilled = false;
                // A missing or null CashUp counts as not billed, so a changed sum is then
                // accepted.
                if ( document.getValue( "CashUp" ) != null && !document.getValue( "CashUp" ).isNull() )
                    isBilled = document.booleanValue( "CashUp" );

                if ( isBilled )
                {
                    String message = application.getCaption( "Error",
                            "This travel has already been invoiced and may not be altered" );

                    if ( validity == null )
                        validity = new DocumentValidity( application, (byte) 2, null );
                    else
                        validity.add( document.getValidity() );

                    validity.invalidateField( "Sum", (byte) 2, message );
                }
            }

            // billing type
            if ( document.hasValue( "BillingType" ) && !document.getValue( "BillingType" ).isNull() )
                if ( document.stringValue( "BillingType" ).equals( "flat price" ) )
                {
                    double flatAmount = document.doubleValue( "BillingFlatAmount" );
                    // Only for an already stored travel with billing type "flat price": a
                    // BillingFlatAmount of zero or less, e.g. 0, marks that field.
                    if ( flatAmount <= 0 )
                    {
                        // no amount
                        String message = application.getCaption( "Validity",
                                "When selecting the option \"flat amount\" an amount must be stated" );
                        if ( validity == null )
                            validity = new DocumentValidity( application, (byte) 2, null );
                        else
                            validity.add( document.getValidity() );

                        validity.invalidateField( "BillingFlatAmount", (byte) 2, message );
                    }
                }
        }

        if ( validity == null )
            return true;

        // invalid
        document.setValidity( validity );
        return false;
    }

    /**
     * With validity initialised to null it returns true without touching the document; both valid
     * and the AcceptChange event call it.
     */
    protected boolean acceptChange( Document document )
    {
        // validity
        DocumentValidity validity = null;

        // return
        if ( validity == null )
            return true;

        document.setValidity( validity );
        return false;
    }

    /**
     * Reise-Erstattungsbetrag ermitteln
     */
    protected double getReimbursementAmount( Document travel )
    {
        // Sums catering, receipts and drive costs; e.g. catering 24, one qualifying receipt of 89,
        // drives of 120 km at 0.30 and one passenger at 0.02 give 24 + 89 + 36 + 2.40 = 151.40.
        double amount = 0;

        // catering expenses
        amount += travel.doubleValue( "CateringExpenses" );

        // When no Consulting module is present, no receipt adds to the amount.
        ConsultingModule consultingModule = (ConsultingModule) application.getModule( "Consulting" );

        // corresponding receipts
        Collection receipts = travel.collectionValue( "Receipts" );
        for ( int i = 0; i < receipts.size(); i++ )
        {
            DocumentLink link = receipts.get( i ).documentLinkValue();
            link.setAccessControl( false );
            Document receiptDoc = null;
            // An AccessException is dropped and a DatastoreException only logged; both leave
            // receiptDoc null so that receipt is skipped.
            try
            {
                receiptDoc = application.getDocument( link );
            }
            catch ( AccessException e )
            {
            }
            catch ( DatastoreException e )
            {
                application.log( e );
            }
            if ( receiptDoc != null )
            {
                // get relevant payment method
                if ( consultingModule != null )
                {
                    // The module's config must be a DocumentBasedConsultingConfig, or this cast
                    // throws.
                    Document consultingConfig = ( (DocumentBasedConsultingConfig) consultingModule.getConfig() ).getDocument();
                    // Without an AdvancePaymentMethod field no receipt counts; with the field set,
                    // only receipts whose PaymentMethod equals it add AmountTotal; with the field
                    // null, every loaded receipt adds.
                    if ( consultingConfig.hasValue( "AdvancePaymentMethod" ) )
                    {
                        if ( !consultingConfig.getValue( "AdvancePaymentMethod" ).isNull() )
                        {
                            String paymentMethod = consultingConfig.stringValue( "AdvancePaymentMethod" );
                            // matching payment method?
                            if ( receiptDoc.hasValue( "PaymentMethod" ) && !receiptDoc.getValue( "PaymentMethod" ).isNull() )
                                if ( receiptDoc.stringValue( "PaymentMethod" ).equals( paymentMethod ) )
                                    // amount overtaken
                                    amount += receiptDoc.doubleValue( "AmountTotal" );
                        }
                        else
                            // always take
                            amount += receiptDoc.doubleValue( "AmountTotal" );
                    }
                }
            }
        }

        // corresponding drives
        Projectile projectile = (Projectile) application.getData( "Projectile" );
        Document config = projectile.getConfig();
        double distanceDbl;
        double rate = 0;
        double vehicleRate = 0;
        double passengerFlatRate = 0;
        distanceDbl = 0;
        // Without a config both the base rate and the passenger rate stay 0, so drives add nothing
        // unless the vehicle supplies a price.
        if ( config != null )
        {
            // project basic rate
            rate = config.doubleValue( "DistanceFlatRateInternal" );
            // passenger
            passengerFlatRate = config.doubleValue( "DistanceFlatRatePassenger" );
        }
        Collection drives = travel.collectionValue( "Drives" );
        // Distances are summed over all drives, but the vehicle is read only from the first drive;
        // if that drive fails to load, no vehicle rate is found.
        for ( int i = 0; i < drives.size(); i++ )
        {
            Value driveKey = new Value( drives.get( i ).documentLinkValue() );
            DocumentLink link = driveKey.documentLinkValue();
            Document driveDoc = null;
            try
            {
                driveDoc = application.getDocument( link );
            }
            catch ( DatastoreException ex )
            {
                application.handleException( ex );
            }
            catch ( AccessException ex )
            {
                application.handleException( ex );
            }
            if ( driveDoc != null )
            {
                driveDoc.stringValue( "Drive" );

                // distance
                distanceDbl += driveDoc.doubleValue( "Distance" );

                // vehicle
                if ( i == 0 )
                {
                    // get car type
                    Value vehicleKey = new Value( driveDoc.documentLinkValue( "CarCharacteristic" ) );
                    link = vehicleKey.documentLinkValue();
                    Document vehicleDoc = null;
                    try
                    {
                        vehicleDoc = application.getDocument( link );
                    }
                    catch ( DatastoreException ex )
                    {
                        application.handleException( ex );
                    }
                    catch ( AccessException ex )
                    {
                        application.handleException( ex );
                    }

                    // use price of car characteristic
                    if ( vehicleDoc != null )
                    {
                        // A positive Price replaces the configured base rate below for the whole
                        // distance.
                        vehicleRate = vehicleDoc.doubleValue( "Price" );
                    }
                }
            }
        }

        // use always the rate of vehicle
        if ( vehicleRate > 0 )
            rate = vehicleRate;

        // For example 120 km at a rate of 0.30 adds 36.
        amount += distanceDbl * rate;

        // passenger
        int passengerNumber = travel.intValue( "PassengerNumber" );
        // Same formula as getPassengerExpenses, e.g. 0.02 × 120 km × 1 passenger adds 2.40, but
        // here the config value is read without its null check.
        amount += passengerFlatRate * distanceDbl * passengerNumber;

        return amount;
    }

    /**
     * Returns {internal, external}. Both hold catering, drive costs and passenger costs; they
     * differ only in receipts, where internal adds net amounts and external adds gross ones unless
     * useNetto is true, in which case both totals are equal.
     */
    protected double[] travelCost( Document travel, boolean useNetto )
    {
        double[] result = new double[2];
        result[0] = 0;
        result[1] = 0;

        // internal cost (refunded by firm) and external cost (reimbursement for private traveler)
        double amountInternal = 0;
        double amountExternal = 0;

        // add travel expenses (per diem) 
        double cateringExpenses = travel.getValue( "CateringExpenses" ).doubleValue();

        amountInternal += cateringExpenses;
        amountExternal += cateringExpenses;

        // add all calculated drive costs
        double distanceSum = 0;
        Collection drives = travel.getValue( "Drives" ).collectionValue();
        Collection receipts = travel.getValue( "Receipts" ).collectionValue();

        // Reassigned for every drive; only index 0 of each drive's result is added, and to both
        // totals.
        double[] driveCost = new double[2];
        driveCost[0] = 0;
        driveCost[1] = 0;
        for ( int i = 0; i < drives.size(); i++ )
        {
            Value driveKey = new Value( drives.get( i ).documentLinkValue() );
            DocumentLink link = driveKey.documentLinkValue();
            Document drive = null;
            try
            {
                drive = application.getDocument( link );
            }
            catch ( DatastoreException ex )
            {
                application.handleException( ex );
            }
            catch ( AccessException ex )
            {
                application.handleException( ex );
            }
            if ( drive != null )
            {
                // internal & external
                Drive driveUtil = new Drive( drive );
                // The Drive helper's cost for the drive's alternative.
                driveCost = driveUtil.driveCost( driveUtil.getAlternative() );

                amountInternal += driveCost[0];
                amountExternal += driveCost[0];

                // distance sum for passenger calculation
                distanceSum += drive.doubleValue( "Distance" );
            }
        }

        // add expenses for passangers
        amountInternal += getPassengerExpenses( travel, distanceSum );
        // Called a second time with the same arguments, so both totals receive the same passenger
        // amount.
        amountExternal += getPassengerExpenses( travel, distanceSum );

        // add all calculated receipt costs
        for ( int i = 0; i < receipts.size(); i++ )
        {
            Value receiptKey = new Value( receipts.get( i ).documentLinkValue() );
            DocumentLink link = receiptKey.documentLinkValue();
            Document receipt = null;
            try
            {
                receipt = application.getDocument( link );
            }
            catch ( DatastoreException ex )
            {
                application.handleException( ex );
            }
            catch ( AccessException ex )
            {
                application.handleException( ex );
            }
            if ( receipt != null )
            {
                // internal
                Receipt receiptUtil = new Receipt( receipt );
                // For example a receipt with net 100 and gross 119 adds 100 internally and, with
                // useNetto false, 119 externally.
                amountInternal += receiptUtil.getAmountNetto();

                // external
                if ( !useNetto )
                    // gross costs
                    amountExternal += receiptUtil.getAmountBrutto();
                else
                    amountExternal += receiptUtil.getAmountNetto();
            }
        }

        result[0] = amountInternal;
        result[1] = amountExternal;

        return result;
    }

    /**
     * Static, so it reads the Application from the travel itself; e.g. 300 km at 0.02 for 2
     * passengers gives 12. A missing config or a null rate yields 0.
     */
    protected static double getPassengerExpenses( Document travel, double distanceSum )
    {
        Application application = travel.getApplication();
        Projectile projectile = (Projectile) application.getData( "Projectile" );

        double passengerSum = 0;

        // add distance costs for passangers
        int passengerNumber = travel.intValue( "PassengerNumber" );
        double distanceFlatRatePassenger = 0;

        Document config = projectile.getConfig();
        if ( config != null )
        {
            if ( config.getValue( "DistanceFlatRatePassenger" ) != null
                    && !config.getValue( "DistanceFlatRatePassenger" ).isNull() )
                distanceFlatRatePassenger = config.doubleValue( "DistanceFlatRatePassenger" );
        }
        passengerSum = distanceSum * distanceFlatRatePassenger * passengerNumber;

        return passengerSum;
    }
}
