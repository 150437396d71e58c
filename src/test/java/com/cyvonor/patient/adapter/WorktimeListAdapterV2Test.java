/*
 * Checks the hospital work-time list adapter with two hospitals parsed by Gson, one with three
 * slots and one with none. The list is laid out in a real ListView, and each row's hospital name
 * is read along with its grid's cell texts joined by commas.
 */
package com.cyvonor.patient.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.DoctorWorktime;
import com.cyvonor.patient.activity.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorktimeListAdapterV2Test {

	@Test
	public void rowsShowHospitalAndWeekGridWithSlots() {
		// week 1 = Sunday, ampm 1..3 = 上午/下午/晚上, export 1 = expert
		List<DoctorWorktime> list = new Gson().fromJson("[{hospitalName:'市第一医院',worktimes:[{week:1,ampm:1,export:1},"
				+ "{week:2,ampm:3,export:0},{week:7,ampm:2,export:1}]},{hospitalName:'市中医院',worktimes:[]}]",
				new TypeToken<List<DoctorWorktime>>() {}.getType());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView listView = new ListView(activity);
		activity.setContentView(listView);
		listView.setAdapter(new WorktimeListAdapterV2(activity, list));
		// Rows are laid out on the main looper, so it is idled before the children are read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, listView.getChildCount());
		// Each grid is a header of eight cells, then three rows of a label plus Monday to Sunday.
		// Week 1 is Sunday, so the morning expert lands in the last column. Week 7 ampm 2 puts 专家
		// under Saturday in the afternoon, and week 2 ampm 3 puts 普通 under Monday in the evening.
		String[] expected = {"排班,周一,周二,周三,周四,周五,周六,周日,上午,,,,,,,专家,下午,,,,,,专家,,晚上,普通,,,,,,",
				"排班,周一,周二,周三,周四,周五,周六,周日,上午,,,,,,,,下午,,,,,,,,晚上,,,,,,,"};
		for (int r = 0; r < 2; r++) {
			ViewGroup row = (ViewGroup) listView.getChildAt(r);
			assertEquals(list.get(r).getHospitalName(), ((TextView) row.findViewById(R.id.tv_hospital_name)).getText().toString());
			GridView grid = row.findViewById(R.id.gv_worktime);
			StringBuilder cells = new StringBuilder();
			for (int i = 0; i < grid.getChildCount(); i++) {
				cells.append(i > 0 ? "," : "").append(((TextView) grid.getChildAt(i)).getText());
			}
			assertEquals(expected[r], cells.toString());
		}
	}
}
