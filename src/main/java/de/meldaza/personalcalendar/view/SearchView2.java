/*
 * Shows search results through the AgendaView2 machinery. searchEvents clears mResultSet and
 * starts a search in the calendar service over its rule start and stop dates, handing the service
 * the result set and this view. update copies the sorted results into mEventList, creates or
 * refreshes the agenda adapter, and hides the search progress bar. addContent passes the same
 * results, minus tasks and filtered events, to the parent's list building. It also records the
 * first event after today for scrolling.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import de.meldaza.personalcalendar.SearchActivity;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.utils.AgendaListViewAdapter;
import de.meldaza.personalcalendarlib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public class SearchView2 extends AgendaView2  {
	
	/**
	 * Keeps results in CalendarEvent's natural order. Events that compare equal under that order
	 * are stored only once.
	 */
	private TreeSet<CalendarEvent> mResultSet = new TreeSet<CalendarEvent>();	
	   
	/**
	 * Turns off empty days and compact rows for the result list. The widget argument is accepted
	 * but not read here.
	 */
	public SearchView2(Context context, AttributeSet attrs, boolean widget) {
	    super(context, attrs);
	    mShowEmptyDays = false;
	    mCompactView = false;
	}
	
	public SearchView2(Context context, boolean widget) {
		this(context,null,widget);
	}
	
	public SearchView2(Context context, AttributeSet attrs) {
	    this(context,attrs,false);
	}
		 
	@Override
	protected void setListeners() {
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
		    @Override
			public void onItemClick(AdapterView<?> parent, View view, 
		    		int position, long id) {
		    	
		    	// Rows map one to one onto mEventList, which update fills from the sorted result
		    	// set.
		    	CalendarEvent selectedPropertyEvent = mEventList.get(position);
		    	if (selectedPropertyEvent != null) {
		    		// An event with a negative id only gets the edit_contactEvent toast and is
		    		// never opened for editing.
		    		if (selectedPropertyEvent.id < 0) {
						Toast toast = Toast.makeText(getContext(),R.string.edit_contactEvent, Toast.LENGTH_SHORT);
					 	toast.show();
					} else {
			    		
			    		// Reads the event's time span into the service before its full entry is
			    		// fetched. Entries with an active rule then get the edit-mode dialog,
			    		// while others open the search activity's editor directly.
			    		CalendarView.readCalendarEvents(selectedPropertyEvent.getdtstart(), selectedPropertyEvent.getdtend(), SearchView2.this.mCalendarService, SearchView2.this.mContext);
			    		CalendarView.selectedEvent = SearchView2.this.mCalendarService.getCalendarEventEntry(selectedPropertyEvent);
			    		if (CalendarView.selectedEvent != null) {
				    		if (CalendarView.selectedEvent.getRuleActivated()) {
			    		        CalendarView.showEditModeDialog(SearchView2.this.mContext, CalendarView.selectedEvent);
			    		    } else {
				    		    ((SearchActivity) SearchView2.this.mContext).editEvent(CalendarView.selectedEvent, null, -1);
			    		    }
			    		}
					}
		    	}
		    }
		});	    
	}

	public void searchEvents(Context context, String term) {
		
		// An empty term clears the results without searching or showing the progress bar. The bar
		// sits in the view two parent levels up.
		if (term.length() > 0) {
			((View) getParent().getParent()).findViewById(R.id.pbSearch).setVisibility(View.VISIBLE);
		}
		mResultSet.clear();
		if (term.length() > 0) {
			mCalendarService.searchEvents(context, mResultSet, term, mCalendarService.mRuleStartDate.getTimeInMillis(),mCalendarService.mRuleStopDate.getTimeInMillis(), this);	
		}
	}
	
	public void update() {
		// Rebuilt from scratch on each call, so the list always mirrors the current result set.
		mEventList.clear();
		mEventList.addAll(mResultSet);
		if (adapter == null) {
			adapter = new AgendaListViewAdapter(mContext, mCalendarService, mEventList, null, null, mCompactView);
			mListView.setAdapter(adapter);
		} else {
			adapter.setItemList(mEventList, null, null);
			adapter.notifyDataSetChanged();
		}	
		((View) getParent().getParent()).findViewById(R.id.pbSearch).setVisibility(View.GONE);
	}

	public void scrollToEvent(CalendarEvent calEvent) {
		// indexOf returns -1 when the event is not in the shown list.
		int pos = mEventList.indexOf(calEvent);
		mListView.setSelection(pos);
	}
	
	@Override
	protected void readCalendarEvents () {
		// implemented in addContent
	}
	
	@Override
	protected void addContent(long startDate, long stopDate, ArrayList<Integer> cal, ArrayList<CalendarEvent> eventList, ArrayList<HashMap<String,String>> dayAttrList, boolean sort) {
	      
		// Counts only the events that are kept, so it matches each event's index in eventList.
		int count = 0;
        
	    for (Iterator<CalendarEvent> iter = mResultSet.iterator(); iter.hasNext();) {
    		CalendarEvent calEvent = iter.next();

    		if (!calEvent.isTask && !CalendarView.isFiltered(calEvent, mContext, mCalendarService, false)) {        		
    			eventList.add(calEvent);
    			// Records the index of the first kept event whose start compares as 1 against
    			// CalendarView.mToday. It is set only while mTodayYPos is still -1, so later
    			// events do not overwrite it.
    			if (mTodayYPos == -1 && calEvent.getDateStart().compareTo(CalendarView.mToday)==1) {
    				mTodayYPos = count;
    			}
    			count++;       			
    		} 
	    }
	}	
	
}
