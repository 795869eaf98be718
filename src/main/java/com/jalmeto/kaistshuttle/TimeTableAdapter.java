/*
 * Row source for one stop's departure list, switchable between weekday and weekend times. It
 * ignores ArrayAdapter's own storage: the count and rows come from whichever list is active. Each
 * row shows the time and a countdown to it. The next departure is found again whenever the list is
 * re-centred, and that row is briefly highlighted.
 */
package com.jalmeto.kaistshuttle;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmeto.kaistshuttle.times.Times;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TimeTableAdapter extends ArrayAdapter<Date> {
    private int layoutResourceId;
    private ArrayList<Date> timesWeekday, timesWeekend, times;
    private ListView owner;
    private LayoutInflater inflater;
    /**
     * Index of the next departure, found by calcNext at the last scroll.
     */
    private int next;
    /**
     * Set on each scroll and cleared about UPDATE_DELAY ms after the next row is drawn, so the
     * highlight shows only on the first redraw.
     */
    private boolean blink;

    public TimeTableAdapter(Context context, int layoutResourceId, ArrayList<Date> timesWeekday
            , ArrayList<Date> timesWeekend) {
        super(context, layoutResourceId);
        this.layoutResourceId = layoutResourceId;
        // Until setDateType is called, the weekend list is shown.
        this.times = timesWeekend;

        this.timesWeekday = timesWeekday;
        this.timesWeekend = timesWeekend;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * weekend, weekday
     */
    public void setDateType(boolean weekend) {
        times = weekend ? timesWeekend : timesWeekday;
        notifyDataSetChanged();
        smoothScrollToPosition();
    }

    void setOwner(ListView lv) {
        this.owner = lv;
    }

    public void smoothScrollToPosition() {
        // Does nothing until setOwner has linked a ListView.
        if (owner != null) {
            next = calcNext();
            blink = true;
            // Puts the next departure's row 300 pixels below the top of the list.
            owner.setSelectionFromTop(next, 300);
        }
    }

    /**
     * Returns the first index whose time is after now. For 08:00, 09:00 and 10:00, a time of 08:30
     * gives 1 and 11:00 gives 2, the last index. An empty list gives -1.
     */
    private int calcNext() {
        Date date = Times.now();
        for (int i = 0; i < times.size(); i++) {
            if (times.get(i).after(date)) {
                return i;
            }
        }
        return times.size() - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Reuses a recycled row when there is one and inflates a new one only when there is none.
        if (row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);
        }

        // time table time
        TextView t = (TextView) row.findViewById(R.id.text);
        DateFormat df = new SimpleDateFormat("HH:mm");
        t.setText(df.format(times.get(position)));
        t.setTextColor(Color.BLACK);

        // timetable to go
        TextView tt = (TextView) row.findViewById(R.id.togo);
        // Milliseconds until departure; negative once the bus has left.
        long diff = times.get(position).getTime() - Times.now().getTime();
        tt.setText(Times.getTimeDiffStr(diff));
        if (diff > 0) {
            diff /= 1000;
            // Turns red within 300 seconds; 240000 ms becomes 240 s, so the countdown is red.
            tt.setTextColor(diff <= 300 ? Color.RED : Color.GRAY);
            if (blink && next == position) {
                int color = this.getContext().getResources()
                        .getColor(R.color.abs__holo_blue_light);
                t.setTextColor(color);
                // A countdown that is already red stays red; only the time text is always
                // highlighted.
                if (diff > 300)
                    tt.setTextColor(color);
                owner.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        blink = false;
                    }
                }, ShuttleMainActivity.UPDATE_DELAY);
            }
        } else {
            // Departures that have already left are shown in gray.
            tt.setTextColor(Color.GRAY);
        }
        return row;
    }

    @Override
    public int getCount() {
        return times.size();
    }

}
