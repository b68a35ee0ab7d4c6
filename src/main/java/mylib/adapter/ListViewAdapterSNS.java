/*
 * Renders ListViewData items as two kinds of row. Items flagged as labels become coloured header
 * rows showing only a service logo, and the others become black text rows with an arrow. Label
 * rows are disabled, so only text rows respond to clicks. A recycled view has its background reset
 * to transparent before binding, so a header colour never leaks onto a text row.
 */
package mylib.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import jp.co.lorretix.umkapp.R;

import mylib.data.ListViewData;

public class ListViewAdapterSNS extends BaseAdapter {

    private List<ListViewData> items;

    private Context context;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    public ListViewAdapterSNS(Context context, List<ListViewData> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public boolean isEnabled(int position) {
        // Label items report disabled, so the ListView neither highlights them nor delivers clicks
        // for them.
        return !items.get(position).getLabelFlag();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewData data = items.get(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the parent without attaching lets the layout's own params apply;
            // the ListView attaches the row itself.
            convertView = inflater.inflate(R.layout.inc_sns_list_item, parent, false);
        } else {
            // A recycled view may still have a label row's colour, so it is cleared here; a
            // freshly inflated row keeps its layout's background.
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        }

        TextView            textview = (TextView)  convertView.findViewById(R.id.list_text);
        ImageView           logo     = (ImageView) convertView.findViewById(R.id.sns_img);
        ImageView           arrow    = (ImageView) convertView.findViewById(R.id.arrow);

        // Header rows show only the logo, hiding the text and the arrow.
        if (data.getLabelFlag()) {
            logo.setVisibility (View.VISIBLE);
            textview.setVisibility (View.GONE);
            arrow.setVisibility(View.GONE);

            // Each known type sets a matching background colour and logo pair; for example
            // "youtube" uses sns_youtube and tit_youtube. Other types leave the background
            // transparent.
            switch(data.getType()) {
                case "hp":
                    convertView.setBackgroundColor(ContextCompat.getColor(context,R.color.sns_hp));
                    logo.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.tit_hp));
                    break;

                case "facebook":
                    convertView.setBackgroundColor(ContextCompat.getColor(context,R.color.sns_facebook));
                    logo.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.tit_facebook));
                    break;

                case "twitter":
                    convertView.setBackgroundColor(ContextCompat.getColor(context,R.color.sns_twitter));
                    logo.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.tit_twitter));
                    break;

                case "youtube":
                    convertView.setBackgroundColor(ContextCompat.getColor(context,R.color.sns_youtube));
                    logo.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.tit_youtube));
                    break;

                case "line":
                    convertView.setBackgroundColor(ContextCompat.getColor(context,R.color.sns_line));
                    logo.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.tit_line));
                    break;

                case "radiko":
                    convertView.setBackgroundColor(ContextCompat.getColor(context,R.color.sns_radiko));
                    logo.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.tit_radiko));
                    break;

                case "hulu":
                    convertView.setBackgroundColor(ContextCompat.getColor(context,R.color.sns_hulu));
                    logo.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.tit_hulu));
                    break;

                case "synccast":
                    convertView.setBackgroundColor(ContextCompat.getColor(context,R.color.sns_synccast));
                    logo.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.tit_sync));
                    break;
            }

        } else {
            // Text rows swap visibility the other way and set the colour explicitly, undoing any
            // state left by a recycled header row.
            logo.setVisibility (View.GONE);
            textview.setVisibility (View.VISIBLE);
            arrow.setVisibility(View.VISIBLE);

            textview.setText(data.getName());
            textview.setTextColor(Color.BLACK);
        }

        return convertView;
    }
}
