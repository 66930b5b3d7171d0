/*
 * Holds a contact document; the class offers nothing beyond storing it.
 */
package de.norvovex.project;

import com.infodesire.v20.document.Document;

public class Contact
{



    /**
     * The current {@link Document} object 
     */
    protected Document contact;


    public Contact ( Document contact )
    {

        this.contact = contact;

    }

}
