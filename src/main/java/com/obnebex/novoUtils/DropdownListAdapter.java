/*
 * List adapter for a dropdown of strings. Each row shows one string in a cell of fixed width, and
 * the row at the selected index gets a white background while the others are transparent. Rows are
 * recycled through a ViewHolder kept in the view's tag.
 */
package com.obnebex.novoUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnebex.novods.R;

public class DropdownListAdapter extends BaseAdapter {
	Context mContext;
	LayoutInflater inflater;
	private String[] mSpinnerItemName = new String[]{};
	/**
	 * Index of the highlighted row. It starts at 1, so the second item is marked until
	 * setSelectedIndex is called; an out-of-range value highlights no row.
	 */
	int mSpinnerIndex = 1;
	private final int mWidth;

	public DropdownListAdapter(Context context, String[] spinnerItemName, LayoutInflater inflater, int itemWidth) {
		super();
		this.mContext = context;
		this.mSpinnerItemName = spinnerItemName;
		this.inflater = inflater;
		mWidth = itemWidth;
	}

	/**
	 * Stores the index only. Rows already drawn keep their color until the list is redrawn.
	 */
	public void setSelectedIndex(int index) {
		this.mSpinnerIndex = index;
	}

	@Override
	public int getCount() {
		return mSpinnerItemName.length;
	}

	@Override
	public Object getItem(int position) {
		return mSpinnerItemName[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.dropdown_list_cell, null);
			holder.time = (TextView) convertView.findViewById(R.id.text_time);
			holder.cell = (LinearLayout) convertView.findViewById(R.id.cell);
			// The width is applied only at inflation; recycled views keep it.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			holder.cell.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The background is set on every bind because a recycled view still carries the previous
		// row's color.
		if (position == mSpinnerIndex) {
			holder.cell.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		}
		else {
			holder.cell.setBackgroundColor(mContext.getResources().getColor(R.color.transparent_color));
		}
		holder.time.setText( mSpinnerItemName[position] );

		return convertView;
	}

	static class ViewHolder {
		TextView time;
		LinearLayout cell;
	}
}
