// Stand-in for the host framework's (access) Addressbook: base of the older addressbooks of people
// that get mail; the newer ones are mail.mail2.Addressbook.
package com.infodesire.v20.access;

public class Addressbook {

}
