/*
 * Turns recordsets and records sent by the host as JSON into a line chart with up to two y axes,
 * each showing one recordset's values per day within a date range. updateFromMain parses
 * recordsets first and then records, and redraws through showChart, which picks default axis sets
 * and draws only when there are enough points. The toolbar lets the user choose a date range
 * through two chained date dialogs, or choose the set for either axis; both paths end in
 * drawChart. drawChart rebuilds the toolbar afterwards from the number of lines drawn. The parsed
 * lists, the chosen dates, the chosen axis sets, firstDate and numDataSets are fields shared by
 * all these paths.
 */
package com.taldarel;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.taldarel.support.EnhancedMenuInflater;
import com.taldarel.support.Helper;
import com.taldarel.support.Record;
import com.taldarel.support.RecordEntry;
import com.taldarel.support.Recordset;
import com.taldarel.support.SplitToolbar;
import com.taldarel.support.TimeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsChartFragment extends Fragment {

	Context mContext;
	ViewGroup chartLayout;
	ViewGroup noDataMessage;
	ArrayList<Recordset> recordsets;
	ArrayList<Record> records;
	SplitToolbar chartToolbar;
    LineChart chartHolder;
	CustomColors colors;
	/**
	 * Axis sets in use, reused when only the dates change. drawChart stores y1 only when its set
	 * id is positive, but stores y2 whatever is passed.
	 */
	Recordset y1PickerRecordset;
	Recordset y2PickerRecordset;
    TimeHelper timeHelper = new TimeHelper();
	/**
	 * When a line has more points than this, its value labels and circles are hidden.
	 */
	int numEntriesValsOff = 10;
	/**
	 * Lines drawn last time. setUpToolbar adds the left-axis item from one line upward and the
	 * right-axis item from two.
	 */
	int numDataSets = 0;
    /**
     * Default range: start 1 Jan 1971 and end 1 Jan 2037 (see StartEndDate), so before any picking
     * every record in that span counts.
     */
    StartEndDate startDate = new StartEndDate("start");
    StartEndDate endDate = new StartEndDate("end");
    /**
     * Date the start picker opens on; drawChart refreshes it.
     */
    StartEndDate firstDate = new StartEndDate("start");
	
    /**
     * The lists exist from construction, so updateFromMain can run before the view is created and
     * every loop works on empty lists.
     */
    public ResultsChartFragment(){
		recordsets = new ArrayList<Recordset>();
		records = new ArrayList<Record>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Kept for the dialogs built later in chooseDateRange and pickYAxisPressed.
	    mContext = getActivity();
		colors = new CustomColors(mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View fragmentView = inflater.inflate(R.layout.results_chart_layout, container, false);

        
        noDataMessage = (ViewGroup) fragmentView.findViewById(R.id.noDataMessage);
        
		chartLayout = (ViewGroup) fragmentView.findViewById(R.id.chartLayout);
        chartHolder = (LineChart) fragmentView.findViewById(R.id.chartHolder);
        chartToolbar = (SplitToolbar) fragmentView.findViewById(R.id.chartToolbar);
          
        // The toolbar is built here with the current numDataSets, and built again if showChart
        // reaches drawChart.
        setUpToolbar();
		// Uses the stored range, so a recreated view keeps the dates already picked.
		showChart(startDate, endDate);	
		
		return fragmentView;
	}
	
	public void setUpToolbar(){
		// Cleared first so repeated calls do not stack duplicate items.
		chartToolbar.getMenu().clear();
		EnhancedMenuInflater.inflate(this.chartToolbar, true);
		if(numDataSets > 0){
			// The order values 3 and 8 set where the axis items sit among the inflated items.
			chartToolbar.getMenu().add(Menu.NONE,R.id.pickYAxisLeft,3,R.string.left_axis).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		if(numDataSets > 1){
			chartToolbar.getMenu().add(Menu.NONE,R.id.pickYAxisRight,8,R.string.right_axis).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		chartToolbar.setContentInsetsAbsolute(0,0);
		// Dates open the picker chain and the axis items open the set chooser. Any other item is
		// reported as not consumed.
		chartToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
		    @Override
		    public boolean onMenuItemClick(MenuItem item) {
		    	boolean consumed = true;
		    	if(item.getItemId() == R.id.choose_date) {
	    	      chooseDateRange();
		    	}
		    	else if(item.getItemId() == R.id.pickYAxisLeft) {
	    		  pickYAxisPressed("left");
	    	  	}
	    	  	else if(item.getItemId() == R.id.pickYAxisRight) {
	    		  pickYAxisPressed("right");
	    	  	} 	  	
	    	  	else {
		    		consumed = false;	
		    	}
		    	
		    	return consumed;
		    }
		});
	}
	
	/**
	 * Same menu and click handling as setUpToolbar, but each ViewGroup child is set to full screen
	 * width and each action item inside it gets an equal share of that width.
	 */
	public void setupEvenlyDistributedToolbar(){
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		chartToolbar.getMenu().clear();
		chartToolbar.inflateMenu(R.menu.chart_toolbar);  
		if(numDataSets > 0){
			chartToolbar.getMenu().add(Menu.NONE,R.id.pickYAxisLeft,3,R.string.left_axis).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		if(numDataSets > 1){
			chartToolbar.getMenu().add(Menu.NONE,R.id.pickYAxisRight,8,R.string.right_axis).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		chartToolbar.setContentInsetsAbsolute(10,10);
		int childViews = chartToolbar.getChildCount();
		int screenWidth = outMetrics.widthPixels;
		Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(screenWidth, Toolbar.LayoutParams.WRAP_CONTENT);
		for(int i=0;i<childViews;i++){
			View v = chartToolbar.getChildAt(i);
			if(v instanceof ViewGroup){
				v.setLayoutParams(layoutParams);
				int actionChildViews = ((ViewGroup) v).getChildCount();
				// For example, 1080 px with 4 children gives each item 270 px.
				int childWidth = screenWidth / actionChildViews;
				ActionMenuView.LayoutParams amParam = new ActionMenuView.LayoutParams(childWidth, ActionMenuView.LayoutParams.WRAP_CONTENT);
				for(int j=0;j<actionChildViews;j++){
					View av = ((ViewGroup) v).getChildAt(j);
					if(av instanceof ActionMenuItemView){
						av.setLayoutParams(amParam);
					}
				}
			}
		}
		
		chartToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
		    @Override
		    public boolean onMenuItemClick(MenuItem item) {
		    	boolean consumed = true;
		    	if(item.getItemId() == R.id.choose_date) {
	    	      chooseDateRange();
		    	}
		    	else if(item.getItemId() == R.id.pickYAxisLeft) {
	    		  pickYAxisPressed("left");
	    	  	}
	    	  	else if(item.getItemId() == R.id.pickYAxisRight) {
	    		  pickYAxisPressed("right");
	    	  	} 	  	
	    	  	else {
		    		consumed = false;	
		    	}
		    	
		    	return consumed;
		    }
		});
	}
	
	public void chooseDateRange(){
		StartEndDate dateToUse = firstDate;
	    // firstDate is the picked start or the first labelled day, so the dialog opens where the
	    // data begins.
	    DatePickerDialog mDialog  = new DatePickerDialog(mContext, startDateListener, dateToUse.getYear(), dateToUse.getMonth(), dateToUse.getDay());
	    mDialog.setTitle("Start date");
	    mDialog.show();
	}
    
    /**
     * Stores the start date, then chains straight into the end-date dialog. The chart is redrawn
     * only once an end date is set.
     */
    private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            startDate = new StartEndDate("start");
            startDate.setYear(year);
            startDate.setMonth(month);
            startDate.setDay(dayOfMonth);
			StartEndDate dateToUse = new StartEndDate("end"); 
            // End date still at its far-future default: offer today instead
            if(endDate.getTimestamp() > 2114120417){
            	Calendar calendar = Calendar.getInstance();
            	dateToUse.setYear(calendar.get(Calendar.YEAR));
            	dateToUse.setMonth(calendar.get(Calendar.MONTH));
            	dateToUse.setDay(calendar.get(Calendar.DAY_OF_MONTH));
			}
            else {
            	// A real end date chosen earlier is offered again.
            	dateToUse = endDate;
            }
            DatePickerDialog mDialog  = new DatePickerDialog(mContext, endDateListener, dateToUse.getYear(), dateToUse.getMonth(), dateToUse.getDay());
            mDialog.setTitle("End date");
		    mDialog.show();
        }
    };
    
    /**
     * Redraws with the stored axis sets. A null set is skipped by drawChart, so picking dates
     * before any set is stored can leave an axis empty.
     */
    private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            endDate = new StartEndDate("end");
            endDate.setYear(year);
            endDate.setMonth(month);
            endDate.setDay(dayOfMonth);
            drawChart(y1PickerRecordset, y2PickerRecordset, startDate, endDate);
        }        
    };
    
    /**
     * The result becomes firstDate. xAxisValues are the short-date labels from getXAxisValues.
     */
    private StartEndDate setFirstDate(String[] xAxisValues, StartEndDate startDate){
    	StartEndDate thisFirstDate = new StartEndDate("start");
    	// A year above 1971 means the start date was picked by the user, because the default start
    	// year is 1971. Otherwise the first x label is used, if there is one; with none the
    	// default start stays.
    	if(startDate.getYear() > 1971){
    		thisFirstDate = startDate;
    	}
    	else if(xAxisValues.length > 0) {
    		String firstXVal = xAxisValues[0];
			int timestamp = timeHelper.shortDateToTimestamp(firstXVal);
            // The label is converted back to a timestamp so that its year, month and day can be
            // copied.
            thisFirstDate.setFromTimestamp(timestamp);
    	}
    	return thisFirstDate;
    }
    
	/**
	 * Dialog rows follow the recordsets order, so the chosen row index maps straight back to a
	 * recordset. Both axes may be given the same set.
	 */
	public void pickYAxisPressed(final String side){
		ArrayList<String> recordsetNames = new ArrayList<String>();
		for(Recordset thisSet : recordsets){
			recordsetNames.add(thisSet.getName());
		}
		CharSequence[] recordsetNamesCS = recordsetNames.toArray(new CharSequence[recordsetNames.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String titleText;
		if(side.equals("left")){
			titleText = "Show on left Y aixs";
		}
		else {
			titleText = "Show on right Y aixs";
		}
		builder.setTitle(titleText);
		builder.setItems(recordsetNamesCS, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	        	   if(side.equals("left")){
	        		   // Only the pressed side changes; the other axis keeps its stored set in the
	        		   // redraw.
	        		   y1PickerRecordset = recordsets.get(which);
	        	   } 
	        	   else {
	        		   y2PickerRecordset = recordsets.get(which);
	        	   }	        	   
	        	   drawChart(y1PickerRecordset, y2PickerRecordset, startDate, endDate);
	           }
	    });
		builder.show();
	}
	
	/**
	 * Recordsets must be parsed first, because updateRecords makes one entry per recordset present
	 * at that moment. Without a view, onCreateView draws later instead.
	 */
	public void updateFromMain(JSONArray recordsets, JSONArray records){
		updateRecordSets(recordsets);
		updateRecords(records);
		if(this.getView() != null){
			showChart(startDate, endDate);
		}
	}
	
	public void chartVisible(Boolean visible){
		if(visible){
			chartLayout.setVisibility(View.VISIBLE);
	        noDataMessage.setVisibility(View.GONE);
		}
		else {
			chartLayout.setVisibility(View.GONE);
	        noDataMessage.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * An exception ends parsing and keeps the sets read so far. Ids arrive as strings and are
	 * parsed, so a non-numeric id also ends the loop.
	 */
	public void updateRecordSets(JSONArray recordsets){
		this.recordsets.clear();
		try {
			if(recordsets.length() > 0){
				for(int i=0;i<recordsets.length(); i++){
					JSONObject recordset = recordsets.getJSONObject(i);
					Recordset thisRecordset = new Recordset(
							recordset.getString("name"), 
							recordset.getString("units"), 
							Integer.parseInt(recordset.getString("set_id")),
							Integer.parseInt(recordset.getString("units_id"))
							);
					this.recordsets.add(thisRecordset);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			Log.e("PTD","Updateing Recordsets Caught: " + e.toString());
		}
	}
	
	/**
	 * Rebuilds all records. An exception from any record ends the loop, and earlier records stay
	 * in the list.
	 */
	public void updateRecords(JSONArray records){
		this.records.clear();
		try {
			for(int i=0;i<records.length(); i++){
				JSONObject thisRecord = records.getJSONObject(i);
				String lastTimeString = thisRecord.optString("time_string");
				// time_string is parsed to seconds since 1970, and every range and label check
				// uses this value. save_time becomes 0 when absent.
				int time = (int) timeHelper.dateToTimeSince1970(timeHelper.scheduleDateStringToDate(lastTimeString)); 
				int saveTime = thisRecord.optInt("save_time");
				// The entries arrive as a JSON string holding an object keyed by set id. If the
				// key is missing, the empty string makes the JSONObject constructor throw, ending
				// the parse.
				JSONObject theseEntries = new JSONObject(thisRecord.optString("records"));
				Record newRecord = new Record(time, saveTime);
				// Every record takes an entry for every current recordset. If a set id is missing
				// from the record's JSON, its entry keeps an empty record and record id 0.
				for(int ii=0;ii<recordsets.size(); ii++){
					int setId = recordsets.get(ii).getSetId();
					RecordEntry newEntry = new RecordEntry(setId);
					// Missing set ids fall back to "{}", so optString gives an empty record and
					// optInt gives 0.
					JSONObject thisEntry = new JSONObject(theseEntries.optString(Integer.toString(setId), "{}"));
					newEntry.setRecord(thisEntry.optString("record"));
					newEntry.setRecordId(thisEntry.optInt("record_id"));
					newRecord.addRecordEntry(newEntry);
				}
				this.records.add(newRecord);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			Log.e("PTD","Updateing Records Caught: " + e.toString());
		}
	}
	
	/**
	 * Chart only when at least one default axis has more than two points in range. For example, 2
	 * points on y1 and 3 on y2 still shows the chart. Otherwise the no-data message shows.
	 */
	public void showChart(StartEndDate startDate, StartEndDate endDate){
		Map<String,Recordset> axisUnitsData = defaultAxisUnit();
		if(countChartableValuesInRecordset(axisUnitsData.get("y1"), startDate, endDate) > 2 
				|| countChartableValuesInRecordset(axisUnitsData.get("y2"), startDate, endDate) > 2){
			chartVisible(true);
			drawChart(axisUnitsData.get("y1"), axisUnitsData.get("y2"), startDate, endDate);
		}
		else {
			chartVisible(false);
		}
	}
	
	/**
	 * y1 is the first recordset, and y2 is the first later set whose units differ from y1's.
	 * Unfilled slots keep a placeholder with set id 0. For example, sets in kg, kg and min give y1
	 * the first kg set and y2 the min set.
	 */
	private Map<String,Recordset> defaultAxisUnit(){
		Map<String,Recordset> units = new LinkedHashMap<String,Recordset>();
		units.put("y1",new Recordset("None","",0,0));
		units.put("y2",new Recordset("None","",0,0));
		Boolean first = true;
		for(int i = 0;i<recordsets.size();i++ ){
			if(first){
				Recordset thisSet = recordsets.get(i);
				units.put("y1",thisSet);
			}
			else {
				Boolean y2IsSet = false;
				// A set id of 0 marks the placeholder, so y2 is taken only once.
				if(units.get("y2").getSetId() != 0){
					y2IsSet = true;
				}
				if(!TextUtils.equals(units.get("y1").getUnits(), recordsets.get(i).getUnits()) && y2IsSet == false){
					Recordset thisSet = recordsets.get(i);
					units.put("y2",thisSet);
				}
			}
			first = false;
		}
		return units;
	}
	
	/**
	 * Placeholders (set id 0 or below) count 0 without scanning records. Otherwise the count is
	 * the number of points getDataEntries would plot.
	 */
	public int countChartableValuesInRecordset(Recordset recordset, StartEndDate startDate, StartEndDate endDate){
		int count = 0;
		String[] xAxisValues = getXAxisValues(startDate, endDate);
		if(recordset.getSetId() > 0){
			int setId = recordset.getSetId();
			ArrayList<Entry> entries = getDataEntries(xAxisValues,setId,recordset.isTime(), startDate, endDate);
			count = entries.size();
		} 
		return count;
	}
	
	/**
	 * Builds one point per labelled day from records strictly inside the range. Time records
	 * become seconds, and non-numeric values are skipped. When two records share a day, the
	 * earlier one in records order wins.
	 */
	private ArrayList<Entry> getDataEntries(String[] xAxisValues, int setId, Boolean isTime,StartEndDate startDate, StartEndDate endDate){
		ArrayList<Entry> dataEntries = new ArrayList<Entry>();
		for(int i=0;i<records.size();i++){
			Record tr = records.get(i);
			int time = tr.getTime();
			if(time > startDate.getTimestamp() && time < endDate.getTimestamp()){
				int index = Helper.getIndexOf(timeHelper.timestampToShortDate(tr.getTime()), xAxisValues);
				// Records whose date is not among the labels are skipped.
				if(index > -1){
					String thisRec = tr.getRecordEntry(setId).getRecord();	
					if(isTime){
						thisRec = Integer.toString(timeHelper.timeStringToSeconds(thisRec));
					}
					try {
						Double thisRecDouble = Double.parseDouble(thisRec);
						Entry dataEntry = new Entry(thisRecDouble.floatValue(), index);
						Boolean xAlready = false;
						// Linear scan of the points so far for this day's index, so a day is never
						// plotted twice.
						for(int ix = 0;ix<dataEntries.size();ix++){
							if(dataEntries.get(ix).getXIndex() == index){
								xAlready = true;
							}
						}
						if(xAlready == false){
							dataEntries.add(dataEntry);
						}
					}
					catch (NumberFormatException nfe){
						//Do nothing with this one, not in numbers
					}
				}
			}
		}
		return dataEntries;	
	}
	
	/**
	 * Labels every calendar day from the earliest to the latest in-range record, inclusive,
	 * including days with no record. For example, records on the 3rd and 5th give labels for the
	 * 3rd, 4th and 5th. With no record in range the array is empty.
	 */
	private String[] getXAxisValues(StartEndDate startDate, StartEndDate endDate){
		int oneDay = 86400;
		ArrayList<String> values = new ArrayList<String>();
		// Starts high so that the first in-range time replaces it.
		int firstDayTimestamp = 2147483646;
		int lastDayTimestamp = 0; 	
		for(int i=0;i<records.size();i++){
			Record thisRecord = records.get(i);
			int time = thisRecord.getTime();
			if(time > startDate.getTimestamp() && time < endDate.getTimestamp()){
				if(time > lastDayTimestamp){
					lastDayTimestamp = time;
				}
				if(time < firstDayTimestamp){
					firstDayTimestamp = time;
				}
			}
		}
		if(lastDayTimestamp > 0){
			int iTime = firstDayTimestamp;
			// Labels are compared rather than timestamps, because iTime keeps the first record's
			// time of day. The loop stops when it reaches the label of the day after the last
			// record.
			while(!timeHelper.timestampToShortDate(iTime).equals(timeHelper.timestampToShortDate(lastDayTimestamp + oneDay))) {
				values.add(timeHelper.timestampToShortDate(iTime));
				iTime = iTime + oneDay;
			}
		}
		String[] valuesArray = new String[values.size()];
		return values.toArray(valuesArray);
	}

    /**
     * Sets up both axes, computes the day labels and firstDate, then builds up to two datasets. It
     * ends by setting the chart data and rebuilding the toolbar.
     */
    private void drawChart(Recordset y1Set, Recordset y2Set, StartEndDate startDate, StartEndDate endDate){
    	    	
    	Boolean usingLeft = false;
    	Boolean usingRight = false;
		
    	y2PickerRecordset = y2Set;
		
    	chartHolder.setNoDataText(getResources().getString(R.string.not_enough_records));
    	chartHolder.setDescription(getResources().getString(R.string.chart_description));
		
		XAxis xAxis = chartHolder.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		
    	YAxis rightYAxis = chartHolder.getAxisRight();
    	rightYAxis.setDrawGridLines(false);
    	
    	YAxis leftYAxis = chartHolder.getAxisLeft();
    	leftYAxis.setDrawGridLines(false);
		
		Double minY2 = 0.0;
		Double maxY2 = 0.0;
		Double minY1 = 0.0;
		Double maxY1 = 0.0;
 
        String[] xAxisValues = getXAxisValues(startDate, endDate);
        // Keeps the start picker in step with what is drawn.
        firstDate = setFirstDate(xAxisValues, startDate);
		
		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();

		if(y1Set != null){
			int y1SetId = y1Set.getSetId();
			if(y1SetId > 0){
				usingLeft = true;
				y1PickerRecordset = y1Set;
				// The axis range is set before the point count is checked, so an axis with two or
				// fewer points gets a range but no line.
				Map<String,Double> y1MinMax = axisMinMax(y1SetId, y1Set.isTime(), startDate, endDate);
				minY1 = y1MinMax.get("min");
				maxY1 = y1MinMax.get("max");

				leftYAxis.setAxisMinValue(minY1.floatValue());
				leftYAxis.setAxisMaxValue(maxY1.floatValue());
				leftYAxis.setStartAtZero(false);
			
				ArrayList<Entry> y1DataEntries = getDataEntries(xAxisValues,y1SetId,y1Set.isTime(),startDate,endDate);
				// More than two points are needed, the same threshold showChart uses.
				if(y1DataEntries.size() > 2){
					String labName = y1Set.getName();
					String labUnits = y1Set.getUnits();
					String y1Label = labName + " " + labUnits;
					
					LineDataSet lineChartDataSetY1 = new LineDataSet(y1DataEntries,y1Label);
					lineChartDataSetY1.setAxisDependency(YAxis.AxisDependency.LEFT);
					ArrayList<Integer> colorsList = new ArrayList<Integer>();
					// A BuildConfig flag chooses a fixed black or the custom red for the left
					// line.
					if(BuildConfig.CHART1BLACK){
						colorsList.add(getResources().getColor(R.color.ptd_black));
					} else {
						colorsList.add(colors.getPTDRedCust()); 
					}
					lineChartDataSetY1.setColors(colorsList);

					lineChartDataSetY1.setCircleColors(colorsList);
					lineChartDataSetY1.setCircleSize(3f);
					lineChartDataSetY1.setCircleColorHole(getResources().getColor(R.color.ptd_light_grey));
					lineChartDataSetY1.setDrawCircleHole(true);
					
					// Past numEntriesValsOff points, labels and circles would crowd, so both are
					// turned off.
					if(y1DataEntries.size() > numEntriesValsOff){
						lineChartDataSetY1.setDrawValues(false);
						lineChartDataSetY1.setDrawCircles(false);
					}
					if(y1Set.isTime()){					
						lineChartDataSetY1.setValueFormatter(new TimeChartValueFormatter());
						leftYAxis.setValueFormatter(new TimeYAxisFormatter());
					}
					else {
						// Values and axis labels use the most decimal places found among this
						// set's in-range records.
						int decimalPlaces = maxDecimalPlacesInRecordset(y1Set, startDate, endDate);
						DecimalPlaceChartValueFormatter decFormatter = new DecimalPlaceChartValueFormatter();
						decFormatter.setDecimalPlaces(decimalPlaces);
						lineChartDataSetY1.setValueFormatter(decFormatter);
						DecimalPlacesYAxisValueFormatter decYAxisFormatter = new DecimalPlacesYAxisValueFormatter();
						decYAxisFormatter.setDecimalPlaces(decimalPlaces);
						leftYAxis.setValueFormatter(decYAxisFormatter);
					}			
					dataSets.add(lineChartDataSetY1);
				}
			}
		}

		if(y2Set != null){
			int y2SetId = y2Set.getSetId();
			if(y2SetId > 0){
				usingRight = true;
				y2PickerRecordset = y2Set;
				Map<String,Double> y2MinMax = axisMinMax(y2SetId, y2Set.isTime(), startDate, endDate);
				minY2 = y2MinMax.get("min");
				maxY2 = y2MinMax.get("max");
				
				rightYAxis.setAxisMinValue(minY2.floatValue());
				rightYAxis.setAxisMaxValue(maxY2.floatValue());
				rightYAxis.setStartAtZero(false);
	
				ArrayList<Entry> y2DataEntries = getDataEntries(xAxisValues,y2SetId,y2Set.isTime(),startDate,endDate);			
				if(y2DataEntries.size() > 2){
					String labName2 = y2Set.getName();
					String labUnits2 = y2Set.getUnits();
					String y2Label = labName2 + " " + labUnits2;
					
					LineDataSet lineChartDataSetY2 = new LineDataSet(y2DataEntries,y2Label);
					lineChartDataSetY2.setAxisDependency(YAxis.AxisDependency.RIGHT);
					ArrayList<Integer> colorsList2 = new ArrayList<Integer>();
					// A BuildConfig flag chooses a fixed grey or the custom green for the right
					// line.
					if(BuildConfig.CHART2GREY){
						colorsList2.add(getResources().getColor(R.color.ptd_med_grey));
					} else {
						colorsList2.add(colors.getPTDGreenCust());
					}
					lineChartDataSetY2.setColors(colorsList2);
					lineChartDataSetY2.setCircleColors(colorsList2);
					lineChartDataSetY2.setCircleSize(3f);
					lineChartDataSetY2.setCircleColorHole(getResources().getColor(R.color.ptd_light_grey));
					lineChartDataSetY2.setDrawCircleHole(true);
					
					if(y2DataEntries.size() > numEntriesValsOff){
						lineChartDataSetY2.setDrawValues(false);
						lineChartDataSetY2.setDrawCircles(false);
						
					}
					if(y2Set.isTime()){					
						rightYAxis.setValueFormatter(new TimeYAxisFormatter());
						lineChartDataSetY2.setValueFormatter(new TimeChartValueFormatter());
					}
					else {
						// Time sets use the time formatters above; other sets get decimal
						// formatting like the left axis.
						int decimalPlaces = maxDecimalPlacesInRecordset(y2Set, startDate, endDate);
						DecimalPlaceChartValueFormatter decFormatter = new DecimalPlaceChartValueFormatter();
						decFormatter.setDecimalPlaces(decimalPlaces);
						lineChartDataSetY2.setValueFormatter(decFormatter);
						DecimalPlacesYAxisValueFormatter decYAxisFormatter = new DecimalPlacesYAxisValueFormatter();
						decYAxisFormatter.setDecimalPlaces(decimalPlaces);
						rightYAxis.setValueFormatter(decYAxisFormatter);
					}					
					dataSets.add(lineChartDataSetY2);
				}
			}
		}

		// An axis whose set is missing or a placeholder is disabled, and one in use is enabled
		// again. An axis whose set has two or fewer points keeps its range but draws no line.
		leftYAxis.setEnabled(usingLeft);
		rightYAxis.setEnabled(usingRight);

		LineData data;
		// One dataset goes through the single-set constructor; otherwise the list goes in, which
		// may be empty.
		if(dataSets.size() == 1){
			data = new LineData(xAxisValues,dataSets.get(0));
		} else {
			data = new LineData(xAxisValues,dataSets);
		}
		chartHolder.setData(data);
		chartHolder.invalidate();
		// Stored before setUpToolbar so that the axis items match the lines just drawn.
		numDataSets = dataSets.size();
		setUpToolbar();
	
    }

	/**
	 * Finds the min and max of the numeric in-range values and widens them by 10% of the spread.
	 * The minimum is kept at 0 when only the padding would push it below zero. The ends are
	 * floored and ceiled. For example, values 20 to 70 give padding 5 and a range of 15 to 75.
	 */
	private Map<String,Double> axisMinMax(int setId, Boolean isTime, StartEndDate startDate, StartEndDate endDate){
		Double minVal = 0.0;
		Double maxVal = 0.0;
		Boolean first = true;
		String thisRec;
		for(int i = 0;i<records.size();i++){
			int time = records.get(i).getTime();
			if(time > startDate.getTimestamp() && time < endDate.getTimestamp()){
				thisRec = records.get(i).getRecordEntry(setId).getRecord();
				if(isTime){
					thisRec = Integer.toString(timeHelper.timeStringToSeconds(thisRec));
				}
				try {
					Double thisRecDouble = Double.parseDouble(thisRec);
					if(first){
						minVal = thisRecDouble;
						maxVal = thisRecDouble;
					} else {
						if(thisRecDouble < minVal){
							minVal = thisRecDouble;
						}
					}
					// Checked outside the else, so the first value sets both ends.
					if(thisRecDouble > maxVal){
						maxVal = thisRecDouble;
					}
					first = false;
				}
				catch (NumberFormatException nfe){
					//Do nothing with this, not numbers
				}
			}
		}
		// For example, values 2 to 50 give padding 4.8 and a lower end of -2.8, so the next check
		// resets it to 0 and the upper end ceils to 55. With no numeric values both ends are 0.
		Double padding = (maxVal - minVal) * 0.1;
		Double minAxisVal = minVal - padding;
		Double maxAxisVal = maxVal + padding;
		if(minAxisVal < 0 && minVal > 0){
			minAxisVal = 0.0;
		}
		Map<String, Double> returnMap = new LinkedHashMap<String, Double>();
		returnMap.put("min", Math.floor(minAxisVal));
		returnMap.put("max", Math.ceil(maxAxisVal));
		return returnMap;
	}
	
	/**
	 * Counts digits after the point in Double.toString of each value. For example, 12.25 gives 2,
	 * and a whole number such as 3 gives 1 because it prints as "3.0". drawChart calls it only for
	 * non-time sets.
	 */
	private int maxDecimalPlacesInRecordset(Recordset set, StartEndDate startDate, StartEndDate endDate) {
		int places = 0;
		for(Record record : records) {
			int time = record.getTime(); 
			if(time > startDate.getTimestamp() && time < endDate.getTimestamp()) {
				int placesThisRecord = 0;
				try {
					Double thisRecDouble = Double.parseDouble(record.getRecordEntry(set.getSetId()).getRecord());
					String text = Double.toString(Math.abs(thisRecDouble));
					int integerPlaces = text.indexOf('.');
					placesThisRecord = text.length() - integerPlaces - 1;
				}
				catch (NumberFormatException nfe){
					//Do nothing with this, not numbers
				}
				if(placesThisRecord > places) {
					places = placesThisRecord;
				}
			}
		}
		return places;
	}
	
	/**
	 * Holds a day with a zero-based month, as Calendar uses. "end" sets year 2037 and the end
	 * flag; any other string gives a 1971 start.
	 */
	private class StartEndDate {
		int year = 1971;
		int month = 0;
		int day = 1;

		boolean end = false;

		public StartEndDate(String startEnd){
			if(startEnd.equals("end")){
				year = 2037;
				end = true;
			}
		}
		
		public int getYear() {
			return year;
		}
		public void setYear(int year) {
			this.year = year;
		}
		public int getMonth() {
			return month;
		}
		public void setMonth(int month) {
			this.month = month;
		}
		public int getDay() {
			return day;
		}
		public void setDay(int day) {
			this.day = day;
		}
		
		/**
		 * Seconds since 1970 in the device time zone, cast to int.
		 */
		public int getTimestamp(){
			Calendar calendar = Calendar.getInstance();
			// A start is the last second before its day and an end the first second after it, so
			// the exclusive bounds take in the whole of both days.
			calendar.set(this.getYear(), this.getMonth(), this.getDay(), 0, 0, 0);
			if(end){
				calendar.add(Calendar.DATE, 1);
			} else {
				calendar.add(Calendar.SECOND, -1);
			}
		    return (int) (calendar.getTimeInMillis()/1000);
		}
		
		public void setFromTimestamp(int timestamp){
			// Multiplying by a long avoids int overflow when converting seconds to milliseconds.
			// The end flag is left unchanged.
			long timestampLong = timestamp*1000L;
			Date d = new Date(timestampLong);
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			
			this.year = c.get(Calendar.YEAR);
			this.month = c.get(Calendar.MONTH);
			this.day = c.get(Calendar.DAY_OF_MONTH);
		}
	}

}
