/*
 * Backs each device list with an ArrayList of items and draws every row as a vertical layout built
 * in code. A row without an address, such as a placeholder message, shows only its name. A row
 * with an address adds a smaller gray line under the name, and getItemViewType keeps the two kinds
 * apart so ListView reuses a view only for a row of the same kind. Each view's holder is stored in
 * its tag, and every change to the list calls notifyDataSetChanged, so changes belong on the main
 * thread.
 */
package com.ellevio.at288.service.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
	/**
	 * Display order is insertion order; a position indexes straight into this list.
	 */
	private ArrayList<DeviceListItem>	array;
	
	public DeviceListAdapter() {
		array = new ArrayList<DeviceListItem>();
	}
	
	/**
	 * Creates an item with only a name, so it is drawn with the name-only layout.
	 */
	public void addItem(String name) {
		DeviceListItem item = new DeviceListItem(name);
		array.add(item);
		
		notifyDataSetChanged();
	}

	public void addItem(String name, String address) {
		DeviceListItem item = new DeviceListItem(name, address);
		array.add(item);
		
		notifyDataSetChanged();
	}

	/**
	 * A position outside 0..getCount()-1 throws IndexOutOfBoundsException from ArrayList.remove.
	 */
	public void removeItem(int position) {
		array.remove(position);
		
		notifyDataSetChanged();
	}

	public void clear() {
		array.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return array.size();
	}

	@Override
	public Object getItem(int position) {
		return array.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids of later rows shift down after removeItem.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Matches the two values getItemViewType returns, 0 and 1; ListView keeps a separate pool
		// of recycled views for each type.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// 0 means the name-only layout, 1 the name-and-address layout; getView picks the holder by
		// the same test.
		return null == array.get(position).address ? 0 : 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		
		// The holder type for a new view is picked by whether the row has an address. A recycled
		// view is of the same view type, so its holder fits the row.
		if (null == convertView) {
			if (null == array.get(position).address) {
				holder = new ItemHolder(parent);
			} else {
				holder = new ItemAddressHolder(parent);
			}
			convertView = holder.getView();
		} else {
			// The holder was stored as the row's tag by the ItemHolder constructor, and the cast
			// also covers ItemAddressHolder, its subclass.
			holder = (ItemHolder)convertView.getTag();
		}
		holder.setValue(array.get(position));
		
		return convertView;
	}
	
	private class ItemHolder {
		protected Context		context;
		protected LinearLayout	layout;
		protected TextView		name;
		
		public ItemHolder(View parent) {
			context = parent.getContext();
			
			layout = new LinearLayout(context);
			layout.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			layout.setOrientation(LinearLayout.VERTICAL);
			
			// 5 dp of padding on every side, rounded to whole pixels by getDIPtoPixel.
			int padding = getDIPtoPixel(5);
			layout.setPadding(padding, padding, padding, padding);
			
			name = new TextView(context);
			name.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			layout.addView(name);
			
			// Lets getView recover this holder from a recycled row without rebuilding the views.
			layout.setTag(this);
		}
		
		public View getView() {
			return layout;
		}
		
		public void setValue(DeviceListItem item) {
			name.setText(item.name);
		}

		protected int getDIPtoPixel(int value) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, dm);
			return (int)(pixels + 0.5f); 
		}
	}
	
	private class ItemAddressHolder extends ItemHolder {
		protected TextView address;
		
		public ItemAddressHolder(View parent) {
			// The superclass constructor builds the row and tags it with this object, so a
			// recycled address row yields an ItemAddressHolder and setValue reaches the override
			// below.
			super(parent);
			
			address = new TextView(context);
			address.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			address.setTextColor(Color.rgb(127, 127, 127));
			layout.addView(address);
			
			parent.setTag(this);
		}
		
		@Override
		public void setValue(DeviceListItem item) {
			super.setValue(item);
			
			// A null address is shown as an empty line rather than passed to setText.
			address.setText(null != item.address ? item.address : "");
		}
	}
}
