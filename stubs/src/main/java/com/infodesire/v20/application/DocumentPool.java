// Stand-in for the host framework's (server) DocumentPool: the server's document cache.
package com.infodesire.v20.application;

public class DocumentPool extends com.infodesire.v20.cache.DocumentPool {

}
