// Stand-in for the host framework's PasswordManager: written from the callers in both parts.
package com.infodesire.v20.access.password;

public class PasswordManager {

}
