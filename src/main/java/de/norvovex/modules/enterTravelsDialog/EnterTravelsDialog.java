package de.norvovex.modules.enterTravelsDialog;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.impl.SimpleModule;

/**
 * Module "EnterTravels": holds the configuration the travel and drive entry dialogs read
 * (InitialLines, AddLines, counter accounts, standard costs, Filiale).
 */
public class EnterTravelsDialog extends SimpleModule {

    public EnterTravelsDialog( Application application, DocumentBasedEnterTravelsConfig config ) {
        super( application, config );
    }

}
