/*
 * Shows a list of plain strings as a dropdown, inflating one filter_item row per entry. The row at
 * the checked position gets the theme color and every other row gets half black. Callers move the
 * highlight with setCheckItem, which redraws the list.
 */
package com.zalvafen.ahgbjyv2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvafen.ahgbjyv2.R;

import java.util.List;

public class GirdDropDownAdapter extends BaseAdapter{
    private Context context;
    private List<String> list;
    /**
     * Position drawn highlighted. It starts at 0, so the first entry is highlighted before any
     * selection; -1 leaves row colors untouched.
     */
    private int checkItemPosition = 0;
    public GirdDropDownAdapter(Context context, List<String> list){
        this.context = context;
        this.list = list;
    }

    public void setCheckItem(int position) {
        checkItemPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as its tag, so the TextView lookup runs
        // only once per inflated row.
        if(convertView!=null){
            holder = (ViewHolder) convertView.getTag();
        }else{
            convertView = LayoutInflater.from(context).inflate(R.layout.filter_item,null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        fillValue(position,holder);
        return convertView;
    }

    private void fillValue(int position, ViewHolder holder) {
        holder.mText.setText(list.get(position));
        // With -1 neither color is set, so the text keeps whatever color the view already had.
        if (checkItemPosition != -1) {
            if (checkItemPosition == position) {
                holder.mText.setTextColor(context.getResources().getColor(R.color.app_color_theme_7));
            } else {
                holder.mText.setTextColor(context.getResources().getColor(R.color.half_black));
            }
        }
    }

    static class ViewHolder{
        TextView mText;
        ViewHolder(View view){
            mText= (TextView) view.findViewById(R.id.name);
        }
    }
}
