// Stand-in for the host framework's BsmUserManager: written from the callers in both parts.
package com.infodesire.v20.workflow.user;

public class BsmUserManager {

}
