package de.norvovex.modules.billex.gateway;

import com.infodesire.v20.document.Document;

import de.norvovex.modules.billex.BillexException;
import de.norvovex.modules.billex.BillexGuiSelection;
import de.norvovex.modules.billex.BillexModule;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The default gateway: the module's own export into files (CSV, XLS, XML) or a target datastore,
 * as its configuration says, and its archive of exported billing cards.
 */
public class DatastoreBasedGateway extends BaseBillexGateway {

  /** Document type to the type it is archived as, in the configured order. */
  public static class ListMap extends LinkedHashMap {
  }

  private BillexModule billexModule;

  public void init( BillexModule billexModule, Document configDocument )
    throws BillexException {

    super.init( billexModule, configDocument );
    this.billexModule = billexModule;
  }

  /**
   * Exports the documents selected for export, then cancels those selected for storno. The
   * module's export reports no single failures, so the map is empty.
   */
  public Map export( BillexGuiSelection billexGuiSelection )
    throws BillexException {

    List selected = billexGuiSelection.getSelectedForExport();
    if( selected != null ) {
      billexModule.export( selected, true );
    }
    List storno = billexGuiSelection.getSelectedForStorno();
    if( storno != null ) {
      billexModule.export( storno, false );
    }
    return new HashMap();
  }

  public void archive()
    throws BillexException {

    billexModule.archive();
  }

}
