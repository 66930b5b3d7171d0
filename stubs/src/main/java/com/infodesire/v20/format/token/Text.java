// Stand-in for the host framework's Text: written from the callers in both parts.
package com.infodesire.v20.format.token;

public class Text {

}
