/*
 * Splits one employee record into time-stamped contract values: cost center, SAP effort type,
 * internal cost rate, branch and capacity. It files each value under the date from which it
 * applies. The constructor fills a date-sorted map once, and the getters look values up by date
 * through find. setValues copies the values in force at a start date onto an EmployeeContract.
 * latestEnd tracks the latest of the record's end dates. Value types are told apart only by their
 * exact runtime class, so each kind has its own wrapper class.
 */
package de.norvovex.modules.aareonSapCo2.employee;

import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.EmployeeContract;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ContractHelperImpl implements ContractHelper {


  private EmployeeRecord employeeRecord;

  private CostCenter costCenter;

  /**
   * Maps start date to a HashSet of value wrappers; TreeMap keeps keys ascending, which find
   * relies on to stop early.
   */
  private SortedMap values = new TreeMap();

  private Date latestEnd;


  public ContractHelperImpl( EmployeeRecord employeeRecord, CostCenter costCenter ) {
    this.employeeRecord = employeeRecord;
    this.costCenter = costCenter;
    calculateDates();
  }


  /**
   * Returns the map's live key view, ascending, not a copy.
   */
  public Set getStartDates() {
    return values.keySet();
  }


  /**
   * Null start dates add no value. For the end dates, a null is only tolerated while latestEnd is
   * still null, because otherwise after() is called on it.
   */
  private void calculateDates() {

    Date from = null;

    from = employeeRecord.getCostCenterFrom();
    if ( from != null ) {
      addValue( from, new CostCenterValue( costCenter ) );
    }

    from = employeeRecord.getSapEffortTypeFrom();
    if ( from != null ) {
      addValue( from, new SapEffortTypeValue( employeeRecord.getSapEffortType() ) );
    }

    from = employeeRecord.getInternalCostRateFrom();
    if ( from != null ) {
      addValue( from, new InternalCostRateValue( new Double( employeeRecord.getInternalCostRate() ) ) );
    }

    from = employeeRecord.getBranchFrom();
    if ( from != null ) {
      addValue( from, new BranchValue( employeeRecord.getBranch() ) );
    }

    from = employeeRecord.getCapacityFrom();
    if ( from != null ) {
      addValue( from, new CapacityValue( new Double( employeeRecord.getMaxProjectCapacity() ),
          new Double( employeeRecord.getPresenceCapacity() ) ) );
    }

    if ( this.latestEnd == null
        || employeeRecord.getCostCenterUntil().after( this.latestEnd ) ) {
      this.latestEnd = employeeRecord.getCostCenterUntil();
    }

    if ( this.latestEnd == null
        || employeeRecord.getSapEffortTypeUntil().after( this.latestEnd ) ) {
      this.latestEnd = employeeRecord.getSapEffortTypeUntil();
    }

    if ( this.latestEnd == null
        || employeeRecord.getInternalCostRateUntil().after( this.latestEnd ) ) {
      this.latestEnd = employeeRecord.getInternalCostRateUntil();
    }

    if ( this.latestEnd == null
        || employeeRecord.getBranchUntil().after( this.latestEnd ) ) {
      this.latestEnd = employeeRecord.getBranchUntil();
    }

    if ( this.latestEnd == null
        || employeeRecord.getCapacityUntil().after( this.latestEnd ) ) {
      this.latestEnd = employeeRecord.getCapacityUntil();
    }
  }


  /**
   * Walks start dates in ascending order up to and including date and returns the first wrapper
   * whose exact class equals clazz. So the earliest matching value on or before date wins. Returns
   * null if none exists, or if every start date lies after date.
   */
  private Object find( Date date, Class clazz ) {
    for ( Iterator iter = values.keySet().iterator(); iter.hasNext(); ) {
      Date key = (Date) iter.next();
      // keys are sorted, so all following dates are after the given date too
      if ( key.after( date ) )
        break;
      Set set = (Set) values.get( key );
      for ( Iterator iter2 = set.iterator(); iter2.hasNext(); ) {
        Object obj = iter2.next();
        if ( obj.getClass().equals( clazz ) )
          return obj;
      }
    }
    return null;
  }


  /**
   * Lazily loaded class handles, cached statically and shared by all instances; the getters fill
   * them on first use.
   */
  static Class costCenterValueClass;
  static Class sapEffortTypeValueClass;
  static Class internalCostRateValueClass;
  static Class branchValueClass;
  static Class capacityValueClass;


  public CostCenter getCostCenter( Date date ) {
    Object obj = find( date, costCenterValueClass
        == null ? ( costCenterValueClass = loadClass( "de.norvovex.modules.aareonSapCo2.employee.ContractHelperImpl$CostCenterValue" ) )
              : costCenterValueClass );
    if ( obj != null )
      return ( (CostCenterValue) obj ).getValue();
    return null;
  }


  public String getSapEffortType( Date date ) {
    Object obj = find( date, sapEffortTypeValueClass
        == null ? ( sapEffortTypeValueClass = loadClass( "de.norvovex.modules.aareonSapCo2.employee.ContractHelperImpl$SapEffortTypeValue" ) ) : sapEffortTypeValueClass );
    if ( obj != null )
      return ( (SapEffortTypeValue) obj ).getValue();
    return null;
  }


  public Double getInternalCostRate( Date date ) {

    Object obj = find( date, internalCostRateValueClass
        == null ? ( internalCostRateValueClass = loadClass( "de.norvovex.modules.aareonSapCo2.employee.ContractHelperImpl$InternalCostRateValue" ) )
           : internalCostRateValueClass );
    if ( obj != null )
      return ( (InternalCostRateValue) obj ).getValue();
    return null;
  }


  public String getBranch( Date date ) {
    Object obj = find( date, branchValueClass
        == null ? ( branchValueClass = loadClass( "de.norvovex.modules.aareonSapCo2.employee.ContractHelperImpl$BranchValue" ) ) : branchValueClass );
    if ( obj != null )
      return ( (BranchValue) obj ).getValue();
    return null;
  }


  /**
   * Shares capacityValueClass with getPresenceCapacity, since one CapacityValue carries both
   * capacities.
   */
  public Double getMaxProjectCapacity( Date date ) {
    Object obj = find( date, capacityValueClass
        == null ? ( capacityValueClass = loadClass( "de.norvovex.modules.aareonSapCo2.employee.ContractHelperImpl$CapacityValue" ) ) : capacityValueClass );
    if ( obj != null )
      return ( (CapacityValue) obj ).getMaxProjectCapacity();
    return null;
  }


  public Double getPresenceCapacity( Date date ) {
    Object obj = find( date, capacityValueClass
        == null ? ( capacityValueClass = loadClass( "de.norvovex.modules.aareonSapCo2.employee.ContractHelperImpl$CapacityValue" ) ) : capacityValueClass );
    if ( obj != null )
      return ( (CapacityValue) obj ).getPresenceCapacity();
    return null;
  }


  /**
   * Dates before the cost center's valid begin date are moved up to it. For example, a branch
   * starting before the cost center became valid is filed under the cost center's begin date.
   * Values with the same resulting date share one set.
   */
  private void addValue( Date date, Object value ) {

    // set the start date to the date where the cost center has become valid
    // if the imported date is before that date
    Date costCenterValidDate = costCenter.getValidBeginDate();
    // Reads costCenter on every call, so the cost center must be non-null whenever the record has
    // any start date.
    if ( costCenterValidDate != null && costCenterValidDate.after( date ) )
        date = costCenterValidDate;

    Set set = (Set) values.get( date );
    if ( set == null ) {
      set = new HashSet();
      values.put( date, set );
    }
    set.add( value );
  }


  /**
   * Without force, only values found for startDate overwrite the contract. With force, missing
   * values are written as null, or as 0 for the numeric fields.
   */
  public void setValues( EmployeeContract newContract, Date startDate, boolean force ) {

    CostCenter costCenter = getCostCenter( startDate );
    if ( force || costCenter != null )
      newContract.setCostCenter( costCenter );

    String sapEffortType = getSapEffortType( startDate );
    if ( force || sapEffortType != null )
      newContract.setSapEffortType( sapEffortType );

    Double internalCostRate = getInternalCostRate( startDate );
    if ( force || internalCostRate != null ) {
      if ( internalCostRate == null )
        newContract.setSalary( 0d );
      else
        newContract.setSalary( internalCostRate );
    }

    String branch = getBranch( startDate );
    if ( force || branch != null )
      newContract.setSection( branch );

    Double maxProjectCapacity = getMaxProjectCapacity( startDate );
    // Has no braces; the following if/else is its whole body.
    if ( force || maxProjectCapacity != null )

      if ( maxProjectCapacity == null )
        newContract.setMaxCapability( 0d );
      else
        newContract.setMaxCapability( maxProjectCapacity );

    Double presenceCapacity = getPresenceCapacity( startDate );
    if ( force || presenceCapacity != null ) {
      if ( presenceCapacity == null )
        newContract.setWorkTime( 0d );
      else
        newContract.setWorkTime( presenceCapacity );
    }
  }


  public Date getLatestEnd() {
    return latestEnd;
  }


  public void setLatestEnd( Date latestEnd ) {
    this.latestEnd = latestEnd;
  }


  /**
   * Turns the checked ClassNotFoundException into an Error, so the getters need no throws clause.
   */
  static Class loadClass( String className ) {
    try {
      return Class.forName( className );
    }
    catch ( ClassNotFoundException ex ) {

      throw new NoClassDefFoundError( ex.getMessage() );
    }
  }


  /**
   * Holds both capacities, because the record gives them one shared start date.
   */
  private class CapacityValue {

    private Double maxProjectCapacity;
    private Double presenceCapacity;

    public CapacityValue( Double maxProjectCapacity, Double presenceCapacity ) {
      this.maxProjectCapacity = maxProjectCapacity;
      this.presenceCapacity = presenceCapacity;
    }

    public Double getMaxProjectCapacity() {
      return this.maxProjectCapacity;
    }

    public Double getPresenceCapacity() {
      return this.presenceCapacity;
    }

    public String toString() {
      return "CapacityValue " + maxProjectCapacity + "/" + presenceCapacity;
    }
  }


  /**
   * Separate subclasses exist because find compares exact classes, so BranchValue and
   * SapEffortTypeValue stay distinct even though both extend StringHelper.
   */
  private class InternalCostRateValue extends DoubleHelper {

    public InternalCostRateValue( Double value ) {
      super( value );
    }
  }


  private class BranchValue extends StringHelper {

    public BranchValue( String value ) {
      super( value );
    }
  }


  private class SapEffortTypeValue extends StringHelper {

    public SapEffortTypeValue( String value ) {
      super( value );
    }
  }


  private class CostCenterValue {

    private CostCenter value;

    public CostCenterValue( CostCenter value ) {
      this.value = value;
    }

    public CostCenter getValue() {
      return this.value;
    }

    public String toString() {
      // Keeps only the text after '$', turning "ContractHelperImpl$CostCenterValue" into
      // "CostCenterValue".
      return getClass().getName().substring( getClass().getName().indexOf( "$" ) + 1 ) + " " + this.value;
    }
  }


  private class DoubleHelper {

    private Double value;

    public DoubleHelper( Double value ) {
      this.value = value;
    }

    public Double getValue() {
      return this.value;
    }

    public String toString() {
      // Prints the concrete subclass's short name, for example "InternalCostRateValue", followed
      // by the value.
      return getClass().getName().substring( getClass().getName().indexOf( "$" ) + 1 ) + " " + this.value;
    }
  }


  private class StringHelper {

    private String value;

    public StringHelper( String value ) {
      this.value = value;
    }

    public String getValue() {
      return this.value;
    }

    public String toString() {
      return getClass().getName().substring( getClass().getName().indexOf( "$" ) + 1 ) + " " + this.value;
    }
  }
}
