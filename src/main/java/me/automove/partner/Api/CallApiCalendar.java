/*
 * Turns a scheduled ticket into a calendar entry: addEvent parses the schedule time to epoch
 * milliseconds and passes it, with service, address and ticket id, to the calendar app's insert
 * screen, where the user confirms the event.
 */
package me.automove.partner.Api;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Puts a scheduled service in the device calendar through the calendar app's insert screen.
 */
public class CallApiCalendar {

    /**
     * scheduleDate starts with "yyyy-MM-ddTHH:mm", in the device's time zone; a date of another
     * shape throws ParseException and nothing is added.
     */
    public void addEvent(Context context, String service, String address, String scheduleDate, String ticketId) throws ParseException {
        // Only the date and minutes are read, so seconds or a zone suffix after them are ignored;
        // the formatter is lenient, so a month of 13 rolls into the next year.
        long begin = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(scheduleDate).getTime();

        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
        intent.putExtra(CalendarContract.Events.TITLE, service);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, address);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, "Ticket " + ticketId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
