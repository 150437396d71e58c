/*
 * Builds one list row per DoctorWorktime, each showing a hospital name and a 4-row by 8-column
 * weekly schedule grid backed by WorktimeGridAdapter. getView inflates a fresh row on every call
 * and delegates the grid to initGridView. initGridView lays out 32 header and blank cells, indexes
 * the worktime details by weekday and period, then lets genWorktime mark the matching cells expert
 * or normal. The list is held by reference, so addItem and removeAll change what the adapter shows
 * once the caller notifies it.
 */
package com.cyvonor.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.model.DoctorWorktime;
import com.cyvonor.model.WeektimeBean;
import com.cyvonor.model.WorktimeDetail;
import com.cyvonor.patient.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorktimeListAdapterV2 extends BaseAdapter{
	
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Scratch fields overwritten on each getView call; they carry no state from one row to the
	 * next.
	 */
	private WorktimeHolder viewHolder;
	private DoctorWorktime worktime = null;
	
	private List<DoctorWorktime> list;
	
	public WorktimeListAdapterV2(Context context, List<DoctorWorktime> list){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		// Only getCount tolerates a null list; getItem, addItem and removeAll require one.
		if (list != null){
			return list.size();
		}else{
			return 0;
		}
	}

	public void removeAll(){
		list.clear();
	}
	
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addItem(DoctorWorktime worktime){
		list.add(worktime);
	}
	
	class WorktimeHolder{
		GridView gridView = null;
		LinearLayout  llWorktimeEdit = null;
		RelativeLayout  llAppointment = null;
		TextView nameTV = null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		try{
			worktime = list.get(position);

			viewHolder = new WorktimeHolder();

			// A new row is inflated every time and convertView is not reused, so each row gets its
			// own grid adapter; any exception is printed and the method returns whatever view it
			// held at that point.
			view = inflater.inflate(R.layout.adaptor_worktime_list_v2, null);
			viewHolder.gridView = (GridView) view.findViewById(R.id.gv_worktime);
			viewHolder.nameTV = (TextView) view.findViewById(R.id.tv_hospital_name);
			view.setTag(position);
			if (worktime != null){
				WorktimeGridAdapter adapter = initGridView(worktime);
				viewHolder.gridView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				viewHolder.nameTV.setText(worktime.getHospitalName());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return view;
	}

	private WorktimeGridAdapter initGridView(DoctorWorktime worktime){
		List<WeektimeBean> weekTimeList = new ArrayList<WeektimeBean>();
		// Grid is 8 columns by 4 rows: index 0 is the corner label and 1 to 7 are the Monday to
		// Sunday headers. Rows start at 8, 16 and 24 with the morning, afternoon and evening
		// labels; every other index is a blank slot for genWorktime to mark.
		for (int  i = 0; i < 32; i++) {
			if (i == 0) {
				weekTimeList.add(new WeektimeBean("ampm", "排班"));
			}else if (i >= 1 && i <= 7) {
				String week = "";
				switch (i) {
					case 1:
						week = "一";
						break;
					case 2:
						week = "二";
						break;
					case 3:
						week = "三";
						break;
					case 4:
						week = "四";
						break;
					case 5:
						week = "五";
						break;
					case 6:
						week = "六";
						break;
					case 7:
						week = "日";
						break;
					default:
						break;
				}
				weekTimeList.add(new WeektimeBean("week", "周"+week));
			} else if(i == 8){
				weekTimeList.add(new WeektimeBean("ampm", "上午"));
			} else if(i == 16){
				weekTimeList.add(new WeektimeBean("ampm", "下午"));
			} else if(i == 24){
				weekTimeList.add(new WeektimeBean("ampm", "晚上"));
			}else{
				weekTimeList.add(new WeektimeBean("", ""));
			}
		}

		List<WorktimeDetail> details = worktime.getWorktimes();

		Map<String,WorktimeDetail> hashMap = new HashMap<String,WorktimeDetail>();

		for(WorktimeDetail detail : details){

			// Shifts a Sunday-first week number to Monday=1 through Sunday=7: getWeek 2 gives 1
			// (Monday), and getWeek 1 gives 0, which wraps to 7. Keys look like "3_2"; a later
			// detail with the same key replaces the earlier one.
			Integer week = detail.getWeek() - 1;

			if (week <= 0) {
				week = 7;
			}
			hashMap.put(week + "_" + detail.getAmpm(), detail);
		}

		for(int  i = 1; i <= 7; i++) {
			genWorktime(i, weekTimeList, hashMap);
		}

		return new WorktimeGridAdapter(context,weekTimeList);
	}


	private void genWorktime(int week , List<WeektimeBean> weekTimeList ,Map<String,WorktimeDetail> hashMap) {
		for (int j = 1; j <= 3; j++) {
			WorktimeDetail detail = hashMap.get(week + "_" + j);
			// Cell index is period row times 8 plus weekday column: week 3 afternoon (j=2) gives
			// 19, and Sunday evening gives 31, the last of the 32 cells. Only ampm values 1 to 3
			// are looked up; cells without a detail keep the type their constructor set.
			WeektimeBean weektime = weekTimeList.get(j * 8 + week);
			if (weektime != null) {
				if (detail != null) {
					// Export value 1 marks an expert slot; any other value is normal.
					if (detail.getExport() == 1){
						weektime.setWorkTimeType("expert");
					}else{
						weektime.setWorkTimeType("normal");
					}
				}
			}
		}
	}

}
