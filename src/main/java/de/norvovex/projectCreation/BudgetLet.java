/*
 * Builds one budget document under a parent project in stages. prepare copies the parent's
 * description, and validate writes field problems to a progress list and raises the creator's
 * validity level. prepareSave links the budget to the project, saves it and adds it to the
 * project's Budgets collection. save then creates access rights and saves again. Both save stages
 * run at most once per builder, and both do nothing to the document when the parent project
 * reports itself empty.
 */
package de.norvovex.projectCreation;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;

import de.norvovex.project.Budget;

import java.util.Enumeration;

public class BudgetLet extends BobLet {

  /**
   * saved and savePrepared make save and prepareSave run at most once; isEmpty is copied from the
   * parent during prepareSave.
   */
  protected boolean saved = false;
  protected boolean savePrepared = false;
  protected boolean isEmpty = false;

  public BudgetLet(ProjectCreator pr, String n, String p) {
    super(pr,n,p);
  }

  /**
   * Shifts DateBegin and DateEnd by the same i, j passed to DateTime.add; a date that is not set
   * stays unset.
   */
  public void move(int i, int j) {
    DateTime dt;
    dt = document.dateTimeValue("DateBegin");
    if(dt != null) {
      dt.add(i,j);
      document.setValue("DateBegin",dt);
    }
    dt = document.dateTimeValue("DateEnd");
    if(dt != null) {
      dt.add(i,j);
      document.setValue("DateEnd",dt);
    }
  }

  public void prepare() {
    // The parent is prepared first so that its Description is filled before it is copied here.
    ProjectLet parentP = projectCreator.getProject(parent);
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
      if(fieldname.equals("Project"))
        continue;
      byte validityLevel = documentValidity.getValidity(fieldname);
      // Level 2 is an error and always sets the creator to 2. Level 1 is a warning and only lifts
      // the creator from 0 to 1, so a recorded error is never lowered.
      if(validityLevel == 2) {
        progress.add("Budget: " + projectCreator.getApplication().getCaption("Error","Error") + ": "
                               + projectCreator.getApplication().getCaption("Document",fieldname) + " "
                               + projectCreator.getApplication().getCaption("ProjectCreator","at budget")
                               + name);
        projectCreator.setValidity((byte) 2);
      }//if
      if(validityLevel == 1) {
        progress.add("Budget: " + projectCreator.getApplication().getCaption("Error","Warning") + " "
                               + projectCreator.getApplication().getCaption("Document",fieldname) + " "
                               + projectCreator.getApplication().getCaption("ProjectCreator","at budget")
                               + name);
        if(projectCreator._getValidity() == 0)
          projectCreator.setValidity((byte) 1);
      }//if
    }//for
  }

  protected void prepareSave() throws Exception {
    if(savePrepared)
      return;
    ProjectLet projectUtil = getParentObject();
    // The parent project is prepared and saved first, so that its document can be linked from the
    // budget.
    projectUtil.prepareSave();
    projectUtil.checkEmpty();
    isEmpty = projectUtil.isEmpty;
    if(!isEmpty) {
      projectCreator.disableActions();
      try {
      Document project = projectUtil.getDocument();
      document.setValue("Project",new DocumentLink(project));
      projectCreator.autonumbers(document);
      document.save(true);
      // add to project
      try {
        // Any failure while adding the budget to the project's Budgets collection is ignored; the
        // budget stays saved either way.
        project.collectionValue("Budgets").add(new Value(new DocumentLink(document)));
      } catch(Exception e) {
      }
      } finally {
        projectCreator.enableActions();
      }
    }//if
    // Set even when the parent was empty, so that save can run and mark the builder done.
    savePrepared = true;
  }

  public void save() throws Exception {
    if(saved)
      return;
    // save does nothing until prepareSave has run, so callers must call prepareSave first.
    if(!savePrepared)
      return;
    if(!isEmpty) {
      // The parent is saved before this budget gets its rights and its second save.
      getParentObject().save();
      projectCreator.disableActions();
      try {
        (new Budget(document)).createRights();
        document.save(true);
      } finally {
        projectCreator.enableActions();
      }
    }//if
    saved = true;
  }

  public void delete() {
    projectCreator.disableActions();
    try {
      // A document in state 0 is not deleted; errors are logged and do not stop the caller.
      if(document.getState() != 0)
        document.delete(false,true);
    } catch(Exception e) {
      projectCreator.getApplication().log(e);
    }
    projectCreator.enableActions();
  }

  public String getDocumentType() {
    return "Budget";
  }

}
