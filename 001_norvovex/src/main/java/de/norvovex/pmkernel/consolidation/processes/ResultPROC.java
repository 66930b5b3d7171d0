/*
 * Builds one ProcessDocument per distinct "ProcessId" value among job documents, collecting each
 * job with that id into the process's job list. It also puts a caption for each process into the
 * application's transaction-based caption cache, and getProcess looks processes up by id
 * afterwards.
 */
package de.norvovex.pmkernel.consolidation.processes;

import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.ProcessDocument;
import de.norvovex.pmkernel.model.EntityListImpl;

import java.util.HashMap;
import java.util.Map;

public class ResultPROC extends AbstractResult {

  private Map processes = new HashMap ();

  @Override
  public void iterate (Document document) {

    String processId = document.stringValue ("ProcessId");

    ProcessDocument process = (ProcessDocument)processes.get (processId);
    JobDocument job = new JobDocument (document);
    // For the first job seen with an id, the process is created with that job already attached,
    // and its caption is cached right then under a "Process" link in the same datastore; later
    // jobs of that process do not refresh the caption.
    if (process == null) {
      process = new ProcessDocument (document.getDatastore(), processId);
      EntityList jobs = new EntityListImpl (process);
      jobs.add (job);
      process.setJobs (jobs);
      processes.put (processId, process);
      DocumentLink processLink = new DocumentLink (
          ".", document.getDatastore().getName(), "Process",
          new Value (processId));
      document.getApplication().getTransactionBasedDocumentCaptionCache()
          .addCaption (processLink, process.getCaption(false));
    }
    else {
      // Later jobs are appended to the existing list, which is then set back on the process.
      EntityList jobs = process.getJobs();
      jobs.add (job);
      process.setJobs (jobs);
    }
  }

  @Override
  public void finish() {
    // Nothing
  }

  public String toString() {
    return processes.toString();
  }

  public ProcessDocument getProcess (String processId) {
    return (ProcessDocument)processes.get (processId);
  }

}
