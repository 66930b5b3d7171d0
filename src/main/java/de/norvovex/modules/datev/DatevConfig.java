package de.norvovex.modules.datev;

import com.infodesire.v20.application.components.ServerComponent;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.ValueList;

/**
 * Settings for the Datev export, provided as a server component.
 */
public interface DatevConfig extends ServerComponent {

    /** "KNE" writes through the Datev manager, anything else the OBE files. */
    public String getModus();
    public int getConsultantNumber();
    public String getConsultantName();
    public int getClientNumber();
    public String getPassword();
    public int getAccountLength();
    public int getAccountLengthClient();
    /** Full path of the directory the given document is exported to. */
    public String getExportPath(Document document);
    public ValueList getBillingPeriods();
    public ValueList getNotAccountables();
    public ValueList getKneSpecialProperties();
    public boolean getExportInvoiceLines();
    public boolean getAppendTransactions();

}
