/*
 * Patches the Patient table during a FinalDb upgrade by adding any of four columns it lacks. The
 * same checks run whatever the old and new version numbers are.
 */
package com.cyvonor.patient.listener;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.FinalDb;

public class FinalDbUpdateListener implements FinalDb.DbUpdateListener {

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// LIMIT 0 returns no rows, but the cursor still carries the table's column names, so
			// getColumnIndex can test which columns exist.
			Cursor cursor = db.rawQuery(
					"SELECT * FROM com_cyvonor_model_Patient LIMIT 0", null);
			// Each column is added only when getColumnIndex reports -1, so running the upgrade
			// again on an already patched table makes no changes.
			if (cursor != null && cursor.getColumnIndex("pingyin") == -1) {
				db.execSQL("alter table com_cyvonor_model_Patient add pingyin varchar(50)");
			}
			if (cursor != null && cursor.getColumnIndex("pingyinOrderNo") == -1) {
				db.execSQL("alter table com_cyvonor_model_Patient add pingyinOrderNo integer");
			}
			if (cursor != null && cursor.getColumnIndex("guest") == -1) {
				db.execSQL("alter table com_cyvonor_model_Patient add guest integer");
			}
			if (cursor != null && cursor.getColumnIndex("memo") == -1) {
				db.execSQL("alter table com_cyvonor_model_Patient add memo varchar(50)");
			}
			// The cursor is only needed for its column list, so it is closed once all four checks
			// are done.
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
