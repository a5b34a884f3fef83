// Stands in for com.azurechen.fcalendar.widget.FlexibleCalendar (library not served), written from its callers only.
package com.azurechen.fcalendar.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.azurechen.fcalendar.data.CalendarAdapter;
import com.azurechen.fcalendar.data.Day;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * A month grid, weeks starting on Monday: arrow Buttons (tags "previous" and "next") change the
 * month and call onMonthChange; each day is a TextView tagged with its Day, and tapping it selects
 * it and calls onDaySelect then onItemClick. A day outside minDate..maxDate (where set) is greyed
 * and a tap on it does nothing; select(...) by code still marks it.
 */
public class FlexibleCalendar extends LinearLayout {

    public interface CalendarListener {
        void onDaySelect();

        void onItemClick(View v);

        void onDataUpdate();

        void onMonthChange();

        void onWeekChange(int position);
    }

    public Calendar minDate, maxDate;

    private final Calendar month = Calendar.getInstance();
    private final LinearLayout grid;
    private Day selectedDay;
    private CalendarListener listener;

    public FlexibleCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        month.set(Calendar.DAY_OF_MONTH, 1);
        LinearLayout header = new LinearLayout(context);
        header.addView(arrow("<", "previous", -1));
        header.addView(new View(context), new LayoutParams(0, 1, 1));
        header.addView(arrow(">", "next", 1));
        addView(header);
        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid);
        draw();
    }

    private Button arrow(String text, String tag, final int step) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(v -> {
            month.add(Calendar.MONTH, step);
            draw();
            if (listener != null)
                listener.onMonthChange();
        });
        return button;
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        grid.addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void addCell(LinearLayout row, String text, final Day day) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        int p = Math.round(8 * getResources().getDisplayMetrics().density);
        cell.setPadding(0, p, 0, p);
        cell.setTextColor(day == null ? Color.GRAY : Color.BLACK);
        if (day != null) {
            cell.setTag(day);
            cell.setOnClickListener(v -> {
                if (!inRange(day))
                    return;
                selectedDay = day;
                markSelected();
                if (listener != null) {
                    listener.onDaySelect();
                    listener.onItemClick(v);
                }
            });
        }
        row.addView(cell, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private void draw() {
        grid.removeAllViews();
        LinearLayout row = newRow();
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++)
            addCell(row, weekdays[(i + 1) % 7 + 1], null);
        row = newRow();
        for (int i = (month.get(Calendar.DAY_OF_WEEK) + 5) % 7; i > 0; i--)
            addCell(row, "", null);
        for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            if (row.getChildCount() == 7)
                row = newRow();
            addCell(row, String.valueOf(d), new Day(getYear(), getMonth(), d));
        }
        while (row.getChildCount() < 7)
            addCell(row, "", null);
        markSelected();
    }

    private void markSelected() {
        for (int r = 1; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView cell = (TextView) row.getChildAt(c);
                boolean selected = cell.getTag() != null && cell.getTag().equals(selectedDay);
                cell.setBackgroundColor(selected ? Color.parseColor("#1565C0") : Color.TRANSPARENT);
                if (cell.getTag() != null)
                    cell.setTextColor(selected ? Color.WHITE : inRange((Day) cell.getTag()) ? Color.BLACK : Color.GRAY);
            }
        }
    }

    private static int key(int year, int month, int day) {
        return (year * 12 + month) * 31 + day;
    }

    private boolean inRange(Day day) {
        int k = key(day.getYear(), day.getMonth(), day.getDay());
        return (minDate == null || k >= key(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH)))
                && (maxDate == null || k <= key(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH)));
    }

    // minDate and maxDate are plain fields, set after the grid is drawn: grey their days once shown.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        markSelected();
    }

    public void setAdapter(CalendarAdapter adapter) {
        Calendar c = adapter.getCalendar();
        month.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
        draw();
    }

    public void select(Day day) {
        selectedDay = day;
        markSelected();
    }

    public Day getSelectedDay() {
        return selectedDay;
    }

    public int getYear() {
        return month.get(Calendar.YEAR);
    }

    // The month shown, 0-based like Calendar.
    public int getMonth() {
        return month.get(Calendar.MONTH);
    }

    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }
}
