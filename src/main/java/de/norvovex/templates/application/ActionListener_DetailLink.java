package de.norvovex.templates.application;

import java.awt.event.ActionEvent;

/**
 * Detail links get no AfterUpLink handling, so their Document link and access rights stay as set.
 */
public class ActionListener_DetailLink extends ActionListener_DetailBase {

   // replaces the base handling with no action
   public void actionPerformed(ActionEvent e) throws Exception {
   }

}
