// Stand-in for the host framework's Block: written from the callers in both parts.
package com.infodesire.v20.format;

public class Block {

}
