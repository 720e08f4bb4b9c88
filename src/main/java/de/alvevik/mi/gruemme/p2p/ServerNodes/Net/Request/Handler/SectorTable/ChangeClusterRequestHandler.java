/*
 * Reads the new manager's id from the first request line and a sector list from the second, then
 * hands each listed sector to that manager in the sector table and answers OK. Each sector is
 * locked only around its own pass, so the others stay usable meanwhile.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.SectorTable;

import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Handler.RequestHandler;
import de.alvevik.mi.gruemme.p2p.ServerNodes.Net.Request.Request;
import de.alvevik.mi.gruemme.p2p.ServerNodes.SectorTable.SectorTable;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Code;
import de.alvevik.mi.gruemme.p2p.ServerNodes.util.Parsing;

/**
 * Takes the announcement that another node has adopted sectors as their new manager.
 */
public class ChangeClusterRequestHandler extends RequestHandler {
	private SectorTable table;
	
	public ChangeClusterRequestHandler (Request request, SectorTable table) {
		super (request);
		this.table = table;
	}

	@Override
	public void run() {
		// The line order is fixed: the manager id comes first, then the sector line.
		String manager_id = getRequest().getNextLine();
		int[] sectors = Parsing.parseSectorsFromData(getRequest().getNextLine());
		
		for (int sector : sectors) {
			this.table.lock(sector);
			this.table.pass(sector, manager_id);
			this.table.unlock(sector);
		}
		
		getRequest().sendAnswer(Code.CODE_OK);
	}

}
