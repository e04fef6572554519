/*
 * Edits one recurrence rule for an event and hands it back to the calling activity. onCreate reads
 * the rule parts from the intent extras and sets the spinners, checkboxes and fields from them. On
 * save, the current screen state is written both as separate extras and as one RRULE-style string
 * such as "FREQ=WEEKLY;INTERVAL=1;BYDAY=...", and the activity finishes with RESULT_OK. verifyRule
 * and updateUI run again on each frequence selection, and verifyRule shows its message in
 * mRuleError. The until date lives in mRuleUntil as a yyyyMMdd string, which the date picker
 * dialog both reads and writes.
 */
package de.meldaza.personalcalendar;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendarlib.R;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class RuleEditActivity extends PCalActivity {

	private static final String TAG = RuleEditActivity.class.getSimpleName();

	private ToggleButton mRuleActivate;
	private Spinner mRuleEditFrequence;
	private EditText mRuleEditInterval;
	private CheckBox[] mRuleEditByWeekday;
	private RadioButton mRuleEditCount;
	private EditText mRuleEditCountValue;
	private RadioButton mRuleEditUntil;
	private Button mRuleEditUntilValue;
	private RadioButton mRuleEditUnlimited;
	private Button mRuleEditSave;
	private Button mRuleEditCancel;
	private RadioButton mRuleEditByMonthDay;
	private EditText mRuleEditByMonthDayValue;
	private RadioButton mRuleEditByDay;
	/**
	 * Index 0 is the first monthly row and index 1 the additional row. Spinner1 gives the
	 * occurrence as position + 1, where 5 means last and is saved as -1. Spinner2 gives the day;
	 * only the first row's list starts with working days and weekend days, so the additional row's
	 * positions are shifted by 2 on save.
	 */
	private Spinner[] mRuleSpinner1, mRuleSpinner2;
	private Button mRuleButtonAdd, mRuleButtonDelete;
	private TableRow mRuleRowAdditional;
	private CheckBox mRuleShowRepeats;
	private TextView mRuleError;

	/**
	 * Rule parts as received from the extras; save rebuilds everything from the widgets except
	 * mRuleUntil and the monthly by-day values, which it also updates here.
	 */
	private String mRuleFrequence;
	private int mRuleInterval;
	private String mRuleByWeekDay;
	private int mRuleBySetPos;
	private String mRuleByMonthDay;
	private int mRuleCount;
	/**
	 * Kept as an 8-character yyyyMMdd string; onCreateDialog, onCreate and the date listener all
	 * slice it at offsets 0-4, 4-6 and 6-8.
	 */
	private String mRuleUntil;

	/**
	 * Passed to showDialog and matched again in onCreateDialog.
	 */
	static final int UNTIL_DIALOG_ID = 1;

	/**
	 * mFreqValues is parallel to the frequence spinner's positions, and mWeekdays is parallel to
	 * mRuleEditByWeekday, whose index 0 is Sunday.
	 */
	private String[] mFreqValues, mWeekdays;
	private int mActWeekday;

	private LinearLayout mLayoutInterval, mLayoutWeekdays;
	private RelativeLayout mLayoutMonth;
	private TextView mTextViewInterval;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rule);

		// get the elements from the layout
		mRuleActivate = (ToggleButton) findViewById(R.id.tbRuleActivate);
		mRuleEditFrequence = (Spinner) findViewById(R.id.spRuleFrequence);
		// A starting position that is used only if the extras name no known frequence.
		mRuleEditFrequence.setSelection(1);
		mRuleEditInterval = (EditText) findViewById(R.id.etRuleInterval);
		// Order Sunday to Saturday; the same index is used for mWeekdays and for the "weekday"
		// extra.
		mRuleEditByWeekday = new CheckBox[7];
		mRuleEditByWeekday[0] = (CheckBox) findViewById(R.id.cbRuleSu);
		mRuleEditByWeekday[1] = (CheckBox) findViewById(R.id.cbRuleMo);
		mRuleEditByWeekday[2] = (CheckBox) findViewById(R.id.cbRuleTu);
		mRuleEditByWeekday[3] = (CheckBox) findViewById(R.id.cbRuleWe);
		mRuleEditByWeekday[4] = (CheckBox) findViewById(R.id.cbRuleTh);
		mRuleEditByWeekday[5] = (CheckBox) findViewById(R.id.cbRuleFr);
		mRuleEditByWeekday[6] = (CheckBox) findViewById(R.id.cbRuleSa);
		mRuleEditCount = (RadioButton) findViewById(R.id.rbRuleCount);
		mRuleEditUntil = (RadioButton) findViewById(R.id.rbRuleEndDate);
		mRuleEditCountValue = (EditText) findViewById(R.id.etRuleCount);
		mRuleEditUntilValue = (Button) findViewById(R.id.btnRuleEndDate);
		mRuleEditUnlimited = (RadioButton) findViewById(R.id.rbRuleUnlimited);
		mRuleEditByMonthDay = (RadioButton) findViewById(R.id.rbByMonthDay);
		mRuleEditByDay = (RadioButton) findViewById(R.id.rbByDay);
		mRuleEditByMonthDayValue = (EditText) findViewById(R.id.etByMonthDay);
		mRuleSpinner1 = new Spinner[2];
		mRuleSpinner2 = new Spinner[2];
		mRuleSpinner1[0] = (Spinner) findViewById(R.id.spinner1);
		mRuleSpinner2[0] = (Spinner) findViewById(R.id.spinner2);
		mRuleSpinner1[1] = (Spinner) findViewById(R.id.spinner3);
		mRuleSpinner2[1] = (Spinner) findViewById(R.id.spinner4);
		mRuleButtonAdd = (Button) findViewById(R.id.btnRuleAddRow);
		// Stays hidden until the first row's day spinner picks a single weekday.
		mRuleButtonAdd.setVisibility(View.INVISIBLE);
		mRuleButtonDelete = (Button) findViewById(R.id.btnRuleRemoveRow);
		mRuleRowAdditional = (TableRow) findViewById(R.id.trRuleAdditional);
		mRuleRowAdditional.setVisibility(View.GONE);
		mRuleShowRepeats = (CheckBox) findViewById(R.id.ruleShowRepeats);

		// get the weekdays from the locale
		SimpleDateFormat sd = new SimpleDateFormat();
		// getShortWeekdays is indexed by Calendar.SUNDAY (1) to Calendar.SATURDAY (7) and leaves
		// index 0 empty, so checkbox i gets entry i + 1.
		String[] strWeekdays = sd.getDateFormatSymbols().getShortWeekdays();

		// fill the localized weekdays
		((CheckBox) findViewById(R.id.cbRuleSu)).setText(strWeekdays[1]);
		((CheckBox) findViewById(R.id.cbRuleMo)).setText(strWeekdays[2]);
		((CheckBox) findViewById(R.id.cbRuleTu)).setText(strWeekdays[3]);
		((CheckBox) findViewById(R.id.cbRuleWe)).setText(strWeekdays[4]);
		((CheckBox) findViewById(R.id.cbRuleTh)).setText(strWeekdays[5]);
		((CheckBox) findViewById(R.id.cbRuleFr)).setText(strWeekdays[6]);
		((CheckBox) findViewById(R.id.cbRuleSa)).setText(strWeekdays[7]);

		mRuleError = (TextView) findViewById(R.id.tvRuleError);
		mRuleEditSave = (Button) findViewById(R.id.btnRuleSave);
		mRuleEditCancel = (Button) findViewById(R.id.btnRuleCancel);

		mLayoutInterval = (LinearLayout) findViewById(R.id.ruleLayoutInterval);
		mLayoutWeekdays = (LinearLayout) findViewById(R.id.ruleLayoutWeekdays);
		mTextViewInterval = (TextView) findViewById(R.id.tvRuleInterval);
		mLayoutMonth = (RelativeLayout) findViewById(R.id.ruleLayoutMonth);
		mFreqValues = getResources()
		        .getStringArray(R.array.rule_frequenceValues);
		mWeekdays = getResources()
		        .getStringArray(R.array.rule_weekdaysValues);

		// setup all listeners

		mRuleActivate.setOnClickListener(new OnClickListener() {
			// Nothing happens on click; the toggle's state is only read on save and changed by
			// updateUI.
			public void onClick(View arg0) {
			}
		});

		// Showing the second row also hides the add button, so no more than two monthly rows can
		// exist.
		mRuleButtonAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mRuleRowAdditional.setVisibility(View.VISIBLE);
				mRuleButtonAdd.setVisibility(View.INVISIBLE);
			}
		});

		// Hiding the second row makes it drop out of the save loop, which only reads row 1 while
		// it is visible.
		mRuleButtonDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mRuleRowAdditional.setVisibility(View.GONE);
				mRuleButtonAdd.setVisibility(View.VISIBLE);
			}
		});

		// listeners for user input to update the UI

		// listen for frequence selection
		OnItemSelectedListener spListener = new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> view, View arg1, int arg2,
			        long row) {
				// A frequence change has to re-validate, because the checks differ for each
				// frequence, and has to switch the visible sections.
				if (view == mRuleEditFrequence) {
					verifyRule();
					updateUI();
				}
				if (view == mRuleSpinner2[0]) {
					// Values 0 and 1 are the choices that save writes as a weekday set with
					// BYSETPOS, which cannot be combined with a second row, so that row and its
					// add button are hidden.
					if (row <= 1) {
						mRuleRowAdditional.setVisibility(View.GONE);
						mRuleButtonAdd.setVisibility(View.INVISIBLE);
					} else
						// only single weekdays may have an additional row
					if (mRuleRowAdditional.getVisibility() == View.VISIBLE)
						mRuleButtonAdd.setVisibility(View.INVISIBLE);
					else
						mRuleButtonAdd.setVisibility(View.VISIBLE);
				}

			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}

		};

		mRuleEditFrequence.setOnItemSelectedListener(spListener);
		mRuleSpinner2[0].setOnItemSelectedListener(spListener);

		// One shared listener re-validates on every weekday checkbox click, so the "no day chosen"
		// message appears and clears at once.
		onClickListener = new OnClickListener() {
			public void onClick(View v) {
				verifyRule();
			}
		};

		for (int i = 0; i < 7; i++) {
			mRuleEditByWeekday[i].setOnClickListener(onClickListener);
		}

		// add date selection dialog if until should have an entered value
		mRuleEditUntilValue.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// The dialog is built by onCreateDialog from the current mRuleUntil.
				showDialog(UNTIL_DIALOG_ID);
			}
		});

		// verify month day entry
		mRuleEditByMonthDayValue.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable arg0) {
			}

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			        int arg3) {
			}

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
			        int arg3) {
				// Validation runs on every keystroke; a result of 0 clears the message, and any
				// other value is a string resource id.
				int err = checkMonthDay(mRuleEditByMonthDayValue.getText().toString());
				mRuleError.setText(err == 0 ? "" : getResources().getString(err));
			}

		});
		// Typing is limited to digits, signs, commas and the locale's decimal separator.
		DecimalKeyListener myDecimalKeyListener = new DecimalKeyListener();
		mRuleEditByMonthDayValue.setKeyListener(myDecimalKeyListener);

		// save and cancel
		mRuleEditSave.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// Save goes through only when every check passes; otherwise the error text set by
				// verifyRule stays on screen.
				if (verifyRule()) {
					// collect all data from screen and give it back to calling
					// activity
					Intent intent = new Intent();
					// The selected position picks the value string, which is compared below
					// against the four frequence names.
					String ruleFrequence = mFreqValues[mRuleEditFrequence
					        .getSelectedItemPosition()];
					intent.putExtra("ruleFrequence", ruleFrequence);
					String strRule = "FREQ="+ruleFrequence;
					if (ruleFrequence.equals("DAILY")) {
						// DAILY and YEARLY write only the interval; WEEKLY and MONTHLY add their
						// own parts after it.
						int ruleInterval = Integer.valueOf(mRuleEditInterval.getText()
						        .toString());
						intent.putExtra("ruleInterval", ruleInterval);
						strRule = strRule + ";INTERVAL="+String.valueOf(ruleInterval);
					}
					if (ruleFrequence.equals("WEEKLY")) {
						int ruleInterval = Integer.valueOf(mRuleEditInterval.getText()
						        .toString());
						intent.putExtra("ruleInterval", ruleInterval);
						strRule = strRule + ";INTERVAL="+String.valueOf(ruleInterval);
						// Joins the checked days in Sunday-first order with commas, e.g. with
						// Monday and Wednesday checked the result is mWeekdays[1] + "," +
						// mWeekdays[3].
						String ruleByWeekDay = "";
						for (int i = 0; i < 7; i++)
							if (mRuleEditByWeekday[i].isChecked())
								ruleByWeekDay = ruleByWeekDay
								        + (ruleByWeekDay.length() == 0?"":",") + mWeekdays[i];
						intent.putExtra("ruleByDay", ruleByWeekDay);
						strRule = strRule + ";BYDAY="+ruleByWeekDay;
					}
					if (ruleFrequence.equals("MONTHLY")) {
						int ruleInterval = Integer.valueOf(mRuleEditInterval.getText()
						        .toString());
						intent.putExtra("ruleInterval", ruleInterval);
						strRule = strRule + ";INTERVAL="+String.valueOf(ruleInterval);
						// The by-day mode builds BYDAY from one or two spinner rows; the other
						// mode copies the month-day text as typed.
						if (mRuleEditByDay.isChecked()) {
							String strBySetPos = "";
							String strByDay = "";
							mRuleByWeekDay = "";
							int occurrence, dayChoice;
							// The loop runs once, or twice when the additional row is visible.
							boolean finished = false;
							int loop = 0;
							while (!finished) {
								occurrence = mRuleSpinner1[loop].getSelectedItemPosition() + 1;
								// The last list entry means "last", which the rule writes as -1.
								if (occurrence == 5)
									occurrence = -1;
								dayChoice = mRuleSpinner2[loop].getSelectedItemPosition();
								// The additional row's list starts at Monday, so its position 0 is
								// mapped to case 2.
								if (loop == 1)
									dayChoice = dayChoice + 2;
								switch (dayChoice) {
								// working days and weekend days are stored with BYSETPOS
									case 0:
										// E.g. occurrence 1 with working days gives
										// "BYDAY=MO,TU,WE,TH,FR;BYSETPOS=1", meaning the first
										// working day of the month.
										strByDay = "MO,TU,WE,TH,FR";
										strBySetPos = "BYSETPOS=" + String.valueOf(occurrence);
										mRuleBySetPos = occurrence;
										break;
									case 1:
										strByDay = "SA,SU";
										strBySetPos = "BYSETPOS=" + String.valueOf(occurrence);
										mRuleBySetPos = occurrence;
										break;
									case 2:
										// E.g. occurrence 3 gives "3MO"; occurrence -1 with Sunday
										// gives "-1SU".
										strByDay = String.valueOf(occurrence) + "MO";
										mRuleBySetPos = 0;
										break;
									case 3:
										strByDay = String.valueOf(occurrence) + "TU";
										mRuleBySetPos = 0;
										break;
									case 4:
										strByDay = String.valueOf(occurrence) + "WE";
										mRuleBySetPos = 0;
										break;
									case 5:
										strByDay = String.valueOf(occurrence) + "TH";
										mRuleBySetPos = 0;
										break;
									case 6:
										strByDay = String.valueOf(occurrence) + "FR";
										mRuleBySetPos = 0;
										break;
									case 7:
										strByDay = String.valueOf(occurrence) + "SA";
										mRuleBySetPos = 0;
										break;
									case 8:
										strByDay = String.valueOf(occurrence) + "SU";
										mRuleBySetPos = 0;
										break;
								}
								// Joins the rows with a comma, e.g. "3MO,-1SU" for the third
								// Monday and the last Sunday.
								mRuleByWeekDay = mRuleByWeekDay
								        + ((loop == 0)?strByDay:"," + strByDay);
								loop++;
								// The loop stops after the first row unless the second is visible,
								// and never goes past two rows.
								if (mRuleRowAdditional.getVisibility() != View.VISIBLE
								        || loop == 2) {
									finished = true;
								}
							}
							intent.putExtra("ruleByDay", mRuleByWeekDay);
							strRule = strRule + ";BYDAY="+mRuleByWeekDay;
							// strBySetPos is only filled for cases 0 and 1, so single-weekday
							// rules carry no BYSETPOS.
							if (strBySetPos.length()>0) {
								strRule = strRule + ";"+strBySetPos;
								intent.putExtra("ruleBySetPos", mRuleBySetPos);
							}
						} else {
							// The text may be a list such as "1,-1"; any leading plus signs stay
							// in the saved value, although checkMonthDay strips them before
							// checking.
							String day = mRuleEditByMonthDayValue.getText()
							        .toString();
							intent.putExtra("ruleByMonthDay", day);
							strRule = strRule + ";BYMONTHDAY="+day;
						}
					}
					if (ruleFrequence.equals("YEARLY")) {
						int ruleInterval = Integer.valueOf(mRuleEditInterval.getText()
						        .toString());
						intent.putExtra("ruleInterval", ruleInterval);
						strRule = strRule + ";INTERVAL="+String.valueOf(ruleInterval);
					}
					// verifyRule has already parsed this text, so the count appended here is the
					// same number that goes into the extra.
					if (mRuleEditCount.isChecked()) {
						intent.putExtra("ruleCount", Integer
						        .valueOf(mRuleEditCountValue.getText().toString()));
						strRule = strRule + ";COUNT="+mRuleEditCountValue.getText().toString()	;
					}
					// mRuleUntil comes from the extras, the event end date default or the date
					// picker, always as yyyyMMdd.
					if (mRuleEditUntil.isChecked()) {
						intent.putExtra("ruleUntil", mRuleUntil);
						strRule = strRule + ";UNTIL="+mRuleUntil;
					}
					// Show-repeats is reported true only when the box is both checked and enabled.
					intent.putExtra("ruleShowRepeats", mRuleShowRepeats.isEnabled()
					        && mRuleShowRepeats.isChecked());
					// Activation also depends on a fresh verifyRule run over the current screen
					// state.
					intent.putExtra("ruleActivated", mRuleActivate.isChecked()
					        && verifyRule());
					intent.putExtra("rrule", strRule);
					setResult(RESULT_OK, intent);
					finish();
				}
			}

		});
		mRuleEditCancel.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// A cancelled edit returns no intent, so the caller gets no rule data.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// get all informations for the rule dialog
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Defaults when keys are missing: interval 1, count 0, set position 0.
			long endDate = extras.getLong("eventEndDate");
			mRuleFrequence = extras.getString("ruleFrequence");
			mRuleInterval = extras.getInt("ruleInterval", 1);
			mRuleByWeekDay = extras.getString("ruleByDay");
			mRuleByMonthDay = extras.getString("ruleByMonthDay");
			mRuleBySetPos = extras.getInt("ruleBySetPos");
			mRuleCount = extras.getInt("ruleCount", 0);
			mRuleUntil = extras.getString("ruleUntil");
			int day = extras.getInt("day");
			boolean found;

			// now set all elements in the rule dialog

			try {
				found = false;
				int i = 0;
				// A linear search through mFreqValues; when nothing matches, the spinner keeps its
				// earlier selection.
				while (!found && i < mFreqValues.length) {
					if (mFreqValues[i].equals(mRuleFrequence)) {
						found = true;
						mRuleEditFrequence.setSelection(i);
					}
					i++;
				}
			} catch (Exception e) {
			    // Any exception during the search is only logged, and setup goes on.
			    Log.e(TAG, "Rule frequence " + mRuleFrequence + " not implemented\n"+Log.getStackTraceString(e));
			}
			
			// if nothing is defined, get the currently selected weekday
			if (mRuleFrequence.length() == 0) {
				mActWeekday = extras.getInt("weekday");
				mRuleEditByWeekday[mActWeekday].setChecked(true);
			}

			if (mRuleFrequence.equals("DAILY")) {
				mRuleEditInterval.setText(String.valueOf(mRuleInterval));
			}
			if (mRuleFrequence.equals("WEEKLY")) {
				mRuleEditInterval.setText(String.valueOf(mRuleInterval));
				if (mRuleByWeekDay.length() == 0) {
					mActWeekday = extras.getInt("weekday");
					mRuleEditByWeekday[mActWeekday].setChecked(true);
				} else {
					for (int i = 0; i < 7; i++) {
						// Matches by substring, so each day whose mWeekdays value occurs in the
						// saved list is checked and every other day is cleared.
						if (mRuleByWeekDay.contains(mWeekdays[i]))
							mRuleEditByWeekday[i].setChecked(true);
						else
							mRuleEditByWeekday[i].setChecked(false);
					}
				}
			}
			if (mRuleFrequence.equals("MONTHLY")) {
				mRuleEditInterval.setText(String.valueOf(mRuleInterval));
				// A non-empty BYDAY selects by-day mode; otherwise by-month-day mode is restored.
				if (mRuleByWeekDay != null && mRuleByWeekDay.length() > 0) {
					mRuleEditByDay.setChecked(true);
					if (mRuleByWeekDay.equals("SA,SU")) {
						mRuleSpinner2[0].setSelection(1);
						// The saved BYSETPOS maps back to a spinner position, e.g. -1 becomes 5
						// and then position 4.
						int occurrence = Integer.valueOf(mRuleBySetPos);
						if (occurrence == -1)
							occurrence = 5;
						mRuleSpinner1[0].setSelection(occurrence - 1);
						mRuleRowAdditional.setVisibility(View.GONE);
						mRuleButtonAdd.setVisibility(View.INVISIBLE);
					} else if (mRuleByWeekDay.equals("MO,TU,WE,TH,FR")) {
						mRuleSpinner2[0].setSelection(0);
						int occurrence = Integer.valueOf(mRuleBySetPos);
						if (occurrence == -1)
							occurrence = 5;
						mRuleSpinner1[0].setSelection(occurrence - 1);
						mRuleRowAdditional.setVisibility(View.GONE);
						mRuleButtonAdd.setVisibility(View.INVISIBLE);
					} else {
						// we primarily split day of occurence and day of week
						int occurrence;
						String weekday;
						String byday = mRuleByWeekDay;
						int loop = 0;
						// Parses tokens such as "+2MO" or "-1FR" (sign, digit, two letters) and
						// "2TU" or "MO" (optional digit, two letters), each followed by a comma if
						// more come. E.g. "2TU,-1FR" gives occurrence 2 with TU and then
						// occurrence 5 with FR.
						while (byday.length() > 0) {
							if (byday.startsWith("-") || byday.startsWith("+")) {
								occurrence = Integer.valueOf(byday.substring(0, 2));
								weekday = byday.substring(2, 4);
								if (byday.length() > 4)
									byday = byday.substring(5);
								else
									byday = "";
							} else {
								try {
									occurrence = Integer.valueOf(byday.substring(0, 1));
								} catch (NumberFormatException e) {
									occurrence = 1;
									// With no leading digit the occurrence is 1, and a '1' is
									// prepended so that substring(1, 3) still picks out the two
									// letters.
									byday = '1' + byday;
								}
								weekday = byday.substring(1, 3);
								if (byday.length() > 3)
									byday = byday.substring(4);
								else
									byday = "";
							}
							if (occurrence == -1)
								occurrence = 5;
							mRuleSpinner1[loop].setSelection(occurrence - 1);
							if (weekday.equals("MO"))
								mRuleSpinner2[loop].setSelection(loop == 0?2:0);
							if (weekday.equals("TU"))
								mRuleSpinner2[loop].setSelection(loop == 0?3:1);
							if (weekday.equals("WE"))
								mRuleSpinner2[loop].setSelection(loop == 0?4:2);
							if (weekday.equals("TH"))
								mRuleSpinner2[loop].setSelection(loop == 0?5:3);
							if (weekday.equals("FR"))
								mRuleSpinner2[loop].setSelection(loop == 0?6:4);
							if (weekday.equals("SA"))
								mRuleSpinner2[loop].setSelection(loop == 0?7:5);
							if (weekday.equals("SU"))
								mRuleSpinner2[loop].setSelection(loop == 0?8:6);
							loop++;
						}
						// Two parsed tokens mean the second row was in use; with only one, the add
						// button is offered.
						if (loop == 2) {
							mRuleRowAdditional.setVisibility(View.VISIBLE);
							mRuleButtonAdd.setVisibility(View.INVISIBLE);
						} else {
							mRuleRowAdditional.setVisibility(View.GONE);
							mRuleButtonAdd.setVisibility(View.VISIBLE);
						}
					}
				} else {
					mRuleEditByMonthDay.setChecked(true);
					mRuleEditByMonthDayValue.setText(mRuleByMonthDay);
				}
			} else
				mRuleEditByMonthDayValue.setText(String.valueOf(day));

			if (mRuleFrequence.equals("YEARLY")) {
			}
			// A positive count wins over an until date; with neither, the rule is unlimited.
			if (mRuleCount > 0) {
				mRuleEditCount.setChecked(true);
				mRuleEditCountValue.setText(String.valueOf(mRuleCount));
			} else if (mRuleUntil != null && mRuleUntil.length() > 0) {
				mRuleEditUntil.setChecked(true);
				Calendar date = Calendar.getInstance();
				// Calendar months are zero-based, so the month slice of yyyyMMdd is reduced by
				// one.
				date.set(
				        Integer.valueOf(mRuleUntil.substring(0, 4)).intValue(),
				        Integer.valueOf(mRuleUntil.substring(4, 6)).intValue() - 1,
				        Integer.valueOf(mRuleUntil.substring(6, 8)).intValue());
				String strStartDate = DateFormat.getDateInstance()
				        .format(date.getTime());
				mRuleEditUntilValue.setText(strStartDate);
			} else {
				mRuleEditUnlimited.setChecked(true);
			}
			// set default repeat until date to the event end date
			if (mRuleUntil == null
			        || (mRuleUntil != null && mRuleUntil.length() == 0)) {
				// With no until date, the event end date becomes the default, so the picker and
				// the button have a value; the until radio button is not checked by this.
				Calendar cal = GregorianCalendar.getInstance();
				cal.setTimeInMillis(endDate);
				mRuleUntil = String.format("%04d", cal.get(Calendar.YEAR))
				        + String.format("%02d", cal.get(Calendar.MONTH) + 1)
				        + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
				String strStartDate = DateFormat.getDateInstance().format(cal.getTime());
				mRuleEditUntilValue.setText(strStartDate);
			}

			mRuleShowRepeats.setChecked(extras.getBoolean("ruleShowRepeats", false));
			// Missing keys give false for both flags.
			mRuleActivate.setChecked(extras.getBoolean("ruleActivated"));
		}
		// verify what has been entered
		verifyRule();

		// set UI 
		updateUI();
	}

	/**
	 * Every branch also enables the activation toggle, and checks it when the frequence differs
	 * from the opened rule's, so a new rule starts active and an opened one keeps its state.
	 */
	private void updateUI()
    {
        // Frequence values other than the four names leave the layout unchanged.
        String ruleFrequence = mFreqValues[mRuleEditFrequence
                .getSelectedItemPosition()];
       	if (ruleFrequence.equals("DAILY")) {
       		mLayoutInterval.setVisibility(View.VISIBLE);
       		mLayoutWeekdays.setVisibility(View.GONE);
       		// The label after the interval field names the unit for the chosen frequence.
       		mTextViewInterval.setText(R.string.days);
       		mLayoutMonth.setVisibility(View.GONE);
       		mRuleActivate.setChecked(mRuleActivate.isChecked() || !ruleFrequence.equals(mRuleFrequence));
       		mRuleActivate.setEnabled(true);
       		mRuleShowRepeats.setEnabled(true);
       	}
       	if (ruleFrequence.equals("WEEKLY")) {
       		mLayoutInterval.setVisibility(View.VISIBLE);
       		mLayoutWeekdays.setVisibility(View.VISIBLE);
       		mTextViewInterval.setText(R.string.weeks);
       		mLayoutMonth.setVisibility(View.GONE);
       		mRuleActivate.setChecked(mRuleActivate.isChecked() || !ruleFrequence.equals(mRuleFrequence));
       		mRuleActivate.setEnabled(true);
       		mRuleShowRepeats.setEnabled(true);
        }
       	if (ruleFrequence.equals("MONTHLY")) {
       		mLayoutInterval.setVisibility(View.VISIBLE);
       		mLayoutWeekdays.setVisibility(View.GONE);
       		mTextViewInterval.setText(R.string.months);
       		mLayoutMonth.setVisibility(View.VISIBLE);
       		mRuleActivate.setChecked(mRuleActivate.isChecked() || !ruleFrequence.equals(mRuleFrequence));
       		mRuleActivate.setEnabled(true);
       		mRuleShowRepeats.setEnabled(true);
        }
       	if (ruleFrequence.equals("YEARLY")) {
       		mLayoutInterval.setVisibility(View.VISIBLE);
       		mLayoutWeekdays.setVisibility(View.GONE);
       		mTextViewInterval.setText(R.string.years);
       		mLayoutMonth.setVisibility(View.GONE);
       		mRuleActivate.setChecked(mRuleActivate.isChecked() || !ruleFrequence.equals(mRuleFrequence));
       		mRuleActivate.setEnabled(true);
       		mRuleShowRepeats.setEnabled(true);
        }
    }
	// simple routine to verify if something has been entered
	// at least one day in weekly repeats needs to be entered
	// an interval and a valid count need to be entered
	// and a valid day of the month for monthly repeats on a month day
	private boolean verifyRule() {
		// Each failing check overwrites mRuleError, so only the last failure is shown, in this
		// order: weekdays, interval, count, month day.
		boolean ruleOk = true;
		boolean found;

		String ruleFrequence = mFreqValues[mRuleEditFrequence
		        .getSelectedItemPosition()];
		if (ruleFrequence.equals("WEEKLY")) {
			found = false;
			int i = 0;
			while (i < 7 && !found) {
				if (mRuleEditByWeekday[i].isChecked())
					found = true;
				i++;
			}
			if (!found) {
				mRuleError.setText(getResources().getString(R.string.rule_error_1));
				ruleOk = false;
			}
		}
		// Only emptiness is checked here; digits are not.
		if (mRuleEditInterval.getText().length() == 0) {
			ruleOk = false;
			mRuleError.setText(getResources().getString(R.string.rule_error_5));
		}
		if (mRuleEditCount.isChecked()) {
			try {
				// Any text that parses as an int passes, including a negative value; empty text
				// fails.
				Integer.valueOf(mRuleEditCountValue.getText().toString());
			} catch (NumberFormatException e) {
				ruleOk = false;
				mRuleError.setText(getResources().getString(R.string.rule_error_6));
			}
		}
		// The month-day text is only checked when by-day mode is not selected.
		if (ruleFrequence.equals("MONTHLY") && !mRuleEditByDay.isChecked()) {
			int err = checkMonthDay(mRuleEditByMonthDayValue.getText().toString());
			if (err != 0) {
				ruleOk = false;
				mRuleError.setText(getResources().getString(err));
			}
		}
		// The message is cleared only when every check passed.
		if (ruleOk)
			mRuleError.setText("");
		return ruleOk;
	}

	// returns the error message id for the month day entry, or 0 if it is valid
	private int checkMonthDay(String str) {
		// A trailing separator or sign is rejected as an unfinished entry before any parsing.
		if (str.endsWith(",") || str.endsWith("+") || str.endsWith("-"))
			return R.string.rule_error_4;
		try {
			// A leading plus is removed from every entry.
			for (String part : str.split(",", -1)) {
				if (part.startsWith("+"))
					part = part.substring(1);
				int day = Integer.parseInt(part);
				// Negative values count from the month's end; e.g. "+15,-1" passes, while "32"
				// gives rule_error_3. The value 0 is not rejected by this check.
				if (day < -31 || day > 31)
					return R.string.rule_error_3;
			}
		} catch (NumberFormatException e) {
			// Anything non-numeric, including the decimal separator the key listener allows, is
			// reported as rule_error_2.
			return R.string.rule_error_2;
		}
		return 0;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case UNTIL_DIALOG_ID:
				// The picker opens at mRuleUntil, with its month slice reduced by one for the
				// zero-based DatePicker.
				return new DatePickerDialog(this, 
						DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT,
				        mDateSetListener, Integer.valueOf(mRuleUntil.substring(0, 4))
				                .intValue(), Integer.valueOf(mRuleUntil.substring(4, 6))
				                .intValue() - 1, Integer.valueOf(mRuleUntil.substring(6, 8))
				                .intValue());
			default:
				return null;
		}
	}

	// which day has been selected
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
		        int dayOfMonth) {
			// Stored back as yyyyMMdd; monthOfYear is zero-based, so 0 becomes "01".
			mRuleUntil = String.format("%04d", year) + String.format("%02d", monthOfYear+1)
			        + String.format("%02d", dayOfMonth);
			Calendar date = Calendar.getInstance();
			date.set(year, monthOfYear, dayOfMonth);
			String strStartDate = DateFormat.getDateInstance().format(date.getTime());
			mRuleEditUntilValue.setText(strStartDate);
		}
	};
	/**
	 * Assigned in onCreate and shared by all seven weekday checkboxes.
	 */
	private OnClickListener onClickListener;

	/**
	 * A key listener for the month-day field that accepts the characters below.
	 */
	public class DecimalKeyListener extends DigitsKeyListener {

		/**
		 * The plus, minus and comma allow signed day lists such as "1,-1".
		 */
		private final char[] acceptedCharacters = {
		        '0', '1', '2', '3', '4',
		        '5', '6', '7', '8', '9',
		        '-', '+', ',',
		        new DecimalFormatSymbols().getDecimalSeparator()
		};

		@Override
		protected char[] getAcceptedChars() {
			return acceptedCharacters;
		}

		@Override
		public int getInputType() {
			// Asks the soft keyboard for the phone input class instead of a text keyboard.
			return InputType.TYPE_CLASS_PHONE;
		}
	}

}
