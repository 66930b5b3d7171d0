// Stand-in for the host framework's PasswordQuality: written from the callers in both parts.
package com.infodesire.v20.access.password;

public class PasswordQuality {

}
