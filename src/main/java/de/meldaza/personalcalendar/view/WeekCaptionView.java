/*
 * Draws the caption strip above a week grid: one header cell per day with weekday and date, tinted
 * for weekend or today, and below it a stack of all-day events and unfinished tasks. onDraw walks
 * the days from mStartDate and asks mCalendarService for the events that start, continue and end
 * on each day. It passes each event to drawEvent, which paints a bar with the clipped title, or a
 * small blue triangle when the row no longer fits. Both methods share rowForEvent and mMarginLeft,
 * so drawEvent must only run inside onDraw, after these are set for the current frame.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * View die über der Wochenansicht den Wochentag und das Datum anzeigt
 *
 */
public class WeekCaptionView extends CalendarView {

    /**
     * Start of the displayed week, held in this view's own Calendar instance.
     */
    private Calendar mStartDate;

    /**
     * Header label pattern: abbreviated weekday name followed by day and month without leading
     * zeros, formatted in the default locale.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("E d.M.");

    /**
     * Base size for event text. It is multiplied by density when drawn, and by a further 0.8 for
     * titles. Read from the preferences; view mode 6 replaces it with 14.
     */
    private float fontSize;
    /** Soll die Zeitspalte angezeigt werden */
    private boolean mShowColumnTime = sharedPrefs.getBoolean("weekView_columnTime", false);
    /**
     * Row indices already taken in each column during the current frame. Multi-day events reserve
     * their row here in the following columns, so later days stack their events below them.
     * Cleared at the start of every onDraw.
     */
    private ArrayList<ArrayList<Integer>> rowForEvent = new ArrayList<ArrayList<Integer>>();

    /**
     * Color profile current at construction; onDraw compares it with the global profile to decide
     * whether the background must be picked again.
     */
    private ColorProfile mActColorProfile;

    /**
     * Left offset of the first day column in pixels, recomputed at the start of each onDraw and
     * read by getCellWidth and drawEvent.
     */
    private float mMarginLeft;

    /**
     * Static, so all instances share it, and each constructor overwrites it with 4 dp in pixels.
     * It is the vertical offset for event rows and overflow markers.
     */
    public static int yCellOffset;

    public WeekCaptionView(Context context) {
        this(context, null);
    }

    public WeekCaptionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Near-black background when getAutoColor of the weekday color returns white, otherwise a
        // near-white one.
        if( ColorProfile.getAutoColor(ColorProfile.mColorProfile.getColorWeekday1()) == Color.WHITE ) {
            setBackgroundColor(Color.parseColor("#080808"));
        } else {
            setBackgroundColor(Color.parseColor("#f9f9f9"));
        }
        mActColorProfile = ColorProfile.mColorProfile;

        mStartDate = Calendar.getInstance();
        try {
            // The preference is stored as a string; a non-numeric value falls back to
            // mDefaultFontSize instead of failing the constructor.
            fontSize = Float.valueOf(sharedPrefs.getString("weekCaptionView_fontSize", String.valueOf(mDefaultFontSize)));
        } catch( NumberFormatException ex ) {
            fontSize = mDefaultFontSize;
        }
        yCellOffset = (int)(4.0f * density);
    }

    /** Startdatum der Woche bestimmen */
    public void setWeekStartDate( Calendar date ) {
        // Only the instant is copied, so the caller may reuse or change its Calendar afterwards
        // without moving this view.
        mStartDate.setTimeInMillis(date.getTimeInMillis());
    }

    @Override
    public void increase( int amount ) {
        // One week forward; WEEK_OF_YEAR arithmetic keeps the weekday and rolls over year ends.
        mStartDate.add(Calendar.WEEK_OF_YEAR, 1);
    }

    @Override
    public void decrease( int amount ) {
        // One week back, the mirror of increase.
        mStartDate.add(Calendar.WEEK_OF_YEAR, -1);
    }

    private float getCellWidth() {
        // Column width for drawEvent: the space right of mMarginLeft, split into 5 or 7 columns in
        // view mode 4 and kept as a single column otherwise, plus one pixel. Example: width 700,
        // margin 46, seven days gives 654 / 7 + 1 = 94.4.
        return (getWidth() - mMarginLeft) / (getViewMode() == 4 ? (mHideWeekend ? 5 : 7) : 1) + 1;
    }

    private float getCellHeight() {
        // Bottom limit for event rows: drawEvent draws a title only while its baseline plus 2 dp
        // stays within this height.
        return getHeight() - yCellOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the background is refreshed here; the per-day colors below are read from the global
        // profile on every draw anyway.
        if( ColorProfile.mColorProfile != mActColorProfile ) {
            if( ColorProfile.getAutoColor(ColorProfile.mColorProfile.getColorWeekday1()) == Color.WHITE ) {
                setBackgroundColor(Color.parseColor("#080808"));
            } else {
                setBackgroundColor(Color.parseColor("#f9f9f9"));
            }
        }

        int days;
        // Number of columns that get a caption and events: view mode 4 shows 5 or 7 depending on
        // mHideWeekend, mode 6 always 7, any other mode 1.
        switch( getViewMode() ) {
            case 4:
                days = mHideWeekend ? 5 : 7;
                break;
            case 6:
                days = 7;
                break;
            default:
                days = 1;
                break;
        }

        // Left margin in pixels: 0.7 of the default font size in view mode 4, otherwise 11, both
        // in dp, plus 12 dp when the time column is hidden. Example with density 2 outside mode 4
        // and no time column: 22 + 24 = 46 px. The cast truncates only the first part.
        mMarginLeft = (int)((getViewMode() == 4 ? mDefaultFontSize * 0.7f : 11.0f) * density);
        if( !mShowColumnTime )
            mMarginLeft += 12.0f * density;

        float width = getWidth() - mMarginLeft;
        // Day column width for the headers and separators, including the same extra pixel as
        // getCellWidth.
        float dayWidth = width / days + 1;

        // Mode 6 writes 14 into the field, so drawEvent uses it for this frame too.
        fontSize = getViewMode() == 6 ? 14f : fontSize;

        Typeface tfBold;
        tfBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        // Reservations from the previous frame are dropped; ensureCapacity only preallocates and
        // does not create the seven lists.
        rowForEvent.clear();
        rowForEvent.ensureCapacity(7);

        // Hintergrund zeichnen
        Calendar tmpCal = Calendar.getInstance();
        // Copy truncated to midnight, because compareTo with mToday yields 0 only for the exact
        // same instant, milliseconds included. HOUR with AM and HOUR_OF_DAY are all zeroed, so the
        // time is pinned whichever field Calendar resolves last.
        tmpCal.setTimeInMillis(mStartDate.getTimeInMillis());
        tmpCal.set(Calendar.AM_PM, Calendar.AM);
        tmpCal.set(Calendar.HOUR, 0);
        tmpCal.set(Calendar.HOUR_OF_DAY, 0);
        tmpCal.set(Calendar.MINUTE, 0);
        tmpCal.set(Calendar.SECOND, 0);
        tmpCal.set(Calendar.MILLISECOND, 0);

        int color;

        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);

        // Backgrounds cover 5 or 7 columns depending only on mHideWeekend, independent of the day
        // count chosen above.
        for( int j = 0; j < (mHideWeekend ? 5 : 7); j++ ) {
            int dayOfWeek = tmpCal.get(Calendar.DAY_OF_WEEK);

            switch( dayOfWeek ) {
                case Calendar.SATURDAY:
                    color = ColorProfile.mColorProfile.getColorSaturday();
                    break;

                case Calendar.SUNDAY:
                    color = ColorProfile.mColorProfile.getColorSunday();
                    break;

                default:
                    color = ColorProfile.mColorProfile.getColorWeekday1();
                    break;
            }

            // Today's color overrides the weekend or weekday color.
            if( tmpCal.compareTo(mToday) == 0 ) {
                color = ColorProfile.mColorProfile.getColorToday();
            }

            paint.setColor(color);
            // The holo widget design shows the backgrounds at alpha 0x20 of 0xff; otherwise they
            // are opaque.
            if( mHoloWidgetDesign > 0 ) {
                paint.setAlpha(0x20);
            } else {
                paint.setAlpha(0xff);
            }

            // The right edge stops 3 px short of the next column, leaving a gap for the separator
            // line drawn in the second pass.
            canvas.drawRect(mMarginLeft + (j * dayWidth), 0, mMarginLeft + (j + 1) * dayWidth - 3, getHeight(), paint);

            tmpCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Resets alpha left over from the background pass. The loop below starts again at
        // mStartDate, this time without the midnight truncation.
        paint.setAlpha(0xff);
        tmpCal.setTimeInMillis(mStartDate.getTimeInMillis());

        for( int j = 0; j < days; j++ ) // Tage in der Woche
        {
            // Header label; its size is the default font size, not the event font size.
            String str = dayFormat.format(tmpCal.getTime());

            paint.setTypeface(tfBold);
            paint.setTextSize(mDefaultFontSize * density);
            paint.setStrokeWidth(0);
            paint.setAntiAlias(false);

            int dayOfWeek = tmpCal.get(Calendar.DAY_OF_WEEK);

            switch( dayOfWeek ) {
                case Calendar.SATURDAY:
                    color = ColorProfile.mColorProfile.getColorSaturday();
                    break;

                case Calendar.SUNDAY:
                    color = ColorProfile.mColorProfile.getColorSunday();
                    break;

                default:
                    color = ColorProfile.mColorProfile.getColorWeekday1();
                    break;
            }

            if( tmpCal.compareTo(mToday) == 0 ) {
                color = ColorProfile.mColorProfile.getColorToday();
            }

            // Color for grid lines and label: grey in the holo design, light grey where
            // getAutoColor of the day color returns white, dark grey otherwise.
            if( mHoloWidgetDesign > 0 ) {
                paint.setColor(Color.GRAY);
            } else if( ColorProfile.getAutoColor(color) == Color.WHITE ) {
                paint.setColor(Color.LTGRAY);
            } else {
                paint.setColor(Color.DKGRAY);
            }

            // The first column also gets a 2 px line on its left edge, but only when there is a
            // margin.
            if( j == 0 && mMarginLeft > 0 ) {
                canvas.drawLine(mMarginLeft - 1, 0, mMarginLeft - 1, getHeight(), paint);
                canvas.drawLine(mMarginLeft - 0, 0, mMarginLeft - 0, getHeight(), paint);
            }
            {
                // Separator at each column's right edge, inside the gap the background pass left.
                canvas.drawLine(mMarginLeft + (j + 1) * dayWidth - 1, 0, mMarginLeft + (j + 1) * dayWidth - 1, getHeight(), paint);
            }

            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);

            // In the holo design the label is translucent white, slightly stronger for today
            // (alpha 208 versus 160).
            if( mHoloWidgetDesign > 0 ) {
                if( tmpCal.compareTo(mToday) == 0 ) {
                    paint.setColor(Color.argb(208, 255, 255, 255));
                } else {
                    paint.setColor(Color.argb(160, 250, 250, 250));
                }
            }

            // Centered in the column; the baseline sits at 0.9 of the default font size in dp.
            canvas.drawText(str, mMarginLeft + (j * dayWidth) + (dayWidth / 2), mDefaultFontSize * 0.9f * density, paint);
            // Outside widget mode, the selected day (matched by year and day of year) gets a
            // translucent light-blue overlay over its label. The paint is then left dark grey.
            if( !mWidgetMode && tmpCal.get(Calendar.DAY_OF_YEAR) == mDateSelected.get(Calendar.DAY_OF_YEAR) && tmpCal.get(Calendar.YEAR) == mDateSelected.get(Calendar.YEAR) ) {
                paint.setColor(Color.rgb(0x8f, 0xcf, 0xff));
                paint.setAlpha(0x60);
                canvas.drawRect(mMarginLeft + (j * dayWidth), 0, mMarginLeft + (j + 1) * dayWidth - 2, getHeight(), paint);
                paint.setColor(Color.DKGRAY);
                paint.setStrokeWidth(0);
            }

            // Events des Tages zeichenen
            ArrayList<Integer> rowList;
            // Lists are appended in column order, so index j is column j. A list may already exist
            // if an earlier column's multi-day event reserved rows in it.
            if( rowForEvent.size() <= j ) {
                rowList = new ArrayList<Integer>();
                rowForEvent.add(rowList);
            } else {
                rowList = rowForEvent.get(j);
            }

            // First group: events starting on this day.
            Collection<ArrayList<CalendarEvent>> col = mCalendarService.getEventsForDay(tmpCal);

            // The row search restarts at 0 for each group. The contains check below skips rows
            // already taken in this column, whether by earlier groups or by multi-day events from
            // earlier columns.
            int row = 0;
            try {
                Iterator<ArrayList<CalendarEvent>> iter = col.iterator();
                // A ConcurrentModificationException ends only this group for this day; the catch
                // prints a note and drawing continues.
                while( iter.hasNext() ) {
                    ArrayList<CalendarEvent> eventList = iter.next();
                    Iterator<CalendarEvent> iter2 = eventList.iterator();

                    while( iter2.hasNext() ) {
                        CalendarEvent calEvent = iter2.next();

                        // Keeps only all-day events that are not tasks, and unfinished tasks;
                        // timed events and finished tasks are skipped.
                        if( (!calEvent.allDay || calEvent.isTask) && (!calEvent.isTask || calEvent.taskIsFinished()) ) {
                            continue;
                        }

                        if( isFiltered(calEvent) ) {
                            continue;
                        }

                        // Only events whose title is drawn take a row: the first free row at or
                        // after the current one. Example: rows 0 and 1 are reserved by earlier
                        // multi-day events, so the next event gets row 2 and the following one row
                        // 3.
                        if( calEvent.drawEventTitle(mCalendarService) == true ) {
                            if( rowList == null ) {
                                rowList = new ArrayList<Integer>();
                                rowList.add(row);
                            } else {
                                while( rowList.contains(row) ) {
                                    row++;
                                }

                                rowList.add(row);
                            }
                        }

                        // Events without a drawn title still reach drawEvent, for example for a
                        // background tint, using the current row without taking it.
                        drawEvent(calEvent, row, j, tmpCal, canvas);

                        if( calEvent.drawEventTitle(mCalendarService) == true ) {
                            row++;
                        }
                    }
                }
            } catch( java.util.ConcurrentModificationException e ) {
                System.err.println("Concurrent Modication in MonthView");
            }

            // Continuing and ending events are drawn only in the first column, unless
            // DayView.showIntermediatesOnTop is set. A bar drawn in an event's start column
            // already spans the following days.
            if( j == 0 || (j != 0 && DayView.showIntermediatesOnTop) ) {
                // Second group: events that started before this day and continue through it.
                col = mCalendarService.getBetweenEventsForDay(tmpCal);

                row = 0;
                try {
                    Iterator<ArrayList<CalendarEvent>> iter = col.iterator();
                    while( iter.hasNext() ) {
                        ArrayList<CalendarEvent> eventList = iter.next();
                        Iterator<CalendarEvent> iter2 = eventList.iterator();

                        while( iter2.hasNext() ) {
                            CalendarEvent calEvent = iter2.next();

                            // Kept here: all-day non-task events in the first column, unfinished
                            // tasks, and, with showIntermediatesOnTop set, timed events whose
                            // getDaysPassed for this day returns 1.
                            if( ((!calEvent.allDay || calEvent.isTask || j != 0) && (!calEvent.isTask || calEvent.taskIsFinished()) && (calEvent.allDay || !DayView.showIntermediatesOnTop || calEvent.getDaysPassed(tmpCal) != 1)) ) {
                                continue;
                            }

                            if( isFiltered(calEvent) ) {
                                continue;
                            }

                            if( calEvent.drawEventTitle(mCalendarService) == true ) {
                                if( rowList == null ) {
                                    rowList = new ArrayList<Integer>();
                                    rowList.add(row);
                                } else {
                                    while( rowList.contains(row) ) {
                                        row++;
                                    }

                                    rowList.add(row);
                                }
                            }

                            drawEvent(calEvent, row, j, tmpCal, canvas);

                            if( calEvent.drawEventTitle(mCalendarService) == true ) {
                                row++;
                            }
                        }
                    }
                } catch( java.util.ConcurrentModificationException e ) {
                    System.err.println("Concurrent Modication in MonthView");
                }

                // Third group: events ending on this day, filtered like the starting ones.
                col = mCalendarService.getEndingEventsForDay(tmpCal);

                row = 0;
                try {
                    Iterator<ArrayList<CalendarEvent>> iter = col.iterator();
                    while( iter.hasNext() ) {
                        ArrayList<CalendarEvent> eventList = iter.next();
                        Iterator<CalendarEvent> iter2 = eventList.iterator();

                        while( iter2.hasNext() ) {
                            CalendarEvent calEvent = iter2.next();

                            if( (!calEvent.allDay || calEvent.isTask) && (!calEvent.isTask || calEvent.taskIsFinished()) ) {
                                continue;
                            }

                            if( isFiltered(calEvent) ) {
                                continue;
                            }

                            if( calEvent.drawEventTitle(mCalendarService) == true ) {
                                if( rowList == null ) {
                                    rowList = new ArrayList<Integer>();
                                    rowList.add(row);
                                } else {
                                    while( rowList.contains(row) ) {
                                        row++;
                                    }

                                    rowList.add(row);
                                }
                            }

                            drawEvent(calEvent, row, j, tmpCal, canvas);

                            if( calEvent.drawEventTitle(mCalendarService) == true ) {
                                row++;
                            }
                        }
                    }
                } catch( java.util.ConcurrentModificationException e ) {
                    System.err.println("Concurrent Modication in MonthView");
                }
            }

            // DAY_OF_MONTH arithmetic rolls over month and year ends.
            tmpCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The superclass drawing runs after everything painted here.
        super.onDraw(canvas);
    }

    /**
     * Paints one event in the given column and row. For titled multi-day events it reserves that
     * row in the following columns. It then draws a colored bar with the clipped title, or a blue
     * triangle when the row falls below the strip.
     */
    private void drawEvent( CalendarEvent calEvent, int eventRow, int column, Calendar actDay, Canvas canvas ) {
        // Returns early for cancelled or declined events when those are hidden, free events when
        // free events are hidden, and events that isVisible rejects.
        if( (!mShowCancelledEvents && (calEvent.isCancelled() || calEvent.isDeclined())) || (mHideFreeEvents && calEvent.getAvailability() == CalendarEvent.AVAILABILITY_FREE) || (!calEvent.isVisible(mIgnoreImportedContacts, mHideFreeEvents, mShowCancelledEvents, mWidgetMode, mCalendarService)) )
            return;

        // Event zeichnen
        float cellWidth = getCellWidth();
        float cellHeight = getCellHeight();

        // Row height without spacing. Example: fontSize 9, density 2 gives (9 + 1) * 2 = 20 px.
        int eventHeight = (int)((fontSize + 1) * density);

        // Bereich des Events zeichnen, wenn z.B. für Farbeffekt
        int alpha = mDrawTransparent ? 144 : 255;

        int color = calEvent.getDrawingColor(mCalendarService);

        Typeface tfNormal = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        paint.setTextSize(0.8f * fontSize * density);
        paint.setTypeface(tfNormal);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        String text = calEvent.getTitle();
        float posX = mMarginLeft + (column * cellWidth) + 2;
        // Baseline of the row: the offset, plus the header height (0.9 of the default font size,
        // not scaled by density), plus one row height, plus one row height and 1 dp per earlier
        // row. Example: offset 8, default size 10, eventHeight 20, density 2, row 1: 8 + 9 + 20 +
        // 22 = 59.
        float posY = (int)(yCellOffset + (0.9f * mDefaultFontSize + eventHeight) + eventRow * (eventHeight + (1.0f * density)));
        float eventWidth = cellWidth;

        ArrayList<Integer> rowList;
        // Days the event still covers from actDay on; with showIntermediatesOnTop, a timed event
        // counts one day less.
        int dayDiff = calEvent.getRemainingDurationInDays(actDay);
        if( !calEvent.allDay && DayView.showIntermediatesOnTop ) {
            dayDiff--;
        }

        if( calEvent.drawEventTitle(mCalendarService) == true ) {
            // Reserves eventRow in each following column the bar covers, so later days place their
            // events below it. The loop reaches k = 1, 2, ... in order, and the current column's
            // list already exists. Each appended list therefore lands at index column + k.
            for( int k = 1; (k < dayDiff && k < (mHideWeekend ? 5 : 7)); k++ ) {
                if( rowForEvent.size() <= (column + k) ) {
                    rowList = new ArrayList<Integer>();
                    rowForEvent.add(rowList);
                } else {
                    rowList = rowForEvent.get(column + k);
                }

                // k is bounded by the week length but column + k is not, so reservations past the
                // last column are skipped; their lists may still be created.
                if( (column + k) < (mHideWeekend ? 5 : 7) ) {
                    rowList.add(eventRow);
                }
            }
        }

        if( dayDiff > 1 ) { // multi day event
            // The bar spans dayDiff columns from this one and may extend past the right edge.
            eventWidth = dayDiff * cellWidth;

            // Background tint: the event color at alpha 0x30, over the full height of every column
            // the event covers.
            if( calEvent.drawColorAsBackground(mCalendarService) == true ) {
                paint.setColor(calEvent.getDrawingColor(mCalendarService));
                paint.setAlpha(0x30);
                canvas.drawRect(1.0f + (mMarginLeft + (column * cellWidth)), 0, mMarginLeft + (column * cellWidth) + eventWidth - 2.0f, getHeight(), paint);
                paint.setAlpha(0xff);
            }

            if( calEvent.drawEventTitle(mCalendarService) == true ) {
                // When the row does not fit, a blue downward triangle, 10 dp wide and 5 dp high,
                // replaces the bar at the top right of each covered column.
                if( (posY + 2.0f * density) > cellHeight ) // if event is larger than displayable
                {
                    Path path = new Path();

                    // days counts down from dayDiff to 1; (column + days) * cellWidth is the right
                    // edge of column column + days - 1.
                    for( int days = dayDiff; days > 0; days-- ) {
                        path.moveTo(mMarginLeft + ((column + days) * cellWidth) - 13.0f * density, yCellOffset + (1.0f * density));
                        path.lineTo(mMarginLeft + ((column + days) * cellWidth) - 3.0f * density, yCellOffset + (1.0f * density));
                        path.lineTo(mMarginLeft + ((column + days) * cellWidth) - 8.0f * density, yCellOffset + (6.0f * density));
                        path.lineTo(mMarginLeft + ((column + days) * cellWidth) - 13.0f * density, yCellOffset + (1.0f * density));

                        paint.setColor(Color.BLUE);
                        canvas.drawPath(path, paint);
                        paint.setColor(calEvent.getVisibleTextColor(mCalendarService, highContrast));

                        // Cleared so the next iteration's drawPath paints only its own triangle.
                        path.reset();
                    }
                } else {
                    paint.setColor(color);
                    paint.setAlpha(alpha);
                    // Bar from about one row height above the baseline to 5 px below it, 3 px
                    // narrower than the span. Alpha is 144 when mDrawTransparent is set, else
                    // opaque. The paint then switches to the text color for the title.
                    canvas.drawRect(posX, posY - (eventHeight - 3.0f * density), posX + eventWidth - 3, posY + 5, paint);
                    paint.setAlpha(0xff);
                    paint.setColor(calEvent.getVisibleTextColor(mCalendarService, highContrast));
                }
            }
        } else { // single day event
            // Same tint, limited to this single column.
            if( calEvent.drawColorAsBackground(mCalendarService) == true ) {
                paint.setColor(calEvent.getDrawingColor(mCalendarService));
                paint.setAlpha(0x30);
                canvas.drawRect(1.0f + (mMarginLeft + (column * cellWidth)), 0, mMarginLeft + ((column + 1) * cellWidth) - 2.0f, getHeight(), paint);
                paint.setAlpha(0xff);
            }

            if( calEvent.drawEventTitle(mCalendarService) == true ) {
                if( (posY + 2.0f * density) > cellHeight ) // if event is larger than displayable
                {
                    Path path = new Path();
                    path.moveTo(mMarginLeft + ((column + 1) * cellWidth) - 13.0f * density, yCellOffset + (1.0f * density));
                    path.lineTo(mMarginLeft + ((column + 1) * cellWidth) - 3.0f * density, yCellOffset + (1.0f * density));
                    path.lineTo(mMarginLeft + ((column + 1) * cellWidth) - 8.0f * density, yCellOffset + (6.0f * density));
                    path.lineTo(mMarginLeft + ((column + 1) * cellWidth) - 13.0f * density, yCellOffset + (1.0f * density));

                    paint.setColor(Color.BLUE);
                    canvas.drawPath(path, paint);
                    paint.setColor(calEvent.getVisibleTextColor(mCalendarService, highContrast));
                } else {
                    // Single-day bars are drawn only for all-day non-task events. Other titled
                    // non-task events draw their text in the event's drawing color, set earlier.
                    if( calEvent.allDay && !calEvent.isTask ) {
                        paint.setColor(color);
                        paint.setAlpha(alpha);
                        canvas.drawRect(posX, posY - (eventHeight - 3.0f * density), posX + eventWidth - 5, posY + 5, paint);
                        paint.setAlpha(0xff);
                        paint.setColor(calEvent.getVisibleTextColor(mCalendarService, highContrast));
                    }
                }
            }
        }

        // Text is drawn only where the row fits; rows that got a triangle draw no title.
        if( (posY + 2.0f * density) <= cellHeight ) // wenn Event kleiner als Zelle
        {
            paint.setAlpha(0xff);
            paint.setTextAlign(Paint.Align.LEFT);

            if( calEvent.isTask ) {
                // Title cut to the characters that fit beside the checkbox: the span width minus 6
                // px, minus a box allowance of fontSize + 2.
                int numChars = paint.breakText(text, true, eventWidth - 6.0f - (fontSize + 2.0f), null);

                // Tasks whose end date is before now and whose taskState is not 2 are drawn in
                // red.
                if( calEvent.getDateEnd().before(Calendar.getInstance()) && calEvent.taskState != 2 ) {
                    paint.setColor(Color.RED);
                } else {
                    paint.setColor( (mWidgetMode && mHoloWidgetDesign>0) ? Color.LTGRAY : Color.BLACK);
                }

                paint.setAntiAlias(false);
                paint.setStrokeWidth(0);

                paint.setStyle(Paint.Style.STROKE);
                // Checkbox outline: a square of 0.7 of the font size in dp, with its bottom on the
                // baseline.
                canvas.drawRect(posX + 1, posY - (fontSize * 0.7f * density), posX + 1 + (fontSize * 0.7f * density), posY, paint);
                paint.setStyle(Paint.Style.FILL);

                paint.setAntiAlias(true);
                canvas.drawText(text.substring(0, numChars), (posX + fontSize + 6.0f), (posY), paint);
            } else { // normal event
                if( calEvent.drawEventTitle(mCalendarService) == true ) {
                    // Non-task titles are cut to the span width less 6 px and start 1 dp right of
                    // the bar edge.
                    int numChars = paint.breakText(text, true, eventWidth - 6, null);
                    canvas.drawText(text.substring(0, numChars), (posX + 1 * density), (posY), paint);
                    Log.d("", "WCV draw at " + posX + "  " + text);
                }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences paramSharedPreferences, String paramString ) {
        super.onSharedPreferenceChanged(paramSharedPreferences, paramString);

        // Reparses the stored size, then sets mRedraw and invalidates so the next onDraw uses it.
        if( paramString.compareTo("weekCaptionView_fontSize") == 0 ) {
            fontSize = Float.valueOf(paramSharedPreferences.getString("weekCaptionView_fontSize", "9"));
            mRedraw = true;
            invalidate();
        } else if( paramString.compareTo("weekView_columnTime") == 0 ) {
            // Re-read from sharedPrefs; it changes mMarginLeft on the next onDraw.
            mShowColumnTime = sharedPrefs.getBoolean("weekView_columnTime", false);

            mRedraw = true;
            invalidate();
        }
    }
}
