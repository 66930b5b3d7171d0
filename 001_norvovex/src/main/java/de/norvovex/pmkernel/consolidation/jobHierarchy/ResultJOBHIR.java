/*
 * Groups job documents by the project they link to, wrapping each in a JobDocument inside a
 * per-project set that getJobs returns afterwards. iterate does all the work; finish has nothing
 * to complete.
 */
package de.norvovex.pmkernel.consolidation.jobHierarchy;

import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import de.norvovex.pmkernel.document.JobDocument;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ResultJOBHIR extends AbstractResult {

  private Map jobsByProject = new HashMap ();

  @Override
  public void iterate (Document document) {

    // Jobs without a "Project" link join no group; the link's first key serves as the project id.
    DocumentLink projectLink = document.documentLinkValue ("Project");
    if (projectLink != null) {

      String projectId = projectLink.getKey(0);

      Set jobs = (Set)jobsByProject.get (projectId);
      if (jobs == null) {
        jobs = new HashSet ();
        jobsByProject.put (projectId, jobs);
      }

      jobs.add (new JobDocument (document));
    }
  }

  @Override
  public void finish() {
    // Nothing
  }

  public String toString() {
    return jobsByProject.toString();
  }

  /**
   * Returns the stored set itself, or null for a project id that no job linked to.
   */
  public Collection getJobs (String projectId) {
    return (Collection)jobsByProject.get (projectId);
  }
}
