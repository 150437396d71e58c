/*
 * Adapter that always reports zero rows, so a list never asks it for a view; getView just hands
 * back the recycled view.
 */
package com.cyvonor.patient.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

// 会话列表的适配器（只作类型，没有数据）
public class SwipeAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
