/*
 * Sets up a consolidation pass over the "Employee" documents of one datastore, registered under
 * the fixed key "EmployeeCaptions". The run is built once in the constructor and returned
 * unchanged by getRun, while createResult returns a new ResultEMPCAP on every call.
 */
package de.norvovex.pmkernel.consolidation.employeeCaptions;

import com.infodesire.v20.consolidator.Run;
import com.infodesire.v20.consolidator.base.AbstractConsolidator;
import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.consolidator.base.SimpleRun;
import com.infodesire.v20.datastore.Datastore;

/**
 * Consolidates employees by building an employee caption cache
 */
public class ConsolidatorEMPCAP extends AbstractConsolidator {

  private Run run;

  public ConsolidatorEMPCAP (Datastore datastore) {
    run = new SimpleRun (datastore, "Employee", null);
  }

  @Override
  public String getKey() {
    return "EmployeeCaptions";
  }


  @Override
  public Run getRun() {
    return run;
  }

  @Override
  protected AbstractResult createResult() {
    return new ResultEMPCAP ();
  }

}
