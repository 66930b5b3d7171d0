// Stand-in for the host framework's Tokenizer: written from the callers in both parts.
package com.infodesire.v20.util;

public class Tokenizer {

}
