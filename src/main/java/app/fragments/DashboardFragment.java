/*
 * Shows an asset dashboard: a sideways strip of feed names, a pie chart of asset counts per
 * status, and optional bar charts of daily distance, daily working hours and alert counts, each
 * turned on by a boolean in per-user preferences. onCreate picks up the activity context, the
 * shared AssetRegistry and the preferences, and onCreateView reads all three. Each chart is filled
 * by an AsyncTask on the thread pool. The task fetches from ServerClient in doInBackground, posts
 * its chart changes to the view, and updates text, spinner and back button in onPostExecute. The
 * distance, working-hours and alerts charts keep their loaded range and data in fields. Each press
 * of their back button fetches an older block and puts it in front of what is shown.
 */
package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.PagerSnapHelper;

import app.adapters.FeedsListAdapter;
import app.adapters.PageIndicatorDecoration;
import app.data.AlertConstants;
import app.data.AssetRegistry;
import app.data.ServerClient;
import app.data.TimeRange;

import app.util.StringHelper;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.snackbar.Snackbar;
import com.renretia.gps.R;
import com.renretia.gps.activities.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment
{
/**
 * Days fetched by each step back of the distance and working-hours charts, indexed by the step
 * count: today first, then 6, 7, 7, 7 and 3 days, 31 in all. Once a step count reaches the array
 * length, no more steps are offered.
 */
public static final int[] periodDays = {1, 6, 7, 7, 7, 3};

public Context context;
public AssetRegistry cache;
public SwipeRefreshLayout swipeRefresh;
// dashboard
public View totalWrap;
public TextView totalAssets;
public PieChart pieChart;
public SharedPreferences prefs;
// distance
public ProgressBar distanceProgress;
public TextView totalDistance;

public BarChart distanceChart;
public View distancePrev;
/**
 * Count of successful distance fetches so far, used as the periodDays index for the next fetch; a
 * failed fetch leaves it unchanged.
 */
public int distancePeriod = 0;
/**
 * Midnight (GMT+5:30) at the start of the oldest day loaded; it is set to now before the first
 * fetch, and each fetch ends one millisecond before it.
 */
public long distanceFrom = 0;
/**
 * Time the view was made; shown only as the end of the range in the total text.
 */
public long distanceTo = 0;
/**
 * One row per loaded day, oldest first, with a column per selected asset and a last column holding
 * that day's total over all assets.
 */
public double[][] distanceData = new double[0][0];
public String[] distanceLabels = new String[0];
// working hours
public BarChart workingChart;
public long workingFrom = 0;
public long workingTo = 0;
public ProgressBar workingProgress;
public TextView totalWorkHours;
public View workingPrev;
public int workingPeriod = 0;
/**
 * Same layout as distanceData, holding the report's duration values as longs.
 */
public long[][] workingData = new long[0][0];
public String[] workingLabels = new String[0];
// alerts
public TextView alertsHead;
public BarChart alertsChart;
public View alertsPrev;
/**
 * alertsTo is the time the view was made; alertsFrom starts equal to it, which tells AlertsTask to
 * fetch from today's midnight, and then moves back with each step.
 */
public long alertsFrom = 0;
public long alertsTo = 0;
public ProgressBar alertsProgress;
/**
 * Parallel lists: the count at an index belongs to the type at the same index, and each index
 * becomes one bar.
 */
public final ArrayList<Integer> alertTypes = new ArrayList<>();
public final ArrayList<Integer> alertCounts = new ArrayList<>();

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
// Needed for onCreateOptionsMenu to be called for this fragment.
setHasOptionsMenu(true);
	
View root = inflater.inflate(R.layout.fragment_dashboard, container, false);

swipeRefresh = root.findViewById(R.id.dash_swipe_refersh);

swipeRefresh.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN, Color.CYAN);
swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
{
@Override
public void onRefresh()
{
// A new task each time, since an AsyncTask instance can run only once.
RefreshTask task = new RefreshTask();
task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}
});

/* --------------------------------------------------------
 * Feeds strip
 * -------------------------------------------------------- */
View feedsWrap = root.findViewById(R.id.dash_feeds_wrap);

// cache was set in onCreate, which runs before this method.
String[] feedNames = cache.feeds;
if(feedNames == null || feedNames.length == 0)
{
	feedsWrap.setVisibility(View.GONE);
}
else
{
	RecyclerView stripList = root.findViewById(R.id.dash_feeds_list);

	FlexboxLayoutManager manager = new FlexboxLayoutManager(context);
	manager.setFlexDirection(FlexDirection.ROW);
	// With NOWRAP every feed stays on one row, which the PagerSnapHelper then scrolls one page at
	// a time.
	manager.setFlexWrap(FlexWrap.NOWRAP);
	stripList.setLayoutManager(manager);

	PagerSnapHelper snapHelper = new PagerSnapHelper();
	snapHelper.attachToRecyclerView(stripList);

	PageIndicatorDecoration indicator = new PageIndicatorDecoration();
	stripList.addItemDecoration(indicator);

	FeedsListAdapter stripAdapter = new FeedsListAdapter(feedNames);
	stripList.setAdapter(stripAdapter);
}

/* --------------------------------------------------------
 * Dashboard
 * -------------------------------------------------------- */
totalWrap = root.findViewById(R.id.dashboard_total_wrap);
totalAssets = root.findViewById(R.id.dashboard_total_assets);
pieChart = root.findViewById(R.id.dash_pie_chart);

/* --------------------------------------------------------
 * Distance Chart
 * -------------------------------------------------------- */
if(prefs.getBoolean("dash_dis_chart", false))
{
// Only the views of an enabled chart are looked up; with a chart off, its view fields stay null
// and its wrapper is hidden.
distanceProgress = root.findViewById(R.id.dash_distance_progress);
totalDistance = root.findViewById(R.id.dash_total_distance);

distanceChart = root.findViewById(R.id.dash_dis_chart);

distancePrev = root.findViewById(R.id.dash_distance_prev);
distancePrev.setOnClickListener(new View.OnClickListener()
{
@Override
public void onClick(View v)
{
// if processing, do nothing
if(distanceProgress.getVisibility() == View.VISIBLE) return;

// Steps stop once every entry of periodDays has been fetched; by then onPostExecute has also
// hidden the button.
if(distancePeriod < periodDays.length)
{
	// Hiding the button and showing the spinner before the task starts makes the visibility check
	// above block a second task until onPostExecute hides the spinner.
	distancePrev.setVisibility(View.INVISIBLE);
	distanceProgress.setVisibility(View.VISIBLE);
	new DistanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}
}
});

// from == to == now and the period back at 0, so the first task ends one millisecond before now and
// fetches only today, also in a view made again when the dashboard comes back from the back stack.
distanceTo = System.currentTimeMillis();
distanceFrom = distanceTo;
distancePeriod = 0;

new DistanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}
else
{
	root.findViewById(R.id.dash_distance_wrap).setVisibility(View.GONE);
}

/* --------------------------------------------------------
 * Working Hours Chart
 * -------------------------------------------------------- */
if(prefs.getBoolean("dash_wh_chart", false))
{
workingProgress = root.findViewById(R.id.dash_working_progress);
totalWorkHours = root.findViewById(R.id.dash_total_work_hours);

workingChart = root.findViewById(R.id.dash_working_chart);

workingPrev = root.findViewById(R.id.dash_working_prev);
workingPrev.setOnClickListener(new View.OnClickListener()
{
@Override
public void onClick(View v)
{
// if processing, do nothing
if(workingProgress.getVisibility() == View.VISIBLE) return;

if(workingPeriod < periodDays.length)
{
	workingPrev.setVisibility(View.INVISIBLE);
	workingProgress.setVisibility(View.VISIBLE);
	new WorkingHoursTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}
}
});

// Same reset as the distance chart, so the first task fetches only today.
workingTo = System.currentTimeMillis();
workingFrom = workingTo;
workingPeriod = 0;

new WorkingHoursTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}
else
{
	root.findViewById(R.id.dash_working_hours_wrap).setVisibility(View.GONE);
}

/* --------------------------------------------------------
 * Alerts Chart
 * -------------------------------------------------------- */
if(prefs.getBoolean("dash_alerts_chart", false))
{
alertsHead = root.findViewById(R.id.dash_alerts_head);
alertsProgress = root.findViewById(R.id.dash_alerts_progress);
alertsChart = root.findViewById(R.id.dash_alerts_chart);

alertsPrev = root.findViewById(R.id.dash_alerts_prev);
alertsPrev.setOnClickListener(new View.OnClickListener()
{
@Override
public void onClick(View v)
{
// if processing, do nothing
if(alertsProgress.getVisibility() == View.VISIBLE) return;

// No step limit is checked here; onPostExecute hides the button once the range reaches 25 days.
alertsPrev.setVisibility(View.INVISIBLE);
alertsProgress.setVisibility(View.VISIBLE);
new AlertsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}
});

alertsTo = System.currentTimeMillis();
alertsFrom = alertsTo;
// Cleared here because AlertsTask only ever adds to these lists.
alertTypes.clear();
alertCounts.clear();

new AlertsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}
else
{
	root.findViewById(R.id.dash_alerts_wrap).setVisibility(View.GONE);
}

return root;
}

@Override
public void onCreate(Bundle savedInstanceState)
{
super.onCreate(savedInstanceState);

// The activity serves as the context for every task; openFragment casts it to MainActivity.
context = getActivity();

cache = AssetRegistry.getInstance();
String currentUser = context.getSharedPreferences("RenreTia", Context.MODE_PRIVATE).getString("username", "");
// Chart switches and the working-hours source are read from a preferences file named after the
// username kept in the app's common preferences file.
prefs = context.getSharedPreferences(currentUser, Context.MODE_PRIVATE);
}

@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
{
// Removes every item already in the options menu while this fragment is shown.
menu.clear();
super.onCreateOptionsMenu(menu, inflater);
}

@Override
public void onResume()
{
super.onResume();

// The pie chart is rebuilt from cache.statusCounts every time the fragment resumes.
new PieChartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}

/**
 * Builds the pie data off the main thread from the registry's status counts, then hands it to the
 * chart on the UI thread.
 */
public class PieChartTask extends AsyncTask<Void, Void, Void>
{

public PieChartTask() {}

@Override
protected Void doInBackground(Void... params)
{
// Holds an asset count for each status; statuses 1 to 5 map to the fields checked below.
TimeRange range = cache.statusCounts;

ArrayList<PieEntry> entries = new ArrayList<>();

final ArrayList<Integer> colors = new ArrayList<>();

// one slice per status that has assets
if(range.stopped > 0)
{
// The status number is stored as the entry's data. Its color is added in the same step, so colors
// stay in the same order as entries. A status with zero assets gets neither a slice nor a color.
entries.add(new PieEntry(range.stopped, ServerClient.statusText(context, 1), 1));
StringHelper.addStatusColor(context, 1, colors);
}
if(range.ignitionOn > 0)
{
entries.add(new PieEntry(range.ignitionOn, ServerClient.statusText(context, 2), 2));
StringHelper.addStatusColor(context, 2, colors);
}
if(range.engineOn > 0)
{
entries.add(new PieEntry(range.engineOn, ServerClient.statusText(context, 3), 3));
StringHelper.addStatusColor(context, 3, colors);
}
if(range.moving > 0)
{
entries.add(new PieEntry(range.moving, ServerClient.statusText(context, 4), 4));
StringHelper.addStatusColor(context, 4, colors);
}
if(range.notUpdated > 0)
{
entries.add(new PieEntry(range.notUpdated, ServerClient.statusText(context, 5), 5));
StringHelper.addStatusColor(context, 5, colors);
}

PieDataSet dataSet = new PieDataSet(entries, "");
dataSet.setColors(colors);
dataSet.setSliceSpace(5.0f);
// Values and their names are drawn outside the slices, joined to them by value lines whose two
// parts are sized below.
dataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
dataSet.setValueLinePart1OffsetPercentage(100.0f);
dataSet.setValueLinePart1Length(0.60f);
dataSet.setValueLinePart2Length(0.30f);

PieData pieData = new PieData(dataSet);

for(IDataSet dt: pieData.getDataSets()) dt.setValueTextSize(20f);
for(IDataSet dt: pieData.getDataSets()) dt.setValueTextColor(Color.BLACK);

// Counts are drawn as whole numbers.
IntegerValueFormatter formatter = new IntegerValueFormatter();
for(IDataSet dt: pieData.getDataSets()) dt.setValueFormatter(formatter);

// The chart is changed on the UI thread, where it is drawn, ahead of onPostExecute.
pieChart.post(new Runnable()
{
@Override
public void run()
{
pieChart.setDrawCenterText(false);
pieChart.setDrawEntryLabels(false);
pieChart.setData(pieData);

pieChart.getDescription().setEnabled(false);

pieChart.getLegend().setEnabled(true);
pieChart.getLegend().setOrientation(Legend.LegendOrientation.VERTICAL);
pieChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
pieChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
pieChart.getLegend().setDrawInside(true);
pieChart.getLegend().setTextSize(12f);
pieChart.getLegend().setWordWrapEnabled(true);

pieChart.setExtraLeftOffset(8);
pieChart.setExtraTopOffset(12);
pieChart.setExtraRightOffset(48);
pieChart.setExtraBottomOffset(12);

// Selecting a slice is handled by StatusFilterHandler with this fragment.
pieChart.setOnChartValueSelectedListener(new StatusFilterHandler(DashboardFragment.this));
}
});

return null;
}

@Override
protected void onPostExecute(Void result)
{     
pieChart.animateY(500);

// A click listener makes the view clickable, which only the main thread may do.
totalWrap.setOnClickListener(new NavigateClickListener(DashboardFragment.this));

// Number of currently selected asset ids, the same set every chart task reports on.
totalAssets.setText(String.valueOf(AssetRegistry.selectedIds.size()));
}
}

/**
 * Each run fetches one older block of days, puts it in front of the rows already loaded and
 * redraws the whole chart.
 */
public class DistanceTask extends AsyncTask<Void, Void, String>
{

public DistanceTask() {}

@Override
protected String doInBackground(Void... voids)
{
// calculate date range
long targetTo = distanceFrom - 1; // minus 1 millisecond
int targetDays = periodDays[distancePeriod];

// transfer into a calendar
Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30"));
cal.setTimeInMillis(targetTo);
// Stepping back in whole days before clearing the time keeps the right date, because targetTo is
// the last millisecond of a day.
cal.setTimeInMillis(cal.getTimeInMillis() - (targetDays - 1) * 86400000L);
// start time must be 00:00 am, so reset
cal.set(Calendar.HOUR_OF_DAY, 0);
cal.set(Calendar.MINUTE, 0);
cal.set(Calendar.SECOND, 0);
cal.set(Calendar.MILLISECOND, 0);

// get the updated time of start
distanceFrom = cal.getTimeInMillis();

// The same array keys the report lookup and is passed to the chart's click handler.
int size = AssetRegistry.selectedIds.size();
int[] assets = new int[size];
for(int i = 0; i < size; i ++) assets[i] = AssetRegistry.selectedIds.get(i);

// Timestamps go to the server in seconds.
JSONObject result = ServerClient.fetchReport(context, assets, 1, 0, (distanceFrom / 1000), targetTo / 1000, 0, 0, 0, 0, false);

String msg;

// invalid data
if(result.optBoolean("error"))
{
	// error, error_msg; the failed days are asked for again on the next step
	distanceFrom = targetTo + 1;
	// The message starts with "Error!", which onPostExecute uses to tell it apart from a total.
	msg = StringHelper.newBuilder("Error! ").append(result.optString("error_msg")).toString();
}
else
{
	// loop targetDays and assets to initialize
	// +1 to save total of assets on each day
	// single dimensions will save the total of all assets on that day
	int columns = 0;
	// Rows needed for all steps so far including this one, e.g. 1 + 6 = 7 on the second step.
	for(int p = 0; p <= distancePeriod; p ++) columns += periodDays[p];

	double[][] values = new double[columns][assets.length + 1];
	String[] labels = new String[columns];
	
	double sumTotal = 0.0d;

	// copy all data from previous to new
	for(int c = targetDays; c < columns; c ++)
	{
		// Earlier rows move up by targetDays, freeing rows 0 to targetDays - 1 for the older days
		// fetched now; on the second step the old row 0 (today) becomes row 6.
		values[c] = distanceData[c - targetDays];
		labels[c] = distanceLabels[c - targetDays];
		sumTotal += values[c][assets.length]; // total of the day
	}
	
	JSONObject data = result.optJSONObject("data");

	if(data != null)
	{
		for(int a = 0; a < assets.length; a ++)
		{
			JSONArray report = data.optJSONArray(String.valueOf(assets[a]));
			if(report == null) continue;
			// if number of days is less than target, something is wrong!
			if(report.length() < targetDays) continue;

			JSONObject day;
			double value;
			for(int d = 0; d < targetDays; d ++)
			{
					day = report.optJSONObject(d);
					if(day == null) continue;

					// A missing dis counts as 0.
					value = day.optDouble("dis", 0);
					values[d][a] = value;
					values[d][assets.length] += value;
			}
		}
	}

	for(int d = 0; d < targetDays; d ++)
	{
		// cal still holds distanceFrom, so labels run forward one day per new row.
		labels[d] = cal.get(Calendar.DAY_OF_MONTH) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());

		sumTotal += values[d][assets.length]; // total for the day

		cal.setTimeInMillis(cal.getTimeInMillis() + 86400000L); // +24 hours
	}

	// The last row is always the current day, whatever the step.
	labels[labels.length - 1] = "Today";

	distanceLabels = labels;
	distanceData = values;
	
	// distance chart
	ArrayList<BarEntry> entries = new ArrayList<>();
	for(int i = 0; i < distanceData.length; i ++)
	{
		// Bar height is the day total divided by 1000 and rounded, e.g. 12,600 becomes 13, to
		// match the Km label; the row index is the bar's x.
		entries.add(new BarEntry(i, Math.round(distanceData[i][assets.length] / 1000.0), i));
	}

	BarDataSet dataSet = new BarDataSet(entries, "Distance Travelled (Km)");               

	// Counted only after a successful fetch, so the next step uses the next periodDays entry.
	distancePeriod ++;

	// The chart is changed on the UI thread, where it is drawn, ahead of onPostExecute.
	distanceChart.post(new Runnable()
	{
	@Override
	public void run()
	{
	distanceChart.getAxisLeft().setDrawGridLines(false);

	XAxis xAxis = distanceChart.getXAxis();
	xAxis.setGranularity(1);
	xAxis.setGranularityEnabled(true);
	xAxis.setDrawGridLines(false);
	xAxis.setValueFormatter(new IndexAxisValueFormatter(distanceLabels));
	xAxis.setLabelRotationAngle(-45.0f);

	distanceChart.getDescription().setEnabled(false);

	BarData chartData = new BarData(dataSet);

	distanceChart.setData(chartData);

	// A new handler is set on each fetch, holding this fetch's asset array.
	distanceChart.setOnChartValueSelectedListener(new DistanceDialogHandler(DashboardFragment.this, assets));
	}
	});

	// sumTotal covers every loaded day, old and new, and is rounded the same way as the bars.
	msg = "Total " + Math.round(sumTotal / 1000.0) + " Km from " + ServerClient.formatDate(distanceFrom)
					  + " to " + ServerClient.formatDate(distanceTo);
}

return msg;
}

@Override
protected void onPostExecute(String result)
{
String msg = "";

// Errors go to a Snackbar and blank the total text; the chart keeps its last data.
if(result.startsWith("Error!"))
{
	Snackbar.make(totalDistance, result, Snackbar.LENGTH_LONG).show();
}
else
{
	msg = result;
}

distanceChart.animateY(500);
totalDistance.setText(msg);
distanceProgress.setVisibility(View.INVISIBLE);

// hide prev if cannot go back any further
if(distancePeriod < periodDays.length)
{
	distancePrev.setVisibility(View.VISIBLE);
}
else
{
	// After the last step the button leaves the layout and can no longer be clicked or focused.
	distancePrev.setVisibility(View.GONE);
	distancePrev.setClickable(false);
	distancePrev.setFocusable(false);
}
}
}

public class WorkingHoursTask extends AsyncTask<Void, Void, String>
{

public WorkingHoursTask() {}

@Override
protected String doInBackground(Void... voids)
{
// required to add and subtract from this
long targetTo = workingFrom - 1; // minus 1 millisecond
// Same date arithmetic as DistanceTask, using workingFrom and workingPeriod.
int targetDays = periodDays[workingPeriod];

// transfer into a calendar
Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30"));
cal.setTimeInMillis(targetTo);
cal.setTimeInMillis(cal.getTimeInMillis() - (targetDays - 1) * 86400000L);        // back (targetDays - 1) days
// start time must be 00:00 am, so reset
cal.set(Calendar.HOUR_OF_DAY, 0);
cal.set(Calendar.MINUTE, 0);
cal.set(Calendar.SECOND, 0);
cal.set(Calendar.MILLISECOND, 0);

// get the updated time of start
workingFrom = cal.getTimeInMillis();

int size = AssetRegistry.selectedIds.size();
int[] assets = new int[size];
for(int i = 0; i < size; i ++) assets[i] = AssetRegistry.selectedIds.get(i);

// The report source comes from the dash_wh_source preference, 1 if unset.
int source = prefs.getInt("dash_wh_source", 1);

JSONObject result = ServerClient.fetchReport(context, assets, 6, source, (workingFrom / 1000), targetTo / 1000, 0, 0, 0, 0, false);

String msg;

// invalid data
if(result.optBoolean("error"))
{
	// error, error_msg; the failed days are asked for again on the next step
	workingFrom = targetTo + 1;
	msg = StringHelper.newBuilder("Error! ").append(result.optString("error_msg")).toString();
}
else
{
	// loop targetDays and assets to initialize
	int columns = 0; // total days shown
	for(int p = 0; p <= workingPeriod; p ++) columns += periodDays[p];

	long[][] values = new long[columns][assets.length + 1]; // extra for total
	String[] labels = new String[columns];

	long sumTotal = 0; // for entire period

	// copy all data from previous to new
	for(int c = periodDays[workingPeriod]; c < columns; c ++)
	{
		// Same shift as the distance chart: old rows move up by the number of days fetched now.
		values[c] = workingData[c - periodDays[workingPeriod]];
		labels[c] = workingLabels[c - periodDays[workingPeriod]];
		sumTotal += values[c][assets.length];
	}

	JSONObject data = result.optJSONObject("data");

	if(data != null)
	{
		for(int a = 0; a < assets.length; a ++)
		{
			JSONArray report = data.optJSONArray(String.valueOf(assets[a]));
			if(report == null) continue;
			// if number of days is less than target, something is wrong!
			if(report.length() < targetDays) continue;

			JSONObject day;
			long value;
			for(int d = 0; d < targetDays; d ++)
			{
					day = report.optJSONObject(d);
					if(day == null) continue;

					// A missing duration counts as 0; the bars below treat the value as
					// milliseconds.
					value = day.optLong("duration", 0);
					values[d][a] = value;
					values[d][assets.length] += value; // add to the independent total of all assets on the day
			}
		}
	}

	// label the newly fetched days
	for(int d = 0; d < targetDays; d ++)
	{
		labels[d] = cal.get(Calendar.DAY_OF_MONTH) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());

		sumTotal += values[d][assets.length]; // total for the day

		cal.setTimeInMillis(cal.getTimeInMillis() + (86400000L));   // +24 hours
	}

	labels[labels.length - 1] = "Today";

	workingData = values;
	workingLabels = labels;

	// work chart
	ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
	for (int i = 0; i < workingData.length; i ++)
	{
		// E.g. 5,400,000 ms is 1.5 hours and rounds to 2.
		float hours  = Math.round(workingData[i][assets.length] / 3600000D); // ms to hours

		entries.add(new BarEntry(i, hours, i));
	}

	BarDataSet dataSet = new BarDataSet(entries, "Working Duration (Hours)");

	workingPeriod ++;

	// The chart is changed on the UI thread, where it is drawn, ahead of onPostExecute.
	workingChart.post(new Runnable()
	{
	@Override
	public void run()
	{
	workingChart.getAxisLeft().setDrawGridLines(false);

	XAxis xAxis = workingChart.getXAxis();
	xAxis.setGranularity(1);
	xAxis.setGranularityEnabled(true);
	xAxis.setDrawGridLines(false);
	xAxis.setValueFormatter(new IndexAxisValueFormatter(workingLabels));
	xAxis.setLabelRotationAngle(-45.0f);

	workingChart.getDescription().setEnabled(false);

	BarData chartData = new BarData(dataSet);

	workingChart.setData(chartData);

	// Selecting a bar is handled by DataDialogHandler with this fetch's assets.
	workingChart.setOnChartValueSelectedListener(new DataDialogHandler(DashboardFragment.this, assets));
	}
	});

	// The full millisecond total goes to formatDuration; only the bars are rounded to hours.
	msg = new StringBuilder("Total ").append(ServerClient.formatDuration(sumTotal))
					  .append(" from ").append(ServerClient.formatDate(workingFrom))
					  .append(" to ").append(ServerClient.formatDate(workingTo)).toString();
}

return msg;
}

@Override
protected void onPostExecute(String result)
{
String msg = "";

if(result.startsWith("Error!"))
{
	Snackbar.make(totalWorkHours, result, Snackbar.LENGTH_LONG).show();
}
else
{
	msg = result;
}

workingChart.animateY(500);
totalWorkHours.setText(msg);

workingProgress.setVisibility(View.INVISIBLE);
// hide prev if cannot go back any further
if(workingPeriod < periodDays.length)
{
	workingPrev.setVisibility(View.VISIBLE);
}
else
{
	workingPrev.setVisibility(View.GONE);
	workingPrev.setClickable(false);
	workingPrev.setFocusable(false);
}
}
}

/**
 * Each run fetches alert counts for one older block of days, adds them to the running totals and
 * redraws one bar per alert type.
 */
public class AlertsTask extends AsyncTask<Void, Void, String>
{

public AlertsTask() {}

@Override
protected String doInBackground(Void... voids)
{
long endTime;
// Kept so a failed request can put alertsFrom back.
long shownFrom = alertsFrom;

// Equal from and to marks the first fetch, which ends now; later fetches end one millisecond
// before the oldest loaded midnight.
if(alertsFrom != alertsTo)
{
	endTime = alertsFrom - 1;
}
else
{
	endTime = alertsTo;
}

Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30"));
cal.setTimeInMillis(endTime);

if(alertsFrom != alertsTo)
{
	long dif = alertsTo - alertsFrom;
	long lessen;
	// First step back: dif runs from today's midnight to now, under a day, so 5 days are taken off
	// yesterday 23:59:59.999 and the cut gives the midnight 6 days before today, a 6-day block.
	// Later steps take 6 days, giving 7-day blocks.
	if(dif <= 86400000L) // 24 hours or less
	{
		// 5 days less
		lessen = 432000000L;
	}
	else
	{
		// 6 days less
		lessen = 518400000L;
	}
	
	cal.setTimeInMillis(cal.getTimeInMillis() - (lessen)); // 5 or 6 days ago
}

cal.set(Calendar.HOUR_OF_DAY, 0);
cal.set(Calendar.MINUTE, 0);
cal.set(Calendar.SECOND, 0);
cal.set(Calendar.MILLISECOND, 0);
// On the first fetch cal was not moved back, so this is today's midnight.
alertsFrom = cal.getTimeInMillis();

int size = AssetRegistry.selectedIds.size();
int[] assets = new int[size];
for(int i = 0; i < size; i ++) assets[i] = AssetRegistry.selectedIds.get(i);

// request alert counts for the period
JSONObject result = new JSONObject();
try
{
	result.put("error", true);
	result.put("error_msg", "Unknown Error");
}
catch(JSONException e)
{
	e.printStackTrace();
}

ArrayList<Pair> params = new ArrayList<>();
params.add(new Pair("start", alertsFrom / 1000));
params.add(new Pair("end", endTime / 1000));

// Asset ids are sent as a bracketed comma list, e.g. [4,9], or [] with no assets.
StringBuilder ids = new StringBuilder("[");
for(int i = 0; i < size; i ++)
{
	if(i > 0) ids.append(",");
	ids.append(assets[i]);
}
ids.append("]");
params.add(new Pair("assets", ids.toString()));

JSONObject response = ServerClient.sendRequest(context, "https://tracking.example", "/json/history/alert/count/", "GET", params);

try
{
	// A 200 response with a JSON content type becomes the whole result; any other code keeps error
	// set and stores the response body as error_msg. A JSONException leaves result as it was.
	if(response.getInt("response_code") == 200)
	{
		if(response.getString("content_type").contains("json"))
		{
			result = new JSONObject(response.getString("response"));
		}
		else
		{
			result.put("error_msg", "Invalid response type");
		}
	}
	else
	{
		result.put("error_msg", response.getString("response"));
	}
}
catch(JSONException e)
{
	e.printStackTrace();
}

// Stays null on error, which onPostExecute turns into a generic Snackbar.
String msg = null;

if(!result.optBoolean("error"))
{
	JSONObject data = result.optJSONObject("data");

	if(data != null)
	{
		JSONArray report;
		JSONObject alert;
		for(int as = 0; as < assets.length; as ++)
		{
			report = data.optJSONArray(String.valueOf(assets[as]));
			// there is no data for this asset
			if(report == null) continue;
			for(int r = 0; r < report.length(); r ++)
			{
					// fetch next
					alert = report.optJSONObject(r);
					if(alert == null) continue;

					int type = alert.optInt("type", -1);
					int count = alert.optInt("count", 0);

					// alertTypes and alertCounts are fields cleared only when the view is made. Each
					// step back adds the older period's counts to the totals, so the bars always show
					// counts for the whole range from alertsFrom to alertsTo. A missing type is counted
					// under -1.
					int index = alertTypes.indexOf(type);
					if(index > -1) alertCounts.set(index, alertCounts.get(index) + count);
					else
					{
						alertTypes.add(type);
						alertCounts.add(count);
					}
			}
		}
	}

	// create an array of available items
	BarDataSet[] sets = new BarDataSet[alertTypes.size()];

	// One data set per type, each holding a single bar at x equal to its index, so every type gets
	// its own legend entry and its color from AlertConstants.
	for(int s = 0; s < alertTypes.size(); s ++)
	{
		ArrayList<BarEntry> entries = new ArrayList<>();
		entries.add(new BarEntry(s, alertCounts.get(s)));

		sets[s] = new BarDataSet(entries, AlertConstants.alertLabels.get(alertTypes.get(s)));
		int color = AlertConstants.alertColors.get(alertTypes.get(s));
		sets[s].setColor(color);
	}

	// The chart is changed on the UI thread, where it is drawn, ahead of onPostExecute.
	alertsChart.post(new Runnable()
	{
	@Override
	public void run()
	{
	alertsChart.getAxisLeft().setDrawGridLines(false);
	// Counts are whole numbers, so the left axis steps by 1.
	alertsChart.getAxisLeft().setGranularity(1);

	AxisBase xAxis = alertsChart.getXAxis();

	xAxis.setGranularity(1);
	xAxis.setGranularityEnabled(true);
	xAxis.setDrawGridLines(false);
	// Bars carry no x labels; the legend names the types.
	xAxis.setDrawLabels(false);

	alertsChart.getDescription().setEnabled(false);

	Legend legend = alertsChart.getLegend();
	legend.setOrientation(Legend.LegendOrientation.VERTICAL);
	legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
	legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);

	alertsChart.setExtraRightOffset(30);

	alertsChart.setData(new BarData(sets));
	}
	});

	// Shows the whole loaded range, since the counts cover all of it.
	msg = "From " + ServerClient.formatDate(alertsFrom) + " to " + ServerClient.formatDate(alertsTo);
}
// the failed days are asked for again on the next step
else alertsFrom = shownFrom;

return msg;
}

@Override
protected void onPostExecute(String result)
{
String msg = result;

// A null message means the request failed. alertsFrom is back where it was by then.
if(msg == null)
{
	Snackbar.make(alertsHead, "Error getting data!", Snackbar.LENGTH_LONG).show();
	msg = "";
}

alertsHead.setText(msg);
alertsChart.animateY(500);

alertsProgress.setVisibility(View.INVISIBLE);

// Back stays offered until the loaded range reaches 25 days. After today, 6, 7 and 7 days the
// range is just over 20 days, so one more 7-day step is allowed, and after it the button hides.
if( (alertsTo - alertsFrom) < 2160000000L ) // 25 days in millis
{
	alertsPrev.setVisibility(View.VISIBLE);
}
else
{
	alertsPrev.setVisibility(View.GONE);
	alertsPrev.setClickable(false);
	alertsPrev.setFocusable(false);
}

}
}

/**
 * Formats chart values as whole numbers, cutting toward zero, e.g. 3.9 shows as 3.
 */
public class IntegerValueFormatter extends ValueFormatter
{

public IntegerValueFormatter() {}

@Override
public String getFormattedValue(float value)
{
return String.valueOf((int) value);
}
}

/**
 * Runs after a swipe on the refresh layout and clears its spinner at the end.
 */
public class RefreshTask extends AsyncTask<Void, Void, Void>
{

public RefreshTask() {}

@Override
protected Void doInBackground(Void... voids)
{
// Runs on the pool thread; the pie rebuild and the end of the spinner wait until it returns.
ServerClient.loadCustomerInfo(context);

return null;
}

@Override
protected void onPostExecute(Void v)
{
// Rebuilt after the reload, so the pie reads statusCounts as it stands then.
new PieChartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
swipeRefresh.setRefreshing(false);
}
}

public static void openFragment(DashboardFragment fragment, Fragment content)
{
// Does nothing while the fragment has no context. Otherwise the context must be a MainActivity.
// The home item is selected and appended to fragmentHistory before content is placed in
// fragment_container.
if(fragment.context != null)
{
((MainActivity) fragment.context).syncNavSelection(R.id.nav_home);
((MainActivity) fragment.context).fragmentHistory.add(R.id.nav_home);

FragmentManager fm = ((MainActivity) fragment.context).getSupportFragmentManager();
FragmentTransaction trans = fm.beginTransaction();
trans.replace(R.id.fragment_container, content);
// Back undoes the replace and returns to the dashboard, whose view is then made again, so every
// enabled chart starts over from today.
trans.addToBackStack(null);
trans.commit();
}
}
}
