package de.norvovex.modules.billex.gateway;

import com.infodesire.v20.document.Document;

import de.norvovex.modules.billex.BillexException;
import de.norvovex.modules.billex.BillexGuiSelection;
import de.norvovex.modules.billex.BillexModule;

import java.util.Map;

/**
 * Contract for billing-export targets. init must run before export or archive, because
 * implementations keep the module's application and configuration from it.
 */
public interface BillexGateway {
  
  /**
   * Inits the gateway.
   * @param billexModule
   * @param document
   * @throws BillexException
   */
  void init( BillexModule billexModule, Document document )
    throws BillexException;

  /**
   * Creates an export.
   * @throws BillexException
   * @return map of failed exports
   */
  Map export( BillexGuiSelection billexGuiSelection )
    throws BillexException;
  
  /**
   * Archives exported billing cards.
   * @throws BillexException
   */
  void archive()
    throws BillexException;
  
}
