/*
 * Builds one milestone document under a parent project, using the same stages as the budget
 * builder. prepare copies the parent's description, and validate reports field problems and raises
 * the creator's validity level. prepareSave links the milestone to the project, keeps an imported
 * number, saves it and adds it to the parent's Milestones collection. save then creates rights and
 * saves again. Each save stage runs once, and the document is left alone when the parent project
 * is empty.
 */
package de.norvovex.projectCreation;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;

import de.norvovex.project.Milestone;

import java.util.Enumeration;

public class MilestoneLet extends BobLet {

  /**
   * The flags guard prepareSave and save; isEmpty is copied from the parent project during
   * prepareSave.
   */
  protected boolean saved = false;
  protected boolean savePrepared = false;
  protected boolean isEmpty = false;

  public MilestoneLet(ProjectCreator pr, String n, String p) {
    super(pr,n,p);
    pr.disableActions();
    // Stamps DefinitionDate with a newly built DateTime while actions are off, right after the
    // document is created.
    document.setValue("DefinitionDate",new DateTime());
    pr.enableActions();
  }

  /**
   * Moves only the Date field; a milestone that has no date is left unchanged.
   */
  public void move(int i, int j) {
    DateTime dt;
    dt = document.dateTimeValue("Date");
    if(dt != null) {
      dt.add(i,j);
      document.setValue("Date",dt);
    }
  }

  public void prepare() {
    ProjectLet parentP = projectCreator.getProject(parent);
    // The parent is prepared first so that its Description exists before it is copied.
    parentP.prepareDown();
    Document parentProject = parentP.getDocument();
    projectCreator.setValue(document,"Description",false,parentProject,"Description");
  }

  public void validate(ItemString progress) {
    document.validate();
    DocumentValidity documentValidity= document.getValidity();
    if(documentValidity == null)
      return;
    String name = document.stringValue("Description");
    for(Enumeration i=documentValidity.invalidFields(); i != null && i.hasMoreElements(); ) {
      String fieldname = (String)i.nextElement();
      // Project is skipped because it is only set in prepareSave.
      if(fieldname.equals("Project"))
        continue;
      byte validityLevel = documentValidity.getValidity(fieldname);
      // Level 2 always sets the creator to 2; level 1 only lifts it from 0 to 1 and never lowers
      // an error.
      if(validityLevel == 2) {
        progress.add("Milestone: " + projectCreator.getApplication().getCaption("Error","Error") + ": "
                               + projectCreator.getApplication().getCaption("Document",fieldname) + " "
                               + projectCreator.getApplication().getCaption("ProjectCreator","at milestone")
                               + " " + name);
        projectCreator.setValidity((byte) 2);
      }//if
      if(validityLevel == 1) {
        progress.add("Milestone: " + projectCreator.getApplication().getCaption("Error","Warning") + " "
                               + projectCreator.getApplication().getCaption("Document",fieldname) + " "
                               + projectCreator.getApplication().getCaption("ProjectCreator","at milestone")
                               + " " + name);
        if(projectCreator._getValidity() == 0)
          projectCreator.setValidity((byte) 1);
      }//if
    }//for
  }

  protected void prepareSave() throws Exception {
    if(savePrepared)
      return;
    ProjectLet projectUtil = getParentObject();
    // The parent is prepared and saved first, and its empty flag decides whether this milestone is
    // saved at all.
    projectUtil.prepareSave();
    projectUtil.checkEmpty();
    isEmpty = projectUtil.isEmpty;
    if(!isEmpty) {
      projectCreator.disableActions();
      try {
      Document project = projectUtil.getDocument();
      // Save milestone
      String milestoneNumber = document.stringValue("Number");
      document.setValue("Project",new DocumentLink(project));
      if(projectCreator.getImportNumbers())
        document.setValue("Number",milestoneNumber);
      projectCreator.autonumbers(document);
      // First save; save() later saves again after its rights are created.
      document.save(true);
      // add milestone to project
      try {
        // A failure while adding to the Milestones collection is ignored.
        project.collectionValue("Milestones").add(new Value(new DocumentLink(document)));
      } catch(Exception e) {
      }
      } finally {
        projectCreator.enableActions();
      }
    }//if
    // Set even for an empty parent, so that save can still mark the builder done.
    savePrepared = true;
  }

  public void save() throws Exception {
    if(saved)
      return;
    // Nothing happens until prepareSave has run.
    if(!savePrepared)
      return;
    if(!isEmpty) {
      // The parent is saved before this milestone.
      getParentObject().save();
      projectCreator.disableActions();
      (new Milestone(document)).createRights();
      document.save(true);
      projectCreator.enableActions();
    }//if
    saved = true;
  }

  public void delete() {
    projectCreator.disableActions();
    try {
      // A document in state 0 is not deleted; errors are logged.
      if(document.getState() != 0)
        document.delete(false,true);
    } catch(Exception e) {
      projectCreator.getApplication().log(e);
    }
    projectCreator.enableActions();
  }

  public String getDocumentType() {
    return "Milestone";
  }

  public com.infodesire.v20.document.DocumentLink getDocumentLink()
  {
    // Builds a new link to the milestone's document on each call.
    return new com.infodesire.v20.document.DocumentLink(document);
  }
}
