/*
 * Declares a customer entity. It links to a responsible Employee and a list of employees, a
 * Currency and a ValueAddedTax, and raw entity lists for banks, addresses, contacts and marketing
 * actions. Many String contact and classification fields have setters. Unlike most entities here
 * it has no setId, and findProjects is its only query.
 */
package de.norvovex.pmkernel;

public interface Customer extends Entity {

	public Employee getEmployee();

	public void setEmployee(Employee employee);

	/**
	 * With the raw EntityList type, get returns Object and getEntity returns Entity, so the
	 * element must still be cast to its concrete type.
	 */
	public EntityList getEmployees();

	public void setEmployees(EntityList employees);

	public Currency getCurrency();

	public void setCurrency(Currency currency);

	public ValueAddedTax getValueAddedTax();

	public void setValueAddedTax(ValueAddedTax valueAddedTax);

	public EntityList getBank();

	public void setBank(EntityList bank);

	public EntityList getAddresses();

	public void setAddresses(EntityList addresses);

	public EntityList getContacts();

	public void setContacts(EntityList contacts);

	public EntityList getMarketingActions();

	public void setMarketingActions(EntityList marketingActions);

	public String getContactNumber();

	public void setContactNumber(String value);

	public String getCustomer1();

	public void setCustomer1(String value);

	public String getCustomer2();

	public void setCustomer2(String value);

	public String getCustomer3();

	public void setCustomer3(String value);

	public String getCategory();

	public void setCategory(String value);

	public String getReference();

	public void setReference(String value);

	public String getContactType();

	public void setContactType(String value);

	public String getBranch();

	public void setBranch(String value);

	public String getAddress();

	public void setAddress(String value);

	public String getPostalCode();

	public void setPostalCode(String value);

	public String getCity();

	public void setCity(String value);

	public String getCountry();

	public void setCountry(String value);

	public String getLanguage();

	public void setLanguage(String value);

	public String getPhoneNumber();

	public void setPhoneNumber(String value);

	public String getFaxNumber();

	public void setFaxNumber(String value);

	public String getEmail();

	public void setEmail(String value);

	public String getWWW();

	public void setWWW(String value);

	/**
	 * The payment period is an int and the hourly price a double, and the interface fixes no unit
	 * for either.
	 */
	public int getPaymentPeriod();

	public void setPaymentPeriod(int value);

	public double getHourlyPrice();

	public void setHourlyPrice(double value);

	public String getSpecial();

	public void setSpecial(String value);

	public String getProduct();

	public void setProduct(String value);

	public String getOwnSupplierNumber();

	public void setOwnSupplierNumber(String value);

	public String getCustomerNumber();

	public void setCustomerNumber(String value);

	/**
	 * The blocked flag and its reason have separate setters.
	 */
	public boolean getBlocked();

	public void setBlocked(boolean value);

	public String getReasonForBlocking();

	public void setReasonForBlocking(String value);

	public boolean getIsPrivate();

	public void setIsPrivate(boolean value);

	public String getNote();

	public void setNote(String note);

	/**
	 * Unlike the raw lists above, the result is typed EntityList<Project>, so elements come back
	 * as Project without a cast.
	 */
	public EntityList<Project> findProjects(boolean includeSubProjects);

}
