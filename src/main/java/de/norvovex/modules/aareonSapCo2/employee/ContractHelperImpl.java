/*
 * Builds a date-indexed view of one employee record's contract attributes: cost center, SAP effort
 * type, internal cost rate, branch and capacities. The constructor immediately files each
 * attribute that has a start date into a sorted map from start date to a set of typed value
 * wrappers. It also records the latest of the five end dates. Queries look up the wrapper of the
 * requested type whose start date is not after the given date. setValues copies those answers onto
 * an EmployeeContract. getStartDates exposes the ascending start dates so a caller can step
 * through the points where values begin.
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
    
    public ContractHelperImpl( EmployeeRecord employeeRecord, CostCenter costCenter ) {
        this.employeeRecord = employeeRecord;
        this.costCenter = costCenter;
        // Field initializers such as values run before this constructor body, so the map already
        // exists when calculateDates fills it.
        calculateDates();
    }

    
    /**
     * Keys are start dates in ascending order; each key maps to a HashSet of wrapper objects whose
     * exact class identifies the attribute.
     */
    private SortedMap values = new TreeMap();
    private Date latestEnd;


    public Set getStartDates() {
        // Returns the map's live key set, ordered from earliest to latest start date.
        return values.keySet();
    }


    private void calculateDates() {
        
        Date date = null;
        
        // Each attribute is added at most once, and only if its start date is present, so the map
        // holds at most one wrapper of each type.
        date = employeeRecord.getCostCenterFrom();
        if ( date != null ) addValue( date, new CostCenterValue( costCenter ) );

        date = employeeRecord.getSapEffortTypeFrom();
        if ( date != null ) addValue( date, new SapEffortTypeValue( employeeRecord.getSapEffortType() ) );

        date = employeeRecord.getInternalCostRateFrom();
        if ( date != null ) addValue( date, new InternalCostRateValue( new Double( employeeRecord.getInternalCostRate() ) ) );
        
        date = employeeRecord.getBranchFrom();
        if ( date != null ) addValue( date, new BranchValue( employeeRecord.getBranch() ) );
        
        date = employeeRecord.getCapacityFrom();
        if ( date != null ) addValue( date, new CapacityValue( new Double( employeeRecord.getMaxProjectCapacity() ),
            new Double( employeeRecord.getPresenceCapacity() ) ) );

        // The null check lets the first end date seed latestEnd; each later one replaces it only
        // if strictly after, leaving the maximum of the five.
        if ( (latestEnd == null) || employeeRecord.getCostCenterUntil().after( latestEnd ) ) {
            latestEnd = employeeRecord.getCostCenterUntil();
        }
        if ( (latestEnd == null) || employeeRecord.getSapEffortTypeUntil().after( latestEnd ) ) {
            latestEnd = employeeRecord.getSapEffortTypeUntil();
        }
        if ( (latestEnd == null) || employeeRecord.getInternalCostRateUntil().after( latestEnd ) ) {
            latestEnd = employeeRecord.getInternalCostRateUntil();
        }
        if ( (latestEnd == null) || employeeRecord.getBranchUntil().after( latestEnd ) ) {
            latestEnd = employeeRecord.getBranchUntil();
        }
        if ( (latestEnd == null) || employeeRecord.getCapacityUntil().after( latestEnd ) ) {
            latestEnd = employeeRecord.getCapacityUntil();
        }
        
    }


    /**
     * Walks start dates in ascending order and stops at the first one after the given date. It
     * returns the first wrapper whose exact class matches. Since each type occurs at most once, a
     * value starting on day 5 is found for day 5 or later, and null is returned for day 4.
     */
    private Object find( Date date, Class type ) {
        Iterator i = values.keySet().iterator();
        while ( i.hasNext() ) {
            Date currentDate = (Date)i.next();
            if ( currentDate.after( date ) ) break;
            Set valuesOfDate = (Set)values.get( currentDate );
            Iterator v = valuesOfDate.iterator();
            while ( v.hasNext() ) {
                Object value = v.next();
                // Exact class equality is needed because SapEffortTypeValue and BranchValue share
                // StringHelper; an instanceof check would not tell them apart.
                if ( value.getClass().equals( type ) ) return value;
            }
        }
        return null;
    }


    public CostCenter getCostCenter( Date date ) {
        Object value = find( date, CostCenterValue.class );
        if ( value != null ) {
            return ((CostCenterValue)value).getValue();
        }
        return null;
    }

    
    public String getSapEffortType( Date date ) {
        Object value = find( date, SapEffortTypeValue.class );
        if ( value != null ) {
            return ((SapEffortTypeValue)value).getValue();
        }
        return null;
    }

    
    public Double getInternalCostRate( Date date ) {
        Object value = find( date, InternalCostRateValue.class );
        if ( value != null ) {
            return ((InternalCostRateValue)value).getValue();
        }
        return null;
    }

    
    public String getBranch( Date date ) {
        Object value = find( date, BranchValue.class );
        if ( value != null ) {
            return ((BranchValue)value).getValue();
        }
        return null;
    }

    
    public Double getMaxProjectCapacity( Date date ) {
        Object value = find( date, CapacityValue.class );
        if ( value != null ) {
            return ((CapacityValue)value).getMaxProjectCapacity();
        }
        return null;
    }

    
    public Double getPresenceCapacity( Date date ) {
        Object value = find( date, CapacityValue.class );
        if ( value != null ) {
            return ((CapacityValue)value).getPresenceCapacity();
        }
        return null;
    }

    
    private void addValue( Date date, Object value ) {
        // A start date earlier than the cost center's valid begin is moved up to that begin.
        // Values landing on the same date then share one set.
        Date validBegin = costCenter.getValidBeginDate();
        if ( (validBegin != null) && validBegin.after( date ) ) {
            date = validBegin;
        }
        Set valuesOfDate = (Set)values.get( date );
        if ( valuesOfDate == null ) {
            valuesOfDate = new HashSet();
            values.put( date, valuesOfDate );
        }
        valuesOfDate.add( value );
    }

    
    private class StringHelper {
        
        private String value;
        
        public StringHelper( String value ) {
            this.value = value;
        } 
        
        public String getValue() {
            return value;
        }
        
        public String toString() {
            // Strips everything up to the '$' of the inner class name, so a SapEffortTypeValue
            // prints as "SapEffortTypeValue" followed by its value.
            return getClass().getName().substring( getClass().getName().indexOf( "$" ) + 1 ) +
                " " + value;
        }
        
    }

    
    private class DoubleHelper {
        
        private Double value;
        
        public DoubleHelper( Double value ) {
            this.value = value;
        } 
        
        public Double getValue() {
            return value;
        }
        
        public String toString() {
            return getClass().getName().substring( getClass().getName().indexOf( "$" ) + 1 ) +
                " " + value;
        }
        
    }

    
    private class CostCenterValue {
        
        private CostCenter value;
        
        public CostCenterValue( CostCenter value ) {
            this.value = value;
        } 
        
        public CostCenter getValue() {
            return value;
        }
        
        public String toString() {
            return getClass().getName().substring( getClass().getName().indexOf( "$" ) + 1 ) +
                " " + value;
        }
        
    }


    private class SapEffortTypeValue extends StringHelper {
        
        public SapEffortTypeValue( String value ) {
            super( value );
        }

    }

    
    private class BranchValue extends StringHelper {
        
        public BranchValue( String value ) {
            super( value );
        }
        
    }

    
    /**
     * The distinct subclass exists only so find can select it by class.
     */
    private class InternalCostRateValue extends DoubleHelper {
     
        public InternalCostRateValue( Double value ) {
            super( value );
        }
        
    }

    
    /**
     * Holds both capacities in one wrapper because they share a single start date; both getters
     * look up this same type.
     */
    private class CapacityValue {
        
        private Double maxProjectCapacity;
        private Double presenceCapacity;
        
        public CapacityValue( Double maxProjectCapacity, Double presenceCapacity ) {
            this.maxProjectCapacity = maxProjectCapacity;
            this.presenceCapacity = presenceCapacity;
        }
        
        public Double getMaxProjectCapacity() {
            return maxProjectCapacity;
        }
        
        public Double getPresenceCapacity() {
            return presenceCapacity;
        }
        
        public String toString() {
            return "CapacityValue " + maxProjectCapacity + "/" + presenceCapacity;
        }
        
    }


    /**
     * Sets all values of this helper to the given contract, if values for the given date are
     * available. However, if <code>force</code> is true, the values from this helper object
     * will be used even if here are no ones available.
     * @param contract
     * @param startDate
     * @param force
     */
    public void setValues( EmployeeContract contract, Date startDate, boolean force ) {
        
        // Without force, only attributes found for startDate overwrite the contract. With force,
        // absent attributes are written too: null for the text and cost center fields, and 0.0 for
        // salary, max capability and work time.
        CostCenter costCenter = getCostCenter( startDate );
        if ( force || (costCenter != null) ) contract.setCostCenter( costCenter );
        
        String sapEffortType = getSapEffortType( startDate );
        if ( force || (sapEffortType != null) ) contract.setSapEffortType( sapEffortType ); 
        
        Double internalCostRate = getInternalCostRate( startDate );
        if ( force || (internalCostRate != null) ) {
            if ( internalCostRate == null ) {
                contract.setSalary( 0.0 );
            } else {
                contract.setSalary( internalCostRate.doubleValue() );
            }
        }
        
        String branch = getBranch( startDate );
        if ( force || (branch != null) ) contract.setSection( branch );
        
        Double maxProjectCapacity = getMaxProjectCapacity( startDate );
        if ( force || (maxProjectCapacity != null) ) {
            if ( maxProjectCapacity == null ) {
                contract.setMaxCapability( 0.0 );
            } else {
                contract.setMaxCapability( maxProjectCapacity.doubleValue() );
            }
        }
        
        Double presenceCapacity = getPresenceCapacity( startDate );
        if ( force || (presenceCapacity != null) ) {
            if ( presenceCapacity == null ) {
                contract.setWorkTime( 0.0 );
            } else {
                contract.setWorkTime( presenceCapacity.doubleValue() );
            }
        }
        
    }


    public Date getLatestEnd() {
        return latestEnd;
    }


    /**
     * Lets a caller override the end computed by the constructor.
     */
    public void setLatestEnd( Date latestEnd ) {
        this.latestEnd = latestEnd;
    }
    
}
