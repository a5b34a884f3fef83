// Stands in for com.azurechen.fcalendar.data.Day (library not served), written from its callers only.
package com.azurechen.fcalendar.data;

// month is 0-based, like java.util.Calendar.
public class Day {
    private final int year, month, day;

    public Day(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    // Lets a day cell be found with findViewWithTag(new Day(y, m, d)).
    @Override
    public boolean equals(Object o) {
        return o instanceof Day && ((Day) o).year == year && ((Day) o).month == month && ((Day) o).day == day;
    }

    @Override
    public int hashCode() {
        return (year * 12 + month) * 31 + day;
    }
}
