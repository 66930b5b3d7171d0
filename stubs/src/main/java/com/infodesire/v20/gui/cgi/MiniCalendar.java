// Stand-in for the host framework's MiniCalendar: a small calendar in the menu (a Config document Menu
// of Type MiniCalendar); a click on a day reaches its action listeners as "select:<day>".
package com.infodesire.v20.gui.cgi;

import java.util.ArrayList;
import java.util.List;

import com.infodesire.v20.application.ExtendedActionListener;

public class MiniCalendar extends com.infodesire.v20.gui.Menu.Entry {

  public MiniCalendar( String name ) {
    super( name, null );
  }

  private final List<ExtendedActionListener> listeners = new ArrayList<ExtendedActionListener>();

  public void addActionListener( ExtendedActionListener listener ) {
    listeners.add( listener );
  }

  public List<ExtendedActionListener> getActionListeners() {
    return listeners;
  }
}
