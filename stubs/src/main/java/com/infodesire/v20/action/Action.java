// Stand-in for the host framework's (menu) Action: something a menu or area offers, with caption,
// icon and the access control key that decides whether a user may perform it.
package com.infodesire.v20.action;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.locale.LocalizedString;

public interface Action {

  AccessControlKey getAccessControlKey();

  LocalizedString getCaption();

  String getIcon();

  void perform( Application application );

}
