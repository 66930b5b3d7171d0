/*
 * Sets up a consolidation pass over the "Project" documents of one datastore, loading the chosen
 * fields plus "TopProject" and "ParentProject", and hands the documents to a new ResultPROHIR from
 * each createResult call. A caller's field set is changed in place, or a new one is made on null,
 * and getKey joins "ProjectHierarchy" with the field names so different selections get different
 * keys.
 */
package de.norvovex.pmkernel.consolidation.projectHierarchy;

import com.infodesire.v20.consolidator.Run;
import com.infodesire.v20.consolidator.base.AbstractConsolidator;
import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.consolidator.base.SimpleRun;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.util.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Consolidates projects by building a project hierarchy
 */
public class ConsolidatorPROHIR extends AbstractConsolidator {

  private Run run;
  private Set fields;

  public ConsolidatorPROHIR (Datastore datastore, Set fields) {
    run = new SimpleRun (datastore, "Project", null);
    if (fields == null) {
      fields = new HashSet ();
    }
    fields .add ("TopProject");
    fields .add ("ParentProject");
    this.fields = fields;
    run.setLoadedFields (fields);
  }

  @Override
  public String getKey() {
    StringBuffer key = new StringBuffer ("ProjectHierarchy");
    // Two names are always added in the constructor, so the suffix is always present.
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
    return new ResultPROHIR ();
  }

}
