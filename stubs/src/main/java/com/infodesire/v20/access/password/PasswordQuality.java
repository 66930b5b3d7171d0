// Stand-in for the host framework's PasswordQuality: a reason why a new password was refused.
package com.infodesire.v20.access.password;

public class PasswordQuality {

  public static final PasswordQuality EMPTY = new PasswordQuality( "Empty" );
  public static final PasswordQuality TOO_SHORT = new PasswordQuality( "TooShort" );

  private final String name;

  private PasswordQuality( String name ) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }

}
