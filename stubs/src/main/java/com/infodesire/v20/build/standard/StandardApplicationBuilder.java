// Stand-in for the host framework's StandardApplicationBuilder: builds the standard nodes of a
// session's build tree (main menu with areas and view menus, and the areas).
package com.infodesire.v20.build.standard;

import com.infodesire.v20.build.ApplicationBuilding;
import com.infodesire.v20.build.BuildKey;
import com.infodesire.v20.build.impl.AbstractBuildNode;
import com.infodesire.v20.build.impl.RootBuildNode;
import com.infodesire.v20.build.impl.SimpleBuildKey;

public class StandardApplicationBuilder {

  public static final BuildKey MAIN_MENU_KEY = new SimpleBuildKey( null, "mainmenu" );
  public static final BuildKey AREAS_MENU_KEY = new SimpleBuildKey( MAIN_MENU_KEY, "areasmenu" );
  public static final BuildKey VIEW_MENU_KEY = new SimpleBuildKey( MAIN_MENU_KEY, "viewmenu" );
  public static final BuildKey AREAS_KEY = new SimpleBuildKey( null, "areas" );

  private static class Node extends AbstractBuildNode {

    Node( BuildKey key ) {
      super( key );
    }

  }

  public StandardApplicationBuilder( ApplicationBuilding applicationBuilding ) {
    RootBuildNode root = applicationBuilding.getRoot();
    if( root.getChild( MAIN_MENU_KEY.getName() ) == null ) {
      AbstractBuildNode mainMenu = new Node( MAIN_MENU_KEY );
      mainMenu.add( new Node( AREAS_MENU_KEY ) );
      mainMenu.add( new Node( VIEW_MENU_KEY ) );
      root.add( mainMenu );
      root.add( new Node( AREAS_KEY ) );
    }
  }

}
