/*
 * Holds one booking built from a source document. DatevExport gets these records from
 * bewegungsdatenSichern and passes them on to DatevUtils.addTransaction. Apart from the source
 * document, every field starts at its default and is filled only through setters.
 */
package de.norvovex.modules.datev;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

public class DatevExportRecord {

  private Document exportDocument;
  private String account;
  private String counterAccount;
  private String additionalKeys;
  private String combinedCounterAccount;
  /**
   * Held as a plain double; only toString rounds it, to two decimal places.
   */
  private double amount;
  private Document employee;
  private String costCenter;
  private DateTime receiptDate;
  private String bookingText;
  private String transactionNumber;

  /**
   * Sets only the source document; amount starts at 0.0 and every other field starts as null.
   */
  public DatevExportRecord(Document exportDocument) {
    this.exportDocument = exportDocument;
  }

  public Document getExportDocument() {
    return exportDocument;
  }

  public void setExportDocument(Document exportDocument) {
    this.exportDocument = exportDocument;
  }

  public String getAccount() {
    return account;
  }

  public void setAccount(String account) {
    this.account = account;
  }

  public String getCounterAccount() {
    return counterAccount;
  }

  public String getAdditionalKeys() {
    return additionalKeys;
  }

  public void setAdditionalKeys(String additionalKeys) {
    this.additionalKeys = additionalKeys;
  }

  public void setCounterAccount(String counterAccount) {
    this.counterAccount = counterAccount;
  }

  public String getCombinedCounterAccount() {
    return combinedCounterAccount;
  }

  public void setCombinedCounterAccount(String combinedCounterAccount) {
    this.combinedCounterAccount = combinedCounterAccount;
  }

  public double getAmount() {
    return amount;
  }

  public void setAmount(double amount) {
    this.amount = amount;
  }

  public Document getEmployee() {
    return employee;
  }

  public void setEmployee(Document employee) {
    this.employee = employee;
  }

  public String getCostCenter() {
    return costCenter;
  }

  public void setCostCenter(String costCenter) {
    this.costCenter = costCenter;
  }

  public DateTime getReceiptDate() {
    return receiptDate;
  }

  public void setReceiptDate(DateTime receiptDate) {
    this.receiptDate = receiptDate;
  }

  public String getBookingText() {
    return bookingText;
  }

  public void setBookingText(String bookingText) {
    this.bookingText = bookingText;
  }

  public String getTransactionNumber() {
    return transactionNumber;
  }

  public void setTransactionNumber(String transactionNumber) {
    this.transactionNumber = transactionNumber;
  }

  /**
   * Uses the employee's display name, or nothing when no employee is set. A space and the amount
   * at precision 2 follow, so without an employee the text begins with the space.
   */
  @Override
  public String toString() {

    String string = "";

    if (employee != null) {
      string += employee.getDisplayName();
    }

    string = string + " " + StringUtils.printPrecision(amount, 2);

    return string;
  }
}
