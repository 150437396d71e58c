package com.cyvonor.patient.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyvonor.AppTestCase;

import net.tsz.afinal.FinalDb;

import org.junit.Test;

public class FinalDbUpdateListenerTest extends AppTestCase {
	private static final String DB = "ananjiayouhaoyi_forpatient.db";

	@Test
	public void version4AddsPatientColumns() {
		SQLiteDatabase old = app.openOrCreateDatabase(DB, 0, null);
		old.execSQL("CREATE TABLE com_cyvonor_model_Patient (accountNo TEXT, fullName TEXT, doctorAccountNo TEXT)");
		old.execSQL("INSERT INTO com_cyvonor_model_Patient (accountNo, fullName) VALUES ('p10003', '刘芳')");
		old.setVersion(3);
		old.close();

		FinalDb.create(app, DB, true, 4, new FinalDbUpdateListener());
		SQLiteDatabase db = app.openOrCreateDatabase(DB, 0, null);
		assertEquals(4, db.getVersion());
		Cursor c = db.rawQuery("SELECT * FROM com_cyvonor_model_Patient", null);
		for (String column : new String[] {"pingyin", "pingyinOrderNo", "guest", "memo"}) {
			assertNotEquals(column, -1, c.getColumnIndex(column));
		}
		c.moveToFirst();
		assertEquals("刘芳", c.getString(c.getColumnIndex("fullName")));
		c.close();
		db.close();
	}
}
