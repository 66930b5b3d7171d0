// Stand-in for the host framework's InfoMarket: the information market component; it notes which
// user logged on.
package com.infodesire.v20.infomarket;

public class InfoMarket {

  private String userId;

  public void logOn( String userId ) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }

}
