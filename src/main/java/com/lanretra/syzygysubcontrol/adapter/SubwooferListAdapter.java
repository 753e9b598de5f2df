/*
 * Shows a list of device entities beneath one header row. Position 0 is the non-clickable title
 * string, and positions 1 to n map to the list at index position minus one. Two view types keep
 * header and device rows from being recycled into each other. Device rows cache their child views
 * in a ViewHolder stored as the view's tag.
 */
package com.lanretra.syzygysubcontrol.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.syzygysubcontrol.R;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceEntity;

import java.util.List;

public class SubwooferListAdapter extends BaseAdapter {
    Context context;
    List<DeviceEntity> subwoofers;
    public SubwooferListAdapter(List<DeviceEntity> subs, Context context) {
        this.subwoofers = subs;
        this.context = context;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled per row, which disables the header.
        return false;
    }

    @Override
    public int getCount() {
        // The extra 1 is the header. An empty device list still gives a count of 1, the header
        // alone.
        return subwoofers.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        if (position == 0) {
            return "CONNECTED SUBWOOFERS";
        } else {
            // The index shifts down by one for the header. For example, position 3 reads element
            // 2.
            return subwoofers.get(position - 1);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Filled once when a device row is inflated, then read back from the tag on reuse, so
     * findViewById runs once per row view.
     */
    private class ViewHolder {
        private ImageView icon;
        private TextView nameView;
        private TextView addressView;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        if (getItemViewType(position) == 0) {
            // Because type 0 has its own recycle pool, a non-null convertView here is always a
            // header layout.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.discovery_list_title, parent, false);
            }
            ((TextView)convertView.findViewById(R.id.discovery_title)).setText((String) getItem(position));
        } else {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.discovery_list_item, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.icon = convertView.findViewById(R.id.sub_icon);
                viewHolder.nameView = convertView.findViewById(R.id.sub_name);
                viewHolder.addressView = convertView.findViewById(R.id.sub_address);

                convertView.setTag(viewHolder);
            }

            DeviceEntity sub = (DeviceEntity) getItem(position);
            // The tag is read for both fresh and recycled views, since a fresh one had its holder
            // set just above.
            viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.nameView.setText(sub.getName());
            viewHolder.addressView.setText(sub.getAddress());
        }

        return convertView;
    }
}
