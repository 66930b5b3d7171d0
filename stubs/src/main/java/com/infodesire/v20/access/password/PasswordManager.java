// Stand-in for the host framework's PasswordManager: checks a new password against the password
// configuration and stores its digest in the rights user, kept as the access manager keeps its users.
package com.infodesire.v20.access.password;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.User;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;

public class PasswordManager {

  private static final String CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

  private final PasswordConfig config = new PasswordConfig();
  private final SecureRandom random = new SecureRandom();
  private final AccessManager accessManager;

  public PasswordManager( AccessManager accessManager ) {
    this.accessManager = accessManager;
  }

  public PasswordConfig getConfig() {
    return config;
  }

  public String newRandomPassword() {
    int length = Math.max( 8, config.getMinimumLength() );
    StringBuilder result = new StringBuilder();
    for( int i = 0; i < length; i++ ) {
      result.append( CHARS.charAt( random.nextInt( CHARS.length() ) ) );
    }
    return result.toString();
  }

  /**
   * Sets the password if it is good enough; otherwise adds the reasons to problems and returns
   * false. The time is when the change happens.
   */
  @SuppressWarnings( "unchecked" )
  public boolean setPassword( User user, String password, List problems, Date time ) {
    if( password == null || password.length() == 0 ) {
      problems.add( PasswordQuality.EMPTY );
      return false;
    }
    if( password.length() < config.getMinimumLength() ) {
      problems.add( PasswordQuality.TOO_SHORT );
      return false;
    }
    accessManager.setPassword( user, password, true );
    return true;
  }

}
