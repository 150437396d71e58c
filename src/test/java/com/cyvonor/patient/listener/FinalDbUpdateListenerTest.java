/*
 * Checks that FinalDbUpdateListener upgrades a version-3 patient database to version 4 in place.
 * The test builds the old table by hand, then lets FinalDb.create run the upgrade. It then checks
 * the new version number, the added columns and the kept row, and finally that PatientActivity can
 * render the upgraded row.
 */
package com.cyvonor.patient.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.cyvonor.AppTestCase;
import com.cyvonor.patient.activity.PatientActivity;
import com.cyvonor.patient.activity.R;
import com.cyvonor.util.ImageCache;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FinalDbUpdateListenerTest extends AppTestCase {
	private static final String DB = "ananjiayouhaoyi_forpatient.db";

	@Test
	public void version4AddsPatientColumns() throws Exception {
		SQLiteDatabase old = app.openOrCreateDatabase(DB, 0, null);
		old.execSQL("CREATE TABLE com_cyvonor_model_Patient (accountNo TEXT, fullName TEXT, doctorAccountNo TEXT)");
		old.execSQL("INSERT INTO com_cyvonor_model_Patient (accountNo, fullName) VALUES ('p10003', '刘芳')");
		// A stored version of 3 makes FinalDb.create at version 4 an upgrade of an existing file
		// rather than a new database. Closing the handle lets FinalDb open the file afresh.
		old.setVersion(3);
		old.close();

		FinalDb.create(app, DB, true, 4, new FinalDbUpdateListener());
		SQLiteDatabase db = app.openOrCreateDatabase(DB, 0, null);
		assertEquals(4, db.getVersion());
		Cursor c = db.rawQuery("SELECT * FROM com_cyvonor_model_Patient", null);
		for (String column : new String[] {"pingyin", "pingyinOrderNo", "guest", "memo"}) {
			// getColumnIndex gives -1 for an absent column, so each added column must exist after
			// the upgrade. The column name is the failure message.
			assertNotEquals(column, -1, c.getColumnIndex(column));
		}
		c.moveToFirst();
		assertEquals("刘芳", c.getString(c.getColumnIndex("fullName")));
		c.close();
		db.close();

		// the upgraded row (guest null) shows as a patient, not a guest, with its avatar
		PatientActivity a = Robolectric.buildActivity(PatientActivity.class,
				new Intent(app, PatientActivity.class).putExtra("patientAccountNo", "p10003")).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.rl_edit_patient).getVisibility());
		// waitFor polls until the avatar bitmap is in ImageCache under this key, so the test fails
		// if the image is never loaded.
		waitFor(() -> ImageCache.getInstance().getBitmap("httpsimageclinicappexamplemediaaccounticon_manpng") != null);
	}
}
