/*
 * Keeps a date and time for a timer element in a UTC calendar. The calendar is shifted by the
 * local UTC offset and defaults to three days ahead. Controller messages that are flagged set it
 * from a seconds count that uses the offset named in the code. A save command sends the calendar
 * back in that same seconds format. The date and time pickers change the calendar through
 * setCurrentDate and setCurrentTime.
 */
package no.torsadex.gui;

import java.util.Calendar;
import java.util.TimeZone;

import no.torsadex.Utils;
import no.torsadex.com.ControllerCommand;
import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.gui.drawing.GuiDateTimeView;

public class Timer extends GuiElement {

    private Calendar calendar;

    public Timer() {
        calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Adding the UTC offset makes the UTC fields read as local wall-clock time.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + Utils.getUtcOffset());
        calendar.add(Calendar.DAY_OF_MONTH, 3); // Default date three days in the future
    }

    @Override
    protected GuiBaseView createView() {
        return new GuiDateTimeView(this);
    }

    @Override
    public void processTCPcommand(String[] elements) {
        super.processTCPcommand(elements);
        // Only messages with the flag in element 4 equal to "1" and a seconds value in element 8
        // change the time; other messages just redraw.
        if (elements.length > 8 && "1".equals(elements[4])) {
            long seconds = Long.parseLong(elements[8]);
            seconds += 315532800; // number of seconds from 1.1.1970 to 1.1.1980
            // For example, a seconds value of 0 becomes 315532800 seconds, or 315532800000 ms.
            long timeMillis = seconds * 1000;
            calendar.setTimeInMillis(timeMillis);
        }
        if (guiBaseView != null) {
            guiBaseView.getContentView().postInvalidate();
        }
    }

    public Calendar getCurrentTime() {
        // The live calendar is returned, so changes made by the caller change this timer's value.
        return calendar;
    }

    public void setCurrentDate(int year, int month, int date) {
        // The month follows Calendar numbering, where 0 is January.
        calendar.set(year, month, date);
    }

    public void setCurrentTime(int hour, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
    }

    @Override
    public void doGuiCommand(GuiElement.GuiCommand command, String value) {
        if (command == GuiElement.GuiCommand.save) {
            // This subtracts the same offset that processTCPcommand adds, so a value received and
            // then saved comes back unchanged.
            sendCommand(new ControllerCommand("set_timer", matchId, 0, 0, calendar.getTimeInMillis()/1000-315532800)); // Startdato til dette er 1.1.1980, så de 10 første årene av linuxtiden må trekkes fra
        }
    }
}
