// Stand-in for the host framework's Menu: the application's menu tree, read from the menu
// configuration: each Config document "Menu" is a top-level menu (Name) whose Entries "<name>=<class>"
// are its entries, each running that action class (a GeneralAction, a view starter, a view; a view's
// further constructor arguments follow the class: "<name>=<class> <argument> ..."); a menu of Type
// MiniCalendar is a small calendar.
package com.infodesire.v20.gui;

import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.ValueList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.infodesire.v20.util.Scroller;
import com.infodesire.v20.util.tree.TreeNode;

public class Menu {

  private final Entry root = new Entry( "", null );

  public Menu( ConfigDatastore config ) {
    CollectionDocument menus = config.query( Query.create( false, "Menu" ) );
    for( int i = 0; i < menus.getDocumentCount(); i++ ) {
      Document menu = menus.getDocument( i );
      boolean calendar = menu.hasValue( "Type" ) && "MiniCalendar".equals( menu.stringValue( "Type" ) );
      Entry entry = calendar ? new com.infodesire.v20.gui.cgi.MiniCalendar( menu.stringValue( "Name" ) ) : new Entry( menu.stringValue( "Name" ), null );
      ValueList entries = menu.hasValue( "Entries" ) ? menu.collectionValue( "Entries" ) : null;
      for( int e = 0; entries != null && e < entries.size(); e++ ) {
        String[] pair = entries.get( e ).stringValue().split( "=", 2 );
        entry.add( new Entry( pair[0].trim(), pair.length > 1 ? pair[1].trim() : null ) );
      }
      root.add( entry );
    }
  }

  public MenuEntry getRoot() {
    return root;
  }

  /** An entry: a menu holding the entries added to it, or an entry running its action class. */
  public static class Entry implements MenuEntry, TreeNode {

    private final List<Object> children = new ArrayList<Object>();
    private final String name;
    private final String actionClass;
    private final String[] arguments;

    protected Entry( String name, String action ) {
      this.name = name;
      String[] words = action == null ? new String[0] : action.split( "\\s+" );
      this.actionClass = action == null ? null : words[0];
      this.arguments = words.length > 1 ? java.util.Arrays.copyOfRange( words, 1, words.length ) : new String[0];
    }

    /** The class of the action the entry runs (the host makes and performs it), or null. */
    public String getActionClass() {
      return actionClass;
    }

    /** The further arguments of the view's constructor (after the session), as given. */
    public String[] getArguments() {
      return arguments;
    }

    public void click() {
    }

    public boolean getBold() {
      return false;
    }

    public boolean getChildrenResolved() {
      return true;
    }

    public String getDisabledImage() {
      return null;
    }

    public boolean getEnabled() {
      return true;
    }

    public boolean getExpandable() {
      return true;
    }

    public boolean getExpanded() {
      return true;
    }

    public String getImage() {
      return null;
    }

    public MenuEntryRenderer getRenderer() {
      return null;
    }

    public Scroller getScroller() {
      return null;
    }

    public String getSecondaryImage() {
      return null;
    }

    public boolean getSelectable() {
      return false;
    }

    public boolean getSelected() {
      return false;
    }

    public boolean getVisible() {
      return true;
    }

    public boolean hasAction() {
      return actionClass != null;
    }

    public void setExpanded( boolean expanded ) {
    }

    public void setSelected( boolean selected ) {
    }

    public void add( TreeNode child ) {
      children.add( child );
    }

    /** The child of that name, or null. */
    public TreeNode find( String name ) {
      for( Object child : children ) {
        if( child instanceof MenuEntry && name.equals( ( (MenuEntry) child ).getName() ) ) {
          return (TreeNode) child;
        }
      }
      return null;
    }

    public String getName() {
      return name;
    }

    public boolean isLeaf() {
      return children.isEmpty();
    }

    public Iterator iterator() {
      return children.iterator();
    }

    public int size() {
      return children.size();
    }
  }
}
