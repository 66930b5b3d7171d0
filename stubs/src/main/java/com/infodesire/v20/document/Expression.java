// Stand-in for the host framework's Expression: written from the callers in both parts.
package com.infodesire.v20.document;

public class Expression {

}
