/*
 * Keeps a short list of recently seen cells and reports whether a new observation matches one of
 * them, as a test that the device stayed in place. Both stationary overloads share one list of
 * CDMA cells (base station, system and network ids) and GSM cells (location area and cell id). A
 * cell of one kind never equals the other. An unseen cell is appended, and once historySize is
 * reached the oldest entry is evicted first.
 */
package com.obdara.android.cm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 * Bsid history storing utility class.
 */

public class BsidHistory {
	private List<AbstractCell> celllist;
	private int historySize = 2;
	

	public BsidHistory(int historySize){
		celllist = null;
		celllist = new ArrayList<AbstractCell>(historySize);
		this.historySize=historySize;
		
	}

	
	public boolean stationary(int bsid, int sid, int nid){
		Boolean ret = false;
		BsidCell cellseen = new BsidCell(bsid, sid, nid);
		Iterator<AbstractCell> it = celllist.iterator();
		while (it.hasNext()) {
			AbstractCell cell = it.next();
			if (cell.equals(cellseen)) {
				ret = true;
			}
		}
		int size = celllist.size();
		if (!ret) {
			if (celllist.size() >= this.historySize)
				celllist.remove(0);	 
			celllist.add(cellseen); 
		}
		// size is taken before adding. With historySize 2, the first and second distinct cells
		// return true; the third distinct cell evicts the oldest and returns false.
		if (size < this.historySize)
			//treat as stationary until enough data's been seen
			ret = true;
		return ret;
	}



	boolean stationary(int lac, int cid){
		Boolean ret = false;
		GsmCell cellseen = new GsmCell(lac, cid);
		Iterator<AbstractCell> it = celllist.iterator();
		while (it.hasNext()) {
			AbstractCell cell = it.next();
			if (cell.equals(cellseen)) {
				ret = true;
			}
		}
		int size = celllist.size();
		if (!ret) {
			if (celllist.size() >= this.historySize)
				celllist.remove(0);	 
			celllist.add(cellseen); 
		}
		if (size < this.historySize)
			//treat as stationary until enough data's been seen
			ret = true;
		return ret;
	}

	/**
	 * Common base so both cell kinds fit one list; matching relies only on each subclass's equals.
	 */
	private abstract class AbstractCell {
	}

	private class BsidCell extends AbstractCell {
		private int mBaseid = 0;
		private int mSid = 0;
		private int mNid = 0;
		
		private BsidCell(int bsid, int sid, int nid) {
			mBaseid = bsid;
			mSid = sid;
			mNid = nid;
		}


		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof BsidCell)) 
				return false;       
			BsidCell cell = (BsidCell)o;
			if ((this.mBaseid == cell.mBaseid) && 
					(this.mSid == cell.mSid) && 
					(this.mNid == cell.mNid))
				return true;
			return false;
		} 


	}

	
	private class GsmCell extends AbstractCell {
		private int lac = 0;
		private int cid = 0;
		private GsmCell(int lac, int cid) {
			this.lac = lac;
			this.cid = cid;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof GsmCell)) 
				return false;       
			GsmCell cell = (GsmCell)o;
			if ((cell.lac == this.lac) && (cell.cid == this.cid))
				return true;
			return false;
		} 
	}

}
