// Stand-in for the host framework's Reloadable: something that can read its contents again.
package com.infodesire.v20.application.components;

public interface Reloadable {

  void reload();

}
