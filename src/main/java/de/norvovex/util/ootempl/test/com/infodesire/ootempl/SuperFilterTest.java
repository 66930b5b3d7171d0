/*
 * A JUnit 3 test of SuperFilterImpl.filter. It checks that each ß is replaced by "ss", that
 * existing text is kept, and that null and the empty string come back unchanged.
 */
package de.norvovex.util.ootempl.test.com.infodesire.ootempl;

import de.norvovex.util.ootempl.SuperFilter;
import de.norvovex.util.ootempl.impll.SuperFilterImpl;

import junit.framework.TestCase;

public class SuperFilterTest extends TestCase {

    public SuperFilterTest( String name ) {

        super( name );

    }

    /*
    * @see TestCase#setUp()
     */
    @Override
    protected void setUp() throws Exception {
    }

    /*
    * @see TestCase#tearDown()
     */
    @Override
    protected void tearDown() throws Exception {
    }

    public void testFilter() {

        SuperFilter sf = new SuperFilterImpl();

        assertEquals( "test mit ss buchstaben",
                      sf.filter( "test mit \u00df buchstaben" ) );
        assertEquals( null, sf.filter( null ) );
        assertEquals( "", sf.filter( "" ) );
        // Each ß becomes two s and the middle "ss" stays as it is: 2 + 2 + 2 gives six s.
        assertEquals( "ssssss", sf.filter( "\u00dfss\u00df" ) );
        assertNull( sf.filter( null ) );

    }

}
