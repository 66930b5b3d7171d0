/*
 * Holds one direct-cost booking: description, date, rate, amount, total amount, note, a cash-up
 * flag and an id in plain fields. It also refers to six related entities: employee, project, job,
 * currency, cost and value-added tax. Each is fetched lazily through its own abstract loader on
 * first access. Caption, hashing and equality follow the EntityAddress pattern of the other entity
 * data classes.
 */
package de.norvovex.pmkernel.data;

import de.norvovex.pmkernel.Cost;
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.DirectCost;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ValueAddedTax;

import java.util.Date;

public abstract class DirectCostData
  implements DirectCost {

  private String         directCost;
  private String         description;
  private Employee       employee;
  private Project        project;
  private Job            job;
  private Date           date;
  private Currency       currency;
  /**
   * rate, amount and amountTotal are stored independently; nothing in this class derives
   * amountTotal from amount, rate or the tax, so callers must keep them consistent.
   */
  private double         rate;
  private Cost           cost;
  private double         amount;
  private ValueAddedTax  valueAddedTax;
  private double         amountTotal;
  private String         note;
  /**
   * A primitive flag, so it reads false until set.
   */
  private boolean        cashUp;
  private String         id;

  public String getDirectCost() {
    return directCost;
  }

  public void setDirectCost( String directCost ) {
    this.directCost = directCost;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription( String description ) {
    this.description = description;
  }

  /**
   * Every lazy getter in this class follows one pattern: while its field is null it calls its
   * loader. The fields are private, so a loader can only store its result through the matching
   * setter. If a loader leaves the field null, the load repeats on every call.
   */
  public Employee getEmployee() {
    if( employee == null ) {
      loadEmployee();
    }
    return employee;
  }

  public void setEmployee( Employee employee ) {
    this.employee = employee;
  }

  protected abstract void loadEmployee();

  public Project getProject() {
    if( project == null ) {
      loadProject();
    }
    return project;
  }

  public void setProject( Project project ) {
    this.project = project;
  }

  protected abstract void loadProject();

  public Job getJob() {
    if( job == null ) {
      loadJob();
    }
    return job;
  }

  public void setJob( Job job ) {
    this.job = job;
  }

  protected abstract void loadJob();

  public Date getDate() {
    return date;
  }

  public void setDate( Date date ) {
    this.date = date;
  }

  /**
   * As with the other references, a currency set to null through setCurrency is fetched again on
   * the next call.
   */
  public Currency getCurrency() {
    if( currency == null ) {
      loadCurrency();
    }
    return currency;
  }

  public void setCurrency( Currency currency ) {
    this.currency = currency;
  }

  protected abstract void loadCurrency();

  public double getRate() {
    return rate;
  }

  public void setRate( double rate ) {
    this.rate = rate;
  }

  public Cost getCost() {
    if( cost == null ) {
      loadCost();
    }
    return cost;
  }

  public void setCost( Cost cost ) {
    this.cost = cost;
  }

  protected abstract void loadCost();

  public double getAmount() {
    return amount;
  }

  public void setAmount( double amount ) {
    this.amount = amount;
  }

  public ValueAddedTax getValueAddedTax() {
    if( valueAddedTax == null ) {
      loadValueAddedTax();
    }
    return valueAddedTax;
  }

  public void setValueAddedTax( ValueAddedTax valueAddedTax ) {
    this.valueAddedTax = valueAddedTax;
  }

  protected abstract void loadValueAddedTax();

  public double getAmountTotal() {
    return amountTotal;
  }

  public void setAmountTotal( double amountTotal ) {
    this.amountTotal = amountTotal;
  }

  public String getNote() {
    return note;
  }

  public void setNote( String note ) {
    this.note = note;
  }

  public boolean getCashUp() {
    return cashUp;
  }

  public void setCashUp( boolean cashUp ) {
    this.cashUp = cashUp;
  }

  public EntityType getEntityType() {
    return EntityType.DIRECT_COST;
  }

  public String getId() {
    return id;
  }

  public void setId( String id ) {
    this.id = id;
  }

  /**
   * Only the type and the id appear in the caption; amounts and description are not part of it.
   */
  public String getCaption( boolean includeType ) {
    return new StringBuffer()
      .append( includeType ? getEntityType().toString() : "" )
      .append( " " )
      .append( getId() )
      .toString();
  }

  
  public int hashCode() {
    return new EntityAddress( this ).hashCode();
  }
  
  
  /**
   * Casts the argument to Entity, so an argument that is not an Entity throws ClassCastException.
   */
  public boolean equals( Object obj ) {
    return new EntityAddress( this ).equals( new EntityAddress( (Entity) obj ) );
  }
  
  public String toString() {
    return getCaption( true );
  }
}
