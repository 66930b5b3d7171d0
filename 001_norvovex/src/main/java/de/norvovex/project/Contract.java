package de.norvovex.project;

import com.infodesire.v20.document.Document;

/**
 * Wraps a contract document and keeps only the given reference.
 */
public class Contract
{



    /**
     * The current {@link Document} object 
     */
    protected Document contract;


    public Contract ( Document contract )
    {

        this.contract = contract;

    }

}
