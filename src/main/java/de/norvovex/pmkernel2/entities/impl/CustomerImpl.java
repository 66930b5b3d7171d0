/*
 * Maps a customer record onto a key-value data object: every getter, setter and null accessor
 * reads or writes one named field through the inherited `data` holder, with no conversion,
 * validation or caching in this class. The constructors only choose where that holder comes from:
 * an existing NamedDataSupport, a Document wrapped for the realm, a fresh SimpleNamedDataSupport,
 * or another entity's data. All of them tag the object with the CUSTOMER realm type and the field
 * name ContactNumber. Each field has up to four methods sharing one string key, so its value and
 * its null state live together in the data object. The identifier methods at the end delegate to
 * ContactNumber, which makes that field the entity's id.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Collection;

/**
 * CustomerImpl declares no fields of its own; all customer state sits in the inherited data
 * object, so a new attribute means a new key string and matching accessors rather than a Java
 * field.
 */
public class CustomerImpl
    extends
    AbstractEntityImpl
    implements
    Customer {

  /**
   * Wraps a data object the caller already holds. The string "ContactNumber" passed to super is
   * the same key that getId and setId reach through getContactNumber and setContactNumber, so the
   * two must be changed together if the id field is renamed.
   */
  public CustomerImpl(EntityRealm realm, NamedDataSupport data) {
    super(realm, PMKernelEntityRealmType.CUSTOMER, data, "ContactNumber");
  }

  /**
   * Builds the data holder from a Document. The cast requires realm to be an AbstractEntityRealm
   * at run time; any other EntityRealm implementation makes this constructor throw
   * ClassCastException while its arguments are evaluated.
   */
  public CustomerImpl(EntityRealm realm, Document document) {
    super(realm, PMKernelEntityRealmType.CUSTOMER,
        new DocumentNamedDataSupport((AbstractEntityRealm) realm, document),
        "ContactNumber");
  }

  /**
   * Starts from an empty SimpleNamedDataSupport, so nothing is filled in yet; set ContactNumber,
   * through setId or setContactNumber, before relying on getId.
   */
  public CustomerImpl(EntityRealm realm) {
    super(realm, PMKernelEntityRealmType.CUSTOMER,
        new SimpleNamedDataSupport(), "ContactNumber");
  }

  /**
   * Obtains the data object by calling entity.getData(), so a null entity throws
   * NullPointerException. The new object is typed CUSTOMER whatever realm type the source entity
   * carried.
   */
  public CustomerImpl(EntityRealm realm, AbstractEntityImpl entity) {
    super(realm, PMKernelEntityRealmType.CUSTOMER, entity.getData(),
        "ContactNumber");
  }


  /**
   * Kundennummer Datentyp: String
   */
  @Override
  public String getContactNumber() {
    // getId returns exactly this value, so whatever stringValue yields for an unset ContactNumber
    // is also what the entity reports as its id.
    return data.stringValue("ContactNumber");
  }


  /**
   * Kundennummer Datentyp: String
   */
  @Override
  public void setContactNumber(String value) {
    // Writing here also changes the entity's id, because setId delegates to this method; for
    // example, setContactNumber("K-100") makes getId() return "K-100".
    data.setValue("ContactNumber", value);
  }


  @Override
  public boolean getNull_ContactNumber() {
    // Each getNull_/setNull_ pair uses the same literal key as its matching getter and setter; a
    // typo in any one of the four would make the pair query or clear a different field from the
    // one the getter reads.
    return data.getNull("ContactNumber");
  }


  @Override
  public void setNull_ContactNumber() {
    data.setNull("ContactNumber");
  }


  /**
   * Kunde 1 Datentyp: String
   */
  @Override
  public String getCustomer1() {
    // Customer1, Customer2 and Customer3 are three independent string keys; nothing in this class
    // combines them or copies one into another.
    return data.stringValue("Customer1");
  }


  /**
   * Kunde 1 Datentyp: String
   */
  @Override
  public void setCustomer1(String value) {
    data.setValue("Customer1", value);
  }


  @Override
  public boolean getNull_Customer1() {
    return data.getNull("Customer1");
  }


  @Override
  public void setNull_Customer1() {
    data.setNull("Customer1");
  }


  /**
   * Kunde 2 Datentyp: String
   */
  public String getCustomer2() {
    // getCustomer2 carries no @Override, unlike its setter, so the compiler would still accept it
    // as a plain public method if the matching interface method were renamed or removed.
    return data.stringValue("Customer2");
  }


  /**
   * Kunde 2 Datentyp: String
   */
  @Override
  public void setCustomer2(String value) {
    data.setValue("Customer2", value);
  }


  @Override
  public boolean getNull_Customer2() {
    return data.getNull("Customer2");
  }


  @Override
  public void setNull_Customer2() {
    data.setNull("Customer2");
  }


  /**
   * Kunde 3 Datentyp: String
   */
  @Override
  public String getCustomer3() {
    return data.stringValue("Customer3");
  }


  /**
   * Kunde 3 Datentyp: String
   */
  @Override
  public void setCustomer3(String value) {
    data.setValue("Customer3", value);
  }


  @Override
  public boolean getNull_Customer3() {
    return data.getNull("Customer3");
  }


  @Override
  public void setNull_Customer3() {
    data.setNull("Customer3");
  }


  /**
   * Kategorie Datentyp: String
   */
  @Override
  public String getCategory() {
    return data.stringValue("Category");
  }


  /**
   * Kategorie Datentyp: String
   */
  @Override
  public void setCategory(String value) {
    data.setValue("Category", value);
  }


  @Override
  public boolean getNull_Category() {
    return data.getNull("Category");
  }


  @Override
  public void setNull_Category() {
    data.setNull("Category");
  }


  /**
   * Referenz Datentyp: String
   */
  @Override
  public String getReference() {
    // Reference is stored as free text under its own key; this class does not resolve it to any
    // entity.
    return data.stringValue("Reference");
  }


  /**
   * Referenz Datentyp: String
   */
  @Override
  public void setReference(String value) {
    data.setValue("Reference", value);
  }


  @Override
  public boolean getNull_Reference() {
    return data.getNull("Reference");
  }


  @Override
  public void setNull_Reference() {
    data.setNull("Reference");
  }


  /**
   * Kontakttyp Datentyp: String
   */
  @Override
  public String getContactType() {
    return data.stringValue("ContactType");
  }


  /**
   * Kontakttyp Datentyp: String
   */
  @Override
  public void setContactType(String value) {
    data.setValue("ContactType", value);
  }


  @Override
  public boolean getNull_ContactType() {
    return data.getNull("ContactType");
  }


  @Override
  public void setNull_ContactType() {
    data.setNull("ContactType");
  }


  /**
   * Branche Datentyp: String
   */
  @Override
  public String getBranch() {
    return data.stringValue("Branch");
  }


  /**
   * Branche Datentyp: String
   */
  @Override
  public void setBranch(String value) {
    data.setValue("Branch", value);
  }


  @Override
  public boolean getNull_Branch() {
    return data.getNull("Branch");
  }


  @Override
  public void setNull_Branch() {
    data.setNull("Branch");
  }


  /**
   * Nicht mehr benutzen, da Adressen in eigener Tabelle stehen
   */
  @Override
  public String getAddress() {
    // The Address, PostalCode, City and Country fields are plain string keys in the same data
    // object; the Addresses collection further down uses a separate key, so writing one does not
    // touch the other anywhere in this class.
    return data.stringValue("Address");
  }


  /**
   * Nicht mehr benutzen, da Adressen in eigener Tabelle stehen
   */
  @Override
  public void setAddress(String value) {
    data.setValue("Address", value);
  }


  @Override
  public boolean getNull_Address() {
    return data.getNull("Address");
  }


  @Override
  public void setNull_Address() {
    data.setNull("Address");
  }


  /**
   * Nicht mehr benutzen, da Adressen in eigener Tabelle stehen
   */
  @Override
  public String getPostalCode() {
    return data.stringValue("PostalCode");
  }


  /**
   * Nicht mehr benutzen, da Adressen in eigener Tabelle stehen
   */
  @Override
  public void setPostalCode(String value) {
    data.setValue("PostalCode", value);
  }


  @Override
  public boolean getNull_PostalCode() {
    return data.getNull("PostalCode");
  }


  @Override
  public void setNull_PostalCode() {
    data.setNull("PostalCode");
  }


  /**
   * Nicht mehr benutzen, da Adressen in eigener Tabelle stehen
   */
  @Override
  public String getCity() {
    return data.stringValue("City");
  }


  /**
   * Nicht mehr benutzen, da Adressen in eigener Tabelle stehen
   */
  @Override
  public void setCity(String value) {
    data.setValue("City", value);
  }


  @Override
  public boolean getNull_City() {
    return data.getNull("City");
  }


  @Override
  public void setNull_City() {
    data.setNull("City");
  }


  /**
   * Nicht mehr benutzen, da Adressen in eigener Tabelle stehen
   */
  @Override
  public String getCountry() {
    return data.stringValue("Country");
  }


  /**
   * Nicht mehr benutzen, da Adressen in eigener Tabelle stehen
   */
  @Override
  public void setCountry(String value) {
    data.setValue("Country", value);
  }


  @Override
  public boolean getNull_Country() {
    return data.getNull("Country");
  }


  @Override
  public void setNull_Country() {
    data.setNull("Country");
  }


  /**
   * Sprache Datentyp: String
   */
  @Override
  public String getLanguage() {
    return data.stringValue("Language");
  }


  /**
   * Sprache Datentyp: String
   */
  @Override
  public void setLanguage(String value) {
    data.setValue("Language", value);
  }


  @Override
  public boolean getNull_Language() {
    return data.getNull("Language");
  }


  @Override
  public void setNull_Language() {
    data.setNull("Language");
  }


  /**
   * Telefonnummer Datentyp: String
   */
  @Override
  public String getPhoneNumber() {
    // Phone, fax, email and homepage values are passed to setValue as given, with no format check
    // here.
    return data.stringValue("PhoneNumber");
  }


  /**
   * Telefonnummer Datentyp: String
   */
  @Override
  public void setPhoneNumber(String value) {
    data.setValue("PhoneNumber", value);
  }


  @Override
  public boolean getNull_PhoneNumber() {
    return data.getNull("PhoneNumber");
  }


  @Override
  public void setNull_PhoneNumber() {
    data.setNull("PhoneNumber");
  }


  /**
   * Fax-Nummer Datentyp: String
   */
  @Override
  public String getFaxNumber() {
    return data.stringValue("FaxNumber");
  }


  /**
   * Fax-Nummer Datentyp: String
   */
  @Override
  public void setFaxNumber(String value) {
    data.setValue("FaxNumber", value);
  }


  @Override
  public boolean getNull_FaxNumber() {
    return data.getNull("FaxNumber");
  }


  @Override
  public void setNull_FaxNumber() {
    data.setNull("FaxNumber");
  }


  /**
   * email Datentyp: String
   */
  @Override
  public String getEmail() {
    return data.stringValue("Email");
  }


  /**
   * email Datentyp: String
   */
  @Override
  public void setEmail(String value) {
    data.setValue("Email", value);
  }


  @Override
  public boolean getNull_Email() {
    return data.getNull("Email");
  }


  @Override
  public void setNull_Email() {
    data.setNull("Email");
  }


  /**
   * Homepage Datentyp: String
   */
  @Override
  public String getWWW() {
    return data.stringValue("WWW");
  }


  /**
   * Homepage Datentyp: String
   */
  @Override
  public void setWWW(String value) {
    data.setValue("WWW", value);
  }


  @Override
  public boolean getNull_WWW() {
    return data.getNull("WWW");
  }


  @Override
  public void setNull_WWW() {
    data.setNull("WWW");
  }


  /**
   * Betreuer Datentyp: Entity
   */
  @Override
  public Entity getEmployee()
      throws DataNotFoundException {
    // Entity-typed getters declare the checked DataNotFoundException, so every caller of
    // getEmployee, getCurrency or getValueAddedTax must catch or declare it; the string and number
    // getters declare nothing.
    return data.entityValue("Employee");
  }


  /**
   * Betreuer Datentyp: Entity
   */
  @Override
  public void setEmployee(Entity value) {
    // The setter stores the Entity through the same setValue call used for strings and, unlike
    // getEmployee, declares no checked exception.
    data.setValue("Employee", value);
  }


  @Override
  public boolean getNull_Employee() {
    return data.getNull("Employee");
  }


  @Override
  public void setNull_Employee() {
    data.setNull("Employee");
  }


  /**
   * bekannte Mitarbeiter Datentyp: Collection
   */
  @Override
  public Collection getEmployees() {
    // Collection is used raw, so the compiler checks no element type; whatever setEmployees stores
    // comes back from this getter, and any casts are left to the caller.
    return data.collectionValue("Employees");
  }


  /**
   * bekannte Mitarbeiter Datentyp: Collection
   */
  @Override
  public void setEmployees(Collection value) {
    data.setValue("Employees", value);
  }


  @Override
  public boolean getNull_Employees() {
    return data.getNull("Employees");
  }


  @Override
  public void setNull_Employees() {
    data.setNull("Employees");
  }


  /**
   * Zahlungsbedingungen Datentyp: int
   */
  @Override
  public int getPaymentPeriod() {
    // An int cannot hold null, so a caller that must tell an unset PaymentPeriod from one holding
    // a number should check getNull_PaymentPeriod rather than rely on the returned int; the same
    // holds for the double and boolean fields below.
    return data.intValue("PaymentPeriod");
  }


  /**
   * Zahlungsbedingungen Datentyp: int
   */
  @Override
  public void setPaymentPeriod(int value) {
    // The int is passed to setValue unchanged; for example, setPaymentPeriod(30) stores 30 under
    // "PaymentPeriod", which getPaymentPeriod reads back through intValue.
    data.setValue("PaymentPeriod", value);
  }


  @Override
  public boolean getNull_PaymentPeriod() {
    return data.getNull("PaymentPeriod");
  }


  @Override
  public void setNull_PaymentPeriod() {
    data.setNull("PaymentPeriod");
  }


  /**
   * Währung Datentyp: Entity
   */
  public Entity getCurrency()
      throws DataNotFoundException {
    // Like getCustomer2, the Currency accessors here, and the Bank and MarketingActions accessors
    // below, are declared without @Override.
    return data.entityValue("Currency");
  }


  /**
   * Währung Datentyp: Entity
   */
  public void setCurrency(Entity value) {
    data.setValue("Currency", value);
  }


  public boolean getNull_Currency() {
    return data.getNull("Currency");
  }


  public void setNull_Currency() {
    data.setNull("Currency");
  }


  /**
   * Mehrwertsteuer Datentyp: Entity
   */
  @Override
  public Entity getValueAddedTax()
      throws DataNotFoundException {
    return data.entityValue("ValueAddedTax");
  }


  /**
   * Mehrwertsteuer Datentyp: Entity
   */
  @Override
  public void setValueAddedTax(Entity value) {
    data.setValue("ValueAddedTax", value);
  }


  @Override
  public boolean getNull_ValueAddedTax() {
    return data.getNull("ValueAddedTax");
  }


  @Override
  public void setNull_ValueAddedTax() {
    data.setNull("ValueAddedTax");
  }


  /**
   * Hundert-Einheit-Preis Datentyp: double
   */
  @Override
  public double getHourlyPrice() {
    // The double goes in and comes out with no rounding in this class; setHourlyPrice(95.5)
    // followed by getHourlyPrice() gives 95.5 unless the data object itself changes it.
    return data.doubleValue("HourlyPrice");
  }


  /**
   * Hundert-Einheit-Preis Datentyp: double
   */
  @Override
  public void setHourlyPrice(double value) {
    data.setValue("HourlyPrice", value);
  }


  @Override
  public boolean getNull_HourlyPrice() {
    return data.getNull("HourlyPrice");
  }


  @Override
  public void setNull_HourlyPrice() {
    data.setNull("HourlyPrice");
  }


  /**
   * Grundrabatt in % Datentyp: double
   */
  @Override
  public double getTradeDiscount() {
    // TradeDiscount is likewise stored as given. This class does not scale it, so 5.0 stays 5.0,
    // and any percent arithmetic belongs to the caller.
    return data.doubleValue("TradeDiscount");
  }


  /**
   * Grundrabatt in % Datentyp: double
   */
  @Override
  public void setTradeDiscount(double value) {
    data.setValue("TradeDiscount", value);
  }


  @Override
  public boolean getNull_TradeDiscount() {
    return data.getNull("TradeDiscount");
  }


  @Override
  public void setNull_TradeDiscount() {
    data.setNull("TradeDiscount");
  }


  /**
   * Bank Datentyp: Collection
   */
  public Collection getBank() {
    // Bank is a raw collection field like Employees, read through collectionValue under its own
    // key.
    return data.collectionValue("Bank");
  }


  /**
   * Bank Datentyp: Collection
   */
  public void setBank(Collection value) {
    data.setValue("Bank", value);
  }


  public boolean getNull_Bank() {
    return data.getNull("Bank");
  }


  public void setNull_Bank() {
    data.setNull("Bank");
  }


  /**
   * spezielle Konditionen Datentyp: String
   */
  @Override
  public String getSpecial() {
    return data.stringValue("Special");
  }


  /**
   * spezielle Konditionen Datentyp: String
   */
  @Override
  public void setSpecial(String value) {
    data.setValue("Special", value);
  }


  @Override
  public boolean getNull_Special() {
    return data.getNull("Special");
  }


  @Override
  public void setNull_Special() {
    data.setNull("Special");
  }


  /**
   * Präferenzen Datentyp: String
   */
  @Override
  public String getProduct() {
    return data.stringValue("Product");
  }


  /**
   * Präferenzen Datentyp: String
   */
  @Override
  public void setProduct(String value) {
    data.setValue("Product", value);
  }


  @Override
  public boolean getNull_Product() {
    return data.getNull("Product");
  }


  @Override
  public void setNull_Product() {
    data.setNull("Product");
  }


  /**
   * eigene Lieferantennummer Datentyp: String
   */
  @Override
  public String getOwnSupplierNumber() {
    return data.stringValue("OwnSupplierNumber");
  }


  /**
   * eigene Lieferantennummer Datentyp: String
   */
  @Override
  public void setOwnSupplierNumber(String value) {
    data.setValue("OwnSupplierNumber", value);
  }


  @Override
  public boolean getNull_OwnSupplierNumber() {
    return data.getNull("OwnSupplierNumber");
  }


  @Override
  public void setNull_OwnSupplierNumber() {
    data.setNull("OwnSupplierNumber");
  }


  /**
   * abweichende Kundennummer Datentyp: String
   */
  @Override
  public String getCustomerNumber() {
    // CustomerNumber is a separate key from ContactNumber; only ContactNumber backs getId and
    // setId, so changing this field never changes the entity's id.
    return data.stringValue("CustomerNumber");
  }


  /**
   * abweichende Kundennummer Datentyp: String
   */
  @Override
  public void setCustomerNumber(String value) {
    data.setValue("CustomerNumber", value);
  }


  @Override
  public boolean getNull_CustomerNumber() {
    return data.getNull("CustomerNumber");
  }


  @Override
  public void setNull_CustomerNumber() {
    data.setNull("CustomerNumber");
  }


  /**
   * gesperrt Datentyp: boolean
   */
  @Override
  public boolean getBlocked() {
    // Blocked and ReasonForBlocking are separate keys, and nothing here keeps them in step:
    // setting Blocked to false leaves any stored reason text in place until
    // setNull_ReasonForBlocking or setReasonForBlocking is called.
    return data.booleanValue("Blocked");
  }


  /**
   * gesperrt Datentyp: boolean
   */
  @Override
  public void setBlocked(boolean value) {
    data.setValue("Blocked", value);
  }


  @Override
  public boolean getNull_Blocked() {
    return data.getNull("Blocked");
  }


  @Override
  public void setNull_Blocked() {
    data.setNull("Blocked");
  }


  /**
   * Gesperrt weil Datentyp: String
   */
  @Override
  public String getReasonForBlocking() {
    return data.stringValue("ReasonForBlocking");
  }


  /**
   * Gesperrt weil Datentyp: String
   */
  @Override
  public void setReasonForBlocking(String value) {
    data.setValue("ReasonForBlocking", value);
  }


  @Override
  public boolean getNull_ReasonForBlocking() {
    return data.getNull("ReasonForBlocking");
  }


  @Override
  public void setNull_ReasonForBlocking() {
    data.setNull("ReasonForBlocking");
  }


  /**
   * Privat Datentyp: boolean
   */
  @Override
  public boolean getPrivate() {
    // Private is a primitive boolean like Blocked, so getNull_Private is the way to learn whether
    // it was ever set.
    return data.booleanValue("Private");
  }


  /**
   * Privat Datentyp: boolean
   */
  @Override
  public void setPrivate(boolean value) {
    data.setValue("Private", value);
  }


  @Override
  public boolean getNull_Private() {
    return data.getNull("Private");
  }


  @Override
  public void setNull_Private() {
    data.setNull("Private");
  }


  /**
   * Adressen Datentyp: Collection
   */
  @Override
  public Collection getAddresses() {
    return data.collectionValue("Addresses");
  }


  /**
   * Adressen Datentyp: Collection
   */
  @Override
  public void setAddresses(Collection value) {
    data.setValue("Addresses", value);
  }


  @Override
  public boolean getNull_Addresses() {
    return data.getNull("Addresses");
  }


  @Override
  public void setNull_Addresses() {
    data.setNull("Addresses");
  }


  /**
   * Ansprechpartner Datentyp: Collection
   */
  @Override
  public Collection getContacts() {
    // Contacts is stored under its own key, independent of Employees and Addresses; adding to one
    // collection in this class never touches the others.
    return data.collectionValue("Contacts");
  }


  /**
   * Ansprechpartner Datentyp: Collection
   */
  @Override
  public void setContacts(Collection value) {
    data.setValue("Contacts", value);
  }


  @Override
  public boolean getNull_Contacts() {
    return data.getNull("Contacts");
  }


  @Override
  public void setNull_Contacts() {
    data.setNull("Contacts");
  }


  /**
   * Marketing Aktionen Datentyp: Collection
   */
  public Collection getMarketingActions() {
    // MarketingActions follows the same raw-collection pattern, with elements unchecked by the
    // compiler.
    return data.collectionValue("MarketingActions");
  }


  /**
   * Marketing Aktionen Datentyp: Collection
   */
  public void setMarketingActions(Collection value) {
    data.setValue("MarketingActions", value);
  }


  public boolean getNull_MarketingActions() {
    return data.getNull("MarketingActions");
  }


  public void setNull_MarketingActions() {
    data.setNull("MarketingActions");
  }


  /**
   * Notizen Datentyp: String
   */
  @Override
  public String getNote() {
    // Note is free text with no length or content check in this class.
    return data.stringValue("Note");
  }


  /**
   * Notizen Datentyp: String
   */
  @Override
  public void setNote(String value) {
    data.setValue("Note", value);
  }


  @Override
  public boolean getNull_Note() {
    return data.getNull("Note");
  }


  @Override
  public void setNull_Note() {
    data.setNull("Note");
  }

  @Override
  public String getId() {
    // The id is not a field of its own; it is read from ContactNumber, so getId and
    // getContactNumber agree, and setNull_ContactNumber affects the id as well.
    return getContactNumber();
  }

  @Override
  public void setId(final String value) {
    // Delegates to setContactNumber. A subclass that overrides only one of these two methods would
    // let the id and ContactNumber drift apart.
    setContactNumber(value);
  }


}
