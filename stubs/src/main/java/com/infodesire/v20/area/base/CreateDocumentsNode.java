// Stand-in for the host framework's CreateDocumentsNode: the area node that offers new documents of
// the given types in a datastore.
package com.infodesire.v20.area.base;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.area.impl.AreaNode;
import com.infodesire.v20.area.impl.AreaSubNode;
import com.infodesire.v20.build.BuildKey;
import com.infodesire.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.List;

public class CreateDocumentsNode extends AreaSubNode {

  protected final Application application;
  private final String datastore;
  private final List<String> creatableTypes;

  public CreateDocumentsNode( Application application, AreaNode parent, BuildKey key, String icon, LocalizedString caption,
    AccessControlKey accessControlKey, String datastore, List<String> creatableTypes ) {
    super( parent, key, icon, caption, accessControlKey );
    this.application = application;
    this.datastore = datastore;
    this.creatableTypes = creatableTypes == null ? new ArrayList<String>() : creatableTypes;
  }

  public String getDatastore() {
    return datastore;
  }

  public List<String> getCreatableTypes() {
    return creatableTypes;
  }

}
