/*
 * A module that hands the application and its document-based configuration to SimpleModule, adding
 * no behavior of its own.
 */
package de.norvovex.modules.callCenter;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.impl.SimpleModule;

public class CallCenter
    extends SimpleModule {
    
    public CallCenter(
        Application application,
        DocumentBasedCallCenterConfig config ) {
        
        super( application, config );
    }
    
}
