// Stands in for com.azurechen.fcalendar.data.CalendarAdapter (library not served), written from its callers only.
package com.azurechen.fcalendar.data;

import android.content.Context;

import java.util.Calendar;

// Holds the month the calendar shows.
public class CalendarAdapter {
    private final Calendar calendar;

    public CalendarAdapter(Context context, Calendar calendar) {
        this.calendar = (Calendar) calendar.clone();
    }

    public Calendar getCalendar() {
        return (Calendar) calendar.clone();
    }
}
