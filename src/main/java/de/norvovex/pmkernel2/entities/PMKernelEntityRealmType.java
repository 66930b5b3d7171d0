/*
 * Defines a closed, serializable set of 43 entity type constants in the typesafe-enum style. The
 * private constructor means the static finals below are the only instances, and each gets a name
 * and an ordinal drawn from a shared counter in declaration order. The VALS array lists the same
 * constants in the same order, so an ordinal doubles as an index into it; readResolve, forName,
 * has, getAll and all read that array. getDefaultImplementation maps each constant by identity to
 * an implementation class, and it relies on readResolve to keep deserialized copies identical to
 * the constants.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.EntityTypes;

import de.norvovex.pmkernel2.entities.impl.ActionImpl;
import de.norvovex.pmkernel2.entities.impl.AddressImpl;
import de.norvovex.pmkernel2.entities.impl.BankImpl;
import de.norvovex.pmkernel2.entities.impl.BudgetImpl;
import de.norvovex.pmkernel2.entities.impl.CalendarImpl;
import de.norvovex.pmkernel2.entities.impl.CallImpl;
import de.norvovex.pmkernel2.entities.impl.ContactImpl;
import de.norvovex.pmkernel2.entities.impl.CostCenterImpl;
import de.norvovex.pmkernel2.entities.impl.CostImpl;
import de.norvovex.pmkernel2.entities.impl.CurrencyImpl;
import de.norvovex.pmkernel2.entities.impl.CustomerImpl;
import de.norvovex.pmkernel2.entities.impl.DeadlineImpl;
import de.norvovex.pmkernel2.entities.impl.DirectCostImpl;
import de.norvovex.pmkernel2.entities.impl.EmployeeContractImpl;
import de.norvovex.pmkernel2.entities.impl.EmployeeImpl;
import de.norvovex.pmkernel2.entities.impl.HolydayImpl;
import de.norvovex.pmkernel2.entities.impl.InvoiceRecipientImpl;
import de.norvovex.pmkernel2.entities.impl.IssueImpl;
import de.norvovex.pmkernel2.entities.impl.ItemImpl;
import de.norvovex.pmkernel2.entities.impl.JobImpl;
import de.norvovex.pmkernel2.entities.impl.MessageImpl;
import de.norvovex.pmkernel2.entities.impl.MilestoneImpl;
import de.norvovex.pmkernel2.entities.impl.ModuleHeadImpl;
import de.norvovex.pmkernel2.entities.impl.ModuleVersionImpl;
import de.norvovex.pmkernel2.entities.impl.OccupationImpl;
import de.norvovex.pmkernel2.entities.impl.ProcessImpl;
import de.norvovex.pmkernel2.entities.impl.ProductionUnitImpl;
import de.norvovex.pmkernel2.entities.impl.ProjectImpl;
import de.norvovex.pmkernel2.entities.impl.ProjectPlanningImpl;
import de.norvovex.pmkernel2.entities.impl.ProjectTimingImpl;
import de.norvovex.pmkernel2.entities.impl.ReleaseHeadImpl;
import de.norvovex.pmkernel2.entities.impl.ReleaseVersionImpl;
import de.norvovex.pmkernel2.entities.impl.RequirementsImpl;
import de.norvovex.pmkernel2.entities.impl.ResourceItemImpl;
import de.norvovex.pmkernel2.entities.impl.ResourceUsageImpl;
import de.norvovex.pmkernel2.entities.impl.StateImpl;
import de.norvovex.pmkernel2.entities.impl.TicketImpl;
import de.norvovex.pmkernel2.entities.impl.TimeEntryImpl;
import de.norvovex.pmkernel2.entities.impl.TimeTrackingImpl;
import de.norvovex.pmkernel2.entities.impl.TodoImpl;
import de.norvovex.pmkernel2.entities.impl.UnitImpl;
import de.norvovex.pmkernel2.entities.impl.ValueAddedTaxImpl;
import de.norvovex.pmkernel2.entities.impl.WorkingTimeImpl;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class PMKernelEntityRealmType implements EntityType, EntityTypes, Comparable, Serializable {


  /**
   * Display and lookup key; forName, has and toString all use it, and matching against it is exact
   * and case-sensitive.
   */
  private final String name;

  /**
   * Static initializers run in source order, so this is set to 0 before the constants from ACTION
   * onward are built. It is shared by every construction and never reset afterwards.
   */
  private static int nextOrdinal = 0;
  /**
   * Assigned once during construction: ACTION gets 0, ADDRESS 1, and so on up to REQUIREMENTS at
   * 42. Deserialization does not run this initializer, so the serialized ordinal is kept and the
   * counter does not advance.
   */
  private final int ordinal = nextOrdinal++;

  /**
   * Private, so no code outside the class can add a type. Adding one takes a new constant, a VALS
   * entry at the matching position and a getDefaultImplementation branch.
   */
  private PMKernelEntityRealmType( String name ) { this.name = name; }

  public String getName() { return name; }

  @Override
  public String toString() { return getName(); }

  @Override
  public int compareTo( Object object ) {
    // Orders by declaration position; for example, ACTION (0) against BANK (2) gives -2. Ordinals
    // stay within 0..42, so the subtraction cannot overflow. An argument of another type throws
    // ClassCastException, and null throws NullPointerException.
    return ordinal - ((PMKernelEntityRealmType) object).ordinal;
  }

  public static final PMKernelEntityRealmType ACTION = new PMKernelEntityRealmType( "Action" );
  public static final PMKernelEntityRealmType ADDRESS = new PMKernelEntityRealmType( "Address" );
  public static final PMKernelEntityRealmType BANK = new PMKernelEntityRealmType( "Bank" );
  public static final PMKernelEntityRealmType BUDGET = new PMKernelEntityRealmType( "Budget" );
  public static final PMKernelEntityRealmType CALENDAR = new PMKernelEntityRealmType( "Calendar" );
  public static final PMKernelEntityRealmType CALL = new PMKernelEntityRealmType( "Call" );
  public static final PMKernelEntityRealmType CONTACT = new PMKernelEntityRealmType( "Contact" );
  public static final PMKernelEntityRealmType COST_CENTER = new PMKernelEntityRealmType( "CostCenter" );
  public static final PMKernelEntityRealmType COST = new PMKernelEntityRealmType( "Cost" );
  public static final PMKernelEntityRealmType CURRENCY = new PMKernelEntityRealmType( "Currency" );
  public static final PMKernelEntityRealmType CUSTOMER = new PMKernelEntityRealmType( "Customer" );
  public static final PMKernelEntityRealmType DEADLINE = new PMKernelEntityRealmType( "Deadline" );
  public static final PMKernelEntityRealmType DIRECT_COST = new PMKernelEntityRealmType( "DirectCost" );
  public static final PMKernelEntityRealmType EMPLOYEE_CONTRACT = new PMKernelEntityRealmType( "EmployeeContract" );
  public static final PMKernelEntityRealmType EMPLOYEE = new PMKernelEntityRealmType( "Employee" );
  public static final PMKernelEntityRealmType HOLYDAY = new PMKernelEntityRealmType( "Holyday" );
  public static final PMKernelEntityRealmType INVOICE_RECIPIENT = new PMKernelEntityRealmType( "InvoiceRecipient" );
  public static final PMKernelEntityRealmType ISSUE = new PMKernelEntityRealmType( "Issue" );
  public static final PMKernelEntityRealmType ITEM = new PMKernelEntityRealmType( "Item" );
  public static final PMKernelEntityRealmType JOB = new PMKernelEntityRealmType( "Job" );
  public static final PMKernelEntityRealmType MESSAGE = new PMKernelEntityRealmType( "Message" );
  public static final PMKernelEntityRealmType MILESTONE = new PMKernelEntityRealmType( "Milestone" );
  public static final PMKernelEntityRealmType MODULE_HEAD = new PMKernelEntityRealmType( "ModuleHead" );
  public static final PMKernelEntityRealmType MODULE_VERSION = new PMKernelEntityRealmType( "ModuleVersion" );
  public static final PMKernelEntityRealmType OCCUPATION = new PMKernelEntityRealmType( "Occupation" );
  public static final PMKernelEntityRealmType PROCESS = new PMKernelEntityRealmType( "Process" );
  public static final PMKernelEntityRealmType PROJECT_PLANNING = new PMKernelEntityRealmType( "ProjectPlanning" );
  public static final PMKernelEntityRealmType PROJECT = new PMKernelEntityRealmType( "Project" );
  public static final PMKernelEntityRealmType PROJECT_TIMING = new PMKernelEntityRealmType( "ProjectTiming" );
  public static final PMKernelEntityRealmType RELEASE_HEAD = new PMKernelEntityRealmType( "ReleaseHead" );
  public static final PMKernelEntityRealmType RELEASE_VERSION = new PMKernelEntityRealmType( "ReleaseVersion" );
  public static final PMKernelEntityRealmType RESOURCE_ITEM = new PMKernelEntityRealmType( "ResourceItem" );
  public static final PMKernelEntityRealmType RESOURCE_USAGE = new PMKernelEntityRealmType( "ResourceUsage" );
  public static final PMKernelEntityRealmType STATE = new PMKernelEntityRealmType( "State" );
  public static final PMKernelEntityRealmType TODO = new PMKernelEntityRealmType( "Todo" );
  public static final PMKernelEntityRealmType TICKET = new PMKernelEntityRealmType( "Ticket" );
  public static final PMKernelEntityRealmType TIME_ENTRY = new PMKernelEntityRealmType( "TimeEntry" );
  public static final PMKernelEntityRealmType TIME_TRACKING = new PMKernelEntityRealmType( "TimeTracking" );
  public static final PMKernelEntityRealmType UNIT = new PMKernelEntityRealmType( "Unit" );
  public static final PMKernelEntityRealmType VALUE_ADDED_TAX = new PMKernelEntityRealmType( "ValueAddedTax" );
  public static final PMKernelEntityRealmType WORKING_TIME = new PMKernelEntityRealmType( "WorkingTime" );
  public static final PMKernelEntityRealmType PRODUCTION_UNIT = new PMKernelEntityRealmType( "ProductionUnit" );
  public static final PMKernelEntityRealmType REQUIREMENTS = new PMKernelEntityRealmType( "Requirements" );

  /**
   * Position i must hold the constant whose ordinal is i; for example, VALS[25] is PROCESS.
   * Reordering this array or the declarations above makes readResolve hand back the wrong type.
   * Because it is declared after all the constants, it is filled only once they exist.
   */
  private static final PMKernelEntityRealmType[] VALS = { ACTION, ADDRESS, BANK, BUDGET, CALENDAR, CALL, CONTACT, COST_CENTER, COST, CURRENCY, CUSTOMER, DEADLINE, DIRECT_COST, EMPLOYEE_CONTRACT, EMPLOYEE, HOLYDAY, INVOICE_RECIPIENT, ISSUE, ITEM, JOB, MESSAGE, MILESTONE, MODULE_HEAD, MODULE_VERSION, OCCUPATION, PROCESS, PROJECT_PLANNING, PROJECT, PROJECT_TIMING, RELEASE_HEAD, RELEASE_VERSION, RESOURCE_ITEM, RESOURCE_USAGE, STATE, TODO, TICKET, TIME_ENTRY, TIME_TRACKING, UNIT, VALUE_ADDED_TAX, WORKING_TIME, PRODUCTION_UNIT, REQUIREMENTS };

  /**
   * Java serialization calls this after reading an instance. It swaps the fresh copy for the
   * canonical constant at its ordinal, so == tests such as those in getDefaultImplementation keep
   * working. A stream carrying an ordinal outside 0..42 ends in ArrayIndexOutOfBoundsException.
   */
  private Object readResolve()
      throws ObjectStreamException {
    return VALS[ordinal];
  }

  /**
   * Scans all 43 names in ordinal order, and the first exact match wins. An unknown, differently
   * cased or null name falls through to the exception, since equals(null) is false; for example,
   * "process" fails where "Process" returns PROCESS.
   */
  public static PMKernelEntityRealmType forName( String name )
      throws ClassNotFoundException {
    for( int i = 0; i < VALS.length; ++i ) {
      if( VALS[i].name.equals( name ) ) return VALS[i];
    }
    throw new ClassNotFoundException( "Invalid PMKernelEntityRealmType name: '" + name + "'" );
  }

  /**
   * Instance-side entry point to the same lookup. The receiver plays no part, so any constant
   * gives the same result for a given name.
   */
  public EntityType get( String name )
      throws ClassNotFoundException {
    return forName( name );
  }

  /**
   * Picks the class by reference identity, testing constants in declaration order. Every constant
   * has a branch, so the trailing null is reached only by an instance that is none of them.
   */
  public Class getDefaultImplementation() {
    if( this == ACTION ) {
      return ActionImpl.class;
    } else if( this == ADDRESS ) {
      return AddressImpl.class;
    } else if( this == BANK ) {
      return BankImpl.class;
    } else if( this == BUDGET ) {
      return BudgetImpl.class;
    } else if( this == CALENDAR ) {
      return CalendarImpl.class;
    } else if( this == CALL ) {
      return CallImpl.class;
    } else if( this == CONTACT ) {
      return ContactImpl.class;
    } else if( this == COST_CENTER ) {
      return CostCenterImpl.class;
    } else if( this == COST ) {
      return CostImpl.class;
    } else if( this == CURRENCY ) {
      return CurrencyImpl.class;
    } else if( this == CUSTOMER ) {
      return CustomerImpl.class;
    } else if( this == DEADLINE ) {
      return DeadlineImpl.class;
    } else if( this == DIRECT_COST ) {
      return DirectCostImpl.class;
    } else if( this == EMPLOYEE_CONTRACT ) {
      return EmployeeContractImpl.class;
    } else if( this == EMPLOYEE ) {
      return EmployeeImpl.class;
    } else if( this == HOLYDAY ) {
      return HolydayImpl.class;
    } else if( this == INVOICE_RECIPIENT ) {
      return InvoiceRecipientImpl.class;
    } else if( this == ISSUE ) {
      return IssueImpl.class;
    } else if( this == ITEM ) {
      return ItemImpl.class;
    } else if( this == JOB ) {
      return JobImpl.class;
    } else if( this == MESSAGE ) {
      return MessageImpl.class;
    } else if( this == MILESTONE ) {
      return MilestoneImpl.class;
    } else if( this == MODULE_HEAD ) {
      return ModuleHeadImpl.class;
    } else if( this == MODULE_VERSION ) {
      return ModuleVersionImpl.class;
    } else if( this == OCCUPATION ) {
      return OccupationImpl.class;
    } else if( this == PROCESS ) {
      return ProcessImpl.class;
    } else if( this == PROJECT_PLANNING ) {
      return ProjectPlanningImpl.class;
    } else if( this == PROJECT ) {
      return ProjectImpl.class;
    } else if( this == PROJECT_TIMING ) {
      return ProjectTimingImpl.class;
    } else if( this == RELEASE_HEAD ) {
      return ReleaseHeadImpl.class;
    } else if( this == RELEASE_VERSION ) {
      return ReleaseVersionImpl.class;
    } else if( this == RESOURCE_ITEM ) {
      return ResourceItemImpl.class;
    } else if( this == RESOURCE_USAGE ) {
      return ResourceUsageImpl.class;
    } else if( this == STATE ) {
      return StateImpl.class;
    } else if( this == TODO ) {
      return TodoImpl.class;
    } else if( this == TICKET ) {
      return TicketImpl.class;
    } else if( this == TIME_ENTRY ) {
      return TimeEntryImpl.class;
    } else if( this == TIME_TRACKING ) {
      return TimeTrackingImpl.class;
    } else if( this == UNIT ) {
      return UnitImpl.class;
    } else if( this == VALUE_ADDED_TAX ) {
      return ValueAddedTaxImpl.class;
    } else if( this == WORKING_TIME ) {
      return WorkingTimeImpl.class;
    } else if( this == PRODUCTION_UNIT ) {
      return ProductionUnitImpl.class;
    } else if( this == REQUIREMENTS ) {
      return RequirementsImpl.class;
    } else return null;
  }

  /**
   * Returns a fixed-size List view over VALS in ordinal order. Calling set writes through to the
   * array, while add and remove throw UnsupportedOperationException.
   */
  public List getAll() {
    return Arrays.asList( VALS );
  }

  /**
   * Returns the array itself rather than a copy, so a write into it changes what forName, has,
   * readResolve and getAll see.
   */
  public static PMKernelEntityRealmType[] all() {
    return VALS;
  }

  /**
   * Uses the same scan and matching as forName, but answers false instead of throwing; a null
   * typeName also yields false.
   */
  public boolean has( String typeName ) {
    for( int i = 0; i < VALS.length; ++i ) {
      if( VALS[i].getName().equals( typeName ) ) return true;
    }
    return false;
  }

}
