/*
 * A plain holder for one cost line, filled through its setters. getLine rebuilds the text from the
 * current field values rather than keeping the text the record was read from.
 */
package de.norvovex.modules.aareonSapCo2.cost;

import de.norvovex.modules.aareonSapCo2.ImportRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One line of the SAP CO cost file: date, receipt id, project id, SAP order number, cost type,
 * short text, currency, amount and personal number.
 */
public class CostRecord implements ImportRecord {

    /**
     * Null until set, in which case getLine writes an empty first field.
     */
    private Date date;
    private String receiptId;
    private String projectId;
    private String sapOrderNumber;
    private String costType;
    private String shortText;
    private String currency;
    /**
     * A primitive double, so an unset amount reads as 0.0, the same as an explicit zero.
     */
    private double amount;
    private String personalNumber;

    /** The fields in file order, ';'-separated (the date as yyyyMMdd). */
    public String getLine() {
        // A fresh SimpleDateFormat is made on each call, so no formatter instance is shared
        // between threads. The strings are joined as they are, so a null field appears as the text
        // null. The amount uses Java's double formatting: 100 gives "100.0" and 12.5 gives "12.5".
        return ( date == null ? "" : new SimpleDateFormat( "yyyyMMdd" ).format( date ) ) + ";" + receiptId + ";"
            + projectId + ";" + sapOrderNumber + ";" + costType + ";" + shortText + ";" + currency + ";" + amount
            + ";" + personalNumber;
    }

    public Date getDate() { return date; }
    public void setDate( Date date ) { this.date = date; }
    public String getReceiptId() { return receiptId; }
    public void setReceiptId( String receiptId ) { this.receiptId = receiptId; }
    public String getProjectId() { return projectId; }
    public void setProjectId( String projectId ) { this.projectId = projectId; }
    public String getSapOrderNumber() { return sapOrderNumber; }
    public void setSapOrderNumber( String sapOrderNumber ) { this.sapOrderNumber = sapOrderNumber; }
    public String getCostType() { return costType; }
    public void setCostType( String costType ) { this.costType = costType; }
    public String getShortText() { return shortText; }
    public void setShortText( String shortText ) { this.shortText = shortText; }
    public String getCurrency() { return currency; }
    public void setCurrency( String currency ) { this.currency = currency; }
    public double getAmount() { return amount; }
    public void setAmount( double amount ) { this.amount = amount; }
    public String getPersonalNumber() { return personalNumber; }
    public void setPersonalNumber( String personalNumber ) { this.personalNumber = personalNumber; }

}
