// Stand-in for the host framework's AccessManagerImpl: the access manager the server runs, plus the
// static helpers for password digests and default document rights.
package com.infodesire.v20.access;

import com.infodesire.v20.access.persistence.RoleLink;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.MemoryDatastore;
import com.infodesire.v20.document.Document;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AccessManagerImpl extends AccessManager {

  /** The server's access manager: its groups are kept in the server's datastore "Rights" (and read from it at the start). */
  public AccessManagerImpl( Server server ) {
    super( rightsOf( server ) );
    reload();
  }

  private static Datastore rightsOf( Server server ) {
    Datastore rights = server.getDatastore( RoleLink.DATASTORE );
    if( rights == null ) {
      rights = new MemoryDatastore( RoleLink.DATASTORE, server );
      server.addDatastore( RoleLink.DATASTORE, rights );
    }
    return rights;
  }

  /** Hex md5 digest of the text (empty for null). */
  public static String md5( String text ) {
    try {
      MessageDigest digest = MessageDigest.getInstance( "MD5" );
      byte[] bytes = digest.digest( ( text == null ? "" : text ).getBytes( StandardCharsets.UTF_8 ) );
      StringBuilder result = new StringBuilder();
      for( int i = 0; i < bytes.length; i++ ) {
        result.append( String.format( "%02x", bytes[i] & 0xff ) );
      }
      return result.toString();
    }
    catch( NoSuchAlgorithmException ex ) {
      throw new IllegalStateException( ex );
    }
  }

  /**
   * The rights a new document gets: its session user owns it, no relatives or friends groups, and
   * every level may do everything (this host restricts nothing by default).
   */
  public static String getDefaultRights( Document document ) {
    AccessFormat rights = new AccessFormat();
    User user = DocumentRights.userOf( document );
    rights.owner = user == null ? 0 : user.getId().intValue();
    rights.relatives = Group.NO_GROUP.intValue();
    rights.friends = Group.NO_GROUP.intValue();
    rights.ownerAccess = 5;
    rights.relativesAccess = 5;
    rights.friendsAccess = 5;
    rights.othersAccess = 5;
    return rights.toString();
  }

}
