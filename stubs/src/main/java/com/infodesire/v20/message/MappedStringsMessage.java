// Stand-in for the host framework's MappedStringsMessage: written from the callers in both parts.
package com.infodesire.v20.message;

public class MappedStringsMessage {

}
