/*
 * Records each project document with the id of its parent project and answers hierarchy queries
 * from that record once the pass is over. iterate fills two maps and caches each project's display
 * name as its caption. The getSubProjects variants all lead into one recursive walk that scans the
 * parent map for children, optionally filtering each project found through the access manager,
 * while getProject and getTopProject look projects up by their "Project" value.
 */
package de.norvovex.pmkernel.consolidation.projectHierarchy;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ResultPROHIR extends AbstractResult {

  /**
   * Maps each ProjectDocument to the first key of its "ParentProject" link, or to null when it has
   * no parent.
   */
  private Map projects = new HashMap ();
  /**
   * Keyed by each document's "Project" string; a repeated id keeps the last project.
   */
  private Map projectsById = new HashMap ();

  @Override
  public void iterate (Document document) {

    DocumentLink parentLink = document.documentLinkValue ("ParentProject");
    String parentId = null;
    if (parentLink != null) {
      parentId = parentLink.getKey(0);
    }
    Project project = new ProjectDocument (document);

    projects.put (project, parentId);
    projectsById.put (document.stringValue ("Project"), project);
    document.getApplication().getTransactionBasedDocumentCaptionCache()
        .addCaption (document.createDocumentLink(), document.getDisplayName(false));
  }

  @Override
  public void finish() {
    // Nothing
  }

  public String toString() {
    return projects.toString();
  }

  public Collection getSubProjects (
      ProjectDocument topProject, boolean includeTopProject,
      boolean accessControl) {

    Set result = new HashSet ();

    // Application and access manager come from the top project's document and serve every project
    // in the walk.
    Application application = topProject.getDocument().getApplication();
    AccessManager accessManager = application.getAccessManager();
    if (includeTopProject) {
      add (accessManager, application, result, topProject, accessControl);
    }
    getSubProjects (
        accessManager, application, topProject, result,
        accessControl);
    return result;
  }

  /**
   * With accessControl set, a project is added if the application has access control off or
   * the access manager grants at least level 1.
   */
  private void add (
      AccessManager accessManager, Application application,
      Collection projects, ProjectDocument project, boolean accessControl) {

    if (accessControl) {
      if (!application.accessControl()) {
        projects.add (project);
      }
      else {
        if (accessManager.hasAtLeast (
            project.getDocument(), (byte) 1)) {
          projects.add (project);
        }
      }
    }
    else {
      // Without accessControl the project goes in whatever the application's setting.
      projects.add (project);
    }
  }

  /**
   * Depth-first walk: each stored project whose parent id equals topProject.getId() is offered to
   * add and then walked in turn, and each level scans the whole map. Descendants are visited even
   * when add rejects their parent, so with A over B over C and B denied, the result holds C but
   * not B. The walk relies on the parent links forming no cycle.
   */
  private void getSubProjects (
      AccessManager accessManager,
      Application application,
      Project topProject, Collection result, boolean accessControl) {

    Iterator i = projects.keySet().iterator();
    while (i.hasNext()) {
      ProjectDocument project = (ProjectDocument)i.next();
      String parentId = (String)projects.get (project);
      // Projects with no parent never match here, so they are reached only as top projects.
      if (parentId != null && parentId.equals (topProject.getId())) {
        add (accessManager, application, result, project, accessControl);
        getSubProjects (
            accessManager, application, project, result,
            accessControl);
      }
    }
  }

  /**
   * Get subprojects
   * @param topProjects topProjects
   * @param includeTopProjects includeTopProjects
   * @param accessControl accessControl
   * @return subprojects
   */
  public Set getSubProjects (Set topProjects, boolean includeTopProjects,
      boolean accessControl) {

    // One result set collects for all top projects, so overlapping subtrees end up in the same
    // set.
    Set result = new HashSet ();

    Iterator i = topProjects .iterator();
    while (i.hasNext()) {
      ProjectDocument topProject = (ProjectDocument)i.next();
      Application application = topProject.getDocument().getApplication();
      AccessManager accessManager = application.getAccessManager();
      if (includeTopProjects) {
        add (accessManager, application, result, topProject, accessControl);
      }
      getSubProjects (accessManager, application, topProject, result,
          accessControl);
    }

    return result;
  }

  /**
   * Get sub projects
   * @param topProjects topProjects
   * @param includeTopProjects includeTopProjects
   * @param accessControl accessControl
   * @return sub projects
   */
  public CollectionDocument getSubProjects (CollectionDocument topProjects,
      boolean includeTopProjects, boolean accessControl) {

    // Wraps each document as a ProjectDocument, uses the set-based variant, then unwraps; the
    // output order follows set iteration, not the input order.
    Set subProjects = new HashSet ();
    for (int i = 0; i < topProjects.getDocumentCount(); i++) {
      subProjects .add (new ProjectDocument (topProjects.getDocument (i)));
    }

    subProjects = getSubProjects (subProjects, includeTopProjects,
        accessControl);

    CollectionDocument result =
      new CollectionDocumentImpl (topProjects.getApplication());
    Iterator i = subProjects.iterator();
    while (i.hasNext()) {
      result.addDocument (((ProjectDocument)i.next()).getDocument());
    }
    return result;
  }

  /**
   * Get project
   * @param projectId projectId
   * @return project
   */
  public Project getProject (String projectId) {
    return (Project)projectsById.get (projectId);
  }

  public Project getTopProject (String projectId) {
    ProjectDocument project = (ProjectDocument)getProject (projectId);
    // An unknown id gives null; otherwise the "TopProject" link key is looked up again, which also
    // gives null if that top project was not recorded.
    if (project != null) {
      String topProjectId = project.getDocument().documentLinkValue (
          "TopProject").getKey (0);
      return getProject (topProjectId);
    }
    return null;
  }

}
