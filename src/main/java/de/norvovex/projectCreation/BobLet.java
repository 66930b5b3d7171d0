/*
 * Base for the builders a ProjectCreator uses to assemble documents under a parent project. Each
 * builder creates its target document as soon as it is constructed, with creator actions switched
 * off during creation, and registers itself with its parent project by name. Subclasses choose the
 * document type and do the saving and deleting; field values are passed through the creator
 * instead of being written straight onto the document.
 */
package de.norvovex.projectCreation;

import com.infodesire.v20.document.Document;

/**

  Before the documents exist, the best way to pass data to the
  subdocuments is using the setFieldValue method.

*/

public abstract class BobLet implements ProjectCreationConstants {

  protected ProjectCreator projectCreator;
  protected String name;
  protected String parent;
  protected Document document;
  public Document getDocument() {
    return document;
  }
  public void setDocument(Document d) {
    document = d;
  }
  /**
   * Delegates first so that the creator and document already exist when setParent registers this
   * builder with the parent project.
   */
  public BobLet(ProjectCreator pr, String n, String p) {
    this(pr,n);
    setParent(p);
  }
  public BobLet(ProjectCreator pr, String n) {
    projectCreator = pr;
    name = n;
    pr.disableActions();
    document = pr.getApplication().createDocument(pr.getTargetDatastore(), getDocumentType());
    pr.enableActions();
  }
  public String getName() {
    return name;
  }
  public void setName(String n) {
    name = n;
  }
  public String getParent() {
    return parent;
  }
  public void setParent(String p) {
    // The builder is removed from its old parent before it is added to the new one, so it is not
    // listed under both; passing null only detaches it.
    if(parent != null)
      projectCreator.getProject(parent).remove(this);
    if(p != null)
      projectCreator.getProject(p).add(this);
    parent = p;
  }
  public abstract String getDocumentType();
  public ProjectLet getParentObject() {
    // An empty parent name is treated like null, so callers get no parent object instead of a
    // lookup by "".
    if(parent == null || parent.equals(""))
      return null;
    return projectCreator.getProject(parent);
  }
  public void setFieldValue(String f, String v) {
    projectCreator.setValue(document,f,v);
  }
  public abstract void save() throws Exception;
  public abstract void delete();
  public String debug() {
    return getDocumentType() + " " + document;
  }
}
