package de.norvovex.modules.aareonSapCo2.employee;

import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.EmployeeContract;

import java.util.Date;
import java.util.Set;

/**
 * This is a helper class to find various contract data in their correct context. It
 * serves overlapping times of the contract details. This way, for a given time, the
 * details can be found.
 *
 */
public interface ContractHelper {


  /**
   * Dates at which at least one contract detail starts.
   */
  Set getStartDates();

  CostCenter getCostCenter( Date date );

  String getSapEffortType( Date date );

  Double getInternalCostRate( Date date );

  String getBranch( Date date );

  Double getMaxProjectCapacity( Date date );

  Double getPresenceCapacity( Date date );

  /**
   * Copies the details valid at start onto the contract. With force, details without a value are
   * written too.
   */
  void setValues( EmployeeContract contract, Date start, boolean force );

  Date getLatestEnd();
}
