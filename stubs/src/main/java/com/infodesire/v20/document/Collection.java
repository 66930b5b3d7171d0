// Stand-in for the host framework's Collection: written from the callers in both parts.
package com.infodesire.v20.document;

public class Collection {

}
