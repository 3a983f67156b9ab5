/*
 * Lists strings as plain rows; tapping a row reports an item click to the parent ListView with the
 * id found at the same position in Utils.download_reciters. That array must therefore be at least
 * as long as the list.
 */
package com.melvanex.Quran.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvanex.Quran.R;
import com.melvanex.Quran.Utils;

public class DownloadRecAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater;

    public DownloadRecAdapter(Context context) {
        super(context, R.layout.list_item_download_rec);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final String item = getItem(position);
        Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_download_rec, parent, false);
            holder = Holder.newInstance(convertView);
        } else {
            holder = (Holder) convertView.getTag();
            // A recycled view without a tag gets a holder built and attached now.
            if (holder == null) {
                holder = Holder.newInstance(convertView);
            }
        }

        holder.title.setText(item);
        // A new listener is set on every bind so a recycled row reports its current position, not
        // the one it was first created for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListView) parent).performItemClick(v, position, Utils.download_reciters[position]);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    private static final class Holder {
        TextView title;

        private static Holder newInstance(View attach){
            Holder holder = new Holder();
            holder.title = (TextView) attach.findViewById(R.id.reciter_name);
            attach.setTag(holder);
            return holder;
        }
    }
}
