/*
 * Lets the user edit a task on top of the shared event editor, adding a task state, an importance,
 * a tasklist and optional start and end dates. onCreate reads the task extras into fields before
 * calling the base onCreate, then wires the two date checkboxes and fills the state, tasklist and
 * importance spinners. mTaskProvider drives which state strings are offered, whether the tasklist
 * spinner is filled, which widgets are shown, and how the tasklist id and title are found. Picking
 * another calendar changes mTaskProvider and rebuilds the spinners. prepareResult packs the dates
 * and all task fields into the returned Intent.
 */
package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarReference;
import de.meldaza.personalcalendar.model.OpenTasksService;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendarlib.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Activity to edit a task
 */
public class CalendarTaskActivity extends CalendarEventActivity {

	private static final String TAG = CalendarTaskActivity.class
			.getSimpleName();
	/**
	 * Provider of the task which is edited (proprietary, ms exchange, google tasks, OpenTasks)
	 */
	private int mTaskProvider = -1;
	/**
	 * ID of the tasklist the task belongs to
	 */
	private String mTasklistId;
	/**
	 * title of the tasklist the task belongs to
	 */
	private String mTasklistTitle;
	/**
	 * a map of all tasklist ids and names used to update spinner if the task is located on OpenTasks
	 */
	private HashMap<String, String> mTaskLists;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Defaults for when the activity starts without extras: the first state position and
		// importance position 1.
		int mTaskState = 0;
		int mImportance = 1;
		
		// If extras exist but a key is missing, Bundle.getInt gives 0 and getBoolean gives false,
		// so the provider then falls back to 0 and both dates count as present.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			mTaskState=extras.getInt("taskState");
			mTaskProvider=extras.getInt("taskProvider");
			mTasklistId=extras.getString("tasklistId");
			mTasklistTitle=extras.getString("tasklistTitle");
			mImportance=extras.getInt("importance");
			noDtStart=extras.getBoolean("noDtStart");
			noDtEnd=extras.getBoolean("noDtEnd");
		}
		
		// The extras are read before this call so the task fields already hold their values while
		// it runs.
		super.onCreate(savedInstanceState);
		
		CheckBox cbStartTime = (CheckBox) findViewById(R.id.cbEventStartTime);
		cbStartTime.setText(R.string.task_startDate);
		// A checked box means the task has that date, so the flag is stored inverted; the time
		// text and the enabled state of the date buttons are then refreshed.
		cbStartTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				noDtStart=!isChecked;
				updateTimeText();
				updateUI();
			}
		});
		// setChecked only fires the listener when the state really changes, which is why updateUI
		// is also called explicitly below.
		cbStartTime.setChecked(!noDtStart);
		
		CheckBox cbEndTime = (CheckBox) findViewById(R.id.cbEventEndTime);
		cbEndTime.setText(R.string.task_endDate);
		cbEndTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				noDtEnd=!isChecked;
				updateTimeText();
				updateUI();
			}
		});
		cbEndTime.setChecked(!noDtEnd);
		
		// Covers the case where neither checkbox changed state, so no listener ran and the buttons
		// still need enabling or disabling.
		updateUI();
		
		// Must exist before initializeTaskListsSpinner, which clears and refills it for OpenTasks,
		// and before getTaskListId reads it.
		mTaskLists=new HashMap<String, String>();
		
		/*taskLists*/
		ArrayAdapter<String> adapterTaskLists = new ArrayAdapter<String>(
				this, R.layout.tasklists_spinner_row, android.R.id.text1);
		Spinner spTasklist = (Spinner) findViewById(R.id.spTasklist);
		// The adapter is filled before it is attached; for providers other than OpenTasks it stays
		// empty.
		initializeTaskListsSpinner(adapterTaskLists);
		spTasklist.setAdapter(adapterTaskLists);
		
		/*task status*/
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        		this, android.R.layout.simple_spinner_item);
		Spinner sp = (Spinner) findViewById(R.id.spEventTaskState);
		initializeTaskSpinner(adapter);
		sp.setAdapter(adapter);
		// The task state is a position in the state array for the current provider; prepareResult
		// returns the selected position again, so the value round-trips as an index, not as text.
		sp.setSelection(mTaskState);
	
		Spinner spImportance = (Spinner) findViewById(R.id.spImportance);
		spImportance.setSelection(mImportance);
	}

	/**
	 * Stores the same task keys that onCreate reads from the intent extras, with selected spinner
	 * positions rather than their texts.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("eventLocation","");
		Spinner sp = (Spinner) findViewById(R.id.spEventTaskState);
		outState.putBoolean("isTask", true);
		outState.putInt("taskState", sp.getSelectedItemPosition());
		outState.putInt("taskProvider", mTaskProvider);
		outState.putString("tasklistId", mTasklistId);
		outState.putString("tasklistTitle", mTasklistTitle);
		outState.putInt("importance", ((Spinner) findViewById(R.id.spImportance)).getSelectedItemPosition());
		outState.putBoolean("noDtStart", noDtStart);
		outState.putBoolean("noDtEnd", noDtEnd);
	}

	/* (non-Javadoc)
	 * @see de.meldaza.personalcalendar.CalendarEventActivity#initializeDialogElements()
	 */
	@Override
	protected void initializeDialogElements() {
		// Binds the widget fields shared with the base class to the task layout; setListeners,
		// updateUI and prepareResult dereference these fields.
		mEventTitle 		= (EditText)findViewById(R.id.etEventTitle); 
		mBtnEventStartTime 	= (Button)findViewById(R.id.btnEventStartTime);
		mBtnEventStartDate 	= (Button)findViewById(R.id.btnEventStartDate);
		mBtnEventEndTime 	= (Button)findViewById(R.id.btnEventEndTime);
		mBtnEventEndDate 	= (Button)findViewById(R.id.btnEventEndDate);
		mCbEventAllDay 		= (CheckBox)findViewById(R.id.cbEventAllDay); 
		mSpEventTimezone 	= (Spinner)findViewById(R.id.spEventTimezone);
		mSpEventCalendar 	= (Spinner)findViewById(R.id.spEventCalendar);
		mBtnEventCategory 	= (Button)findViewById(R.id.btnEventCategory);
		mEtEventDescription = (EditText)findViewById(R.id.etEventDescription);
		mBtnEventRule 		= (Button)findViewById(R.id.btnEventRule);
		mBtnEventColor 		= (Button)findViewById(R.id.btnEventColor);
		mBtnEventReminders 		= (Button)findViewById(R.id.btnEventReminders);
		mViewEventColor 	= findViewById(R.id.viewEventColor);
		mBtnEventEditSave	= (Button)findViewById(R.id.btnEventEditSave);
		mBtnEventEditCancel = (Button)findViewById(R.id.btnEventEditCancel);
		mBtnEventEditDelete = (Button)findViewById(R.id.btnEventEditDelete);		
	}

	/* (non-Javadoc)
	 * @see de.meldaza.personalcalendar.CalendarEventActivity#processIntent(android.os.Bundle)
	 */
	@Override
	protected void processIntent(Bundle extras) {
		if(extras != null){
			/*process base extras*/
			processBaseProperties(extras);
			/*process event extras*/
			processEventOnlyProperties(extras);
			
			// Defaults to false when the key is absent.
			mIsTask=extras.getBoolean("isTask", false);
			
			/*process extended properties*/
			processExtendedProperties(extras);
			
			/*setup listeners*/		
			setListeners();	
			
			// Timezone and calendar setup come after the listeners are attached, and the time and
			// rule texts are drawn last, from the state these steps leave.
			prepareTimezone(mTimezone);
			
			// Picks the preselected calendar by mTaskProvider, which onCreate set from the extras
			// before the base onCreate ran.
			prepareCalendars(mCalendarId);
			
			updateTimeText();
			
			updateRuleText();
		}
	}
	
	/* (non-Javadoc)
	 * @see de.meldaza.personalcalendar.CalendarEventActivity#setListeners()
	 */
	@Override
	protected void setListeners(){

		setBaseListener();

		// One listener serves all buttons and the all-day checkbox, branching on the view id.
		View.OnClickListener listener = new View.OnClickListener(){
			public void onClick(View v){
				int idText=v.getId();
				
				if(idText == R.id.btnEventStartDate){
					// Dialog ids: 0 start date, 1 start time, 2 end date, 3 end time.
					showDialog(0);
				}else if(idText == R.id.btnEventEndDate){
					showDialog(2);
				}else if(idText == R.id.btnEventStartTime){
					showDialog(1);
				}else if(idText == R.id.btnEventEndTime){
					showDialog(3);
				}else if(idText == R.id.cbEventAllDay){
					// Turning all-day on moves an end that lies before the start up to the start
					// and hides the time buttons and timezone, since an all-day task has dates
					// only.
					if(mCbEventAllDay.isChecked()){
						//make sure the end date is not before the start date
						if(mCalEndDate.before(mCalStartDate)){
							mCalEndDate.setTime(mCalStartDate.getTime());
						}
						mBtnEventStartTime.setVisibility(View.INVISIBLE);
						mBtnEventEndTime.setVisibility(View.INVISIBLE);
						mSpEventTimezone.setVisibility(View.INVISIBLE);
					}else{
						mBtnEventStartTime.setVisibility(View.VISIBLE);
						mBtnEventEndTime.setVisibility(View.VISIBLE);
						mSpEventTimezone.setVisibility(View.VISIBLE);
						// When all-day is turned off and the user never picked a timezone by hand,
						// the editor returns to the device default zone and selects it in the
						// spinner.
						if (!mTimezoneModified) {
							//timezone was not changed manually: switch back to the default timezone
							String defaultTimezone = TimeZone.getDefault().getID();
							changeTimezone(defaultTimezone);
							@SuppressWarnings("unchecked")
							ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>)mSpEventTimezone.getAdapter(); 
							int position = adapter.getPosition(defaultTimezone);
							mSpEventTimezone.setSelection(position);
						}
					}
					updateTimeText();
				}else if(idText == R.id.btnEventRule){
					showRuleEditDialog();		
				}else if(idText == R.id.btnEventColor){
					showColorEditDialog();
				}else if (idText == R.id.btnEventReminders) {
					showReminderDialog();
				}else if (idText == R.id.btnEventCategory) {
					createCategoryDialog();
				}
			}
		};
		
		mBtnEventStartDate.setOnClickListener(listener);
		mBtnEventEndDate.setOnClickListener(listener);
		mBtnEventStartTime.setOnClickListener(listener);

		mBtnEventEndTime.setOnClickListener(listener);

		mCbEventAllDay.setOnClickListener(listener);
		mBtnEventRule.setOnClickListener(listener);
		mBtnEventColor.setOnClickListener(listener);
		mBtnEventReminders.setOnClickListener(listener);
		mBtnEventCategory.setOnClickListener(listener);

		// Any timezone change redraws the time text so it shows the new zone.
		mSpEventTimezone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id) {
				updateTimeText();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				//do nothing;
				
			}
		});
		
	}
	
	/* (non-Javadoc)
	 * @see de.meldaza.personalcalendar.CalendarEventActivity#prepareResult()
	 */
	@Override
	protected Intent prepareResult(){
		Intent intent = new Intent();
		
		// Taken before the all-day branch, which may replace it with UTC.
		String timezone = mSpEventTimezone.getSelectedItem().toString();

		int offset = 0;
		// All-day tasks are stored as UTC midnight: both calendars switch to UTC, their time of
		// day is zeroed, the reported timezone becomes UTC and the offset stays 0.
		if(mCbEventAllDay.isChecked() ){
			mCalStartDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			mCalStartDate.set(Calendar.AM_PM, 0);
			mCalStartDate.set(Calendar.HOUR, 0);
			mCalStartDate.set(Calendar.HOUR_OF_DAY, 0);
			mCalStartDate.set(Calendar.MINUTE, 0);
			mCalStartDate.set(Calendar.SECOND, 0);
			mCalStartDate.set(Calendar.MILLISECOND, 0);
			mCalEndDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			mCalEndDate.set(Calendar.AM_PM, 0);
			mCalEndDate.set(Calendar.HOUR, 0);
			mCalEndDate.set(Calendar.HOUR_OF_DAY, 0);
			mCalEndDate.set(Calendar.MINUTE, 0);
			mCalEndDate.set(Calendar.SECOND, 0);
			mCalEndDate.set(Calendar.MILLISECOND, 0);
			timezone = TimeZone.getTimeZone("UTC").getID();
		} else {
			// Calculate offset between local timezone (default timezone) and 
			// chosen timezone (from mSpEventTimezone)
			TimeZone tz = TimeZone.getTimeZone( timezone );
			// subtract offset of chosen timezone
			offset -= tz.getOffset(mCalStartDate.getTimeInMillis());
			// add offset from default
			offset += mCalStartDate.getTimeZone().getOffset(mCalStartDate.getTimeInMillis());
		}
		
		//put values in intent
		intent.putExtra("dtstart", mCalStartDate.getTimeInMillis() + offset); 
		intent.putExtra("dtend", mCalEndDate.getTimeInMillis() + offset);  
		intent.putExtra("allDay", mCbEventAllDay.isChecked());
		intent.putExtra("timezone", timezone);
				
		//put values of elements which are common for all providers in intent
		prepareBaseResult(intent);
		
		//put extended properties in intent
		prepareExtendedPropertiesResult(intent);
		
		// Task state and importance are returned as spinner positions, matching what onCreate
		// expects to restore.
		Spinner sp = (Spinner) findViewById(R.id.spEventTaskState);
		intent.putExtra("isTask", true);
		intent.putExtra("taskState", sp.getSelectedItemPosition());
		intent.putExtra("taskProvider", mTaskProvider);
		// Providers 0 to 2 pass the tasklist from the extras back unchanged; OpenTasks maps the
		// selected title back to its id.
		intent.putExtra("tasklistId", getTaskListId());
		intent.putExtra("tasklistTitle", getTaskListTitle() );
		intent.putExtra("importance", ((Spinner) findViewById(R.id.spImportance)).getSelectedItemPosition());
		intent.putExtra("noDtStart", noDtStart);
		intent.putExtra("noDtEnd", noDtEnd);
		
		return intent;
	}
	
	/* (non-Javadoc)
	 * @see de.meldaza.personalcalendar.CalendarEventActivity#prepareCalendars(int)
	 */
	@Override
	protected void prepareCalendars(int calendarId){
		// The calendar spinner lists task calendars only; the reference to preselect is fetched by
		// provider, using calendarId only for Exchange and the fallback branch.
		ArrayAdapter<CalendarReference> adapter = mCalendarService.createTasksCalendarArrayAdapter();
		mSpEventCalendar.setAdapter(adapter);
		
		CalendarReference cf;
		if (mTaskProvider == CalendarEvent.TASK_PROVIDER_EXCHANGE) {
			cf = mCalendarService.getCalendarTasksReference(calendarId);
		} else if (mTaskProvider == CalendarEvent.TASK_PROVIDER_GOOGLE) {
			cf = mCalendarService.getGoogleTasksCalendarReference();
		} else if (mTaskProvider == CalendarEvent.TASK_PROVIDER_OPENTASKS) {
			cf = mCalendarService.getOpenTasksCalendarReference();
		} else {
			cf = mCalendarService.getCalendarReference(calendarId);
		}
		
		// A null reference is only logged; the missing calendar is not selected in the spinner.
		if(cf == null){
			Log.e(TAG, "prepareCalendars: error finding matching calendar reference");
		}
		
		/*check if calendar is enabled*/
		if(cf != null && !cf.isSelected()){
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 builder.setMessage(R.string.default_calendar_not_visible)
			        .setTitle(R.string.hint)
			        .setPositiveButton(android.R.string.ok,
			        		new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			 AlertDialog dialog = builder.create();
			 dialog.show();
		}
		
		int position = adapter.getPosition(cf);
		mSpEventCalendar.setSelection(position);
		

		final ArrayAdapter<CalendarReference> adapterCalendarList = adapter;
		// Choosing a calendar adopts its provider, then rebuilds the state list and the tasklists
		// in the adapters already attached and refreshes which widgets are shown.
		mSpEventCalendar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long arg3) {
				CalendarReference calref = adapterCalendarList.getItem(position);
				mTaskProvider = calref.getProvider();
				
				Spinner sp = (Spinner) findViewById(R.id.spEventTaskState);
				
				@SuppressWarnings("unchecked")
				ArrayAdapter<String> adapter = (ArrayAdapter<String>) sp.getAdapter();
				initializeTaskSpinner(adapter);
				
				Spinner spTasklists = (Spinner) findViewById(R.id.spTasklist);
				
				@SuppressWarnings("unchecked")
				ArrayAdapter<String> adapterTaskLists = (ArrayAdapter<String>) spTasklists.getAdapter();
				initializeTaskListsSpinner(adapterTaskLists);
				updateUI();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				//do nothing;				
			}
		});
	}
	
	/**
	 * Initializes spinner which is responsible to select the task status
	 * @param adapter the adapter to initialize
	 */
	private void initializeTaskSpinner(ArrayAdapter<String> adapter) {
		// Each provider number 0 to 3 has its own array of state names; the adapter is cleared and
		// refilled in place so the spinner holding it shows the new list.
		String[] taskStateArray = null;
		
		switch (mTaskProvider) {
			case 0:
				taskStateArray = getResources().getStringArray(R.array.task_states_proprietary);
				break;
			case 1:
				taskStateArray = getResources().getStringArray(R.array.task_states_exchange);
				break;
			case 2:
				taskStateArray = getResources().getStringArray(R.array.task_states_google);
				break;
			case 3:
				taskStateArray = getResources().getStringArray(R.array.task_states_opentasks);
				break;
		}

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.clear();
		
		for(int i=0; i<taskStateArray.length; i++){
			adapter.add(taskStateArray[i]);
        }
	}

	
	/**
	 * Returns the id of the tasklist in which the task is to save
	 * @return the id of the tasklist, an empty string if no valid tasklist was selected
	 */
	private String getTaskListId(){
		String taskList = "";
			switch (mTaskProvider) {
				case 0: 
					taskList=mTasklistId;
					break;
	
				case 1: 
					taskList=mTasklistId;
					break;
					
				case 2: 
					taskList=mTasklistId;
					break;
					
				case 3: 
					Spinner spTasklist = (Spinner) findViewById(R.id.spTasklist);
					String title = (String) spTasklist.getSelectedItem();
					for (Iterator<String> iter = mTaskLists.keySet().iterator(); iter.hasNext();) {
						String key = iter.next();
						if (mTaskLists.get(key).equals(title)) {
							taskList = key;
							break;
						}
					}
					break;
			}
			
		return taskList;
	}
	
	/**
	 * Returns the title of the tasklist in which the task is to save
	 * @return the title of the tasklist or an empty string if no valid tasklist was selected
	 */
	private String getTaskListTitle(){
		String taskListTitle = "";
			switch (mTaskProvider) {
				case 0: 
					taskListTitle=mTasklistTitle;
					break;
					
				case 1: 
					taskListTitle=mTasklistTitle;
					break;
					
				case 2: 
					taskListTitle=mTasklistTitle;
					break;
					
				case 3: 
					Spinner spTasklist = (Spinner) findViewById(R.id.spTasklist);
					taskListTitle = (String) spTasklist.getSelectedItem();
					
					break;
			}
			
		return taskListTitle;
	}
	
	/**
	 * (re)initializes the spinner which is responsible to select the tasklist in which the task is located
	 * @param adapter the adapter to initialize
	 */
	@SuppressLint("NewApi")
	private void initializeTaskListsSpinner(ArrayAdapter<String> adapter) {
		// The adapter is always emptied; only OpenTasks refills it, so for the other providers the
		// spinner stays empty while updateUI hides it.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.clear();
		
		switch (mTaskProvider) {
			case 3: 
				mTaskLists.clear();
				// The lists are reloaded from OpenTasks on every call, so switching calendars back
				// and forth picks up current lists.
				mTaskLists.putAll(OpenTasksService.getTasksLists(this));
				// ArrayAdapter.addAll exists from API 11, so older devices add the titles one by
				// one; either way titles keep HashMap order.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					adapter.addAll(mTaskLists.values());
				} else {
					for (Iterator<String> iter = mTaskLists.values().iterator(); iter.hasNext(); ) {
						adapter.add(iter.next());
					}
				}
				// The original tasklist is preselected only if its id is still among the loaded
				// lists and its title is found in the adapter; otherwise the spinner keeps its
				// default selection.
				if (mTaskLists.containsKey(mTasklistId) && adapter.getPosition(mTasklistTitle) >= 0) {
					((Spinner) findViewById(R.id.spTasklist)).setSelection(adapter.getPosition(mTasklistTitle));
				}
				break;
		}
	}
	
	/**
	 * updates the visibility and enabled state of ui elements
	 */
	private void updateUI() {
		// Each provider shows its own widget set: only OpenTasks shows the tasklist spinner, the
		// other three show the tasklist as text, only the proprietary provider shows linearLayout1
		// and linearLayout2, and importance is shown for Exchange and the proprietary provider. A
		// provider matching none of these leaves visibility unchanged.
		if (mTaskProvider == CalendarEvent.TASK_PROVIDER_EXCHANGE) {
			((TextView) findViewById(R.id.tvList)).setText(R.string.list);
			((TextView) findViewById(R.id.tvTasklist)).setText(mTasklistTitle);
			findViewById(R.id.spTasklist).setVisibility(View.GONE);
			findViewById(R.id.tvTasklist).setVisibility(View.VISIBLE);
			findViewById(R.id.etEventDescription).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayout1).setVisibility(View.GONE);
			findViewById(R.id.linearLayout2).setVisibility(View.GONE);
			findViewById(R.id.tvImportance).setVisibility(View.VISIBLE);
			findViewById(R.id.spImportance).setVisibility(View.VISIBLE);
		} else if (mTaskProvider == CalendarEvent.TASK_PROVIDER_PROPRIETARY) {
			((TextView) findViewById(R.id.tvList)).setText(R.string.task);
			((TextView) findViewById(R.id.tvTasklist)).setText("");
			findViewById(R.id.spTasklist).setVisibility(View.GONE);
			findViewById(R.id.tvTasklist).setVisibility(View.VISIBLE);
			findViewById(R.id.etEventDescription).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayout2).setVisibility(View.VISIBLE);
			findViewById(R.id.tvImportance).setVisibility(View.VISIBLE);
			findViewById(R.id.spImportance).setVisibility(View.VISIBLE);
		} else if (mTaskProvider == CalendarEvent.TASK_PROVIDER_GOOGLE) {
			((TextView) findViewById(R.id.tvList)).setText(R.string.list);
			((TextView) findViewById(R.id.tvTasklist)).setText(mTasklistTitle);
			findViewById(R.id.spTasklist).setVisibility(View.GONE);
			findViewById(R.id.tvTasklist).setVisibility(View.VISIBLE);
			findViewById(R.id.etEventDescription).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayout1).setVisibility(View.GONE);
			findViewById(R.id.linearLayout2).setVisibility(View.GONE);
			findViewById(R.id.tvImportance).setVisibility(View.GONE);
			findViewById(R.id.spImportance).setVisibility(View.GONE);
		} else if (mTaskProvider == CalendarEvent.TASK_PROVIDER_OPENTASKS) {
			((TextView) findViewById(R.id.tvList)).setText(R.string.list);
			((TextView) findViewById(R.id.tvTasklist)).setText(mTasklistTitle);
			findViewById(R.id.spTasklist).setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the text view's space in the layout while the
			// spinner is shown.
			findViewById(R.id.tvTasklist).setVisibility(View.INVISIBLE);
			findViewById(R.id.etEventDescription).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayout1).setVisibility(View.GONE);
			findViewById(R.id.linearLayout2).setVisibility(View.GONE);
			findViewById(R.id.tvImportance).setVisibility(View.GONE);
			findViewById(R.id.spImportance).setVisibility(View.GONE);
		}
		
		// Runs for every provider: date and time buttons are disabled when the task has no start
		// or no end date.
		mBtnEventStartTime.setEnabled(!noDtStart);
		mBtnEventStartDate.setEnabled(!noDtStart);
		mBtnEventEndTime.setEnabled(!noDtEnd);
		mBtnEventEndDate.setEnabled(!noDtEnd);
	}
}
