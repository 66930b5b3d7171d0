// Stand-in for the host framework's ViewAction: an action a view offers (e.g. a toolbar entry), run on
// the view it is started from.
package com.infodesire.v20.gui;

public abstract class ViewAction {

  protected View view;

  public abstract void perform();

  /** Runs the action on the view. */
  public void perform( View view ) {
    this.view = view;
    perform();
  }

  public View getView() {
    return view;
  }

  public void setView( View view ) {
    this.view = view;
  }
}
