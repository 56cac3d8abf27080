/*
 * Backs each device list with an in-memory list of DeviceListItem rows and builds every row view
 * in code. A row without an address gets a one-line view showing the name; a row with an address
 * gets a two-line view that adds the address in gray. getViewTypeCount and getItemViewType tell
 * the ListView these are separate kinds, so a recycled view always has the right layout. Each row
 * view keeps its holder in its tag, and getView refills that holder from the item at the requested
 * position. Every mutator calls notifyDataSetChanged so the attached list redraws.
 */
package com.ellevio.at288.lib.dialog;

import android.content.Context;
import android.content.res.Resources;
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
     * Rows are shown in insertion order, and positions index straight into this list.
     */
    private ArrayList<DeviceListItem> array;

    /**
     * Builds one row view with the name line and stores itself in that view's tag so that getView
     * can find it again.
     */
    private class ItemHolder {
        protected Context context;
        protected LinearLayout layout;
        protected TextView name;

        public ItemHolder(View parent) {
            context = parent.getContext();

            layout = new LinearLayout(context);
            layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            layout.setOrientation(LinearLayout.VERTICAL);

            // Sizes come from the parent's context, so padding follows the display density.
            int padding = getDIPtoPixel(5);
            layout.setPadding(padding, padding, padding, padding);

            name = new TextView(context);
            name.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            layout.addView(name);

            // When an ItemAddressHolder is being built, this is already the subclass instance, so
            // getTag later returns the holder that also has the address line.
            layout.setTag(this);
        }

        public View getView() {
            return layout;
        }

        public void setValue(DeviceListItem item) {
            name.setText(item.name);
        }

        protected int getDIPtoPixel(int dip) {
            Resources resource = context.getResources();
            DisplayMetrics metrics = resource.getDisplayMetrics();
            float fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
            return (int) (fpixels + 0.5f);
        }
    }

    /**
     * Adds the address line after the name, so it appears underneath it.
     */
    private class ItemAddressHolder extends ItemHolder {
        protected TextView address;

        public ItemAddressHolder(View parent) {
            super(parent);

            address = new TextView(context);
            address.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            address.setTextColor(Color.rgb(127, 127, 127));
            layout.addView(address);

            parent.setTag(this);
        }

        @Override
        public void setValue(DeviceListItem item) {
            super.setValue(item);

            // A null address is shown as empty text.
            address.setText(null != item.address ? item.address : "");
        }

    };

    public DeviceListAdapter(Context context) {
        array = new ArrayList<DeviceListItem>();
    }

    public void addItem(String name, String address) {
        DeviceListItem item = new DeviceListItem(name, address);

        array.add(item);

        notifyDataSetChanged();
    }

    public void addItem(String name) {
        DeviceListItem item = new DeviceListItem(name);

        array.add(item);

        notifyDataSetChanged();
    }

    public void removeItem(int index) {
        // Like any ArrayList removal, an index out of range throws IndexOutOfBoundsException.
        array.remove(index);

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
        // The id is simply the position, so it changes when earlier rows are removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the values getItemViewType returns, 0 and 1, because ListView keeps a
        // separate pool of recycled views for each type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: the "No devices have been paired" row has no address and returns 0, while a
        // discovered device or the "No devices found" row has one and returns 1.
        return null == array.get(position).address ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder = null;

        // The holder type is chosen from the item's address when a row is first built. A reused
        // row is of the same view type, so the holder its tag holds fits the item.
        if (null == convertView) {
            if (null == array.get(position).address) {
                holder = new ItemHolder(parent);
            } else {
                holder = new ItemAddressHolder(parent);
            }

            convertView = holder.getView();

        } else {
            // A recycled row already holds the right holder, so its views are reused without being
            // rebuilt.
            holder = (ItemHolder) convertView.getTag();
        }

        holder.setValue(array.get(position));

        return convertView;
    }

}
