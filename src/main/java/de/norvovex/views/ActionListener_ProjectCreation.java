/*
 * Casts the event source to a View for every command and takes no other action.
 */
package de.norvovex.views;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.gui.View;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectCreation implements ExtendedActionListener
{

  public void actionPerformed (ActionEvent e) throws Exception
  {
    View view = (View)e.getSource ();

  }//actionPerformed

  // ------------------------------------------------------------------------------------

}
