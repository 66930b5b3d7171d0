// Stand-in for the host framework's User: a rights user (login name, client, password digest,
// active flag and contact data), held by the AccessManager.
package com.infodesire.v20.access;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;

public class User {

  private Integer id;
  private String name;
  private String login;
  private String description;
  private String email;
  private String language;
  private String password;
  private String ssoKey;
  private String clientId = "0";
  private String clientAccessMask;
  private boolean active = true;
  private DocumentLink clipboard;

  public User( Integer id, String clientId, String name ) {
    this.id = id;
    this.clientId = clientId;
    this.name = name;
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getLogin() {
    return login;
  }

  public void setLogin( String login ) {
    this.login = login;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription( String description ) {
    this.description = description;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail( String email ) {
    this.email = email;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage( String language ) {
    this.language = language;
  }

  /** The stored password digest. */
  public String getPassword() {
    return password;
  }

  /** Stores the given digest as it is. */
  public void setPassword( String password ) {
    this.password = password;
  }

  public String getSSOKey() {
    return ssoKey;
  }

  public void setSSOKey( String ssoKey ) {
    this.ssoKey = ssoKey;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId( String clientId ) {
    this.clientId = clientId;
  }

  public String getClientAccessMask() {
    return clientAccessMask;
  }

  public void setClientAccessMask( String clientAccessMask ) {
    this.clientAccessMask = clientAccessMask;
  }

  public boolean getActive() {
    return active;
  }

  public void setActive( boolean active ) {
    this.active = active;
  }

  public DocumentLink getClipboard() {
    return clipboard;
  }

  public void setClipboard( DocumentLink clipboard ) {
    this.clipboard = clipboard;
  }

  /** The user as a (not stored) User document: User (id), Name, Login, Description, Email, Language, Active. */
  public Document getDocument() {
    Document d = new DocumentImpl( null, "User" );
    d.setValue( "User", id == null ? 0 : id.intValue() );
    d.setValue( "Name", name );
    d.setValue( "Login", login );
    d.setValue( "Description", description );
    d.setValue( "Email", email );
    d.setValue( "Language", language );
    d.setValue( "Active", active );
    return d;
  }

  public boolean equals( Object other ) {
    return other instanceof User && ( (User) other ).id.equals( id );
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return name;
  }

}
