// Stand-in for the host framework's Document: written from the callers in both parts.
package com.infodesire.v20.format.token;

public class Document {

}
