// Stand-in for the host framework's ConfigDatastore: the datastore of configuration documents
// (customizations such as Projectile/Default) in the application folder's config directory.
package com.infodesire.v20.application.components;

public class ConfigDatastore extends com.infodesire.v20.datastore.Datastore {

}
