// Stand-in for the host framework's DocumentPool: written from the callers in both parts.
package com.infodesire.v20.cache;

public class DocumentPool {

}
