/*
 * Binds string maps to list rows through SimpleAdapter. After binding each row, it compares the
 * row's route id text with the static currentRoute, which other code sets.
 */
package com.elnorex.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elnorex.R;
import com.elnorex.type.Route;

import java.util.ArrayList;
import java.util.Map;

public class GroupsListAdapter extends SimpleAdapter {

    public static Route currentRoute;

    public GroupsListAdapter(Context context, ArrayList<Map<String, String>> list, int resource, String[] from, int[] to) {
        super(context, list, resource, from, to);
    }

    public View getView(int pos, View v, ViewGroup vg){
        View owner = super.getView(pos, v, vg);
        // While currentRoute is set, every row layout needs a route_list_id TextView, because its
        // text is read below.
        TextView idView = (TextView) owner.findViewById(R.id.route_list_id);


        if(currentRoute!=null)
        {
            String rid = idView.getText().toString();



            if(rid.equals(currentRoute.id))
            {

            }
        }
        return owner;
    }
}
