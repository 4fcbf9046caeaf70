/*
 * Binds logbook rows through SimpleAdapter's key-to-view mapping, but inflates each row itself
 * from logbook_list_item when none is recycled.
 */
package com.elnorex.logbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.elnorex.R;

import java.util.List;
import java.util.Map;

public class LogbookSimpleAdapter extends SimpleAdapter 
{
	private Context context;

	public LogbookSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		// A recycled row is bound again, and a new row is inflated only when none is given.
		if (row==null) 
		{
			LayoutInflater inflater = 
			  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.logbook_list_item, null);
		}


		
		// Passing a non-null row means the superclass only binds the data into it.
		return super.getView(position, row, parent);
	}



}
