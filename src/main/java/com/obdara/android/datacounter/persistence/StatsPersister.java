/*
 * Stores and reloads named usage records through PersisterDb. Each call opens its own connection
 * and closes it afterwards, which releases the shared lock that open acquires.
 */
package com.obdara.android.datacounter.persistence;

import android.content.Context;
import android.util.Log;

import com.obdara.android.cm.ESLog;

public class StatsPersister {

	public static void saveData(PersistedData dat, Context context) {
		PersisterDb db = new PersisterDb(context);

		if (ESLog.on)
			Log.i("statspersister", "persisting " + dat.name);

		db.open();
		db.createEntry(dat);
		db.close();
	}

	public static PersistedData loadLastData(String name, Context context) {
		PersisterDb db = new PersisterDb(context);
		PersistedData dat = new PersistedData();
		dat.name = name;

		db.open();
		try {
			// If no row matches the name, the timeUp, totalRx and totalTx fields keep their
			// default zero.
			db.loadLastValues(dat);
		} finally {
			db.close();
		}
		return dat;
	}

}
