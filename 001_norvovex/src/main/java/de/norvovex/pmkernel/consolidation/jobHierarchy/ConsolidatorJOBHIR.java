/*
 * Sets up a consolidation pass over the "Job" documents of one datastore that loads a chosen set
 * of fields, always including "Project", and hands the documents to a new ResultJOBHIR from each
 * createResult call. The key joins "JobHierarchy" with the field names, so passes loading
 * different fields get different keys.
 */
package de.norvovex.pmkernel.consolidation.jobHierarchy;

import com.infodesire.v20.consolidator.Run;
import com.infodesire.v20.consolidator.base.AbstractConsolidator;
import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.consolidator.base.SimpleRun;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.util.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Consolidates jobs by building a hierarchy of jobs per project
 */
public class ConsolidatorJOBHIR extends AbstractConsolidator {

  private Run run;
  private Set fields;

  public ConsolidatorJOBHIR (Datastore datastore, Set fields) {
    run = new SimpleRun (datastore, "Job", null);
    // A caller's set is changed in place; with null, a new set holding just "Project" is used.
    if (fields == null) {
      fields = new HashSet ();
    }
    fields .add ("Project");
    this.fields = fields;
    run.setLoadedFields (fields);
  }

  @Override
  public String getKey() {
    StringBuffer key = new StringBuffer ("JobHierarchy");
    // The constructor always adds "Project", so this branch always runs, e.g. null fields give
    // "JobHierarchy:" followed by CollectionUtils' rendering of that one-element set.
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
    return new ResultJOBHIR ();
  }

}
