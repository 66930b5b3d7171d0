/*
 * Gives a deadline document's project by following its Milestone.Project link.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;

public class Deadline extends ProjectDependantImpl {
  
  public Deadline(Document bobData) {
    
    super(bobData);
    
  }
  
  @Override
  public Project getProject() {

    try {
      // Refused access yields null; a link chain that finds no data raises an unchecked exception
      // naming the document.
      return new Project(bobData.followLink("Milestone.Project", false));
    } catch (AccessException ex) {
      // Zugriff verweigert, wie wenn Link kein Projekt-kompatibles Dokument ergäbe
      return null;
    } catch (DataNotFoundException ex) {
      throw new RuntimeException("Broken link from '" + bobData + "' via Milestone.Project");
    }

  } 
  
}
