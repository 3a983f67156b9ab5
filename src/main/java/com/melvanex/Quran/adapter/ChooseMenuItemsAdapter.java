/*
 * Shows strings as rows with toggles, keeping one row checked at checkedPosition. Flipping a
 * toggle marks that row and reports it to the parent ListView as an item click. The click's id
 * comes from Utils.reciters or, in font mode, Utils.font_sizes. All rows are then re-bound so only
 * that toggle stays on.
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
import com.melvanex.Quran.Utils;
import com.melvanex.Quran.util.SharedPreferencesUtil;

public class ChooseMenuItemsAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater;
    /**
     * Index of the checked row; -1 matches no position, so nothing starts checked.
     */
    private int checkedPosition = -1;
    private boolean font = false;

    public ChooseMenuItemsAdapter(Context context) {
        super(context, R.layout.list_item_choose_recitor);
        inflater = LayoutInflater.from(context);
    }
    public ChooseMenuItemsAdapter(Context context, int current) {
        this(context);
        this.checkedPosition = current;
    }

    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
    }

    /**
     * Only read when a row is inflated, so set it before the list draws; recycled rows keep the
     * layout they were created with.
     */
    public void setFont(boolean font) {
        this.font = font;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows never take list clicks; selection goes only through each row's toggle.
        return false;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final String item = getItem(position);
        Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(font ? R.layout.list_item_choose_font : R.layout.list_item_choose_recitor, parent, false);
            holder = Holder.newInstance(convertView);
        } else {
            holder = (Holder) convertView.getTag();
            if (holder == null) {
                holder = Holder.newInstance(convertView);
            }
        }
        // Detach the previous listener first, otherwise setChecked below would fire it on a
        // recycled view and report a click for a stale position.
        holder.toggle.setOnCheckedChangeListener(null);
        if (position == this.checkedPosition) {
            // With both languages on and font off, row 0 stays unchecked even when it is the
            // checked position; e.g. checkedPosition 0 leaves every toggle off.
            if(!font & SharedPreferencesUtil.isBothLang(getContext()))holder.toggle.setChecked(position!=0);
            else holder.toggle.setChecked(true);
        } else {
            holder.toggle.setChecked(false);
        }
        // In that same mode row 0 is drawn in the plain secondary colour with its toggle disabled,
        // so it can never become the checked row by a tap.
        if( !font & ( SharedPreferencesUtil.isBothLang(getContext()) & position==0) ){
            holder.title.setTextColor(getContext().getResources().getColor(R.color.secondary_text));
            holder.toggle.setEnabled(false);
        }
        else{
            holder.title.setTextColor(getContext().getResources().getColor(R.color.secondary_text_transparent));
            holder.toggle.setEnabled(true);
        }
        holder.title.setText(item);
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs for checking and unchecking alike: tapping the already checked row 2 sets
                // checkedPosition to 2 again, and the refresh turns it back on.
                checkedPosition = position;
                int id;
                if(!font)id = Utils.reciters[position];
                else id = Utils.font_sizes[position];
                ((ListView) parent).performItemClick(buttonView, position, id);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    private static final class Holder {
        TextView title;
        ToggleButton toggle;

        private static Holder newInstance(View attach){
            Holder holder = new Holder();
            holder.title = (TextView) attach.findViewById(R.id.reciter_name);
            holder.toggle = (ToggleButton) attach.findViewById(R.id.switch_recitor);
            attach.setTag(holder);
            return holder;
        }
    }
}
