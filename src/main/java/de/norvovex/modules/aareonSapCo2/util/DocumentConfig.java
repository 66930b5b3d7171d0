/*
 * Loads the module settings from a configuration document. Directory, prefix and exclusion getters
 * read the document on each call. The four default entities (cost, currency, employee and tax) are
 * resolved once in the constructor by following their link fields, and the results are kept in a
 * SimpleConfig. A default stays null when its field is empty or its link fails to load. Empty
 * employee and tax fields are logged, as are not-found targets. A loaded employee is also handed
 * to a DocumentEntityFactory as document owner. Directory values are passed through the
 * application's fullname before they are returned.
 */
package de.norvovex.modules.aareonSapCo2.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;

import de.norvovex.modules.aareonSapCo2.AareonSapCo2Config;
import de.norvovex.pmkernel.Cost;
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.ValueAddedTax;
import de.norvovex.pmkernel.document.CostDocument;
import de.norvovex.pmkernel.document.CurrencyDocument;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.ValueAddedTaxDocument;

public class DocumentConfig extends DefaultDocumentBasedModuleConfig
        implements AareonSapCo2Config {

    /**
     * Holds only the four default entities resolved in the constructor. Every other setting is
     * read from the document on demand, so the directory and prefix fields of configBean are never
     * set here.
     */
    private SimpleConfig configBean;

    public DocumentConfig( Document document ) {
        super( document );

        configBean = new SimpleConfig();

        // A link is followed only when the field is set. If the target is not found, this is
        // logged. On AccessException the default stays null and only the employee case is logged.
        if ( ! document.getValue( "DefaultCost" ).isNull() ) {
            try {
                configBean.setDefaultCost( new CostDocument(
                        document.followLink( "DefaultCost", false ) ) );
            } catch ( AccessException e ) {
            } catch ( DataNotFoundException e ) {
                document.getApplication().log( e, "Aareon SAP CO: Cannot load default cost" );
            }
        }

        if ( ! document.getValue( "DefaultCurrency" ).isNull() ) {
            try {
                configBean.setDefaultCurrency( new CurrencyDocument(
                        document.followLink( "DefaultCurrency", false ) ) );
            } catch ( AccessException e ) {
            } catch ( DataNotFoundException e ) {
                document.getApplication().log( e, "Aareon SAP CO: Cannot load default currency" );
            }
        }

        // Declared outside the try so the owner step at the end can tell whether the employee link
        // resolved. It stays null when the field is empty or when either exception is caught.
        Employee defaultEmployee = null;

        if ( ! document.getValue( "DefaultEmployee" ).isNull() ) {
            try {
                defaultEmployee = new EmployeeDocument(
                        document.followLink( "DefaultEmployee", false ) );
                configBean.setDefaultEmployee( defaultEmployee );
            } catch ( AccessException e ) {
                document.getApplication().log( e, "Aareon SAP CO: Cannot access default employee" );
            } catch ( DataNotFoundException e ) {
                document.getApplication().log( e, "Aareon SAP CO: Cannot load default employee" );
            }
        } else {
            // Empty employee and tax fields produce a log entry, while empty cost and currency
            // fields pass without one.
            document.getApplication().log( "Aareon SAP CO: No default employee defined. Importing "
                    + "cost from SAP CO may fail." );
        }

        if ( ! document.getValue( "DefaultTax" ).isNull() ) {
            try {
                configBean.setDefaultTax( new ValueAddedTaxDocument(
                        document.followLink( "DefaultTax", false ) ) );
            } catch ( AccessException e ) {
            } catch ( DataNotFoundException e ) {
                document.getApplication().log( e, "Aareon SAP CO: Cannot load default tax" );
            }
        } else {
            document.getApplication().log( "Aareon SAP CO: No default tax defined. Importing "
                    + "cost from SAP CO may fail." );
        }

        // Runs only when the employee actually loaded, so an empty, missing or inaccessible
        // employee link skips the owner step entirely.
        if ( defaultEmployee != null ) {
            // Use default employee as document owner
            DocumentEntityFactory entityFactory = new DocumentEntityFactory(
                    document.getApplication().getDatastore( "Default" ) );
            entityFactory.setDocumentOwner( defaultEmployee );
        }


    }

    /**
     * The stored path goes through the application's fullname on every call, so the four directory
     * getters follow the current document value. The prefixes below are returned exactly as
     * stored.
     */
    public String getExportDir() {
        return getDocument().getApplication().fullname( getDocument().stringValue( "ExportDir" ) );
    }

    public String getImportDir() {
        return getDocument().getApplication().fullname( getDocument().stringValue( "ImportDir" ) );
    }

    public String getWorkDir() {
        return getDocument().getApplication().fullname( getDocument().stringValue( "WorkDir" ) );
    }

    public String getArchiveDir() {
        return getDocument().getApplication().fullname( getDocument().stringValue( "ArchiveDir" ) );
    }

    public String getTimeTrackingFilePrefix() {
        return getDocument().stringValue( "TimeTrackingFilePrefix" );
    }

    public String getProjectFilePrefix() {
        return getDocument().stringValue( "ProjectFilePrefix" );
    }

    public String getCostFilePrefix() {
        return getDocument().stringValue( "CostFilePrefix" );
    }

    public String getEmployeeFilePrefix() {
        return getDocument().stringValue( "EmployeeFilePrefix" );
    }

    /**
     * Returns the document's collection value directly, without copying it into configBean.
     */
    public Collection getNonExportableProjectCategories() {
        return getDocument().collectionValue( "NonExportableProjectCategories" );
    }

    public Collection getNonExportableEmployeeStates() {
        return getDocument().collectionValue( "NonExportableEmployeeStates" );
    }

    /**
     * These four getters return the values fixed at construction. A default whose field was empty
     * or whose link failed stays null, and later edits to the link fields are not picked up.
     */
    public Cost getDefaultCost() {
        return configBean.getDefaultCost();
    }

    public Currency getDefaultCurrency() {
        return configBean.getDefaultCurrency();
    }

    public Employee getDefaultEmployee() {
        return configBean.getDefaultEmployee();
    }

    public ValueAddedTax getDefaultTax() {
        return configBean.getDefaultTax();
    }

}
