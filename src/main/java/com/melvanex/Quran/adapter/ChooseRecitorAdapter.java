/*
 * Single-selection toggle list like the menu-items adapter, but with no font mode and no disabled
 * row. Each row shows a string and a toggle that is on only at checkedPosition. Flipping any
 * toggle makes its row the checked one, reports an item click with id 0 to the parent ListView and
 * re-binds every row.
 */
package com.melvanex.Quran.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvanex.Quran.R;

public class ChooseRecitorAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater;
    private int checkedPosition = -1;
    public ChooseRecitorAdapter(Context context) {
        super(context, R.layout.list_item_choose_recitor);
        inflater = LayoutInflater.from(context);
    }

    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final String item = getItem(position);
        Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_choose_recitor, parent, false);
            holder = Holder.newInstance(convertView);
        } else {
            holder = (Holder) convertView.getTag();
            if (holder == null) {
                holder = Holder.newInstance(convertView);
            }
        }
        // Cleared before setChecked so a recycled row's old listener, bound to another position,
        // does not fire during binding.
        holder.toggle.setOnCheckedChangeListener(null);

        if (position == this.checkedPosition) {
            holder.toggle.setChecked(true);
        } else {
            holder.toggle.setChecked(false);
        }

        holder.title.setText(item);
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the current row also lands here and re-selects it, so a toggle cannot
                // be switched off by tapping it.
                checkedPosition = position;
                ((ListView) parent).performItemClick(buttonView, position, 0);
                // Re-binding every row is what turns the previously checked toggle off.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    private static final class Holder {
        TextView title;
        ToggleButton toggle;

        /**
         * Caches the two views in the row's tag so later binds skip findViewById.
         */
        private static Holder newInstance(View attach){
            Holder holder = new Holder();
            holder.title = (TextView) attach.findViewById(R.id.reciter_name);
            holder.toggle = (ToggleButton) attach.findViewById(R.id.switch_recitor);
            attach.setTag(holder);
            return holder;
        }
    }
}
