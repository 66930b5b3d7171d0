/*
 * Reacts to document events of a unit record by comparing the action command with fixed strings.
 * After insert and before update it passes the manager and member collections and the parent unit
 * to Unit.createRightGroups and Unit.updateEmployees, with old values first and new values second.
 * Before delete it passes the current collections as the old ones and empty ones as the new, then
 * removes the unit's rights groups. Validity checking merges the generic validator result with the
 * document's own validity and adds a rule that a unit needs at least one manager.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.project.Unit;

import java.awt.event.ActionEvent;

public class ActionListener_Unit implements ExtendedActionListener {

  public void actionPerformed(ActionEvent e) throws Exception {

    Document unit = (Document) e.getSource();

    // The old parent is null and the old collections are empty here, so every current manager and
    // member is passed as newly assigned.
    if (e.getActionCommand().equals("AfterInsert")) {
      //when creating a new unit: create default groups
      Application application = unit.getApplication();
      // Both collections must have values; if either is missing, no groups are created and no
      // employees are assigned.
      if (unit.hasValue("UnitManagers") && unit.hasValue("UnitMembers")) {
        Unit.createRightGroups(application, unit.collectionValue("UnitManagers"), unit.collectionValue("UnitMembers"), null, unit.documentLinkValue("ParentUnit"), unit);
        Unit.updateEmployees(application, new Collection(application), unit.collectionValue("UnitManagers"),
                new Collection(application), unit.collectionValue("UnitMembers"), new DocumentLink(unit));
      }
    } else if (e.getActionCommand().equals("ValidityChecking")) {
      valid(unit);
    } else if (e.getActionCommand().equals("BeforeDelete")) {
      //when deleting a unit: delete all related groups too
      Application application = unit.getApplication();
      //unassign all managers and members from this unit
      Unit.updateEmployees(application, unit.collectionValue("UnitManagers"), new Collection(application),
              unit.collectionValue("UnitMembers"), new Collection(application), new DocumentLink(unit));
      //delete groups bound to this unit
      Unit.removeRightsGroups(unit);
    } else if (e.getActionCommand().equals("BeforeInsert")) {
    } else if (e.getActionCommand().equals("BeforeUpdate")) {
      //when updating a unit: update groups and assign employees
      Application application = unit.getApplication();
      // The copy is reloaded from the database, so it holds the stored values from before this
      // update while unit holds the edited ones; notification is turned off on the copy.
      Document original = new DocumentImpl(unit, true, false);
      original.reload(); //read properties from database
      original.setNotifyOn(false);

      // Same guard as on insert: without both collections, neither groups nor employees are
      // updated.
      if (unit.hasValue("UnitManagers") && unit.hasValue("UnitMembers")) {
        Collection managers = unit.collectionValue("UnitManagers");
        Collection team = unit.collectionValue("UnitMembers");

        //update rights groups: asign employees to their groups, attribute groups to their parent groups
        Unit.createRightGroups(application, managers, team,
                original.documentLinkValue("ParentUnit"), unit.documentLinkValue("ParentUnit"), unit);
        //update employees: assign employees to the unit
        Unit.updateEmployees(application, original.collectionValue("UnitManagers"), managers,
                original.collectionValue("UnitMembers"), team, new DocumentLink(unit));
        //restore collections in unit doc
        unit.setValue("UnitManagers", managers);
        unit.setValue("UnitMembers", team);
      }
    }

  }

  /**
   * Returns false and stores the merged validity on the document whenever any validity object
   * exists, including one taken over from the document itself; true only when the validator, the
   * document and the manager rule all report none.
   */
  protected boolean valid(Document document) {

    Application application = document.getApplication();
    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate(document);
    acceptChange(document);

    if (validity == null) {

      validity = document.getValidity();

    } else {

      validity.add(document.getValidity());

    }


    // The manager rule applies only when UnitManagers has a value whose type code is 7, so a unit
    // with no UnitManagers value at all passes it. Example: an empty manager collection has size
    // 0, so a field error is added, creating a validity first if none exists.
    if (document.hasValue("UnitManagers")) {

      if (document.getValue("UnitManagers").getType() == 7) {

        Collection managers = document.collectionValue("UnitManagers");

        if (managers.size() == 0) {

          if (validity == null) {

            validity = new DocumentValidity(application, (byte) 2, null);

          }

          validity.invalidateField("UnitManagers", (byte) 2, "Units require at least one UnitManager");

        }

      }

    }

    if (validity != null) {

      document.setValidity(validity);

      return (false);

    } else {
      return (true);

    }

  }

  protected boolean acceptChange(Document document) {

    DocumentValidity validity = null;

    if (validity != null) {

      document.setValidity(validity);

      return (false);

    } else {

      return (true);

    }

  }

}
