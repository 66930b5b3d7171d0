/*
 * Sets up a consolidation pass over the "Job" documents of one datastore, registered under the
 * fixed key "JobCaptions". The run is built once in the constructor and returned unchanged by
 * getRun, while createResult returns a new ResultJOBCAP on every call.
 */
package de.norvovex.pmkernel.consolidation.jobCaptions;

import com.infodesire.v20.consolidator.Run;
import com.infodesire.v20.consolidator.base.AbstractConsolidator;
import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.consolidator.base.SimpleRun;
import com.infodesire.v20.datastore.Datastore;

/**
 * Consolidates jobs by building a job caption cache
 */
public class ConsolidatorJOBCAP extends AbstractConsolidator {

  private Run run;

  public ConsolidatorJOBCAP (Datastore datastore) {
    run = new SimpleRun (datastore, "Job", null);
  }

  @Override
  public String getKey() {
    return "JobCaptions";
  }


  @Override
  public Run getRun() {
    return run;
  }

  @Override
  protected AbstractResult createResult() {
    return new ResultJOBCAP ();
  }

}
