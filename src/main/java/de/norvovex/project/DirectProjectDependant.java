package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;

public class DirectProjectDependant extends ProjectDependantImpl {


  public DirectProjectDependant(Document bobData) {

    super(bobData);
  }
  

  /**
   * @return null, wenn Zugriff verweigert oder "Project"-Link leer und
   * Instanz ein {@link MaybeProjectIndependent} ist
   */
  public Project getProject() {
    
    // An empty Project link returns null only for MaybeProjectIndependent instances. Otherwise the
    // link is followed, and a missing target throws with the link value in the message.
    if (bobData.getValue("Project").isNull() && this instanceof MaybeProjectIndependent) {

      return null;
    }
    
    try {
      return new Project(bobData.followLink("Project", false));
    } catch (AccessException ex) {
      // Zugriff verweigert, wie wenn Link kein Projekt-kompatibles Dokument ergäbe
      return null;
    } catch (DataNotFoundException ex) {
      throw new RuntimeException("Broken link from '" + bobData + "' via Project " + bobData.getValue("Project"));
    }
  }
  
}
