// Stand-in for the host framework's Tabs: the named tabs of a view and which one is selected.
package com.infodesire.v20.gui;

import java.util.ArrayList;
import java.util.List;

import com.infodesire.v20.document.Document;

public class Tabs {

  private final Document document;
  private final AllTab allTab;
  private final List<String> names = new ArrayList<String>();
  private final List<String> captions = new ArrayList<String>();
  private int selected;

  public Tabs( Document document, AllTab allTab ) {
    this.document = document;
    this.allTab = allTab;
  }

  public Document getDocument() {
    return document;
  }

  public AllTab getAllTab() {
    return allTab;
  }

  public void addTab( String name ) {
    addTab( name, name );
  }

  public void addTab( String name, String caption ) {
    names.add( name );
    captions.add( caption );
  }

  public int getTabCount() {
    return names.size();
  }

  public String getTab( int i ) {
    return names.get( i );
  }

  public String getTabName( int i ) {
    return names.get( i );
  }

  public String getTabCaption( int i ) {
    return captions.get( i );
  }

  public void select( int i ) {
    selected = i;
  }

  /** Selects the tab of that name; an unknown name changes nothing. */
  public void select( String name ) {
    int i = names.indexOf( name );
    if( i >= 0 ) {
      selected = i;
    }
  }

  public int getSelectedTabIndex() {
    return selected;
  }

  public int getSelectedTabNumber() {
    return selected;
  }
}
