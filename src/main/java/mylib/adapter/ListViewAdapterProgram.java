/*
 * Binds a list of ProgramData to rows of the spinner_program layout, showing title, time, image
 * and an optional background colour. Rows are recycled through a ViewHolder kept in each view's
 * tag, so findViewById runs only when a row is first inflated.
 */
package mylib.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.lorretix.umkapp.R;

import mylib.StringUtils;
import mylib.data.ProgramData;

public class ListViewAdapterProgram extends BaseAdapter
{

    private LayoutInflater inflater;
    private ArrayList<ProgramData> data;

    static class ViewHolder
    {
        TextView timeView;
        TextView titleView;
        ImageView imageView;
    }

    public ListViewAdapterProgram(LayoutInflater inflater, ArrayList<ProgramData> data) {
        this.inflater = inflater;
        this.data = data;
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Program ids must be decimal integer strings; anything else makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(data.get(position).getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;

        if (null == convertView)
        {
            convertView = inflater.inflate(R.layout.spinner_program, null);

            holder = new ViewHolder();

            holder.titleView = (TextView) convertView.findViewById(R.id.pg_title);
            holder.timeView  = (TextView) convertView.findViewById(R.id.pg_time);
            holder.imageView = (ImageView) convertView.findViewById(R.id.pg_image);

            convertView.setTag(holder);

        }
        else
        {
            // A recycled view already carries its ViewHolder from the inflate branch.
            holder = (ViewHolder) convertView.getTag();
        }

        ProgramData progData = data.get(position);

        holder.titleView.setText(progData.getTitle());
        holder.timeView.setText(progData.getTime());
        holder.imageView.setImageResource(progData.getImg());

        // 背景色が指定されている場合に個別にレイアウトに追加する
        String bgcolor = progData.getColor();
        if (bgcolor != null && !bgcolor.equals(""))
        {
            // Color.parseColor accepts forms such as "#RRGGBB" or a colour name and throws
            // IllegalArgumentException on anything else.
            convertView.setBackgroundColor(Color.parseColor(bgcolor));
        }
        else
        {
            // Reset to white because a recycled row could still carry the previous item's custom
            // colour.
            convertView.setBackgroundColor(Color.WHITE);
        }

        return convertView;
    }

    /**
     * 文字列をチェックする。文字列が存在しない場合は空文字を返却する。
     */
    public static String changeNullToEmptyString(String str) {
        // Returns "" when StringUtils.isEmptyTrm rejects the input or it is the literal text
        // "null", e.g. "null" gives ""; otherwise it returns str unchanged, untrimmed.
        String new_str = "";
        if (StringUtils.isEmptyTrm(str) == false
                && !"null".equals(str))
        {
            new_str = str;
        }
        return new_str;
    }
}
