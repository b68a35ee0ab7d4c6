/*
 * Array adapter for KeyValuePair items that shows each item's value, instead of its toString text,
 * in both the normal and the drop-down views.
 */
package jp.co.lorretix.umkapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class PairAdapter extends ArrayAdapter<KeyValuePair>
{
    public PairAdapter(Context context, int textViewResourceId)
    {
        super(context, textViewResourceId);
    }

    public PairAdapter(Context context, int resource, List<KeyValuePair> objects)
    {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The superclass inflates or reuses the row from the given resource, which must be a
        // TextView for this cast; its default text is then replaced with getValue().
        TextView view = (TextView)super.getView(position, convertView, parent);
        view.setText(getItem(position).getValue());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        TextView view = (TextView)super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getValue());
        return view;
    }
}
