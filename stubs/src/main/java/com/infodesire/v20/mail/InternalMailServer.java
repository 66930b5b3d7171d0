// Stand-in for the host framework's InternalMailServer: written from the callers in both parts.
package com.infodesire.v20.mail;

public class InternalMailServer {

}
