/*
 * Shows groups in two tabs, nearby and followed, and opens a group's screen when a row is tapped.
 * getAllGroups loads groups from the local GroupDBHandler and shows them at once through
 * displayResults, then asks ParseManager for server groups, passing this fragment. displayResults
 * either replaces or merges into allGroups, turns each Group into a map with buildData and
 * putData, and puts a new GroupsAdapter on the list view. The My Groups tab filters allGroups by
 * isFollowed. The static lastInstance and refresh let other code reach the newest fragment and ask
 * for its view to be rebuilt on the next onStart.
 */
package com.elnorex.groups;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.elnorex.MainActivity;
import com.elnorex.R;
import com.elnorex.data.GroupDBHandler;
import com.elnorex.data.ParseManager;
import com.elnorex.route.RoutesManager;
import com.elnorex.type.Group;
import com.elnorex.type.Route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GroupsFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so the view code and database handlers can
     * rely on it.
     */
    private MainActivity mActivity;
    private View rootView;
    /**
     * Replaced by a new GroupsAdapter on every displayResults call; null until the first call.
     */
    GroupsAdapter adapter;
    /**
     * Set in the constructor, so static callers reach the most recently created fragment; null
     * until one has been constructed, and again once it is destroyed.
     */
    private static GroupsFragment lastInstance;

    /**
     * Groups now listed; with overwrite, displayResults makes this field the very list passed in
     * rather than a copy.
     */
    ArrayList<Group> allGroups=new ArrayList<Group>();
    /**
     * The followed subset, rebuilt from allGroups each time the My Groups tab is selected.
     */
    ArrayList<Group> myGroups=new ArrayList<Group>();
    String TAG="GROUPSFRAG! ";
    private Group group;
int selectedTab=0;
public GroupsFragment()
{
    lastInstance=this;
}

public static GroupsFragment getInstance()
{
    return lastInstance;
}

    /**
     * Read and cleared by onStart, so setting it rebuilds the view once on the next start.
     */
    public static boolean refresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        rootView =inflater.inflate(R.layout.fragment_groups, container, false);

        mActivity.groupsFragment=this;

getAllGroups();
        // getAllGroups ends in displayResults, which creates the adapter, so adapter is non-null
        // here.
        adapter.notifyDataSetChanged();


        final TabLayout tabLayout = rootView.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Groups Nearby"));
        tabLayout.addTab(tabLayout.newTab().setText("My Groups"));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
          @Override
          public void onTabSelected(TabLayout.Tab tab) {
            selectedTab=tabLayout.getSelectedTabPosition();

            // Cleared first so that choosing My Groups again does not pile up duplicate entries.
            myGroups.clear();
                if(tab.getPosition()==1)//my groups
                {

                    for(Group g: allGroups)
                    {
                        if(g.isFollowed)
                            myGroups.add(g);
                    }

                    displayResults(myGroups,true);
                }
                if(tab.getPosition()==0)//groups nearby
              {
                  // Reloads from the database and server instead of reusing allGroups, which the
                  // My Groups branch may have replaced with the followed subset.
                  getAllGroups();
              }
          }

          @Override
          public void onTabUnselected(TabLayout.Tab tab) {

          }

          @Override
          public void onTabReselected(TabLayout.Tab tab) {

          }
      });
        return rootView;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Static callers no longer reach a destroyed fragment, which keeps its activity.
        if (lastInstance == this)
            lastInstance = null;
    }

    /**
     * Entry point for callers without a reference; does nothing while no fragment exists.
     */
    public static void setAllGroupsStatic(ArrayList<Route> routes)
    {
        if(getInstance()!=null)
        getInstance().setAllGroups(routes);
    }

    public void updateContent()
    {
        // Detaching and re-attaching tears down and recreates the view, so onCreateView runs again
        // and reloads the groups.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later, reordering is turned off so the detach and the attach run as
            // separate steps in order.
            ft.setReorderingAllowed(false);
        }
        ft.detach(this).attach(this).commit();
    }

    public void setAllGroups(ArrayList<Route> routes) {
   ArrayList<String> groupNames=new ArrayList<>();
        // Gathers each distinct group name across the given routes, in first-seen order.
        for(Route r: routes)
        {
            for(String g:r.groups)
                if(!groupNames.contains(g))
                    groupNames.add(g);
        }

        ParseManager.getParseGroups(this);
    }

    public void displayGroupsBySearch(String search)
    {
        GroupDBHandler gd=new GroupDBHandler(mActivity);
        ArrayList<Group> groups= gd.getAllGroups(search);
        // Local matches are shown at once, replacing the current list.
        displayResults(groups,true);

        // The server is queried only for two or more characters, so an empty or one-letter search
        // stays local.
        if(search.length()>1)
            ParseManager.getParseGroupsFromQuery(search,this);


    }

    @Override
    public void onStart()
    {
        // The flag is reset after use, so one request causes one rebuild.
        if(refresh)
        {
            updateContent();
            refresh=false;
        }
        super.onStart();
    }



    public void getAllGroups() {



        ArrayList<String> allroutegroups=new ArrayList<String>();


        // When the manager or its area list is missing, no route groups are collected.
        if(RoutesManager.getInstance()!=null&&RoutesManager.getInstance().routesListArea!=null)
        {
            for(Map<String, String> r :RoutesManager.getInstance().routesListArea)
            {
                // Area rows whose id has no route in allDisplayRoutes are skipped.
                if(RoutesManager.getInstance().allDisplayRoutes.getRoute(r.get("id"))!=null)
                {
                    for(String g:RoutesManager.getInstance().allDisplayRoutes.getRoute(r.get("id")).groups)
                    {
                        if(!allroutegroups.contains(g))
                            allroutegroups.add(g);
                    }
                }

            }
        }


        GroupDBHandler gd=new GroupDBHandler(mActivity);
        // Passes null as the search, where displayGroupsBySearch passes the typed text.
        ArrayList<Group> groups= gd.getAllGroups(null);

        // Local groups replace the list before the server request is made.
        displayResults(groups,true);

ParseManager.getParseGroups(this);

    }


    public void displayResults(ArrayList<Group> groups,boolean overwrite) {
        Float distanceBetween = 0.0f;
        // With overwrite, the given list becomes allGroups itself. Otherwise incoming groups equal
        // to ones already held are removed from the given list and the rest appended. For example,
        // holding [A,B] and receiving [B,C] gives [A,B,C].
        if (overwrite) {
            allGroups = groups;
        } else {
            groups.removeAll(allGroups);
            allGroups.addAll(groups);
        }

        final ArrayList<Map<String, Object>> groupsList = buildData(allGroups);

        displayResults(groupsList, allGroups);
    }
    /**
     * Each call builds a fresh adapter. The click handler indexes into groups, and a tap's
     * position matches it because buildData makes rows in list order.
     */
    public ListView displayResults(ArrayList<Map<String, Object>> groupsList, final ArrayList<Group> groups) {

        ListView listView = (ListView) rootView.findViewById(R.id.group_list_view);
        String[] from = {"name","iconURL"};
        int[] to = {R.id.group_list_name,R.id.group_list_icon,R.id.follow_btn};
        adapter = new GroupsAdapter(mActivity, groupsList,
                R.layout.group_list_item, from, to,this);



        listView.setAdapter(adapter);
        listView.setClickable(true);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
                Intent intent = new Intent(mActivity, GroupActivity.class);
                Bundle b=new Bundle();
                // The receiver reads it under the "group" key.
                b.putParcelable("group", groups.get(position));
                intent.putExtras(b);
                startActivity(intent);

            }
        });

        return listView;
    }


    private ArrayList<Map<String, Object>> buildData(ArrayList<Group> groups) {
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // One row per group in index order, so list positions equal group indices.
        for(int i=0;i<groups.size();i++){
            Location routeLoc = new Location("service Provider");
            if (allGroups.get(i).start != null){
                routeLoc.setLatitude(allGroups.get(i).start.latitude);
                routeLoc.setLongitude(allGroups.get(i).start.longitude);
            }
            list.add(putData(groups.get(i)));
        }
        return list;
    }

    /**
     * displayResults binds only name and iconURL through its from array; the other keys stay in
     * the row map.
     */
    private HashMap<String, Object> putData(Group group) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("name", group.name);
        item.put("description", group.description);
        item.put("iconURL", group.iconURL);
        item.put("imageURL", group.imageURL);
        item.put("isPublic", group.isPublic);
        item.put("isFollowed", group.isFollowed);

        return item;
    }

}
