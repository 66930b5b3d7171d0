// Stand-in for the host framework's format Block: a piece of formatted output (report header or
// footer) that yields its tokens when evaluated.
package com.infodesire.v20.format;

import com.infodesire.v20.format.token.TokenStream;

public interface Block {

  /** The tokens of this block for the given context (the stand-in's blocks ignore it). */
  TokenStream evaluate( Object context );

}
