/*
 * Builds and rebuilds the screens of one accounting transaction editor inside an application View,
 * replacing every component on each switch. The constructors create a new Transaction or load one
 * by name, then draw either the compact two-position form (installSimpleTransaction) or the column
 * layout (installHeader), which follows the transaction's own check unless
 * forceExtendedTransaction is set. Each screen installs its own action listener, which writes form
 * values back into the shared transaction and then draws another screen. Editing one position goes
 * through the temporaryPosition document: installPosition(int, boolean) fills it,
 * installPosition(boolean) shows it, and setTemporaryValues and setPositionValues carry edits
 * back. The source picker (installSourceSelect, installSourceSelect2) fills shared application
 * collections and returns to the position form.
 */
package de.norvovex.accounting.view;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;

import de.norvovex.accounting.AccountingException;
import de.norvovex.accounting.Transaction;
import de.norvovex.accounting.TransactionAccount;
import de.norvovex.projectile.MoneyExchange;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * View for the Accountingsystem
 */
public class AccountingSystemView {

    /**
     * The transaction every screen reads from and every listener writes into; it lives as long as
     * this view object, so moving between screens keeps unsaved edits.
     */
    protected Transaction transaction;

    /**
     * Taken from the application data under "Projectile"; it supplies the "Accounting"
     * customization read by init and the default currency used for system totals and as a fallback
     * position currency.
     */
    protected Projectile projectile;

    protected View view;

    protected Application application;

    /**
     * Link to the document the view showed before a stored transaction was loaded; only the two
     * loading constructors set it, so for a new transaction it stays null and OnExit unregisters
     * nothing.
     */
    protected DocumentLink viewDocument;

    /**
     * Scratch document for the position form; it holds the position index under
     * "TransactionPosition", the amount as a magnitude and a separate "Neg" sign flag; it is set
     * to null when a position is removed or the form is cancelled.
     */
    protected Document temporaryPosition;

    /**
     * If this parameter is set TRUE, the transaction will
     * always be displayed as an extended transaction
     */
    protected boolean forceExtendedTransaction = false;

    /**
     * Read by init; only the compact form uses it, to decide whether a saved transaction gets an
     * ExpandView button.
     */
    protected boolean useExtendedTransaction;

    /**
     * Read by init and used only by the compact form; installHeader reads the same customization
     * again into a local variable of the same name.
     */
    protected boolean useAvis;

    /**
     * Read by init; hides the Reload button of the compact form when switched off.
     */
    protected boolean showReload;

    /**
     * Read by init; hides the Save button of the compact form when switched off.
     */
    protected boolean showSave;

    /**
     * Each flag starts as true and turns false only when the "Accounting" customization exists,
     * has the key and its value is false; a missing customization or missing key keeps the flag
     * on. The flags must be set before any screen is drawn, which is why every constructor calls
     * this first.
     */
    private void init() {
        Document accountingConfig = projectile.getCustomization( "Accounting" );
        useAvis = true;
        if( accountingConfig != null &&
                accountingConfig.hasValue( "UseAvis" ) &&
                accountingConfig.booleanValue( "UseAvis" ) == false ) {
            useAvis = false;
        }

        useExtendedTransaction = true;
        if( accountingConfig != null &&
                accountingConfig.hasValue( "UseExtendedTransaction" ) &&
                accountingConfig.booleanValue( "UseExtendedTransaction" ) == false ) {
            useExtendedTransaction = false;
        }

        showReload = true;
        if( accountingConfig != null &&
                accountingConfig.hasValue( "ShowReload" ) &&
                accountingConfig.booleanValue( "ShowReload" ) == false ) {
            showReload = false;
        }

        showSave = true;
        if( accountingConfig != null &&
                accountingConfig.hasValue( "ShowSave" ) &&
                accountingConfig.booleanValue( "ShowSave" ) == false ) {
            showSave = false;
        }

    }

    /**
     * Create a new AccountingSystem View
     * @param application the application
     * @param view the view
     * @param forceExtendedTransaction always show the extended transaction view
     */
    public AccountingSystemView( Application application, View view, boolean forceExtendedTransaction ) {
        // Constructor for a new, unsaved transaction; the boolean argument decides whether the
        // compact two-position form may be used at all.
        this.application = application;
        this.view = view;
        this.projectile = (Projectile)application.
                          getData( "Projectile" );

        // init must run before installHeader at the end, because the compact form reads the flags
        // it sets.
        init();
        transaction = new Transaction( application );
        // Drops the document the view held; installHeader and installSimpleTransaction then build
        // and fill a fresh document of their own.
        view.setDocument( null );
        view.setProperty( "Caption",
                          new Value( application.getCaption(
                "AccountingSystem",
                "AccountingSystem" ) ) );

        // Routes closing of the view through the installed listener as the "OnExit" command, so
        // every screen's listener gets a chance to handle it.
        view.setProperty( "OnExit", new Value( "actionEvent:OnExit" ) );

        this.forceExtendedTransaction = forceExtendedTransaction;

        // A new transaction starts on the current date and time; the header date field is bound to
        // this value.
        transaction.setHeaderField( "Date", new Value( new DateTime() ) );

        // The parameter, not the field, is tested here. The compact form works on exactly two
        // positions, index 0 as source and index 1 as target, so two empty positions are added;
        // the column layout starts with none, and a failure to add is ignored.
        if( !forceExtendedTransaction ) {
            try {
                transaction.addPosition();
                transaction.addPosition();
            } catch( AccountingException ex ) {
            }
        }

        // The document the application currently shows decides whether a source account can be
        // preset.
        Document document = application.getCurrentDocument();
        String documentType = document.getType();

        // When opened from an account in the simple layout, that account is preset on position 0,
        // the source account.
        if( documentType.equals( "Account" ) && !forceExtendedTransaction ) {
            Document position = transaction.getPosition( 0 );

            DocumentLink account = new DocumentLink( document );
            position.setValue( "Account", account );
        }

        // Draws the first screen; false means validation problems of the still empty transaction
        // are collected but not shown in a dialog.
        installHeader( false );
    }

    /**
     * Create a new AccountingSystem View
     * @param application the application
     * @param view the view
     * @param transactionName the Name of the transaction to load
     */
    public AccountingSystemView( Application application, View view, String transactionName ) {
        // Constructor that loads a stored transaction by name and shows its overview screen.
        this.application = application;
        this.view = view;
        this.projectile = (Projectile)application.
                          getData( "Projectile" );

        init();
        transaction = new Transaction( application, transactionName );
        // The link must be taken before the next line clears the view's document, otherwise the
        // OnExit handler would have nothing to unregister.
        viewDocument = new DocumentLink( view.getDocument() );
        view.setDocument( null );
        view.setProperty( "Caption",
                          new Value( application.getCaption(
                "AccountingSystem",
                "AccountingSystem" ) ) );

        view.setProperty( "OnExit", new Value( "actionEvent:OnExit" ) );

        // Chooses the compact or column layout for the loaded transaction, without a dialog for
        // validation problems.
        installHeader( false );
    }

    /**
     * Create a new AccountingSystem View
     * @param application the application
     * @param view the view
     * @param transactionName the Name of the transaction to load
     * @param position the position in the transaction to open directly
     */
    public AccountingSystemView( Application application, View view, String transactionName, int position ) {
        // Constructor that loads a stored transaction by name and opens one of its positions
        // directly instead of the overview.
        this.application = application;
        this.view = view;
        this.projectile = (Projectile)application.
                          getData( "Projectile" );

        init();
        transaction = new Transaction( application, transactionName );
        // As in the other loading constructor, the link is captured before the view's document is
        // dropped, so OnExit can unregister the view later.
        viewDocument = new DocumentLink( view.getDocument() );
        view.setDocument( null );
        view.setProperty( "Caption",
                          new Value( application.getCaption(
                "AccountingSystem",
                "AccountingSystem" ) ) );

        view.setProperty( "OnExit", new Value( "actionEvent:OnExit" ) );

        // Copies the chosen position into temporaryPosition and shows the position form; no
        // negative sign is forced, the sign comes from the stored amount.
        installPosition( position, false );
    }

    /**
     * Install the transaction header
     * @param showCheckResult show the result of the validity check in a dialog
     */
    @SneakyThrows
    protected void installHeader( boolean showCheckResult ) {

        // When the transaction passes its simple-form check and the extended layout is not forced,
        // the compact form is drawn instead and nothing below runs; ExpandView sets the force flag
        // so this branch is skipped from then on.
        if( transaction.isSimpleTransaction( false ) && ( !forceExtendedTransaction ) ) {
            installSimpleTransaction( showCheckResult );
            return;
        }

        // A fresh document replaces whatever the previous screen bound, such as the position
        // form's fields, so only the header values added below are present.
        view.setDocument( new DocumentImpl( application ) );

        // Removes all installed components; everything on this screen is installed again from row
        // 0.
        view.clear();

        // Used below for each currency's precision and for formatting the amounts and totals.
        MoneyExchange moneyExchange = (MoneyExchange)application.
                                      getData( "MoneyExchange" );

        // Recalculates the derived amounts of all positions; on failure a "No Exchangerate found!"
        // dialog is shown and the exception is reported, but the screen is still drawn with the
        // amounts as they stand.
        try {
            transaction.setAmounts();
        } catch( Exception ex ) {
            view.showDialog( new ViewDialog( (byte)2,
                                             application.getCaption(
                    "AccountingSystem",
                    "No Exchangerate found!" ),
                                             null ) );
            ExceptionHandler.handle( ex );
        }

        // Collects one line per failed check into a newline-separated list under a heading line;
        // the list is shown only when showCheckResult is true, so the initial draw from a
        // constructor stays silent.
        if( transaction.isValid() == false ) {
            ItemString messages = new ItemString( "\n" );
            messages.add( application.getCaption( "AccountingSystem",
                                                  "Transaction Invalid" ) +
                          ":" );

            if( transaction.isBalanced() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "Transaction not balanced" ) );
            }
            if( transaction.checkSourceAccounts() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "Twice the same account as source" ) );
            }
            if( transaction.checkTargetAccounts() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "Source Account is also target account" ) );
            }
            if( transaction.checkValidAmounts() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "Amounts of 0.0 are not permitted" ) );
            }
            if( transaction.checkAmountSource() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "A wrong sourcedocument was attached to a position" ) );
            }
            if( transaction.checkAccountCurrencies() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "Position currency did not match currency of currencyaccount" ) );
            }
            if( transaction.checkDuplicateSources() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "One of the source documents is referenced twice" ) );
            }
            // The missing exchange rate message ends with the transaction date, because rates are
            // looked up for that day.
            if( transaction.checkExchangeRates() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "No exchangerate between used currencies found for" )
                              + " " +
                              transaction.getHeaderField( "Date" ).dateTimeValue().
                              getDateString() );
            }

            // Currency mismatches are reported per position, naming the account and the currency;
            // positions without a currency are skipped, so an unfinished position yields no
            // warning.
            for( int i = 0; i < transaction.getPositionCount(); i++ ) {
                if( transaction.checkAccountCurrency( i, false ) == false ) {
                    if( transaction.getValue( i, "Currency" ).isNull() == false ) {
                        messages.add( application.getCaption( "AccountingSystem", "Warning: Currency mismatch:" )
                                      +
                                      " " +
                                      application.getCaption( transaction.
                                                              getValue( i, "Account" ).
                                                              documentLinkValue(),
                                                              false ) +
                                      ", " +
                                      application.getCaption( transaction.
                                                              getValue( i, "Currency" ).
                                                              documentLinkValue(),
                                                              false ) );
                    }
                }
            }

            if( showCheckResult ) {
                view.showDialog( new ViewDialog( (byte)2,
                                                 messages.toString(),
                                                 null ) );
            }
        }

        // The view document carries only Description and Date; the listener below copies them back
        // into the header on every command while the transaction can be changed.
        try {
            view.getDocument().
                    addValue( "Description",
                              transaction.getHeaderField( "Description" ),
                              false );
            view.getDocument().
                    addValue( "Date",
                              transaction.getHeaderField( "Date" ),
                              false );
            // Confirming a date fires OnConfirm_Date, which redraws this screen with the check
            // dialog so rate problems for the new date show at once.
            view.getDocument().
                    setProperty( "Date", "OnConfirm",
                                 new Value( "actionEvent:OnConfirm_Date" ) );

            // A transaction that can no longer be changed shows its description and date
            // read-only.
            if( transaction.isChangeAble() == false ) {
                view.getDocument().
                        setProperty( "Date", "Enabled", new Value( false ) );
                view.getDocument().
                        setProperty( "Description", "Enabled",
                                     new Value( false ) );
            }
        } catch( Exception ex ) {
            application.handleException( ex );
        }

        // The screen is a grid: content sits in columns 0, 2, 4 and 6, column 3 holds the vertical
        // separator, and row counts down the screen.
        int row = 0;

        ViewComponent component = new ViewComponent( view,
                (byte)1,
                "Label_Transaction",
                0,
                row,
                1,
                1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Transaction" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Transaction",
                                       2,
                                       row,
                                       1,
                                       1 );
        // Shows the transaction's own number or title taken from the header field
        // TransactionHeader.
        component.setCaption( transaction.getHeaderField( "TransactionHeader" ).
                              stringValue() );
        view.install( component );

        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_Transaction_Description",
                                       0,
                                       row,
                                       1,
                                       1 );

        component.setCaption( application.getCaption( "AccountingSystem",
                "Description" ) );
        view.install( component );
        // Named like the document value added above, so this component shows and edits the header
        // description; it spans three grid columns.
        component = new ViewComponent( view,
                                       (byte)3,
                                       "Description",
                                       2,
                                       row,
                                       3,
                                       1 );

        view.install( component );

        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_Transaction_Date",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Date" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "Date",
                                       2,
                                       row,
                                       3,
                                       1 );
        // Once the transaction has any position, the date can no longer be changed: the confirm
        // action set above is removed and the field disabled, overriding what was set before.
        if( transaction.getPositionCount() != 0 ) {
            view.getDocument().
                    removeProperty( view.getDocument().getIndex( "Date" ),
                                    "OnConfirm" );
            view.getDocument().
                    setProperty( "Date", "Enabled", new Value( false ) );
        }
        view.install( component );

        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_Transaction_State",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "State" ) );
        view.install( component );
        component = new ViewComponent( view,
                                       (byte)1,
                                       "State",
                                       2,
                                       row,
                                       3,
                                       1 );
        // The state text is translated through the "Value.State" caption group using the stored
        // state string as key.
        component.setCaption( application.getCaption( "Value.State",
                transaction.getHeaderField( "State" ).stringValue() ) );
        view.install( component );

        row++;
        row++;

        // Column headings of the two sides; component names follow the pattern column underscore
        // row, which keeps names distinct across the grid.
        component = new ViewComponent( view,
                                       (byte)1,
                                       "0_" + row,
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( "<nobr>" +
                              application.getCaption( "AccountingSystem",
                "Account From" ) +
                              "</nobr>" );
        component.setTextColumns( 15 );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)1,
                                       "1_" + row,
                                       2,
                                       row,
                                       1,
                                       1 );
        component.setCaption( "<nobr>" +
                              application.getCaption( "AccountingSystem",
                "Amount" ) +
                              "</nobr>" );
        component.setTextColumns( 15 );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)1,
                                       "5_" + row,
                                       4,
                                       row,
                                       1,
                                       1 );
        component.setCaption( "<nobr>" +
                              application.getCaption( "AccountingSystem",
                "Account To" ) +
                              "</nobr>" );
        component.setTextColumns( 15 );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)1,
                                       "6_" + row,
                                       6,
                                       row,
                                       1,
                                       1 );
        component.setCaption( "<nobr>" +
                              application.getCaption( "AccountingSystem",
                "Amount" ) +
                              "</nobr>" );
        component.setTextColumns( 15 );
        view.install( component );
        row++;

        // Spacer
        component = new ViewComponent( view,
                                       (byte)1,
                                       "0_" + row,
                                       0,
                                       row,
                                       7,
                                       1 );
        component.setCaption( "<hr>" );
        view.install( component );
        row++;

        // The left side (Account From) and the right side (Account To) are filled independently,
        // each with its own row cursor, so both stacks start at the same row.
        int leftRow = row;
        int rightRow = row;

        // Sums of the displayed positive figures of each side, in system currency; balance is
        // their difference.
        double balance = 0;
        double leftBalance = 0.0;
        double rightBalance = 0.0;

        // The print constant of the default currency names the system currency for precision,
        // formatting and the total lines.
        String systemCurrencyName = projectile.getDefaultCurrency().
                                    stringValue( "PrintConstant" );

        for( int i=0; i < transaction.getPositionCount(); i++ ) {
            DocumentLink accountLink = transaction.getValue( i, "Account" ).
                                       documentLinkValue();
            // Positions without an account are labelled with the translated "Extern" caption.
            String accountName = application.getCaption( "AccountingSystem",
                    "Extern" );

            if( accountLink != null ) {
                // An account is shown by the first key of its link rather than by loading the
                // account document.
                accountName = accountLink.getKey( 0 );
            }

            double amount = transaction.getValue( i, "Amount" ).doubleValue();
            double accountAmount = transaction.getValue( i, "AccountAmount" ).
                                   doubleValue();
            double systemAmount = transaction.getValue( i, "SystemAmount" ).
                                  doubleValue();

            DocumentLink currencyLink = transaction.getValue( i, "Currency" ).
                                        documentLinkValue();
            String currencyName = null;

            // Access control on the link is turned off before loading; if the currency cannot be
            // loaded the error is dropped and currencyName stays null, which hides the amount
            // lines of this position.
            try {
                currencyLink.setAccessControl( false );
                Document currency = application.getDocument( currencyLink );
                currencyName = currency.stringValue( "PrintConstant" );
            } catch( Exception ex ) {
            }

            String accountCurrencyName = null;

            // The account's own currency is needed for the second amount line; an account without
            // a currency leaves accountCurrencyName null, and load errors are reported but do not
            // stop the screen.
            try {
                if( accountLink != null ) {
                    accountLink.setAccessControl( false );
                    Document account = application.getDocument( accountLink );
                    DocumentLink accountCurrency = account.documentLinkValue(
                            "Currency" );
                    if( accountCurrency != null ) {
                        accountCurrency.setAccessControl( false );
                        Document currency = application.getDocument(
                                accountCurrency );
                        accountCurrencyName = currency.stringValue(
                                "PrintConstant" );
                    }
                }
            } catch( Exception ex ) {
                ExceptionHandler.handle( ex );
            }

            // The side depends on the system amount's sign: negative goes left, positive right,
            // and zero falls back to the sign of the position amount. Example: systemAmount -50
            // goes left; systemAmount 0 with amount -10 also goes left; systemAmount 0 with amount
            // 10 goes right.
            boolean left = false;

            if( systemAmount < 0 ) {
                left = true;
            } else if( systemAmount == 0 ) {
                left = amount < 0;
            }

            // Without a known currency the precision stays 0; the value is only used when the
            // currency is known.
            int amountPrecision = 0;

            if( currencyName != null ) {
                amountPrecision = moneyExchange.getPrecision( currencyName );
            }

            int accountAmountPrecision = 0;

            if( accountCurrencyName != null ) {
                accountAmountPrecision = moneyExchange.getPrecision(
                        accountCurrencyName );
            }

            int systemAmountPrecision = moneyExchange.getPrecision(
                    systemCurrencyName );

            // Left positions are shown with flipped signs so both sides list positive figures.
            // Example: amount -80 and systemAmount -80 are shown as 80, and leftBalance grows by
            // 80.
            if( left ) {
                amount *= -1;
                accountAmount *= -1;
                systemAmount *= -1;

                installHeaderPosition( leftRow, 0, moneyExchange, accountName,
                                       i,
                                       amount, amountPrecision, currencyName,
                                       accountAmount, accountAmountPrecision,
                                       accountCurrencyName,
                                       systemAmount, systemAmountPrecision,
                                       systemCurrencyName );

                // Every position reserves four rows: the account button with up to three amount
                // lines beside it, and a fourth row left free for the separator rule drawn in the
                // loop below.
                leftRow += 4;
                leftBalance += systemAmount;
            } else {
                installHeaderPosition( rightRow, 4, moneyExchange, accountName,
                                       i,
                                       amount, amountPrecision, currencyName,
                                       accountAmount, accountAmountPrecision,
                                       accountCurrencyName,
                                       systemAmount, systemAmountPrecision,
                                       systemCurrencyName );
                rightRow += 4;
                rightBalance += systemAmount;
            }
        }

        // Balance is left total minus right total in system currency; a balanced transaction gives
        // 0. Example: left 100 and right 100 give 0, left 100 and right 90 give 10.
        balance = leftBalance - rightBalance;

        // Synchronize rows
        int tmpRow = row;

        if( leftRow > rightRow ) {
            row = leftRow;
        } else {
            row = rightRow;
        }

        for( ; tmpRow < row; tmpRow++ ) {

            // Counting back from the end in blocks of four, the last row of each block gets the
            // rule and the other three get the bar. Example: start row 8 and row 12 give bars on
            // rows 8, 9 and 10 and the rule on row 11.
            if( ( ( row - tmpRow - 1 ) % 4 ) == 0 ) {
                component = new ViewComponent( view,
                        (byte)1,
                        "0_" + tmpRow,
                        0,
                        tmpRow,
                        7,
                        1 );
                component.setCaption( "<hr>" );
                view.install( component );

            } else {

                component = new ViewComponent( view,
                        (byte)1,
                        "3_" + tmpRow,
                        3,
                        tmpRow,
                        1,
                        1 );
                component.setCaption( "<center><font size=+1>|</font></center>" );
                view.install( component );

            }
        }

        // Add buttons appear only on changeable transactions: the one in column 4 adds a plain
        // position on the right, the one in column 0 adds a position marked negative, matching the
        // side it is shown on.
        if( transaction.isChangeAble() ) {
            component = new ViewComponent( view,
                                           (byte)2,
                                           "Button_AddPosition",
                                           4,
                                           row,
                                           1,
                                           1 );
            component.setCaption( application.getCaption( "AccountingSystem",
                    "AddPosition" ) );
            component.setAutoTranslate( false );
            component.setOnAction( "actionEvent:AddPosition" );
            view.install( component );

            component = new ViewComponent( view,
                                           (byte)2,
                                           "Button_AddNegPosition",
                                           0,
                                           row,
                                           1,
                                           1 );
            component.setCaption( application.getCaption( "AccountingSystem",
                    "AddPosition" ) );
            component.setAutoTranslate( false );
            component.setOnAction( "actionEvent:AddNegPosition" );
            view.install( component );

            component = new ViewComponent( view,
                                           (byte)1,
                                           "3_" + row,
                                           3,
                                           row,
                                           1,
                                           1 );
            component.setCaption( "<center><font size=+1>|</font></center>" );
            view.install( component );

            row++;
            // Spacer
            component = new ViewComponent( view,
                                           (byte)1,
                                           "0_" + row,
                                           0,
                                           row,
                                           7,
                                           1 );
            component.setCaption( "<hr>" );
            view.install( component );
            row++;
        }

        // Totals
        component = new ViewComponent( view,
                                       (byte)1,
                                       "0_" + row,
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Total" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)1,
                                       "4_" + row,
                                       4,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Total" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)1,
                                       "2_" + row,
                                       2,
                                       row,
                                       1,
                                       1 );
        component.setCaption( "" +
                              moneyExchange.format( leftBalance,
                systemCurrencyName ) + " " +
                              systemCurrencyName );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)1,
                                       "6_" + row,
                                       6,
                                       row,
                                       1,
                                       1 );
        component.setCaption( "" +
                              moneyExchange.format( rightBalance,
                                                    systemCurrencyName ) +
                              " " +
                              systemCurrencyName );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)1,
                                       "3_" + row,
                                       3,
                                       row,
                                       1,
                                       1 );
        component.setCaption( "<center><font size=+1>|</font></center>" );
        view.install( component );
        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "2_" + row,
                                       2,
                                       row,
                                       1,
                                       1 );
        component.setCaption( "" + Value.round( leftBalance, 6 ) + " " +
                              systemCurrencyName );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)1,
                                       "6_" + row,
                                       6,
                                       row,
                                       1,
                                       1 );
        component.setCaption( "" + Value.round( rightBalance, 6 ) +
                              " " + systemCurrencyName );
        view.install( component );
        component = new ViewComponent( view,
                                       (byte)1,
                                       "3_" + row,
                                       3,
                                       row,
                                       1,
                                       1 );
        component.setCaption( "<center><font size=+1>|</font></center>" );
        view.install( component );

        row++;

        // Spacer
        component = new ViewComponent( view,
                                       (byte)1,
                                       "0_" + row,
                                       0,
                                       row,
                                       7,
                                       1 );
        component.setCaption( "<hr>" );
        view.install( component );
        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "0_" + row,
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Balance" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)1,
                                       "2_" + row,
                                       2,
                                       row,
                                       1,
                                       1 );
        component.setCaption( "" +
                              moneyExchange.format( balance,
                systemCurrencyName ) + " " +
                              systemCurrencyName );
        view.install( component );

        row++;

        // Rounding to six decimals keeps tiny floating point leftovers, for example from summed
        // conversions, out of the raw display.
        balance = Value.round( balance, 6 );

        component = new ViewComponent( view,
                                       (byte)1,
                                       "2_" + row,
                                       2,
                                       row,
                                       1,
                                       1 );
        component.setCaption( "" + balance + " " + systemCurrencyName );
        view.install( component );
        row++;

        row++;

        // Spacer
        component = new ViewComponent( view,
                                       (byte)1,
                                       "0_" + row,
                                       0,
                                       row,
                                       7,
                                       1 );
        component.setCaption( "<hr>" );
        view.install( component );
        row++;

        // Commands

        CollectionDocument rates = transaction.getRequiredExchangeRates();

        if( transaction.isChangeAble() ) {

            component = new ViewComponent( view,
                                           (byte)2,
                                           "Button_Save",
                                           2,
                                           row,
                                           1,
                                           1 );
            component.setCaption( application.getCaption( "AccountingSystem",
                    "Save Transaction" ) );
            component.setAutoTranslate( false );
            component.setOnAction( "actionEvent:Save" );
            view.install( component );

            // The Avis switch is read again here from the customization, by the same rule as init,
            // into a local that shadows the field.
            Document accountingConfig = projectile.getCustomization(
                    "Accounting" );
            boolean useAvis = true;

            if( accountingConfig != null &&
                    accountingConfig.hasValue( "UseAvis" ) &&
                    accountingConfig.booleanValue( "UseAvis" ) == false ) {
                useAvis = false;
            }

            // Avis is offered only when no exchange rate is missing and the customization has not
            // switched it off.
            if( rates.getDocumentCount() == 0 && useAvis ) {
                component = new ViewComponent( view,
                        (byte)2,
                        "Button_Avis",
                        4,
                        row,
                        1,
                        1 );
                component.setCaption( application.getCaption(
                        "AccountingSystem",
                        "Avis Transaction" ) );
                component.setAutoTranslate( false );
                component.setOnAction( "actionEvent:Avis" );
                view.install( component );
            }
        }

        // Perform is offered whenever the transaction is not yet performed and no rates are
        // missing, without looking at whether it can still be changed.
        if( transaction.isPerformed() == false ) {
            if( rates.getDocumentCount() == 0 ) {
                component = new ViewComponent( view,
                        (byte)2,
                        "Button_Perform",
                        6,
                        row,
                        1,
                        1 );
                component.setCaption( application.getCaption( "AccountingSystem",
                        "Perform Transaction" ) );
                component.setAutoTranslate( false );
                component.setOnAction( "actionEvent:Perform" );
                view.install( component );
            }
        }

        row++;

        // Only a saved transaction can be deleted or reloaded from storage.
        if( transaction.isSaved() ) {
            component = new ViewComponent( view,
                                           (byte)2,
                                           "Button_Delete",
                                           0,
                                           row,
                                           1,
                                           1 );
            component.setCaption( application.getCaption( "AccountingSystem",
                    "Delete Transaction" ) );
            component.setAutoTranslate( false );
            component.setOnAction( "actionEvent:Delete" );
            view.install( component );
            component = new ViewComponent( view,
                                           (byte)2,
                                           "Button_Reload",
                                           2,
                                           row,
                                           1,
                                           1 );
            component.setCaption( application.getCaption( "AccountingSystem",
                    "Reload Transaction" ) );
            component.setAutoTranslate( false );
            component.setOnAction( "actionEvent:Reload" );
            view.install( component );
        }

        if( rates.getDocumentCount() != 0 ) {
            component = new ViewComponent( view,
                                           (byte)2,
                                           "Button_ExchangeRates",
                                           4,
                                           row,
                                           1,
                                           1 );
            component.setCaption( application.getCaption( "AccountingSystem",
                    "Define ExchangeRates" ) );
            component.setAutoTranslate( false );
            component.setOnAction( "actionEvent:ExchangeRates" );
            view.install( component );
        }

        row++;

        // Two blank rows separate the commands from the account table, whose returned end row is
        // not used here.
        row++;
        row++;
        installAccounts( 0, row );

        // This listener replaces the one of the previous screen. Before any command is handled, a
        // changeable transaction takes the date and description from the form, so saving or
        // redrawing never loses what was typed.
        view.setActionListener( new ExtendedActionListener() {

            public void actionPerformed( ActionEvent e ) throws Exception {
                if( transaction.isChangeAble() ) {
                    transaction.setHeaderField( "Date",
                                                view.getDocument().getValue(
                            "Date" ) );
                    transaction.setHeaderField( "Description",
                                                view.getDocument().getValue(
                            "Description" ) );
                }

                // A confirmed date redraws the screen with the check dialog, so rate problems for
                // the new date are reported at once.
                if( e.getActionCommand().equals( "OnConfirm_Date" ) ) {
                    installHeader( true );
                } else if( e.getActionCommand().equals( "AddPosition" ) ) {
                    // The new position is appended, so its index is the new count minus one; the
                    // position form opens on it, and AddNegPosition below does the same with the
                    // negative flag forced.
                    transaction.addPosition();

                    int index = transaction.getPositionCount() - 1;
                    installPosition( index, false );
                } else if( e.getActionCommand().equals( "AddNegPosition" ) ) {
                    transaction.addPosition();

                    int index = transaction.getPositionCount() - 1;
                    installPosition( index, true );
                } else if( e.getActionCommand().startsWith( "ShowPosition_" ) ) {
                    // The command is "ShowPosition_" followed by the position index; the prefix
                    // has 13 characters, so "ShowPosition_3" yields 3 and opens that position.
                    int index = new Integer( e.getActionCommand().substring(
                            13 ) ).intValue();
                    installPosition( index, false );
                } else if( e.getActionCommand().equals( "ShowAccounts" ) ) {

                } else if( e.getActionCommand().equals( "Perform" ) ) {
                    // Saves with the state "Performed"; an AccountingException is not reported
                    // here, and the redraw with the check dialog then shows the transaction's
                    // problems.
                    try {
                        transaction.save( "Performed" );
                    } catch( AccountingException ex ) {

                    }
                    installHeader( true );
                } else if( e.getActionCommand().equals( "Avis" ) ) {
                    // Saves with the state "Avis" and redraws with the check dialog.
                    transaction.save( "Avis" );
                    installHeader( true );
                } else if( e.getActionCommand().equals( "Save" ) ) {
                    // Saves under the state "No Transaction", which stores the data without
                    // booking it.
                    transaction.save( "No Transaction" );
                    installHeader( true );
                } else if( e.getActionCommand().equals( "Reload" ) ) {
                    // Reload replaces the in-memory transaction with its stored form, dropping
                    // unsaved edits, before the redraw.
                    transaction.reload();
                    installHeader( true );
                } else if( e.getActionCommand().equals( "Delete" ) ) {
                    // In this layout deletion happens without a confirmation, and the view that
                    // raised the event is closed.
                    transaction.delete();
                    application.close( (View)e.getSource() );
                } else if( e.getActionCommand().equals( "OnExit" ) ) {
                    // unregister View
                    if( viewDocument != null ) {
                        application.getViewManager().
                                unregisterViewForDocument( view, viewDocument );
                    }
                } else if( e.getActionCommand().equals( "ExchangeRates" ) ) {
                    // Exactly one missing rate opens that rate document directly; any other count
                    // opens the whole list.
                    CollectionDocument rates = transaction.
                            getRequiredExchangeRates();
                    if( rates.getDocumentCount() != 1 ) {
                        application.showDocument( rates );
                    } else {
                        application.showDocument( rates.getDocument( 0 ) );
                    }
                }
            }
        } );

        // All components were installed above; the view is redrawn only once at the end.
        view.redisplay();
    }

    /**
     * Draws one position into a four-row block: a button in column startX that opens the position,
     * and up to three amount lines in column startX + 2, starting on the same row. The row
     * parameter is a local copy, so its increments here do not move the caller's cursor, which
     * steps on by four itself.
     */
    private void installHeaderPosition( int row, int startX,
                                        MoneyExchange moneyExchange,
                                        String accountName, int i,
                                        double amount, int amountPrecision,
                                        String currencyName,
                                        double accountAmount,
                                        int accountAmountPrecision,
                                        String accountCurrencyName,
                                        double systemAmount,
                                        int systemAmountPrecision,
                                        String systemCurrencyName ) {
        ViewComponent component = new ViewComponent( view,
                (byte)2,
                "Button_ShowPosition_" + i,
                startX,
                row,
                1,
                1 );
        // The button label adds the account currency in brackets when the account has one, for
        // example "1200 ( EUR )".
        if( accountCurrencyName == null ) {
            component.setCaption( accountName );
        } else {
            component.setCaption( accountName + " ( " + accountCurrencyName +
                                  " )" );
        }

        // The button fires ShowPosition_ with the position index, which the header listener parses
        // to open that position.
        component.setOnAction( "actionEvent:ShowPosition_" + i );
        view.install( component );

        // First line: the amount in the position currency, rounded to that currency's precision;
        // without a known currency no amount line appears at all.
        if( currencyName != null ) {
            double localAmount = Value.round( amount, amountPrecision );
            component = new ViewComponent( view,
                                           (byte)1,
                                           "" + ( startX + 2 ) +
                                           "_" + row,
                                           startX + 2,
                                           row++,
                                           1,
                                           1 );

            String line = moneyExchange.format( localAmount, currencyName ) +
                          " " + currencyName;
            component.setCaption( line );
            view.install( component );
        }
        // Second line: the amount in the account currency, shown only when the account currency is
        // known and differs from the position currency.
        if( ( currencyName != null ) &&
                ( accountCurrencyName != null ) &&
                ( !currencyName.equals( accountCurrencyName ) ) ) {
            double localAccountAmount = Value.round( accountAmount,
                    accountAmountPrecision );

            component = new ViewComponent( view,
                                           (byte)1,
                                           "" + ( startX + 2 ) +
                                           "_" + row,
                                           startX + 2,
                                           row++,
                                           1,
                                           1 );

            String line = moneyExchange.
                          format( localAccountAmount, accountCurrencyName ) +
                          " " +
                          accountCurrencyName;
            component.setCaption( line );
            view.install( component );
        }
        // Third line: the system amount, shown only when the position currency is not the system
        // currency and the account currency is either unknown or also not the system currency.
        // Example: a USD position on a CHF account with EUR as system currency shows all three
        // lines; on an EUR account the third line is left out because the second already shows
        // EUR.
        if( ( currencyName != null ) && ( !currencyName.equals(
                systemCurrencyName ) ) &&
                ( ( accountCurrencyName == null ) ||
                ( !accountCurrencyName.equals( systemCurrencyName ) ) ) ) {
            double localSystemAmount = Value.round( systemAmount,
                    systemAmountPrecision );

            component = new ViewComponent( view,
                                           (byte)1,
                                           "" + ( startX + 2 ) +
                                           "_" + row,
                                           startX + 2,
                                           row++,
                                           1,
                                           1 );
            component.setCaption( "" +
                                  moneyExchange.format( localSystemAmount,
                    systemCurrencyName ) + " " +
                                  systemCurrencyName );
            view.install( component );
        }
    }

    /**
     * Copies the five editable fields of the position form into temporaryPosition; listeners call
     * this before redrawing or checking, because installPosition(boolean) rebuilds the form from
     * temporaryPosition and would otherwise drop the edits. The index and the Neg flag are not
     * touched.
     */
    private void setTemporaryValues() throws DatastoreException {
        temporaryPosition.setValue( "Account",
                                    view.getDocument().getValue( "Account" ) );
        temporaryPosition.setValue( "Amount",
                                    view.getDocument().getValue( "Amount" ) );
        temporaryPosition.setValue( "Currency",
                                    view.getDocument().getValue( "Currency" ) );
        temporaryPosition.setValue( "Source",
                                    view.getDocument().getValue( "Source" ) );
        temporaryPosition.setValue( "Note",
                                    view.getDocument().getValue( "Note" ) );
    }

    /**
     * Writes temporaryPosition back into the transaction at the stored index; the form holds the
     * amount as a magnitude, so Neg restores the sign. Example: amount 25 with Neg true is stored
     * as -25, with Neg false as 25.
     */
    private void setPositionValues() throws DatastoreException {
        // Transactions that cannot be changed are left untouched
        if( transaction.isChangeAble() == false ) {
            return;
        }

        int index = temporaryPosition.intValue( "TransactionPosition" );

        transaction.setValue( index, "Currency",
                              temporaryPosition.getValue( "Currency" ) );

        if( temporaryPosition.booleanValue( "Neg" ) ) {
            transaction.setValue( index, "Amount",
                                  new Value( -1.0 *
                    temporaryPosition.doubleValue( "Amount" ) ) );
        } else {
            transaction.setValue( index, "Amount",
                                  temporaryPosition.getValue( "Amount" ) );
        }

        transaction.setValue( index, "Account",
                              temporaryPosition.getValue( "Account" ) );
        transaction.setValue( index, "Note",
                              temporaryPosition.getValue( "Note" ) );
        transaction.setValue( index, "Source",
                              temporaryPosition.getValue( "Source" ) );
    }

    /**
     * Installs a transaction position
     * @param index the index of the position inside the transaction
     * @param forceNegative if TRUE, the position is marked as negative
     */
    public void installPosition( int index, boolean forceNegative ) {
        // Prepares the scratch document for one position: its values are copied from the
        // transaction, and the index is kept so setPositionValues and removePosition know where to
        // write.
        temporaryPosition = application.createDocument(
                "TransactionPosition" );
        temporaryPosition.setValue( "TransactionPosition", index );
        temporaryPosition.setValue( "Amount",
                                    transaction.getValue( index, "Amount" ) );
        temporaryPosition.setValue( "Currency",
                                    transaction.getValue( index, "Currency" ) );
        temporaryPosition.setValue( "Account",
                                    transaction.getValue( index, "Account" ) );
        temporaryPosition.setValue( "Note",
                                    transaction.getValue( index, "Note" ) );
        temporaryPosition.setValue( "Source",
                                    transaction.getValue( index, "Source" ) );
        // The account amounts before and after the booking are copied only for display on the
        // form; setPositionValues does not write them back.
        temporaryPosition.setValue( "AmountBefore",
                                    transaction.getValue( index,
                "AmountBefore" ) );
        temporaryPosition.setValue( "AmountAfter",
                                    transaction.getValue( index,
                "AmountAfter" ) );

        // Init Neg
        try {
            // Neg starts as false; if the document type already has a Neg value the
            // DuplicateValueException is ignored and the existing value kept.
            temporaryPosition.addValue( "Neg",
                                        new Value( false ),
                                        false );
        } catch( DuplicateValueException ex ) {
        }

        // Set for AddNegPosition, so a new empty position on the left side is marked negative
        // before it has any amount.
        if( forceNegative ) {
            temporaryPosition.setValue( "Neg", true );
        }

        // A negative stored amount is split into magnitude and sign. Example: -40 becomes Amount
        // 40 with Neg true, which is why the OK handler can reject amounts of zero or less.
        if( temporaryPosition.doubleValue( "Amount" ) < 0 ) {
            temporaryPosition.setValue( "Neg", true );
            temporaryPosition.setValue( "Amount",
                                        -1.0 *
                                        temporaryPosition.
                                        doubleValue( "Amount" ) );
        }

        // When the transaction returns a Value for Source, the form is drawn in the mode that may
        // take the amount from the source; that mode acts only if the Source link on the form is
        // actually set.
        if( transaction.getValue( index, "Source" ) != null ) {
            installPosition( true );
        } else {
            installPosition( false );
        }
    }

    /**
     * Used after the account is confirmed: the account's currency becomes the position currency;
     * with no account nothing changes, and a failed lookup is reported while the currency stays as
     * it was.
     */
    protected void setAccountCurrency() {
        DocumentLink accountLink = temporaryPosition.documentLinkValue(
                "Account" );
        if( accountLink != null ) {
            try {
                Document account = application.getDocument( accountLink );
                temporaryPosition.setValue( "Currency",
                                            account.getValue( "Currency" ) );
            } catch( Exception ex ) {
                ExceptionHandler.handle( ex );
            }
        }
    }

    /**
     * Installs a transaction position
     * @param setSourceAmount - if TRUE, the amount will be queried from
     * the Source
     */
    @SneakyThrows
    public void installPosition( boolean setSourceAmount ) {
        // Rebuilds the position form from temporaryPosition alone: the view's document and
        // components are emptied first, so every value shown below comes from the scratch
        // document.
        view.getDocument( true ).clear();
        view.clear();

        try {
            // The Account field picks from the "Accounts" query and fires OnConfirm_Account, which
            // sets the currency from the chosen account.
            view.getDocument().
                    addValue( "Account",
                              temporaryPosition.getValue( "Account" ),
                              false );
            view.getDocument().
                    setProperty( view.getDocument().getIndex( "Account" ),
                                 "Query",
                                 new Value( "Accounts" ) );
            view.getDocument().
                    setProperty( view.getDocument().getIndex( "Account" ),
                                 "OnConfirm",
                                 new Value( "actionEvent:OnConfirm_Account" ) );

            view.getDocument().
                    addValue( "Amount",
                              new Value(
                    temporaryPosition.getValue( "Amount" ) ),
                              false );

            view.getDocument().
                    addValue( "Currency",
                              temporaryPosition.getValue( "Currency" ),
                              false );
            view.getDocument().
                    setProperty( view.getDocument().getIndex( "Currency" ),
                                 "Query",
                                 new Value( "Currencies" ) );
            view.getDocument().
                    addValue( "Note",
                              temporaryPosition.getValue( "Note" ),
                              false );
            // Confirming a source fires OnConfirm_Source, which redraws this form with
            // setSourceAmount true, so the amount is taken from the chosen document.
            view.getDocument().
                    addValue( "Source",
                              temporaryPosition.getValue( "Source" ),
                              false );
            view.getDocument().
                    setProperty( view.getDocument().getIndex( "Source" ),
                                 "OnConfirm",
                                 new Value( "actionEvent:OnConfirm_Source" ) );

            // For a transaction that can no longer be changed all fields are disabled and both
            // confirm actions removed, so no redraw with new data can be triggered.
            if( transaction.isChangeAble() == false ) {
                view.getDocument().
                        setProperty( "Account", "Enabled", new Value( false ) );
                view.getDocument().
                        setProperty( "Amount", "Enabled", new Value( false ) );
                view.getDocument().
                        setProperty( "Currency", "Enabled", new Value( false ) );
                view.getDocument().
                        setProperty( "Note", "Enabled", new Value( false ) );
                view.getDocument().
                        setProperty( "Source", "Enabled", new Value( false ) );
                view.getDocument().
                        removeProperty( view.getDocument().
                                        getIndex( "Account" ), "OnConfirm" );
                view.getDocument().
                        removeProperty( view.getDocument().
                                        getIndex( "Source" ), "OnConfirm" );
            }
        } catch( Exception ex ) {
            application.handleException( ex );
        }

        // The amount is read from the source document by its type: invoices use InvoiceTotal,
        // payments Receipt, Travel Sum, Drive Amount, and the cost types AmountTotal; any other
        // type leaves 0.0.
        if( setSourceAmount ) {
            if( ( view.getDocument().documentLinkValue( "Source" ) != null ) ) {
                try {
                    Document source = application.getDocument(
                            view.getDocument().documentLinkValue( "Source" ) );

                    double amount = 0.0;

                    if( source.getType().equals( "ForeignInvoice" ) ) {
                        amount = source.doubleValue( "InvoiceTotal" );
                    } else if( source.getType().equals( "Travel" ) ) {
                        amount = source.doubleValue( "Sum" );
                    } else if( source.getType().equals( "Receipt" ) ) {
                        amount = source.doubleValue( "AmountTotal" );
                    } else if( source.getType().equals( "Drive" ) ) {
                        amount = source.doubleValue( "Amount" );
                    } else if( source.getType().equals( "PeriodCosts" ) ) {
                        amount = source.doubleValue( "AmountTotal" );
                    } else if( source.getType().equals( "DirectCost" ) ) {
                        amount = source.doubleValue( "AmountTotal" );
                    } else if( source.getType().equals( "ForeignPayment" ) ) {
                        amount = source.doubleValue( "Receipt" );
                    } else if( source.getType().equals( "InvoiceHeader" ) ) {
                        amount = source.doubleValue( "InvoiceTotal" );
                    } else if( source.getType().equals( "Payment" ) ) {
                        amount = source.doubleValue( "Receipt" );
                    } else if( source.getType().equals( "ItemSheet" ) ) {
                        amount = source.doubleValue( "AmountTotal" );
                    }

                    // With a position currency, the source amount is converted from the default
                    // currency of the money exchange into that currency at the transaction date;
                    // without one, the position gets the projectile default currency and the
                    // amount stays as read. Example: a Payment with Receipt 100 on a position in
                    // another currency shows 100 converted at that day's rate.
                    if( temporaryPosition.documentLinkValue( "Currency" ) != null ) {
                        DocumentLink currencyLink = view.getDocument().
                                                    documentLinkValue(
                                "Currency" );
                        currencyLink.setAccessControl( false );

                        Document currency = application.getDocument(
                                currencyLink );
                        String accountCurrency = currency.stringValue(
                                "PrintConstant" );
                        MoneyExchange moneyExchange = (MoneyExchange)application.
                                getData( "MoneyExchange" );
                        amount = moneyExchange.
                                 convert( amount,
                                          moneyExchange.getDefaultCurrency(),
                                          accountCurrency,
                                          transaction.
                                          getHeaderField( "Date" ).
                                          dateTimeValue() );
                    } else {
                        view.getDocument().
                                setValue( "Currency",
                                          new DocumentLink(
                                projectile.getDefaultCurrency() ) );
                    }
                    // The amount comes from the source, so it is locked; errors anywhere above are
                    // reported and the form is still drawn, with the amount left editable when the
                    // failure came first.
                    view.getDocument().
                            setProperty( "Amount", "Enabled", new Value( false ) );
                    view.getDocument().setValue( "Amount", amount );

                } catch( Exception ex ) {
                    ExceptionHandler.handle( ex );
                }
            }
        }

        int row = 0;
        ViewComponent component = new ViewComponent( view,
                (byte)1,
                "Label_Position",
                2,
                row,
                3,
                1 );
        // The heading shows the position's index inside the transaction.
        component.setCaption( application.getCaption( "AccountingSystem",
                "Position" ) +
                              " " +
                              temporaryPosition.intValue( "TransactionPosition" ) );
        view.install( component );

        row++;
        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_Account",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Account" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "Account",
                                       2,
                                       row,
                                       1,
                                       1 );
        view.install( component );
        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_Amount",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Amount" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "Amount",
                                       2,
                                       row,
                                       1,
                                       1 );
        view.install( component );
        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_AmountBefore",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Account Amount Before" ) );
        view.install( component );

        // The account amounts before and after are shown only when present, as the plain number
        // with the account currency's print constant, or "?" when the account or its currency
        // cannot be loaded.
        if( temporaryPosition.getValue( "AmountBefore" ).isNull() == false ) {
            DocumentLink accountLink = temporaryPosition.getValue( "Account" ).
                                       documentLinkValue();
            String currency = "?";
            if( accountLink != null ) {
                accountLink.setAccessControl( false );
                try {
                    Document account = application.getDocument( accountLink );
                    DocumentLink currencyLink = account.documentLinkValue(
                            "Currency" );
                    currencyLink.setAccessControl( false );
                    currency = application.getDocument( currencyLink ).
                               stringValue( "PrintConstant" );
                } catch( Exception ex ) {
                    ExceptionHandler.handle( ex );
                }
            }
            component = new ViewComponent( view,
                                           (byte)1,
                                           "AmountBefore",
                                           2,
                                           row,
                                           1,
                                           1 );

            component.setCaption( temporaryPosition.getValue( "AmountBefore" ).
                                  doubleValue() + " " + currency );
            view.install( component );
        }
        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_AmountAfter",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Account Amount After" ) );
        view.install( component );
        if( temporaryPosition.getValue( "AmountAfter" ).isNull() == false ) {
            DocumentLink accountLink = temporaryPosition.getValue( "Account" ).
                                       documentLinkValue();
            String currency = "?";
            if( accountLink != null ) {
                accountLink.setAccessControl( false );
                try {
                    Document account = application.getDocument( accountLink );
                    DocumentLink currencyLink = account.documentLinkValue(
                            "Currency" );
                    currencyLink.setAccessControl( false );
                    currency = application.getDocument( currencyLink ).
                               stringValue( "PrintConstant" );
                } catch( Exception ex ) {
                    ExceptionHandler.handle( ex );
                }
            }

            component = new ViewComponent( view,
                                           (byte)1,
                                           "AmountAfter",
                                           2,
                                           row,
                                           1,
                                           1 );

            component.setCaption( temporaryPosition.getValue( "AmountAfter" ).
                                  doubleValue() + " " + currency );
            view.install( component );
        }

        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_Currency",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Currency" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "Currency",
                                       2,
                                       row,
                                       1,
                                       1 );
        view.install( component );
        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_Source",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Source" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "Source",
                                       2,
                                       row,
                                       1,
                                       1 );
        view.install( component );
        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_Note",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Note" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "Note",
                                       2,
                                       row,
                                       1,
                                       1 );
        component.setTextColumns( 80 );
        component.setTextRows( 3 );
        view.install( component );
        row++;

        // OK, Remove and Balance exist only on changeable transactions, while Cancel is always
        // offered; Remove fires "Delete", which in this listener removes only this position, not
        // the transaction.
        if( transaction.isChangeAble() ) {
            component = new ViewComponent( view,
                                           (byte)2,
                                           "OK",
                                           0,
                                           row,
                                           1,
                                           1 );
            component.setCaption( application.getCaption( "AccountingSystem",
                    "OK" ) );
            component.setOnAction( "actionEvent:OK" );
            view.install( component );

            component = new ViewComponent( view,
                                           (byte)2,
                                           "Remove",
                                           2,
                                           row,
                                           1,
                                           1 );
            component.setCaption( application.getCaption( "AccountingSystem",
                    "Remove" ) );
            component.setOnAction( "actionEvent:Delete" );
            view.install( component );
            component = new ViewComponent( view,
                                           (byte)2,
                                           "Balance",
                                           6,
                                           row,
                                           1,
                                           1 );
            component.setCaption( application.getCaption( "AccountingSystem",
                    "Balance" ) );
            component.setOnAction( "actionEvent:Balance" );
            view.install( component );
        }
        component = new ViewComponent( view,
                                       (byte)2,
                                       "Cancel",
                                       4,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Cancel" ) );
        component.setOnAction( "actionEvent:Cancel" );
        view.install( component );

        // Setup Source Select
        installSourceSelect( row + 3, 0, temporaryPosition.booleanValue( "Neg" ) );

        view.setActionListener( new ExtendedActionListener() {

            public void actionPerformed( ActionEvent e ) throws Exception {
                // OK first keeps the typed values, then rejects an amount of zero or less (the
                // sign lives in Neg) and a missing currency; each rejection redraws the form from
                // temporaryPosition, so nothing typed is lost, and returns without touching the
                // transaction.
                if( e.getActionCommand().equals( "OK" ) ) {
                    setTemporaryValues();

                    if( view.getDocument().doubleValue( "Amount" ) <= 0 ) {
                        view.showDialog( new ViewDialog(
                                (byte)2,
                                application.getCaption( "AccountingSystem",
                                "Positions may not have an amount of 0 or less" ),
                                null ) );
                        installPosition( false );
                        return;
                    }

                    if( view.getDocument().
                            documentLinkValue( "Currency" ) == null ) {
                        view.showDialog( new ViewDialog(
                                (byte)2,
                                application.getCaption( "AccountingSystem",
                                "Positions require Currency" ),
                                null ) );
                        installPosition( false );
                        return;
                    }

                    // Only after both checks pass is the position written into the transaction and
                    // the overview shown with the check dialog.
                    setPositionValues();
                    installHeader( true );
                } else if( e.getActionCommand().equals( "Delete" ) ) {

                    // The position is removed by its stored index and the scratch document dropped
                    // before returning to the overview.
                    transaction.removePosition( temporaryPosition.
                            intValue( "TransactionPosition" ) );
                    temporaryPosition = null;
                    installHeader( true );

                } else if( e.getActionCommand().equals( "Select" ) ) {

                    // Values are kept first because the picker replaces the form; a missing source
                    // type stops with a message and leaves the form as it is.
                    setTemporaryValues();

                    if( view.getDocument().getValue( "Type" ).isNull() ) {
                        view.showDialog( new ViewDialog(
                                (byte)2,
                                application.getCaption( "AccountingSystem",
                                "Type required" ),
                                null ) );
                        return;
                    }
                    installSourceSelect2( view.getDocument().
                                          documentLinkValue( "Project" ),
                                          view.getDocument().
                                          stringValue( "Type" ),
                                          temporaryPosition.
                                          booleanValue( "Neg" ) );

                } else if( e.getActionCommand().equals( "OnConfirm_Source" ) ) {
                    // A confirmed source redraws the form in the mode that takes the amount from
                    // that source document.
                    setTemporaryValues();
                    installPosition( true );
                } else if( e.getActionCommand().equals( "OnConfirm_Account" ) ) {
                    // A confirmed account sets the position currency from the account and redraws
                    // the form.
                    setTemporaryValues();
                    setAccountCurrency();
                    installPosition( false );
                } else if( e.getActionCommand().equals( "Balance" ) ) {

                    // The form is committed first so balanceAccount works on current values, then
                    // the position is loaded again from the transaction, which brings in the
                    // balancing amount split into magnitude and sign.
                    setTemporaryValues();
                    setPositionValues();

                    transaction.balanceAccount( temporaryPosition.
                                                intValue( "TransactionPosition" ),
                                                temporaryPosition.
                                                booleanValue( "Neg" ) );

                    installPosition( temporaryPosition.
                                     intValue( "TransactionPosition" ), false );

                } else if( e.getActionCommand().equals( "OnExit" ) ||
                           e.getActionCommand().equals( "Cancel" ) ) {
                    // Cancel and OnExit drop the scratch document and return to the overview; for
                    // OnExit an ApplicationException with "Exit not allowed here" is raised after
                    // the overview has been drawn.
                    temporaryPosition = null;
                    installHeader( true );
                    if( e.getActionCommand().equals( "OnExit" ) ) {
                        throw new ApplicationException(
                                new LocalizedString( "Error",
                                                     "Exit not allowed here" ) );
                    }
                }
            }
        } );

        view.redisplay();
    }

    /**
     * Shows the modified Accounts
     */
    public int installAccounts( int startX, int startY ) {
        // Draws a table of the accounts the transaction touches, with account, old amount and new
        // amount in columns startX, startX + 2 and startX + 4, and headings on row startY.
        ViewComponent component = new ViewComponent( view,
                (byte)1,
                "" + startX + "_" + startY,
                startX,
                startY,
                1,
                1 );

        component.setCaption( application.getCaption( "AccountingSystem",
                "Account" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)1,
                                       "" + ( startX + 2 ) +
                                       "_" + startY,
                                       startX + 2,
                                       startY,
                                       1,
                                       1 );

        component.setCaption( application.getCaption( "AccountingSystem",
                "Old Amount" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)1,
                                       "" + ( startX + 4 ) +
                                       "_" + startY,
                                       startX + 4,
                                       startY,
                                       1,
                                       1 );

        component.setCaption( application.getCaption( "AccountingSystem",
                "New Amount" ) );
        view.install( component );

        MoneyExchange moneyExchange = (MoneyExchange)application.
                                      getData( "MoneyExchange" );

        try {
            Vector accounts = transaction.getAccounts();

            // Data rows start at startY + 2, leaving one blank row below the headings. Example:
            // startY 30 with two accounts fills rows 32 and 33, and the method returns 32.
            for( int i = 0; i < accounts.size(); i++ ) {
                TransactionAccount account = (TransactionAccount)accounts.
                        elementAt(
                        i );

                // Amounts are formatted in the account's currency, or shown with "?" when the
                // account has no currency or it cannot be loaded.
                String currency = "?";
                DocumentLink currencyLink = account.getDocument().
                                            documentLinkValue( "Currency" );
                if( currencyLink != null ) {
                    currencyLink.setAccessControl( false );
                    try {
                        Document document = application.getDocument(
                                currencyLink );
                        currency = document.stringValue( "PrintConstant" );
                    } catch( Exception ex ) {
                        ExceptionHandler.handle( ex );
                    }
                }

                component = new ViewComponent( view,
                                               (byte)1,
                                               "" + startX +
                                               "_" + ( startY + i + 2 ),
                                               startX,
                                               startY + i + 2,
                                               1,
                                               1 );

                component.setCaption( account.getDocument().stringValue(
                        "Account" ) );
                view.install( component );

                component = new ViewComponent( view,
                                               (byte)1,
                                               "" + ( startX + 2 ) +
                                               "_" + ( startY + i + 2 ),
                                               startX + 2,
                                               startY + i + 2,
                                               1,
                                               1 );

                component.setCaption( moneyExchange.format(
                                                      account.getOldAmount().
                                                      doubleValue(),
                                                      currency ) + " " +
                                      currency );
                view.install( component );

                component = new ViewComponent( view,
                                               (byte)1,
                                               "" + ( startX + 4 ) +
                                               "_" + ( startY + i + 2 ),
                                               startX + 4,
                                               startY + i + 2,
                                               1,
                                               1 );

                component.setCaption( moneyExchange.format(
                                                      account.getNewAmount().
                                                      doubleValue(),
                                                      currency ) + " " +
                                      currency );
                view.install( component );
            }

            // On success the result is startY plus the number of accounts; on a DatastoreException
            // the error is reported, a dialog shown and startY returned with only the headings
            // drawn.
            return startY + accounts.size();
        } catch( DatastoreException ex ) {
            ExceptionHandler.handle( ex );

            view.showDialog( new ViewDialog( (byte)2,
                                             application.getCaption(
                    "AccountingSystem",
                    "Unable to calculate Accounts" ),
                                             null ) );
        }

        return startY;
    }

    /**
     * Adds a project and type chooser below the position form; nothing is drawn for a transaction
     * that can no longer be changed.
     */
    public void installSourceSelect( int row, int startX, boolean negative ) {
        if( transaction.isChangeAble() == false ) {
            return;
        }

        try {
            // Project picks from the "UnboundProjects" query and Type from the application
            // collection "AccountingSystemSourceType" filled below; errors while adding are
            // reported and drawing continues.
            view.getDocument().
                    addValue( "Project", new Value( (byte)8 ),
                              false );
            view.getDocument().
                    setProperty( "Project", "Query",
                                 new Value( "UnboundProjects" ) );

            view.getDocument().
                    addValue( "Type", new Value( (byte)0 ), false );
            view.getDocument().
                    setProperty( "Type", "Collection",
                                 new Value( "AccountingSystemSourceType" ) );
            if( transaction.isChangeAble() == false ) {
                view.getDocument().
                        setProperty( "Project", "Enabled", new Value( false ) );
                view.getDocument().
                        setProperty( "Type", "Enabled", new Value( false ) );
            }

        } catch( Exception ex ) {
            ExceptionHandler.handle( ex );
        }

        // The type collection is shared through the collection manager and refilled on every call.
        // Negative positions are offered cost and foreign payment types, positive ones Payment and
        // InvoiceHeader; each of these has an amount rule in installPosition(boolean).
        Collection sourceTypes = application.getCollectionManager().getCollection(
                "AccountingSystemSourceType" );
        sourceTypes.clear();
        if( negative ) {
            sourceTypes.add( new Value( "ForeignPayment" ) );
            sourceTypes.add( new Value( "DirectCost" ) );
            sourceTypes.add( new Value( "PeriodCosts" ) );
            sourceTypes.add( new Value( "Drive" ) );
            sourceTypes.add( new Value( "Receipt" ) );
            sourceTypes.add( new Value( "Travel" ) );
            sourceTypes.add( new Value( "ForeignInvoice" ) );
            sourceTypes.add( new Value( "ItemSheet" ) );
        } else {
            sourceTypes.add( new Value( "Payment" ) );
            sourceTypes.add( new Value( "InvoiceHeader" ) );
        }

        ViewComponent component = new ViewComponent( view,
                (byte)1,
                "Label_Project",
                startX,
                row,
                1,
                1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Project" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "Project",
                                       startX + 2,
                                       row,
                                       1,
                                       1 );

        view.install( component );
        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_Type",
                                       startX,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Type" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "Type",
                                       startX + 2,
                                       row,
                                       1,
                                       1 );

        view.install( component );
        row++;

        // The Select button fires "Select", which the position form's listener handles by opening
        // installSourceSelect2.
        if( transaction.isChangeAble() ) {
            component = new ViewComponent( view,
                                           (byte)2,
                                           "Select",
                                           startX,
                                           row,
                                           1,
                                           1 );
            component.setCaption( application.getCaption( "AccountingSystem",
                    "Select" ) );
            component.setOnAction( "actionEvent:Select" );
            view.install( component );
        }
    }

    /**
     * Lists the documents of the chosen type, limited to the project when one is given, in a
     * picker screen of its own, and returns to the position form with or without a choice.
     */
    public void installSourceSelect2( DocumentLink project, String type,
                                      boolean negative ) {
        // The position form is replaced here; its values survive only because the Select handler
        // copied them into temporaryPosition first.
        view.getDocument( true ).clear();
        view.clear();

        int row = 0;

        Query q = new Query();
        q.setDocumentType( type );

        if( project != null ) {
            q.addQueryExpression(
                    new QueryExpression( "Project",
                                         (byte)0,
                                         new Value( project ) ) );
        }

        // The query result feeds the shared collection "AccountingSystemSourceDocuments", which
        // the Source field offers as choices.
        CollectionDocument sources = application.performQuery( q );

        try {
            view.getDocument().
                    addValue( "Source", new Value( (byte)0 ), false );

            // The Neg value is added to this screen's document as well.
            view.getDocument().
                    addValue( "Neg", new Value( negative ), false );
            view.getDocument().
                    setProperty( "Source", "Collection",
                                 new Value( "AccountingSystemSourceDocuments" ) );
        } catch( Exception ex ) {
            ExceptionHandler.handle( ex );
        }

        Collection sourceTypes = application.getCollectionManager().getCollection(
                "AccountingSystemSourceDocuments" );
        sourceTypes.clear();
        sourceTypes.add( sources.getCollection(), false );

        ViewComponent component = new ViewComponent( view,
                (byte)1,
                "Label_Source",
                0,
                row,
                1,
                1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Source" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "Source",
                                       2,
                                       row,
                                       1,
                                       1 );

        view.install( component );
        row++;

        component = new ViewComponent( view,
                                       (byte)2,
                                       "Select",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Select" ) );
        component.setOnAction( "actionEvent:Select" );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)2,
                                       "Cancel",
                                       2,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Cancel" ) );
        component.setOnAction( "actionEvent:Cancel" );
        view.install( component );

        view.setActionListener( new ExtendedActionListener() {

            public void actionPerformed( ActionEvent e ) throws Exception {
                // Select without a chosen source shows a message and stays on this screen; with
                // one, the source is stored in temporaryPosition and the position form is drawn in
                // the mode that takes its amount from the source.
                if( e.getActionCommand().equals( "Select" ) ) {
                    if( view.getDocument().getValue( "Source" ).isNull() ) {
                        view.showDialog( new ViewDialog(
                                (byte)2,
                                application.getCaption( "AccountingSystem",
                                "Source required" ),
                                null ) );
                        return;
                    }
                    temporaryPosition.setValue( "Source",
                                                view.getDocument().getValue(
                            "Source" ) );
                    installPosition( true );

                } else if( e.getActionCommand().equals( "Cancel" ) ) {

                    // Cancel returns to the position form, keeping the source it had before.
                    installPosition( false );

                } else if( e.getActionCommand().equals( "OnExit" ) ) {
                    // OnExit also returns to the position form and then raises "Exit not allowed
                    // here".
                    installPosition( false );
                    throw new ApplicationException(
                            new LocalizedString( "Error",
                                                 "Exit not allowed here" ) );
                }
            }
        } );

        view.redisplay();
    }

    /**
     * Install the transaction header if it is possible to use the simple mode
     */
    @SneakyThrows
    protected void
            installSimpleTransaction( boolean showCheckResult ) {

        // The compact form works on positions 0 (source account) and 1 (target account) of the
        // transaction; the view's document and components are emptied first.
        view.getDocument( true ).clear();
        view.clear();

        // Same checks and messages as the column layout, shown only when showCheckResult is true.
        if( transaction.isValid() == false ) {
            ItemString messages = new ItemString( "\n" );
            messages.add( application.getCaption( "AccountingSystem",
                                                  "Transaction Invalid" ) +
                          ":" );

            if( transaction.isBalanced() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "Transaction not balanced" ) );
            }
            if( transaction.checkSourceAccounts() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "Twice the same account as source" ) );
            }
            if( transaction.checkTargetAccounts() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "Source Account is also target account" ) );
            }
            if( transaction.checkValidAmounts() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "Amounts of 0.0 are not permitted" ) );
            }
            if( transaction.checkAmountSource() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "A wrong sourcedocument was attached to a position" ) );
            }
            if( transaction.checkAccountCurrencies() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "Position currency did not match currency of currencyaccount" ) );
            }
            if( transaction.checkDuplicateSources() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "One of the source documents is referenced twice" ) );
            }
            if( transaction.checkExchangeRates() == false ) {
                messages.add( application.getCaption( "AccountingSystem",
                                                      "No exchangerate between used currencies found for" )
                              + " " +
                              transaction.getHeaderField( "Date" ).dateTimeValue().
                              getDateString() );
            }

            // Currency warnings cover only the two positions of the compact form and are joined
            // into one message line by a newline.
            String warning = null;

            if( transaction.checkAccountCurrency( 0, false ) == false ) {
                if( transaction.getValue( 0, "Currency" ).isNull() == false ) {
                    warning = application.
                              getCaption( "AccountingSystem",
                                          "Warning: Currency mismatch:" ) +
                              " " +
                              application.getCaption( transaction.
                            getValue( 0, "Account" ).documentLinkValue(),
                            false ) +
                              ", " +
                              application.getCaption( transaction.
                            getValue( 0, "Currency" ).documentLinkValue(),
                            false );
                }
            }
            // The second warning is appended after a newline when the first position already
            // produced one.
            if( transaction.checkAccountCurrency( 1, false ) == false ) {
                if( transaction.getValue( 0, "Currency" ).isNull() == false ) {
                    if( warning == null ) {
                        warning = "";
                    } else {
                        warning = warning + "\n";
                    }
                    warning = warning +
                              application.getCaption( "AccountingSystem",
                            "Warning: Currency mismatch:" ) +
                              " " +
                              application.getCaption( transaction.
                            getValue( 1, "Account" ).documentLinkValue(),
                            false ) +
                              ", " +
                              application.getCaption( transaction.
                            getValue( 1, "Currency" ).documentLinkValue(),
                            false );
                }
            }
            if( warning != null ) {
                messages.add( warning );
            }

            if( showCheckResult ) {
                view.showDialog( new ViewDialog(
                        (byte)2,
                        messages.toString(),
                        null ) );
            }
        }

        // The form shows the amount of position 1, the target side, which is the positive figure;
        // currency and note come from position 0 and both accounts from their own positions.
        try {
            Document document = view.getDocument();
            document.addValue( "Date",
                               transaction.getHeaderField( "Date" ),
                               false );
            document.addValue( "Description",
                               transaction.getHeaderField( "Description" ),
                               false );
            document.addValue( "Amount",
                               transaction.getValue( 1, "Amount" ),
                               false );
            document.addValue( "Currency",
                               transaction.getValue( 0, "Currency" ),
                               false );

            document.addValue( "SourceAccount",
                               transaction.getValue( 0, "Account" ),
                               false );
            document.addValue( "TargetAccount",
                               transaction.getValue( 1, "Account" ),
                               false );
            document.addValue( "Note",
                               transaction.getValue( 0, "Note" ),
                               false );

            // Both account fields pick from the "Accounts" query and the currency from
            // "Currencies".
            document.setProperty( "SourceAccount", "Query", new Value( "Accounts" ) );
            document.setProperty( "TargetAccount", "Query", new Value( "Accounts" ) );
            document.setProperty( "Currency", "Query", new Value( "Currencies" ) );

            // A transaction that can no longer be changed shows every field of the compact form
            // read-only.
            if( transaction.isChangeAble() == false ) {
                document.setProperty( "Date",
                                      "Enabled",
                                      new Value( false ) );
                document.setProperty( "Description",
                                      "Enabled",
                                      new Value( false ) );
                document.setProperty( "Amount",
                                      "Enabled",
                                      new Value( false ) );
                document.setProperty( "Currency",
                                      "Enabled",
                                      new Value( false ) );
                document.setProperty( "SourceAccount",
                                      "Enabled",
                                      new Value( false ) );
                document.setProperty( "TargetAccount",
                                      "Enabled",
                                      new Value( false ) );
                document.setProperty( "Note",
                                      "Enabled",
                                      new Value( false ) );
            }

        } catch( Exception ex ) {
            ExceptionHandler.handle( ex );
        }

        // Grid rows of the compact form: labels in column 0, fields in column 2, one value per
        // row.
        int row = 0;

        ViewComponent component = new ViewComponent( view,
                (byte)1,
                "Label_Transaction",
                0,
                row,
                1,
                1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Transaction" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Transaction",
                                       2,
                                       row,
                                       1,
                                       1 );
        component.setCaption( transaction.getHeaderField( "TransactionHeader" ).
                              stringValue() );
        view.install( component );

        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_Description",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Description" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "Description",
                                       2,
                                       row,
                                       1,
                                       1 );
        view.install( component );

        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_Date",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Date" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "Date",
                                       2,
                                       row,
                                       1,
                                       1 );
        view.install( component );

        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_Amount",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Amount" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "Amount",
                                       2,
                                       row,
                                       1,
                                       1 );
        view.install( component );

        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_Currency",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Currency" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "Currency",
                                       2,
                                       row,
                                       1,
                                       1 );
        view.install( component );

        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_SourceAccount",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "SourceAccount" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "SourceAccount",
                                       2,
                                       row,
                                       1,
                                       1 );
        view.install( component );

        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_TargetAccount",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "TargetAccount" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "TargetAccount",
                                       2,
                                       row,
                                       1,
                                       1 );
        view.install( component );

        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_Transaction_State",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "State" ) );
        view.install( component );
        component = new ViewComponent( view,
                                       (byte)1,
                                       "State",
                                       2,
                                       row,
                                       3,
                                       1 );
        // Like the column layout, the state is translated through the "Value.State" caption group.
        component.setCaption( application.getCaption( "Value.State",
                transaction.getHeaderField( "State" ).stringValue() ) );
        view.install( component );

        row++;

        component = new ViewComponent( view,
                                       (byte)1,
                                       "Label_Note",
                                       0,
                                       row,
                                       1,
                                       1 );
        component.setCaption( application.getCaption( "AccountingSystem",
                "Note" ) );
        view.install( component );

        component = new ViewComponent( view,
                                       (byte)3,
                                       "Note",
                                       2,
                                       row,
                                       1,
                                       1 );
        component.setTextColumns( 80 );
        component.setTextRows( 3 );
        view.install( component );

        row++;

        // Commands

        CollectionDocument rates = transaction.getRequiredExchangeRates();

        // ExpandView is offered only for a saved transaction and only when the extended layout is
        // enabled in the customization.
        if( transaction.isSaved() ) {
            if( useExtendedTransaction ) {
                component = new ViewComponent( view,
                        (byte)2,
                        "Button_ExpandView",
                        0,
                        row,
                        1,
                        1 );
                component.setCaption( application.getCaption( "AccountingSystem",
                        "ExpandView" ) );
                component.setAutoTranslate( false );
                component.setOnAction( "actionEvent:ExpandView" );
                view.install( component );

            }
        }
        // Save and Avis need a changeable transaction; Save can be hidden by ShowSave, and Avis
        // needs no missing rates and the UseAvis switch on.
        if( transaction.isChangeAble() ) {
            if( showSave ) {
                component = new ViewComponent( view,
                        (byte)2,
                        "Button_Save",
                        2,
                        row,
                        1,
                        1 );
                component.setCaption( application.getCaption( "AccountingSystem",
                        "Save Transaction" ) );
                component.setAutoTranslate( false );
                component.setOnAction( "actionEvent:Save" );
                view.install( component );
            }
            if( rates.getDocumentCount() == 0 ) {
                if( useAvis ) {
                    component = new ViewComponent( view,
                            (byte)2,
                            "Button_Avis",
                            4,
                            row,
                            1,
                            1 );
                    component.setCaption( application.getCaption(
                            "AccountingSystem",
                            "Avis Transaction" ) );
                    component.setAutoTranslate( false );
                    component.setOnAction( "actionEvent:Avis" );
                    view.install( component );
                }
            }
        }

        // Perform appears when no rates are missing and the transaction is not yet performed.
        if( rates.getDocumentCount() == 0 ) {
            if( transaction.isPerformed() == false ) {
                component = new ViewComponent( view,
                        (byte)2,
                        "Button_Perform",
                        6,
                        row,
                        1,
                        1 );
                component.setCaption( application.getCaption( "AccountingSystem",
                        "Perform Transaction" ) );
                component.setAutoTranslate( false );
                component.setOnAction( "actionEvent:Perform" );
                view.install( component );
            }
        }

        row++;

        // Saved transactions get Delete, the optional Reload, and New, which opens another view
        // with a fresh transaction.
        if( transaction.isSaved() ) {
            component = new ViewComponent( view,
                                           (byte)2,
                                           "Button_Delete",
                                           0,
                                           row,
                                           1,
                                           1 );
            component.setCaption( application.getCaption( "AccountingSystem",
                    "Delete Transaction" ) );
            component.setAutoTranslate( false );
            component.setOnAction( "actionEvent:Delete" );
            view.install( component );
            if( showReload ) {
                component = new ViewComponent( view,
                        (byte)2,
                        "Button_Reload",
                        2,
                        row,
                        1,
                        1 );
                component.setCaption( application.getCaption( "AccountingSystem",
                        "Reload Transaction" ) );
                component.setAutoTranslate( false );
                component.setOnAction( "actionEvent:Reload" );
                view.install( component );
            }
            component = new ViewComponent( view,
                                           (byte)2,
                                           "Button_New",
                                           4,
                                           row,
                                           1,
                                           1 );
            component.setCaption( application.getCaption( "AccountingSystem",
                    "New Transaction" ) );
            component.setAutoTranslate( false );
            component.setOnAction( "actionEvent:New" );
            view.install( component );
        }

        // With missing exchange rates a button to define them takes column 6, where Perform would
        // otherwise be.
        if( rates.getDocumentCount() != 0 ) {
            component = new ViewComponent( view,
                                           (byte)2,
                                           "Button_ExchangeRates",
                                           6,
                                           row,
                                           1,
                                           1 );
            component.setCaption( application.getCaption( "AccountingSystem",
                    "Define ExchangeRates" ) );
            component.setAutoTranslate( false );
            component.setOnAction( "actionEvent:ExchangeRates" );
            view.install( component );
        }

        row++;

        // This listener replaces the previous one; for every command except OnExit, a changeable
        // transaction first takes all form values into its header and two positions.
        view.setActionListener( new ExtendedActionListener() {

            public void actionPerformed( ActionEvent e ) throws Exception {

                if( transaction.isChangeAble() ) {

                    if( e.getActionCommand().equals( "OnExit" ) == false ) {
                        transaction.
                                setDate( view.getDocument().dateTimeValue(
                                "Date" ) );
                        transaction.
                                setHeaderField( "Description",
                                                view.getDocument().
                                                getValue( "Description" ) );

                        transaction.setValue( 0,
                                              "Account",
                                              view.getDocument().
                                              getValue( "SourceAccount" ) );
                        transaction.setValue( 1,
                                              "Account",
                                              view.getDocument().
                                              getValue( "TargetAccount" ) );

                        // One entered amount makes the transaction balanced: position 0 gets its
                        // negative, position 1 the amount itself. Example: 120 gives -120 on the
                        // source account and 120 on the target account, both in the same currency
                        // and with the same note.
                        transaction.setValue( 0,
                                              "Amount",
                                              new Value( -1.0 *
                                view.getDocument().doubleValue( "Amount" ) ) );
                        transaction.setValue( 1,
                                              "Amount",
                                              view.getDocument().getValue(
                                "Amount" ) );

                        transaction.setValue( 0,
                                              "Currency",
                                              view.getDocument().
                                              getValue( "Currency" ) );
                        transaction.setValue( 1,
                                              "Currency",
                                              view.getDocument().
                                              getValue( "Currency" ) );

                        transaction.setValue( 0,
                                              "Note",
                                              view.getDocument().getValue(
                                "Note" ) );
                        transaction.setValue( 1,
                                              "Note",
                                              view.getDocument().getValue(
                                "Note" ) );
                    }
                }
                if( e.getActionCommand().equals( "OnConfirm_Date" ) ) {
                    installHeader( true );
                } else if( e.getActionCommand().equals( "Perform" ) ) {
                    // Saves with the state "Performed"; an AccountingException is not reported
                    // here, and the redraw with the check dialog then shows the transaction's
                    // problems.
                    try {
                        transaction.save( "Performed" );
                    } catch( AccountingException ex ) {

                    }
                    installHeader( true );
                } else if( e.getActionCommand().equals( "Avis" ) ) {
                    transaction.save( "Avis" );
                    installHeader( true );
                } else if( e.getActionCommand().equals( "Save" ) ) {
                    // Saves under the state "No Transaction", storing the data without booking it,
                    // then redraws with the check dialog.
                    transaction.save( "No Transaction" );
                    installHeader( true );
                } else if( e.getActionCommand().equals( "Reload" ) ) {
                    transaction.reload();
                    installHeader( true );
                } else if( e.getActionCommand().equals( "New" ) ) {
                    // Opens a second view with a new transaction; the current view stays open and
                    // unchanged.
                    View v = application.getViewManager().createView();
                    new AccountingSystemView( application, v, false );
                    application.show( v );
                } else if( e.getActionCommand().equals( "Delete" ) ) {
                    // Delete only asks for confirmation; Delete_Yes performs the deletion, and
                    // Delete_No is matched by no branch, so it just leaves the view as it is.
                    String[] options = new String[ 2 ];
                    options[ 0 ] = "actionEvent:Delete_Yes";
                    options[ 1 ] = "actionEvent:Delete_No";
                    view.showDialog( new ViewDialog(
                            (byte)4,
                            application.getCaption( "Question", "REALLY_DELETE" ),
                            null,
                            options,
                            ViewDialog.yesNoCaptions( application ) ) );
                } else if( e.getActionCommand().equals( "Delete_Yes" ) ) {
                    // After deletion the view that raised the event is closed.
                    transaction.delete();
                    application.close( (View)e.getSource() );
                } else if( e.getActionCommand().equals( "OnExit" ) ) {
                    // unregister View
                    if( viewDocument != null ) {
                        // Releases the view's registration for the document it showed before a
                        // stored transaction was loaded.
                        application.getViewManager().
                                unregisterViewForDocument( view, viewDocument );
                    }
                } else if( e.getActionCommand().equals( "ExpandView" ) ) {
                    // Sets the force flag, so this and every later installHeader call for this
                    // view draws the column layout.
                    forceExtendedTransaction = true;
                    installHeader( true );
                } else if( e.getActionCommand().equals( "ExchangeRates" ) ) {
                    CollectionDocument rates = transaction.
                            getRequiredExchangeRates();
                    // Exactly one missing rate opens that rate document directly; any other count
                    // opens the whole list.
                    if( rates.getDocumentCount() != 1 ) {
                        application.showDocument( rates );
                    } else {
                        application.showDocument( rates.getDocument( 0 ) );
                    }
                }
            }
        } );

        // All components were installed above; the view is redrawn once at the end.
        view.redisplay();
    }
}
