/*
 * Shows a logbook of stored runs in a list, filtered by tab to the current week, a chosen month,
 * or all runs, with summary statistics above the list. onCreate first calls LogbookManager to add
 * run data and to batch-upload up to ten local runs, then builds the month picker, the tabs and
 * the list in that order. The fields selectedTab, selectedYear and selectedMonth are shared state:
 * the month buttons and the tab listener change them, then call addLogbookEntries, which reads
 * them to pick a filter and rebuild the adapter. Tapping a row opens LogbookRunActivity with that
 * run's id.
 */
package com.elnorex.logbook;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.elnorex.R;
import com.elnorex.data.RunDBHandler;
import com.elnorex.type.Run;
import com.elnorex.utility.DistanceFormatter;
import com.elnorex.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class LogbookActivity extends Activity{

	private RunDBHandler runDBHandler;
	private TextView run_number;
	/**
	 * Always one of the full English names in monthName, because every assignment takes it from
	 * that array; the prev and next handlers and getMonthInt rely on this.
	 */
	private String selectedMonth = "";
	private String selectedYear = "";
	private String selectedDay = "";
	/**
	 * 0 is Weekly, 1 is Monthly and 2 is All, matching the order the tabs are added in setupTabs.
	 */
	private int selectedTab = 0;
	/**
	 * One Intent is reused for every row click; each click overwrites its runID extra before
	 * starting the activity.
	 */
	private Intent indivRunIntent;
	String[] monthName;
	/**
	 * Captured once in onCreate, so every later reset to today uses that moment, not the time of
	 * the reset.
	 */
	Calendar cal;
	TextView yearTitle;
	TextView monthTitle;
	TextView dayTitle;
	ImageButton prev;
	ImageButton next;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		FragmentManager.enableDebugLogging(true);
		setContentView(R.layout.activity_logbook);
		getActionBar().setDisplayHomeAsUpEnabled(true); //show back
		runDBHandler = new RunDBHandler(this);
		run_number = (TextView) findViewById(R.id.run_number);
		indivRunIntent = new Intent(this, LogbookRunActivity.class);
		
		//add stored on account runs
		System.out.println("online logbook sync");
		LogbookManager.addRunData(this, null, 10 , 30);
		
		// Caps the upload count at ten, so 25 local runs gives numRun 10, and with none the upload
		// call is skipped.
		int numRun = runDBHandler.getAllLocalRuns("","").size();
		if (numRun > 10){
			numRun = 10;
		}
		
		//upload at most 10 local runs in one batch
		if (numRun > 0){
			LogbookManager.batchUploadsRuns(this, null, 0, 10, numRun);
		}
		// cal and monthName must be set before setupUI, which indexes monthName with cal's month.
		cal = Calendar.getInstance();
		monthName = new String[] {"January", "February", "March", "April", "May", "June", "July", "August", "September", 
				"October", "November", "December"};
		// setupUI must run before setupTabs, because the tab listener toggles prev, next and the
		// title views that setupUI looks up.
		setupUI();
		setupTabs();
		addLogbookEntries();	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.logbook, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // No break follows, so after finish() the item is still passed on to the superclass.
	        case android.R.id.home:
	            finish();
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
    public void onBackPressed() {
		finish();
	}
	
	private void setupUI(){
		yearTitle= (TextView) findViewById(R.id.logbook_year_title);
		monthTitle = (TextView) findViewById(R.id.logbook_month_title);
		dayTitle = (TextView) findViewById(R.id.logbook_day_title);
		selectedYear = String.valueOf(cal.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based (January is 0), which matches the index order of monthName.
		selectedMonth = monthName[cal.get(Calendar.MONTH)];
		selectedDay = String.valueOf(cal.get(Calendar.DATE));
		yearTitle.setText(selectedYear);
		monthTitle.setText(selectedMonth);
		dayTitle.setText(selectedDay);	
		prev = (ImageButton) findViewById(R.id.month_prev);
		next = (ImageButton) findViewById(R.id.month_next);
		
		prev.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// January wraps to December of the year before, so January 2016 becomes December
				// 2015.
				if (selectedMonth.equals("January")){
					selectedYear = String.valueOf(Integer.parseInt(selectedYear)-1);
					yearTitle.setText(selectedYear);
					selectedMonth = monthName[Calendar.DECEMBER];
					monthTitle.setText(selectedMonth);
				}
				else{
					// Because January is handled above, the index here is 1 to 11, and
					// decrementing it stays inside the array.
					List<String> list = Arrays.asList(monthName);
					int findMonth = list.indexOf(selectedMonth);
					findMonth--;
					selectedMonth = monthName[findMonth];
					monthTitle.setText(selectedMonth);
				}
				addLogbookEntries();
			}
		});
		next.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// December wraps to January of the next year, and in the other branch the index is
				// 0 to 10, so incrementing is safe.
				if (selectedMonth.equals("December")){
					selectedYear = String.valueOf(Integer.parseInt(selectedYear)+1);
					yearTitle.setText(selectedYear);
					selectedMonth = monthName[Calendar.JANUARY];
					monthTitle.setText(selectedMonth);
				}
				else{
					List<String> list = Arrays.asList(monthName);
					int findMonth = list.indexOf(selectedMonth);
					findMonth++;
					selectedMonth = monthName[findMonth];
					monthTitle.setText(selectedMonth);
				}
				addLogbookEntries();
			}
		});
	}
	
	private void setupTabs(){
		TabLayout runTypeTabs = (TabLayout) findViewById(R.id.logbook_tab_layout);
		// Weekly starts selected; the listener is attached only afterwards, so the first list
		// comes from onCreate's addLogbookEntries with selectedTab still 0.
		runTypeTabs.addTab(runTypeTabs.newTab().setText("Weekly"), true);
		runTypeTabs.addTab(runTypeTabs.newTab().setText("Monthly"));
    	runTypeTabs.addTab(runTypeTabs.newTab().setText("All"));
    	
		runTypeTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
    		@Override
    		public void onTabSelected(TabLayout.Tab tab) {
    			selectedTab = tab.getPosition();
    			
    			TextView week = (TextView) findViewById(R.id.logbook_week_title);
    			TextView all = (TextView) findViewById(R.id.logbook_all_title);
    			// Only the Monthly tab shows the month arrows and the year and month titles.
    			if (tab.getPosition() == 1){ //monthly
    				next.setVisibility(View.VISIBLE);
    				prev.setVisibility(View.VISIBLE);
    				monthTitle.setVisibility(View.VISIBLE);
    				yearTitle.setVisibility(View.VISIBLE);
    				week.setVisibility(View.GONE);
    				all.setVisibility(View.GONE);
    			}
    			else{
    				next.setVisibility(View.GONE);
        			prev.setVisibility(View.GONE);
        			monthTitle.setVisibility(View.GONE);
        			yearTitle.setVisibility(View.GONE);
        			
        			// Weekly and All reset the selection to cal's date, so switching back to
        			// Monthly starts from that month, not the last month browsed.
        			selectedYear = String.valueOf(cal.get(Calendar.YEAR));
        			selectedMonth = monthName[cal.get(Calendar.MONTH)];
        			selectedDay = String.valueOf(cal.get(Calendar.DATE));
        			yearTitle.setText(selectedYear);
        			monthTitle.setText(selectedMonth);
        			dayTitle.setText(selectedDay);
        			if (selectedTab == 0){ //weekly
        				week.setVisibility(View.VISIBLE);
            			all.setVisibility(View.GONE);
        			}
        			if (selectedTab == 2){ //alltime
        				all.setVisibility(View.VISIBLE);
            			week.setVisibility(View.GONE);
        				
        			}
    			}
        		// Runs for every tab change, so the list and stats always match the tab just
        		// selected.
        		addLogbookEntries();
    		}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {}		    
    	});
	}
	
	/**
	 * Rebuilds the whole list on each call: it loads all runs, narrows them by selectedTab (tab 2
	 * keeps them all), updates the stats and count, and installs a new adapter.
	 */
	private void addLogbookEntries(){
		System.out.println("Add logbook entries");
		ListView lv = (ListView) findViewById(R.id.logbook_list_view);
		ArrayList<HashMap<String, String>> runList = new ArrayList<HashMap<String, String>>();
		ArrayList<Run> allRuns = getAllRunsFromDB();
		
		if (selectedTab == 1){
			//monthly filter
			allRuns = getMonth(allRuns);
			
		}
		if (selectedTab == 0){
			//weekly filter
			allRuns = getWeek(allRuns);
		}
		
		setupStats(allRuns);
		
		// The count is taken after filtering, so it shows only the runs in the current week, month
		// or all.
		run_number.setText(allRuns.size() + " " + getString(R.string.logbook_runs));
		
		for (Run r: allRuns) {
			HashMap<String, String> items = new HashMap<String, String>();
			// The id is bound to the log_list_id view so the click listener can read it back from
			// the tapped row.
			items.put("id", r.id);
			items.put("date", Utility.getFormattedDate(r.createdAt));
			items.put("name", r.routeName);
			items.put("time", Utility.getTime(r.getTotalTime()));
			items.put("distance", DistanceFormatter.formatDistance(r.dist));
			items.put("calories", r.calories + " cal");
			runList.add(items);
		}

		// These keys and the view-id array below are parallel: the value at each position is shown
		// in the view at the same position, so their order must match.
		String[] fields = new String[] { "id", "date", "name", "time", "distance", "calories" };
		ListAdapter adapter = new SimpleAdapter(this, runList, R.layout.logbook_list_item, fields,
										new int[] {R.id.log_list_id, R.id.log_list_date, R.id.log_list_name, R.id.log_list_time, 
													R.id.log_list_distance, R.id.log_list_calories});
		lv.setAdapter(adapter);
		lv.setClickable(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				TextView iD = (TextView)row.findViewById(R.id.log_list_id);
				// Stores the text of the id view, so the run id passes as a CharSequence extra.
				indivRunIntent.putExtra("runID", iD.getText());
				startActivity(indivRunIntent);	
			}
		});
	}
	
	/**
	 * Shows total distance, average distance, average time per run, and pace computed from those
	 * averages. With no runs the averages are 0.
	 */
	private void setupStats(ArrayList<Run> allRuns){
		TextView totalDistVal = (TextView) findViewById(R.id.total_dist_val);
		TextView avgDistVal = (TextView) findViewById(R.id.avg_dist_val);
		TextView timeVal = (TextView) findViewById(R.id.time_val);
		TextView paceVal = (TextView) findViewById(R.id.pace_val);
		
		double totalDist = 0;
		double totalTime = 0;
		for (Run r: allRuns){
			totalDist += r.dist;
			totalTime += r.getTotalTime();
		}
		// Debug output only; it prints the pace from the totals, while the view shows the pace
		// from the averages.
		System.out.println("lb " + totalDist + "pace: " + Utility.getPace(totalTime, totalDist) + " time: " + totalTime);
    	double avgDist = allRuns.isEmpty() ? 0 : totalDist/allRuns.size();
    	double avgTime = allRuns.isEmpty() ? 0 : totalTime/allRuns.size();
		totalDistVal.setText(DistanceFormatter.formatDistance(totalDist));
		avgDistVal.setText(DistanceFormatter.formatDistance(avgDist));
		timeVal.setText(Utility.getTime(avgTime));
		// Both averages are divided by the same run count, so their ratio matches the ratio of the
		// totals.
		paceVal.setText(Utility.getPace(avgTime, avgDist) + " min/" + DistanceFormatter.getUnitSuffix());
	}
	
	private ArrayList<Run> getMonth(ArrayList<Run> allRuns){
		ArrayList<Run> filterRuns = new ArrayList<Run>();
		for (int i = 0; i < allRuns.size(); i++){
			// createdAt is read as a yyyy-MM-dd prefix: for "2015-12-01" characters 0 to 4 give
			// year 2015 and characters 5 to 7 give month 12.
			int month = Integer.parseInt(allRuns.get(i).createdAt.substring(5, 7));
			if (Integer.parseInt(allRuns.get(i).createdAt.substring(0, 4)) == Integer.parseInt(selectedYear) && month 
					== Integer.parseInt(getMonthInt(selectedMonth))){
				filterRuns.add(allRuns.get(i));
			}
		}
		return filterRuns;
	}
	
	/**
	 * Returns only runs between this week's Sunday and Saturday, compared as yyyy-MM-dd dates, so
	 * a week that spans two months or years keeps its runs. For example, if today is Tuesday
	 * 2015-12-01, beginWeek is 2015-11-29 and endWeek is 2015-12-05.
	 */
	private ArrayList<Run> getWeek(ArrayList<Run> allRuns){
		ArrayList<Run> filterRuns = new ArrayList<Run>();
		
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.SUNDAY);
		c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		String beginWeek = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		//last day of the week
		c.setFirstDayOfWeek(Calendar.SUNDAY);
		c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		String endWeek = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		
		for (int i = 0; i < allRuns.size(); i++){
			// createdAt is read as a yyyy-MM-dd prefix.
			String day = allRuns.get(i).createdAt.substring(0, 10);
			// Zero-padded yyyy-MM-dd strings sort in the same order as the dates they name, so
			// string comparison gives an inclusive Sunday-to-Saturday range.
			if (day.compareTo(beginWeek) >= 0 && day.compareTo(endWeek) <= 0){
				filterRuns.add(allRuns.get(i));
			}
		}
		return filterRuns;
	}
	
	private ArrayList<Run> getAllRunsFromDB() {
		// The list and stats are built from getAllRuns, while onCreate sizes the upload batch with
		// getAllLocalRuns.
		return runDBHandler.getAllRuns("","");
	}
	
	/**
	 * Maps a full English month name to its two-digit number, such as "March" to "03"; any other
	 * string returns null, and getMonth would then fail in Integer.parseInt.
	 */
	private String getMonthInt(String m){
		if (m.equals("January"))
			return "01";
		if (m.equals("February"))
			return "02";
		if (m.equals("March"))
			return "03";
		if (m.equals("April"))
			return "04";
		if (m.equals("May"))
			return "05";
		if (m.equals("June"))
			return "06";
		if (m.equals("July"))
			return "07";
		if (m.equals("August"))
			return "08";
		if (m.equals("September"))
			return "09";
		if (m.equals("October"))
			return "10";
		if (m.equals("November"))
			return "11";
		if (m.equals("December"))
			return "12";
		return null;
	}
	
}
