/*
 * Turns a list of WeektimeBean cells into TextViews for a grid, reusing recycled views, and picks
 * each cell's label and background from its workTimeType and type.
 */
package com.cyvonor.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.model.WeektimeBean;
import com.cyvonor.patient.activity.R;

import java.util.List;

/**
 * 排班表格：表头(week/ampm)灰色，专家门诊橙色“专家”，普通门诊绿色“普通”，其余空白
 */
public class WorktimeGridAdapter extends BaseAdapter {

    private static final int COLOR_HEADER = 0xFFE0E0E0;
    private static final int COLOR_EXPERT = 0xFFFFCC80;
    private static final int COLOR_NORMAL = 0xFFA5D6A7;
    private static final int COLOR_EMPTY = 0xFFFFFFFF;

    private LayoutInflater inflater;
    private List<WeektimeBean> list;

    public WorktimeGridAdapter(Context context, List<WeektimeBean> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item layout's root must be a TextView, since both new and recycled views are cast to
        // it.
        TextView cell = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.worktime_grid_item, parent, false));
        WeektimeBean bean = list.get(position);
        String type = bean.getType();
        // workTimeType wins over type: an "expert" bean shows "专家" even if its type is "week".
        if ("expert".equals(bean.getWorkTimeType())) {
            cell.setText("专家");
            cell.setBackgroundColor(COLOR_EXPERT);
        } else if ("normal".equals(bean.getWorkTimeType())) {
            cell.setText("普通");
            cell.setBackgroundColor(COLOR_NORMAL);
        } else {
            cell.setText(bean.getText());
            // Example: new WeektimeBean("ampm", "上午") with no workTimeType shows 上午 on the header
            // color, while type "" shows its text on white.
            cell.setBackgroundColor("week".equals(type) || "ampm".equals(type) ? COLOR_HEADER : COLOR_EMPTY);
        }
        return cell;
    }
}
