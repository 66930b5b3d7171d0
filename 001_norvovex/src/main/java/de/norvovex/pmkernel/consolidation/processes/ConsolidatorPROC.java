/*
 * Sets up a consolidation pass over the "Job" documents of one datastore whose documents are
 * grouped into processes by ResultPROC. The constructor adds "ProcessId", "ProcessNumber" and
 * "Description" to the loaded fields, changing a caller's set in place or starting an empty one on
 * null. getKey appends the field names to "Processes", so different field selections give
 * different keys.
 */
package de.norvovex.pmkernel.consolidation.processes;

import com.infodesire.v20.consolidator.Run;
import com.infodesire.v20.consolidator.base.AbstractConsolidator;
import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.consolidator.base.SimpleRun;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.util.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Consolidates jobs by grouping them into processes
 */
public class ConsolidatorPROC extends AbstractConsolidator {

  private Run run;
  private Set fields;

  public ConsolidatorPROC (Datastore datastore, Set fields) {
    run = new SimpleRun (datastore, "Job", null);
    if (fields == null) {
      fields = new HashSet ();
    }
    fields .add ("ProcessId");
    fields .add ("ProcessNumber");
    fields .add ("Description");
    this.fields = fields;
    run.setLoadedFields (fields);
  }

  @Override
  public String getKey() {
    StringBuffer key = new StringBuffer ("Processes");
    // Three names are always added in the constructor, so the suffix is always present.
    if (fields != null && fields.size() != 0) {
      key.append (":");
      key.append (CollectionUtils.toString (fields, ":"));
    }
    return key.toString();
  }


  @Override
  public Run getRun() {
    return run;
  }

  @Override
  protected AbstractResult createResult() {
    return new ResultPROC ();
  }

}
