/*
 * Keeps the three Calendar references as given, without copying or checking their order. Later
 * changes to those objects show through the getters.
 */
package com.dallatia.rxcam.timebar;

import java.util.Calendar;

/**
 * Start, selected and end time handed to TimeBarUtil.setSelectCalendars.
 */
public class DateInfo {
    private Calendar mStartDate;
    private Calendar mSelectDate;
    private Calendar mEndDate;

    /**
     * Any argument may be null; nothing here checks.
     */
    public DateInfo(Calendar startDate, Calendar selectDate, Calendar endDate) {
        this.mStartDate = startDate;
        this.mSelectDate = selectDate;
        this.mEndDate = endDate;
    }

    public Calendar getmStartDate() {
        return mStartDate;
    }

    public Calendar getmSelectDate() {
        return mSelectDate;
    }

    public Calendar getmEndDate() {
        return mEndDate;
    }
}
