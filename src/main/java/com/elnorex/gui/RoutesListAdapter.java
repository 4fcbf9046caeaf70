package com.elnorex.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elnorex.R;
import com.elnorex.type.Route;

import java.util.ArrayList;
import java.util.Map;

/**
 * Route row adapter that scrolls the shared list to the selected route when that route's row is
 * bound.
 */
public class RoutesListAdapter extends SimpleAdapter {

    /**
     * Shared with GUIManager: listView is set in displayResults, currentRoute and listPosition in
     * selectItem.
     */
    public static ListView listView;

    public static Route currentRoute;
   public static int listPosition;
    /**
     * The position last scrolled to. Starts at -1, which matches no valid position, so the
     * position check below passes.
     */
    public static int oldListPosition=-1;

    public RoutesListAdapter(Context context, ArrayList<Map<String, String>> list, int resource, String[] from, int[] to) {
        super(context, list, resource, from, to);
    }

    public View getView(int pos, View v, ViewGroup vg){
        View owner = super.getView(pos, v, vg);
        TextView idView = (TextView) owner.findViewById(R.id.route_list_id);


        if(currentRoute!=null)
        {
            String rid = idView.getText().toString();



            // Scrolls only for the selected route's row, with a registered list and a position
            // other than oldListPosition, so a row bound again while scrolling does not scroll back.
            if(rid.equals(currentRoute.id)&&listView!=null&&listPosition!=oldListPosition) {
                listView.setSelection(listPosition);
                oldListPosition = listPosition;
            }
        }
        return owner;
    }
}
