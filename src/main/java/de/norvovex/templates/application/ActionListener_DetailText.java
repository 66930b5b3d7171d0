package de.norvovex.templates.application;

import java.awt.event.ActionEvent;

/**
 * Detail texts get no AfterUpLink handling, so their Document link and access rights stay as set.
 */
public class ActionListener_DetailText extends ActionListener_DetailBase {

   // replaces the base handling with no action
   public void actionPerformed(ActionEvent e) throws Exception {
   }
}
