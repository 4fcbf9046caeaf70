/*
 * Binds each group map to a list row: name, description cut to 75 characters, an icon downloaded
 * from iconURL or a default, and a follow or unfollow button chosen by the map's isFollowed flag.
 * Following goes through ParseManager and refreshes the owning GroupsFragment after 1.5 s.
 * Unfollowing deletes the group through GroupDBHandler and refreshes at once. refresh detaches and
 * reattaches the fragment so it builds its view again.
 */
package com.elnorex.groups;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elnorex.R;
import com.elnorex.data.GroupDBHandler;
import com.elnorex.data.ParseManager;
import com.elnorex.type.Group;
import com.elnorex.utility.DownloadTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupsAdapter extends SimpleAdapter{
	
	// Data
	private Context mContext;
	
	// interface instances
	public LayoutInflater inflater = null;
	
	String TAG = "GroupsAdapter ";
    GroupDBHandler groupDBHandler;
    
    /**
     * The fragment that refresh detaches and reattaches.
     */
    GroupsFragment groupFrag;

    // Constructor that assigns values
	public GroupsAdapter(Context context,
						List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, GroupsFragment groupFrag) {
		super(context, data, resource, from, to);
		mContext = context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		groupDBHandler = new GroupDBHandler(mContext);
		this.groupFrag = groupFrag;
	}
    
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View vi;
		if(convertView == null) {
			// A recycled row is reused as is, so every view state below is set on each bind, not
			// only after inflation.
			vi = inflater.inflate(R.layout.group_list_item, null);
		}
		else {
			vi = convertView;
		}
		
		// Retrieve list of items
		final HashMap<String,?> data = (HashMap<String, ?>) getItem(position);
		// Looked up from the local table by the row's name on each bind; only the unfollow handler
		// uses it.
		final Group group = groupDBHandler.getGroup((String) data.get("name"));
		
		// Name
		TextView name = (TextView)vi.findViewById(R.id.group_list_name);
		name.setText((CharSequence) data.get("name")); 
		
		// Description
		String desc = (String) data.get("description");
		// Descriptions over 75 characters become the first 75 plus "...", so 100 characters give
		// 78. Descriptions of 75 or fewer are kept whole.
		if(desc != null && desc.length() > 75)
			desc = desc.substring(0, 75) + "...";
		TextView description = (TextView)vi.findViewById(R.id.group_list_desc);
		description.setText(desc);
		
		// Image
		String imageURL = (String) data.get("iconURL");
		// A download starts on every bind, including bindings of recycled rows. The row's earlier
		// download is cancelled, so it cannot put another group's icon here when it ends.
		AsyncTask<?, ?, ?> earlierDownload = (AsyncTask<?, ?, ?>) vi.findViewById(R.id.group_list_icon).getTag();
		if (earlierDownload != null)
			earlierDownload.cancel(true);
		if(imageURL != null){
			ImageView image = (ImageView)vi.findViewById(R.id.group_list_icon);			
			// The running task is stored as the icon's tag, so the next bind of this row can find
			// and cancel it.
			image.setTag(new DownloadTask(image).execute(imageURL));
		} else {
			ImageView image = (ImageView)vi.findViewById(R.id.group_list_icon);
			// Without a URL the default icon is shown, and the tag still holds the earlier, now
			// cancelled, task.
			image.setImageResource(R.drawable.defaultgrouplist);
		}
        
        final Button follow_button = (Button) vi.findViewById(R.id.follow_btn);
        final Button unfollow_button = (Button) vi.findViewById(R.id.unfollow_btn);
        // The map must hold a Boolean under "isFollowed"; a missing value fails when it is
        // unboxed.
        if((boolean) data.get("isFollowed")){
        	follow_button.setVisibility(View.GONE);
        	unfollow_button.setVisibility(View.VISIBLE);
        } else {
        	unfollow_button.setVisibility(View.GONE);
        	follow_button.setVisibility(View.VISIBLE);
        } 
           
        follow_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ParseManager.addParseGroupFromNameList((String) data.get("name"));
            	follow_button.setVisibility(View.GONE);
            	unfollow_button.setVisibility(View.VISIBLE);
                // refresh the list after a short delay
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        refresh();
                    }
                };
                // The follow path refreshes after 1500 ms, while the unfollow path refreshes at
                // once. Until then, the swapped buttons show the new state.
                handler.postDelayed(r, 1500);

            }
        });

        unfollow_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	groupDBHandler.deleteGroup(group);
            	unfollow_button.setVisibility(View.GONE);
            	follow_button.setVisibility(View.VISIBLE);
                // notifyDataSetChanged rebinds the rows, then refresh rebuilds the fragment's
                // view.
                notifyDataSetChanged(); 
                refresh();
            }
        });
		return vi;
	}
	
	public void refresh() {
        FragmentTransaction fragmentTransaction = groupFrag.getFragmentManager().beginTransaction();
        // The framework FragmentTransaction has setReorderingAllowed only from API 26 (O), so the
        // call is guarded by a version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fragmentTransaction.setReorderingAllowed(false);
        }
        fragmentTransaction.detach(groupFrag).attach(groupFrag).commit();
	} 
}
