// Stand-in for the host framework's password configuration: minimum length and whether new users
// get a random password.
package com.infodesire.v20.access.password;

public class PasswordConfig {

  private int minimumLength = 1;
  private boolean newRandomPassword;

  public int getMinimumLength() {
    return minimumLength;
  }

  public void setMinimumLength( int minimumLength ) {
    this.minimumLength = minimumLength;
  }

  public boolean getNewRandomPassword() {
    return newRandomPassword;
  }

  public void setNewRandomPassword( boolean newRandomPassword ) {
    this.newRandomPassword = newRandomPassword;
  }

}
