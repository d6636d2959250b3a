/*
 * Maps a window of dates onto a horizontally scrolling time bar: it keeps four calendars (start,
 * selected, first and stop), a tick-spacing type, and the pixel sizes that relate ticks and
 * seconds to screen width. The constructor runs init and then initDateTime to build the default
 * window, and setSelectCalendars or setStartDate can later replace it. setTimeBarWidth must run
 * before any scroll or width query, because it alone fills the per-tick and per-second widths,
 * which stay 0 until then. The draw range is the first-to-stop span padded by remainCount ticks,
 * and getDrawStopTime can itself change remainCount. The static helpers format and parse calendars
 * through formatter instances that every caller shares.
 */
package com.dallatia.rxcam.timebar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeBarUtil {
    /**
     * All three widths are set only by setTimeBarWidth; the bar width is the view width split into
     * mOneScreenShowCount ticks, times the tick count from getAllCount.
     */
    private float mTimeBarWidth;// 如果所有时间在屏幕中的宽度
    private float mOneTimeWidth;// 在X轴上每一个刻度的宽度
    private float mOneSecondWidth;// 每一秒在X轴上占的宽度

    /**
     * A value of 1 selects single-day mode, a window from midnight to the next midnight; any other
     * value moves the start that many days back.
     */
    private int mUseDay = 3;// 显示所有数据相差天数
    /**
     * init derives remainCount as half of this value, so 6 gives 3 padding ticks on each side.
     */
    private int mOneScreenShowCount = 6;// 一屏最多能显示刻度数
    private final int mOneDaySpace = 30;

    /**** 时间相干信息、用于影响TimeBar滚动和数据显示 *****/

    // 开始时间(由外面传进来的参数||(当前日期-日期差值))
    private Calendar startTime = Calendar.getInstance();
    // 选择的时间
    private Calendar selectTime = Calendar.getInstance();
    // 最小时间(无数据时，最小时间=开始时间)
    private Calendar firstTime = Calendar.getInstance();
    // 最大时间||(结束时间=当前日期)
    private Calendar stopTime = Calendar.getInstance();
    // 点与点之间的时间间隔/分为15分钟、半小时、1小时、2小时、4小时
    private int mUseType = ONE_HOUR_TYPE;
    /*** 时间相干信息END ***/
    // 画布起点和终点两侧额外显示的刻度个数
    private int remainCount = 3;
    /**
     * Stays null until setSelectCalendars stores it.
     */
    private DateInfo dateInfo;
    private static final String TAG = TimeBarUtil.class.getSimpleName();
    /**
     * These indices run from 0 to 4 in ascending tick length, so getNextType and getPreviousType
     * can step by one and clamp at either end.
     */
    public static final int FIF_MIN_TYPE = 0;
    public static final int HALF_HOUR_TYPE = 1;
    public static final int ONE_HOUR_TYPE = 2;
    public static final int TWO_HOUR_TYPE = 3;
    public static final int FOUR_HOUR_TYPE = 4;

    /**
     * Tick lengths in milliseconds; for example FOUR_HOUR_MSEC is 2*2*2*30*60000 = 14,400,000.
     */
    public static final long ONE_MIN_MSEC = 60000;
    public static final long FIF_MIN_MSEC = 15 * ONE_MIN_MSEC;
    public static final long HALF_HOUR_MSEC = 30 * ONE_MIN_MSEC;
    public static final long ONE_HOUR_MSEC = 2 * HALF_HOUR_MSEC;
    public static final long TWO_HOUR_MSEC = 2 * ONE_HOUR_MSEC;
    public static final long FOUR_HOUR_MSEC = 2 * TWO_HOUR_MSEC;

    /**
     * These static instances are shared by every caller, and SimpleDateFormat keeps mutable
     * parsing state between calls.
     */
    public final static DateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public final static DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    public final static DateFormat mDayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public final static DateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    public final static DateFormat mTimeOfMinuteFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public final static DateFormat mTimeOfHourFormat = new SimpleDateFormat("HH", Locale.getDefault());
    public final static DateFormat mTimeOfDayFormat = new SimpleDateFormat("dd", Locale.getDefault());
    public final static DateFormat mMinuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
    public final static DateFormat mSecondFormat = new SimpleDateFormat("ss", Locale.getDefault());

    public TimeBarUtil(int useDay, int useType) {
        // init must run first, because initDateTime reads the mUseDay it sets.
        init(useDay, useType);
        initDateTime();
    }

    public DateInfo getDateInfo() {
        return dateInfo;
    }

    /**
     * Example: 1, 2, 3 gives 3600 + 120 + 3 = 3723.
     */
    public static int getSecondes(int hours, int minutes, int seconds) {
        return hours * 60 * 60 + minutes * 60 + seconds;
    }

    public static String getCalendar2Str(Calendar cal) {
        return mDateFormat.format(cal.getTime());
    }

    /**
     * If parsing fails the exception is swallowed and the current time is returned, so a bad
     * string cannot be told apart from "now".
     */
    public static Calendar getStr2Calendar(String str) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(mDateFormat.parse(str));
        } catch (ParseException e) {
        }
        return calendar;
    }

    /**
     * month is 1-based here, unlike Calendar.MONTH, which is why callers add 1; returns null when
     * parsing fails.
     */
    public static Calendar getDateTimeStr2Calendar(int year, int month, int day, int hour, int minute, int second) {

        Calendar calendar = null;
        // The fields are joined without zero padding, for example "2021-3-5 7:0:0";
        // SimpleDateFormat still parses these shorter numbers.
        String str = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
        Date date = null;
        try {
            date = mDateTimeFormat.parse(str);
        } catch (ParseException e) {

        }
        if (date != null) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());
        }
        return calendar;
    }

    public static String getDateTime2Str(Calendar cal) {
        return mDateTimeFormat.format(cal.getTime());
    }

    public static String getDayOfCalendar2Str(Calendar cal) {
        return mDayFormat.format(cal.getTime());
    }

    public static String getTimeOfCalendar2Str(Calendar cal) {
        return mTimeFormat.format(cal.getTime());
    }

    public Calendar getStartTime() {
        return startTime;
    }

    /**
     * 获取开始时间的毫秒数
     */
    public long getStartTimeInMillis() {

        // Drops minutes and seconds so the start falls on the top of its hour; if parsing fails
        // the result is 0 instead.
        Calendar calendar = getDateTimeStr2Calendar(startTime.get(Calendar.YEAR),
                startTime.get(Calendar.MONTH) + 1, startTime.get(Calendar.DAY_OF_MONTH),
                startTime.get(Calendar.HOUR_OF_DAY), 0, 0);
        return calendar != null ? calendar.getTimeInMillis() : 0;
    }

    public long getStopTimeInMillis() {
        // Pushes the stop time to hh:59:59 of its hour, so that whole last hour is included.
        Calendar calendar = getDateTimeStr2Calendar(stopTime.get(Calendar.YEAR),
                stopTime.get(Calendar.MONTH) + 1, stopTime.get(Calendar.DAY_OF_MONTH),
                stopTime.get(Calendar.HOUR_OF_DAY), 59, 59);
        return calendar != null ? calendar.getTimeInMillis() : 0;
    }

    public int getUseDay() {
        return mUseDay;
    }

    public int getUseType() {
        return mUseType;
    }

    private void initDateTime() {
        // In single-day mode the start moves to midnight of its own date and the stop to the next
        // midnight; first and selected equal the start.
        if (mUseDay == 1) {
            startTime.set(Calendar.HOUR_OF_DAY, 0);
            startTime.set(Calendar.MINUTE, 0);
            startTime.set(Calendar.SECOND, 0);
            selectTime.setTimeInMillis(startTime.getTimeInMillis());
            firstTime.setTimeInMillis(startTime.getTimeInMillis());
            stopTime.setTimeInMillis(startTime.getTimeInMillis());
            stopTime.add(Calendar.DATE, 1);

        } else {
            // Only the start moves, mUseDay days back; the stop keeps its current value, which is
            // the construction time unless it was set.
            startTime.add(Calendar.DATE, -mUseDay);
            firstTime.setTimeInMillis(startTime.getTimeInMillis());
            selectTime.setTimeInMillis(startTime.getTimeInMillis());
        }
    }

    /**
     * Does not recompute the calendars; remainCount goes back to half the screen count, which
     * undoes the 6 that getDrawStopTime sets in single-day mode.
     */
    public void init(int day, int useIndex) {
        mUseDay = day;
        mUseType = useIndex;
        remainCount = mOneScreenShowCount / 2;
    }

    public float getmTimeBarWidth() {
        return mTimeBarWidth;
    }

    /**
     * Counts whole ticks between the padded draw bounds, with integer division dropping any
     * partial tick. Example: with 3 days and hourly ticks the span is 72 h plus 3 padding hours
     * each side, giving 78.
     */
    public int getAllCount() {
        int count;
        switch (mUseType) {
            case FIF_MIN_TYPE:
                // Each call to getDrawStopTime also sets remainCount to 6 in single-day mode, so
                // in that mode an hourly count is 24 + 6 = 30.
                count = (int) ((getDrawStopTime().getTimeInMillis() - getDrawFirstTime()
                        .getTimeInMillis()) / FIF_MIN_MSEC);
                break;

            case HALF_HOUR_TYPE:
                count = (int) ((getDrawStopTime().getTimeInMillis() - getDrawFirstTime()
                        .getTimeInMillis()) / HALF_HOUR_MSEC);
                break;
            case TWO_HOUR_TYPE:
                count = (int) ((getDrawStopTime().getTimeInMillis() - getDrawFirstTime()
                        .getTimeInMillis()) / (TWO_HOUR_MSEC));
                break;
            case FOUR_HOUR_TYPE:
                count = (int) ((getDrawStopTime().getTimeInMillis() - getDrawFirstTime()
                        .getTimeInMillis()) / (FOUR_HOUR_MSEC));
                break;
            default:
                count = (int) ((getDrawStopTime().getTimeInMillis() - getDrawFirstTime()
                        .getTimeInMillis()) / ONE_HOUR_MSEC);
        }
        return count;
    }

    public float getOneTimeWidth() {
        return mOneTimeWidth;
    }

    public float getOneSecWidth() {
        return mOneSecondWidth;
    }

    /**
     * index is the tick's position inside its hour: with 15-minute ticks 0 to 3 give "00", "15",
     * "30", "45", and any other index gives "". Hour-or-longer types always give "00".
     */
    public String getMinStr(int index) {
        String minStr = "";
        switch (mUseType) {
            case FIF_MIN_TYPE:
                if (index == 0) {
                    minStr = pad(0);
                } else if (index == 1) {
                    minStr = pad(15);
                } else if (index == 2) {
                    minStr = pad(30);
                } else if (index == 3) {
                    minStr = pad(45);
                }
                break;

            case HALF_HOUR_TYPE:
                if (index == 0) {
                    minStr = pad(0);
                } else if (index == 1) {
                    minStr = pad(30);
                }
                break;
            default:
                minStr = pad(0);
        }
        return minStr;
    }

    /**
     * Example: 5 gives "05" and 12 gives "12".
     */
    public static String pad(int c) {
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }

    public int getNextType() {
        // Only the type changes; the widths from setTimeBarWidth keep the old tick length until
        // that method runs again.
        mUseType += 1;
        if (mUseType > FOUR_HOUR_TYPE)
            mUseType = FOUR_HOUR_TYPE;
        return mUseType;
    }

    public int getPreviousType() {

        mUseType -= 1;
        if (mUseType < FIF_MIN_TYPE)
            mUseType = FIF_MIN_TYPE;
        return mUseType;
    }

    /**
     * 获取画布起点时间
     */
    public Calendar getDrawFirstTime() {
        long timeInMillis = firstTime.getTimeInMillis();
        // Works on a copy, so firstTime itself never moves.
        Calendar mFirstCalendar = Calendar.getInstance();
        mFirstCalendar.setTimeInMillis(timeInMillis);

        // 差值不为1天时才重设起点时间
        if (mUseDay != 1) {
            switch (mUseType) {
                case FIF_MIN_TYPE:
                    mFirstCalendar.add(Calendar.MINUTE, -remainCount * 15);
                    break;
                case HALF_HOUR_TYPE:
                    mFirstCalendar.add(Calendar.MINUTE, -remainCount * 30);
                    break;
                case TWO_HOUR_TYPE:
                    mFirstCalendar.add(Calendar.HOUR_OF_DAY, -remainCount * 2);
                    break;
                case FOUR_HOUR_TYPE:
                    mFirstCalendar.add(Calendar.HOUR_OF_DAY, -remainCount * 4);
                    break;
                default://1个小时为单位
                    mFirstCalendar.add(Calendar.HOUR_OF_DAY, -remainCount);
            }
        }

        return mFirstCalendar;
    }

    /**
     * 获取画布结束时间
     */
    public Calendar getDrawStopTime() {
        long timeInMillis = stopTime.getTimeInMillis();
        Calendar mStopCalendar = Calendar.getInstance();
        mStopCalendar.setTimeInMillis(timeInMillis);
        if (mUseDay == 1) {//当选择时间为一天时，默认重设结束时间
            // This change to shared state lasts beyond this call and affects getAllCount and
            // setTimeBarWidth until init runs again.
            remainCount = 6;
        }
        // The padding is added after stopTime, with one tick per remainCount; for hourly ticks in
        // single-day mode that is 6 hours.
        switch (mUseType) {
            case FIF_MIN_TYPE:
                mStopCalendar.add(Calendar.MINUTE, remainCount * 15);
                break;
            case HALF_HOUR_TYPE:
                mStopCalendar.add(Calendar.MINUTE, remainCount * 30);
                break;
            case TWO_HOUR_TYPE:
                mStopCalendar.add(Calendar.HOUR_OF_DAY, remainCount * 2);
                break;
            case FOUR_HOUR_TYPE:
                mStopCalendar.add(Calendar.HOUR_OF_DAY, remainCount * 4);
                break;
            default://1个小时为单位
                mStopCalendar.add(Calendar.HOUR_OF_DAY, remainCount);
        }
        return mStopCalendar;
    }

    /**
     * 获取选择的时间
     */
    public Calendar getSelectTime() {

        // Returns the live calendar, so changes made by the caller bypass the clamping in
        // setSelectTime.
        return selectTime;
    }

    /**
     * 设置TiemBar总宽度
     */
    public void setTimeBarWidth(float timeBarWidth) {
        // Example: a 1080 px view gives 180 px per tick, and with 78 ticks the bar is 14,040 px
        // wide.
        mTimeBarWidth = timeBarWidth / mOneScreenShowCount * getAllCount();
        mOneTimeWidth = timeBarWidth / mOneScreenShowCount;
        // The tick width is divided by the tick length in seconds; for hourly ticks that is 180 /
        // 3600 = 0.05 px per second.
        switch (mUseType) {
            case FIF_MIN_TYPE:
                mOneSecondWidth = (float) (mOneTimeWidth / ((double) FIF_MIN_MSEC / 1000));
                break;
            case HALF_HOUR_TYPE:
                mOneSecondWidth = (float) (mOneTimeWidth / ((double) HALF_HOUR_MSEC / 1000));
                break;
            case TWO_HOUR_TYPE:
                mOneSecondWidth = (float) (mOneTimeWidth / ((double) TWO_HOUR_MSEC / 1000));
                break;
            case FOUR_HOUR_TYPE:
                mOneSecondWidth = (float) (mOneTimeWidth / ((double) FOUR_HOUR_MSEC / 1000));
                break;
            default:
                mOneSecondWidth = (float) (mOneTimeWidth / ((double) ONE_HOUR_MSEC / 1000));
        }
    }

    public void setmOneSecondWidth(float mOneSecondWidth) {
        this.mOneSecondWidth = mOneSecondWidth;
    }

    /**
     * Returns the live stop calendar rather than a copy.
     */
    public Calendar getStopCalendar() {
        return stopTime;
    }

    public void setStopCalendar(Calendar stopCalendar) {
        // Only the milliseconds are copied, so the caller's calendar is not kept.
        this.stopTime.setTimeInMillis(stopCalendar.getTimeInMillis());
    }

    public Calendar getFirstTime() {
        return firstTime;
    }

    public void setFirstTime(Calendar firstTime) {
        // Unlike the other setters, this stores the caller's object itself, so later changes to
        // it, or setSelectCalendars writing into firstTime, reach both sides.
        this.firstTime = firstTime;
    }

    /**
     * 根据滚动偏移量计算选择的时间
     *
     * @param scrollX 滚动偏移量
     */
    public void setStartCalendar(float scrollX) {
        // 除以的mOneSecondWidth是每一秒刻度的宽度
        // 乘以1000是因为setTimeInMillis的单位是毫秒
        // 加上开始时间毫秒得到选择日期的毫秒
        selectTime.setTimeInMillis((long) (startTime.getTimeInMillis() + scrollX
                / mOneSecondWidth * 1000));
        // 选择的时间不允许小于最小时间
        if (selectTime.getTimeInMillis() < firstTime.getTimeInMillis()) {
            selectTime.setTimeInMillis(firstTime.getTimeInMillis());
        }
        // 选择的时间不允许大于结束时间
        else if (selectTime.getTimeInMillis() > getStopCalendar().getTimeInMillis()) {
            selectTime.setTimeInMillis(getStopCalendar().getTimeInMillis());
        }
    }

    /**
     * 有传递进来选择时间，直接调用
     *
     * @param dateInfo 开始、选择和结束时间
     */
    public void setSelectCalendars(DateInfo dateInfo) {
        // The times are copied into the existing calendars, and firstTime is reset to the new
        // start.
        this.dateInfo = dateInfo;
        startTime.setTimeInMillis(dateInfo.getmStartDate().getTimeInMillis());
        selectTime.setTimeInMillis(dateInfo.getmSelectDate().getTimeInMillis());
        firstTime.setTimeInMillis(startTime.getTimeInMillis());
        stopTime.setTimeInMillis(dateInfo.getmEndDate().getTimeInMillis());

    }

    public void setSelectTime(Calendar selectTime) {
        // Clamped to the range firstTime to stopTime like setStartCalendar; for example, a time a
        // day past stopTime becomes stopTime.
        this.selectTime.setTimeInMillis(selectTime.getTimeInMillis());
        if (this.selectTime.getTimeInMillis() < firstTime.getTimeInMillis()) {
            this.selectTime.setTimeInMillis(firstTime.getTimeInMillis());
        } else if (this.selectTime.getTimeInMillis() > getStopCalendar()
                .getTimeInMillis()) {
            this.selectTime.setTimeInMillis(getStopCalendar()
                    .getTimeInMillis());
        }
    }

    public float getStarTimePosition() {
        // In single-day mode a fixed 30 px is used; otherwise the padding width, for example 180 *
        // 3 = 540 px.
        float startTimePosition = 30;
        if (mUseDay != 1) {
            startTimePosition = mOneTimeWidth * remainCount;
        }
        return startTimePosition;
    }

    public void setStartDate(Calendar startTime) {
        this.startTime.setTimeInMillis(startTime.getTimeInMillis());
        // Because initDateTime runs afterwards, in multi-day mode the start ends up mUseDay days
        // before the given time, and in single-day mode it snaps to midnight and the stop is
        // reset.
        initDateTime();
    }

    /**
     * 获取剩余时间的宽度-最小时间到其所在格子结束处的宽度
     */
    public float getRemainOneTimeWidth() {
        float remainWidth = 30;
        // Returns the width from firstTime to the end of its tick. Example: hourly ticks at
        // 10:20:30 give (3600 - 1230) * 0.05 = 118.5 px.
        if (mUseDay != 1) {
            int minute = getMinuteCalendar2Int(firstTime);
            int second = getSecondCalendar2Int(firstTime);

            switch (mUseType) {
                case FIF_MIN_TYPE:
                    minute %= 15;
                    remainWidth = (FIF_MIN_MSEC / 1000
                            - (second + minute * 60)) * mOneSecondWidth;
                    break;

                case HALF_HOUR_TYPE:
                    minute %= 30;
                    remainWidth = (HALF_HOUR_MSEC / 1000 - (second + minute * 60)) * mOneSecondWidth;

                    break;
                case TWO_HOUR_TYPE:
                    // For two- and four-hour ticks only the minute and second within the hour are
                    // subtracted; the hour's place inside the tick is not considered.
                    remainWidth = (TWO_HOUR_MSEC / 1000 - (second + minute * 60)) * mOneSecondWidth;
                    break;
                case FOUR_HOUR_TYPE:
                    remainWidth = (FOUR_HOUR_MSEC / 1000 - (second + minute * 60)) * mOneSecondWidth;
                    break;
                default:
                    remainWidth = (ONE_HOUR_MSEC / 1000 - (second + minute * 60)) * mOneSecondWidth;
                    break;
            }
        }

        return remainWidth;
    }

    public static int getMinuteCalendar2Int(Calendar cal) {
        // Formats the field and parses it back; for example "07" gives 7.
        return Integer.valueOf(mMinuteFormat.format(cal.getTime()));
    }

    public static int getSecondCalendar2Int(Calendar cal) {
        return Integer.valueOf(mSecondFormat.format(cal.getTime()));
    }

    public static int getTimeOfHourCalendar2Int(Calendar cal) {
        return Integer.valueOf(mTimeOfHourFormat.format(cal.getTime()));
    }

    public static String getTimeOfMinuteCalendar2Str(Calendar cal) {
        return mTimeOfMinuteFormat.format(cal.getTime());
    }

    public static int getTimeOfDayCalendar2Int(Calendar cal) {
        return Integer.valueOf(mTimeOfDayFormat.format(cal.getTime()));
    }

    /**
     * 获取给定的日期的下一天，时分秒为0
     */
    public static Calendar getNextStartTime(Calendar current) {
        Calendar calendar = Calendar.getInstance();
        // The day + 1 relies on Calendar's default leniency to roll over, for example 31 January
        // becoming 1 February.
        calendar.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
        return calendar;
    }

}
