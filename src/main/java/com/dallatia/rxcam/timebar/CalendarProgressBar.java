/*
 * Draws a horizontal time scale and coloured recording bars onto an ImageView, reading all
 * geometry and times from a TimeBarUtil held in a static field, so every instance shares it. Each
 * onDraw first draws one grey label and one yellow tick per scale step, with the step size chosen
 * by getUseType(). While stepping, it counts how many calendar days the scale crosses (useDay). If
 * setHasVideoTime(true) was called, it then walks those days from getFirstTime(), finds the
 * VideoOneDayInfo that matches the dvrId, channel and date given to init, and draws that day's
 * segments as bars coloured by record type. Nothing is drawn until a util is set, and without init
 * no segments match.
 */
package com.dallatia.rxcam.timebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dallatia.rxcam.R;

import java.util.Calendar;
import java.util.List;

public class CalendarProgressBar extends ImageView {
    private final static String TAG = CalendarProgressBar.class.getSimpleName();

    private float oneTimeWidth;
    private Paint localPaint = new Paint();
    /**
     * Static, so setting it through any instance changes what every CalendarProgressBar draws.
     */
    private static TimeBarUtil mTimeBarUtil;

    private Calendar startTime = Calendar.getInstance();

    /**
     * Day values of the util's start and stop calendars. startDay is advanced each time the scale
     * passes midnight, so comparing it with stopDay caps how many extra days are counted.
     */
    private int startDay;
    private int stopDay;
    private Calendar drawTime;
    /**
     * X offset of the first tick; every tick sits at oneTimeWidth * i + remainMinuteWidth.
     */
    private float remainMinuteWidth;
    private int hour;
    private int min;
    /**
     * Pixels per second, used to turn second counts into bar widths.
     */
    private float secondWidth;
    private boolean hasVideoTime = false;
    private List<VideoOneDayInfo> mVideoOneDayInfoList;
    /**
     * Stays -1 until init; each VideoOneDayInfo must match both this and channel to be drawn.
     */
    private int dvrId = -1;
    private int channel = -1;
    /**
     * The type codes are single bits, but they are compared with ==. A segment whose type is not
     * exactly one of these keeps whatever colour the paint last had.
     */
    private final static int NORMAL_RECORD_TYPE = 1;
    private final static int ALARM_RECORD_TYPE = 2;
    private final static int MOTION_RECORD_TYPE = 4;
    private final static int IO_RECORD_TYPE = 8;

    private int lineTop;
    private int lineBottom;
    private int hourTop;

    private int mLayoutWidth;
    private int mLayoutHeight;
    private Rect localRect = new Rect();
    private StringBuffer strBuffer = new StringBuffer();


    public CalendarProgressBar(Context context) {
        super(context);
    }

    public CalendarProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

    }

    public TimeBarUtil getmTimeBarUtil() {
        return mTimeBarUtil;
    }

    /**
     * Stores the list reference as given, so later changes to that list show on the next draw.
     */
    public void init(int dvrId, int channel, List<VideoOneDayInfo> mVideoOneDayInfoList) {
        this.dvrId = dvrId;
        this.channel = channel;
        this.mVideoOneDayInfoList = mVideoOneDayInfoList;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mLayoutWidth = getMeasuredWidth();
        mLayoutHeight =  getMeasuredHeight();
        // Vertical layout is recomputed on every draw. For a height of 80: lineBottom = 54,
        // lineTop = 51, and labels sit on baseline 48. Segment bars are drawn below lineBottom.
        lineBottom = (mLayoutHeight * 3 / 4) - 6;
        lineTop = lineBottom - 3;
        hourTop = lineTop - 3;
        if (mTimeBarUtil != null) {

            startTime.setTimeInMillis(mTimeBarUtil.getSelectTime().getTimeInMillis());
            secondWidth = mTimeBarUtil.getOneSecWidth();
            oneTimeWidth = mTimeBarUtil.getOneTimeWidth();
            drawTime = mTimeBarUtil.getDrawFirstTime();
            startDay = TimeBarUtil.getTimeOfDayCalendar2Int(mTimeBarUtil.getStartTime());
            stopDay = TimeBarUtil.getTimeOfDayCalendar2Int(mTimeBarUtil.getStopCalendar());
            hour = TimeBarUtil.getTimeOfHourCalendar2Int(drawTime);
            min = TimeBarUtil.getMinuteCalendar2Int(drawTime);

            remainMinuteWidth = mTimeBarUtil.getRemainOneTimeWidth();
            // One tick and label are drawn per count step.
            int count = mTimeBarUtil.getAllCount();
            // The scale always covers at least one day; each midnight crossing adds one while
            // startDay is below stopDay.
            int useDay = 1;
            int minute = 0;
            //按显示类型绘制刻度时间:类型0依次为00,15,30,45分钟;类型1为00,30分钟;其余类型只显示整点
            //跨过24点且未到结束日期时,需绘制的天数加1

            int currentHour = hour;
            for (int i = 0; i < count; i++ ) {
                localPaint.setColor(Color.GRAY);
                // Label text is a quarter of the view height; this is reset each pass because the
                // tick colour change below reuses the same paint.
                localPaint.setTextSize(mLayoutHeight / 4);
                // One buffer is reused for every label, so it is cleared first.
                strBuffer.delete(0, strBuffer.length());
                switch (mTimeBarUtil.getUseType() ) {
                    case TimeBarUtil.FIF_MIN_TYPE:
                        strBuffer.append(TimeBarUtil.pad(hour)).append(":").append(TimeBarUtil.pad(minute));
                        localPaint.getTextBounds(strBuffer.toString(), 0, strBuffer.length(), localRect);
                        // Half the text width, subtracted from the tick x so the label is centred
                        // on its tick. For oneTimeWidth 60, remainMinuteWidth 20 and i = 2, the
                        // tick is at x = 140.
                        float dx = (localRect.right - localRect.left) / 2.0f;
                        canvas.drawText(strBuffer.toString(), oneTimeWidth * i + remainMinuteWidth - dx, hourTop, localPaint);
                        // Minutes cycle 0 → 15 → 30 → 45 → 0. Only the 45 → 0 step records the old
                        // hour in currentHour and advances hour, so 23:45 is followed by hour 24.
                        if (minute == 15) {
                            minute = 30;
                        } else if (minute == 30) {
                            minute = 45;
                        } else if (minute == 45) {
                            minute = 0;
                            currentHour = hour;
                            hour += 1;
                        } else if (minute == 0) {
                            minute = 15;
                        }

                        // Fires only right after an hour increment that reaches 24. The hour wraps
                        // to 0, and a new day is counted if the stop day has not been reached.
                        if (currentHour != hour && hour == 24) {
                            if (startDay < stopDay) {
                                useDay ++;
                                startDay ++;
                            }
                            hour = hour % 24;
                        }
                        break;
                    case TimeBarUtil.HALF_HOUR_TYPE:
                        strBuffer.append(TimeBarUtil.pad(hour)).append(":").append(TimeBarUtil.pad(minute));
                        localPaint.getTextBounds(strBuffer.toString(), 0, strBuffer.length(), localRect);
                        float dx1 = (localRect.right - localRect.left) / 2.0f;
                        canvas.drawText(strBuffer.toString(), oneTimeWidth * i + remainMinuteWidth - dx1, hourTop, localPaint);
                        // Half-hour steps alternate between 00 and 30, advancing the hour after
                        // each :30 label.
                        if (minute == 30) {
                            minute = 0;
                            currentHour = hour;
                            hour += 1;
                        } else {
                            minute = 30;
                        }

                        if (currentHour != hour && hour == 24) {
                            if (startDay < stopDay) {
                                useDay ++;
                                startDay ++;
                            }
                            hour = hour % 24;
                        }
                        break;
                    case TimeBarUtil.TWO_HOUR_TYPE:
                        strBuffer.append(TimeBarUtil.pad(hour)).append(":").append(TimeBarUtil.pad(0));
                        localPaint.getTextBounds(strBuffer.toString(), 0, strBuffer.length(), localRect);
                        float dx3 = (localRect.right - localRect.left) / 2.0f;
                        canvas.drawText(strBuffer.toString(), oneTimeWidth * i + remainMinuteWidth - dx3, hourTop, localPaint);
                        // Two-hour labels always show :00. From 22, hour + 2 = 24 counts a new day
                        // and wraps to 0.
                        if(hour + 2 >= 24 && startDay < stopDay) {
                            useDay ++;
                            startDay ++;
                        }
                        hour = (hour + 2) % 24;
                        break;

                    case TimeBarUtil.FOUR_HOUR_TYPE:
                        strBuffer.append(TimeBarUtil.pad(hour)).append(":").append(TimeBarUtil.pad(0));
                        localPaint.getTextBounds(strBuffer.toString(), 0, strBuffer.length(), localRect);
                        float dx4 = (localRect.right - localRect.left) / 2.0f;
                        canvas.drawText(strBuffer.toString(), oneTimeWidth * i + remainMinuteWidth - dx4, hourTop, localPaint);
                        if ((hour + 4) >= 24 && startDay < stopDay) {
                            useDay ++;
                            startDay ++;
                        }
                        hour = (hour + 4) % 24;
                        break;
                    default:
                        strBuffer.append(TimeBarUtil.pad(hour)).append(":").append(TimeBarUtil.pad(0));
                        localPaint.getTextBounds(strBuffer.toString(), 0, strBuffer.length(), localRect);
                        float dx5 = (localRect.right - localRect.left) / 2.0f;
                        canvas.drawText(strBuffer.toString(), oneTimeWidth * i + remainMinuteWidth - dx5, hourTop, localPaint);
                        // Default one-hour steps count a day only when moving from 23 to 0.
                        if(hour + 1 == 24 && startDay < stopDay) {
                            useDay ++;
                            startDay ++;
                        }
                        hour = (hour + 1) % 24;
                        break;
                }
                localPaint.setColor(Color.YELLOW);
                // A 1-pixel-wide yellow tick from lineTop to lineBottom, at the same x that the
                // label was centred on.
                canvas.drawRect(oneTimeWidth * i + remainMinuteWidth, lineTop, oneTimeWidth * i + remainMinuteWidth + 1,
                        lineBottom, localPaint);


            }


            if (hasVideoTime) {
                VideoOneDayInfo info = null;
                Calendar startCalendar = Calendar.getInstance();
                // Segments are laid out from the util's first time, not from the selected time.
                long mStartTimeInMillis = mTimeBarUtil.getFirstTime().getTimeInMillis();
                startCalendar.setTimeInMillis(mStartTimeInMillis);

                int videoScalesYear = startCalendar.get(Calendar.YEAR);
                // Calendar months are 0-based, so +1 gives the month value compared with
                // getMonth().
                int videoScalesMonth = startCalendar.get(Calendar.MONTH) + 1;
                int videoScalesDay = startCalendar.get(Calendar.DAY_OF_MONTH);
                int startSeconds = TimeBarUtil.getSecondes(startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), startCalendar.get(Calendar.SECOND));
                // In single-day mode the last day runs to 23:59:59. Otherwise it stops at the same
                // clock time the first day started from.
                int endSeconds = TimeBarUtil.getSecondes(23, 59, 59);
                if (mTimeBarUtil.getUseDay() != 1) {
                    endSeconds = TimeBarUtil.getSecondes(startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), startCalendar.get(Calendar.SECOND));
                }

                int everyStartSeconds = 0;
                //上一段录像的结束秒数
                int everyEndSeconds = -1;
                //当前录像段的起点
                float x = 0;
                //上一段录像的终点
                float endPosition = 0;

                // While true, the next matching segment is the first placed on the current day,
                // and its x is measured from getStarTimePosition().
                boolean isStart = true;

                int videoDayCount = 0;
                if (mVideoOneDayInfoList != null) {
                    videoDayCount = mVideoOneDayInfoList.size();
                } else {
                    videoDayCount = 0;
                }
                // Single-day mode draws segments for one day, however many midnights the tick loop
                // counted.
                if (mTimeBarUtil.getUseDay() == 1) {
                    useDay = 1;
                }


                for (int j = 0; j < useDay; j++) {
                    if (j != 0) {
                        // Calendar.add rolls the month and year, so the date compared below stays
                        // valid across month ends.
                        startCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        videoScalesYear = startCalendar.get(Calendar.YEAR);
                        videoScalesMonth = startCalendar.get(Calendar.MONTH) + 1;
                        videoScalesDay = startCalendar.get(Calendar.DAY_OF_MONTH);
                        // After a day with records, the rest of that day is skipped and the new
                        // day is placed from its midnight, as after a day without records.
                        if (!isStart) {
                            endPosition += (TimeBarUtil.getSecondes(23, 59, 59) - everyEndSeconds) * secondWidth
                                    - mTimeBarUtil.getStarTimePosition();
                            isStart = true;
                            startSeconds = 0;
                        }
                    }

                    boolean hasData = false;
                    // Linear search for the first non-empty entry matching this view's dvrId,
                    // channel and date. When nothing matches, info is left at the last entry
                    // examined, which is why hasData is checked before info is used.
                    for (int i = 0; i < videoDayCount; i++) {
                        info = mVideoOneDayInfoList.get(i);
                        if (info != null && info.getVideoHourOfDayInfoList().size() > 0) {
                            if (info.getDvrId() == dvrId && info.getChannel() == channel &&
                                    info.getYear() == videoScalesYear && info.getMonth() == videoScalesMonth
                                    && info.getDay() == videoScalesDay) {
                                hasData = true;
                                break;
                            }
                        }
                    }

                    if (hasData && info.getVideoHourOfDayInfoList().size() > 0) {
                        List<VideoHourOfDayInfo> mVideoHourOfDayInfoList = info.getVideoHourOfDayInfoList();
                        int size = mVideoHourOfDayInfoList.size();
                        for (int i = 0; i < size; i++) {
                            VideoHourOfDayInfo mVideoHourOfDayInfo = mVideoHourOfDayInfoList.get(i);

                            // The first segment of each day is placed relative to
                            // getStarTimePosition(). endPosition is non-zero here only when earlier
                            // days were skipped first. A segment that ends before startSeconds
                            // matches neither branch and leaves isStart set.
                            // The last day's first segment is cut at endSeconds too.
                            int firstEndSeconds = j == useDay - 1 ? Math.min(mVideoHourOfDayInfo.getEndSeconds(), endSeconds)
                                    : mVideoHourOfDayInfo.getEndSeconds();
                            if (isStart) {
                                if (startSeconds >= mVideoHourOfDayInfo.getStartSeconds() &&
                                        startSeconds <= mVideoHourOfDayInfo.getEndSeconds()) {
                                    // The segment covers startSeconds, so its bar begins at the
                                    // start marker. With secondWidth 0.5, startSeconds 3600,
                                    // segment 3000–4000 and a start position of 100: x = 100 and
                                    // endPosition = 100 + 400 × 0.5 = 300.
                                    x = endPosition + mTimeBarUtil.getStarTimePosition();
                                    endPosition = x + (firstEndSeconds - startSeconds) * secondWidth;
                                    everyEndSeconds = mVideoHourOfDayInfo.getEndSeconds();
                                    isStart = false;
                                } else if (startSeconds < mVideoHourOfDayInfo.getStartSeconds()) {
                                    // On the last day, a segment cut off by endSeconds before it
                                    // begins ends the scan for that day.
                                    if (firstEndSeconds < mVideoHourOfDayInfo.getStartSeconds()) {
                                        break;
                                    }
                                    // The segment starts after startSeconds, so it is shifted
                                    // right by the gap. With startSeconds 3600, segment 4000–5000,
                                    // secondWidth 0.5 and a start position of 100: x = 300 and
                                    // endPosition = 800.
                                    x = endPosition + mTimeBarUtil.getStarTimePosition()
                                            + (mVideoHourOfDayInfo.getStartSeconds() - startSeconds) * secondWidth;
                                    endPosition = x + (firstEndSeconds -
                                            mVideoHourOfDayInfo.getStartSeconds()) * secondWidth;
                                    everyEndSeconds = mVideoHourOfDayInfo.getEndSeconds();
                                    isStart = false;
                                }
                            } else {
                                // Later segments are placed relative to where the previous bar
                                // ended, not to the start marker.
                                everyStartSeconds = mVideoHourOfDayInfo.getStartSeconds();
                                int segmentEndSeconds = mVideoHourOfDayInfo.getEndSeconds();
                                //最后一天只绘制到结束时刻
                                if (j == useDay - 1) {
                                    // On the last day, segments starting after endSeconds stop the
                                    // loop, and a segment straddling endSeconds is cut there.
                                    if (endSeconds < everyStartSeconds) {
                                        break;
                                    } else if (endSeconds > everyStartSeconds && endSeconds < segmentEndSeconds) {
                                        segmentEndSeconds = endSeconds;
                                    }
                                }
                                if (everyEndSeconds != -1) {
                                    // A gap of more than one second moves the bar right by gap ×
                                    // secondWidth. For example, a previous end of 5000 and a next
                                    // start of 5600 leave 300 px at 0.5 px/s. Adjacent or
                                    // overlapping segments continue straight from endPosition.
                                    if (everyEndSeconds < everyStartSeconds && everyEndSeconds + 1 != everyStartSeconds) {
                                        x = endPosition + (everyStartSeconds - everyEndSeconds) * secondWidth;
                                        endPosition = x + (segmentEndSeconds - everyStartSeconds) * secondWidth;
                                        everyEndSeconds = segmentEndSeconds;

                                    } else {
                                        x = endPosition;
                                        endPosition = x + (segmentEndSeconds - everyStartSeconds) * secondWidth;
                                        everyEndSeconds = mVideoHourOfDayInfo.getEndSeconds();
                                    }

                                }
                            }

                            // Bar colour comes from colour resources keyed by record type.
                            if (mVideoHourOfDayInfo.getType() == NORMAL_RECORD_TYPE) {
                                localPaint.setColor(getResources().getColor(R.color.timebar_time_color_normal));
                            } else if (mVideoHourOfDayInfo.getType() == ALARM_RECORD_TYPE) {
                                localPaint.setColor(getResources().getColor(R.color.timebar_time_color_alarm));
                            } else if (mVideoHourOfDayInfo.getType() == MOTION_RECORD_TYPE) {
                                localPaint.setColor(getResources().getColor(R.color.timebar_time_color_motion));
                            } else if (mVideoHourOfDayInfo.getType() == IO_RECORD_TYPE) {
                                localPaint.setColor(getResources().getColor(R.color.timebar_time_color_io));
                            }
                            // Bars fill a band from 3 to 25 px below lineBottom, under the ticks.
                            canvas.drawRect(x,
                                    lineBottom + 3, endPosition, lineBottom + 25, localPaint);

                        }
                    } else  {
                        //当天无录像,跳过当天剩余的时间
                        endPosition = endPosition + (TimeBarUtil.getSecondes(23, 59, 59) - startSeconds) * secondWidth;
                        // The next day is then measured from midnight.
                        startSeconds = 0;
                    }
                }
            }

        }
    }


    /**
     * Does not invalidate the view; the flag is read on the next draw.
     */
    public void setHasVideoTime(boolean hasVideoTime) {
        this.hasVideoTime = hasVideoTime;
    }

    /**
     * Assigns the shared static field, so all instances change; no redraw is requested.
     */
    public void setmTimeBarUtil(TimeBarUtil mTimeBarUtil) {
        CalendarProgressBar.mTimeBarUtil = mTimeBarUtil;
    }
}
