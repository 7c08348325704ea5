package no.torsadex.data;

import java.util.Calendar;
import java.util.Date;

import no.torsadex.Debugger;

public class EventRecurrence {


    public Weekly weekly;

    public static class Weekly {
        public int recurrenceEvery;
        public int[] daysOfWeek; // 0=Monday => 6=Sunday

        /**
         * Number of whole weeks between the start of dateA's week and the start of dateB's week
         */
        static int countWeeksBetween(Date dateA, Date dateB) {
            Date weekStartA = startOfWeek(dateA);
            Date weekStartB = startOfWeek(dateB);
            // getTimezoneOffset is UTC minus local, so subtracting it gives local wall-clock
            // minutes. Week starts on either side of a DST change then stay whole weeks apart.
            // Going from UTC+1 to UTC+2, the raw gap is 10020 minutes, which truncates to 0 weeks;
            // corrected, it is 10080, which is 1 week.
            long startOfWeekA = weekStartA.getTime() / 1000 / 60 - weekStartA.getTimezoneOffset(); // unix minutes
            long startOfWeekB = weekStartB.getTime() / 1000 / 60 - weekStartB.getTimezoneOffset();

            long diffInMinutes = startOfWeekB - startOfWeekA;
            int weeks = (int) diffInMinutes / (60 * 24 * 7);
            // The absolute value makes the order of the two dates irrelevant.
            return Math.abs(weeks);
        }

        /**
         * Uses eventStart's time of day on startFrom's date. Returns the first listed day, from
         * today on, whose occurrence is still ahead. daysOfWeek must be ascending for that to be
         * the earliest. Returns null if none is left this week.
         */
        final Date nextOccurrence(Date eventStart, Date startFrom) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(eventStart);
            Calendar todayCal = Calendar.getInstance();
            todayCal.setTime(startFrom);
            cal.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DAY_OF_MONTH));

            int currentDay = dayIndexFromCalendar(todayCal.get(Calendar.DAY_OF_WEEK));

            int dayToBeginSearchFrom = currentDay;

            // A later day this week qualifies; today only qualifies if the event's time of day
            // has not yet passed.
            for (int day : daysOfWeek) {
                // Today counts only if the event time is strictly after startFrom.
                if (day > dayToBeginSearchFrom || day == dayToBeginSearchFrom && cal.after(todayCal)) {
                    cal.add(Calendar.DATE, day - dayToBeginSearchFrom);
                    return cal.getTime();
                }
            }


            // no days left on this week
            return null;
        }

        /**
         * use Monday=0 .. Sunday=6
         */
        static int dayIndexFromCalendar(int calendarDay) {
            // Calendar numbers SUNDAY=1..SATURDAY=7. MONDAY (2) gives 0 and SUNDAY (1) gives
            // (1-2+7)%7=6. The +7 keeps the operand non-negative.
            return (calendarDay - 2 + 7) % 7;
        }

        /**
         * Midnight, local time, on the Monday of the date's week.
         */
        private static Date startOfWeek(Date date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            cal.add(Calendar.DATE, -dayIndexFromCalendar(cal.get(Calendar.DAY_OF_WEEK))); // set date to "0"
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }
    }

    /**
     * @param eventStart event's initial start date
     * @param startFrom  date to find next occurrence from
     * @return next occurrence, or null if none
     */
    public Date getNextRecurrence(Date eventStart, Date startFrom) {
        // A null startFrom means now.
        if (startFrom == null)
            startFrom = new Date();
        // An event that has not begun yet recurs from its start on, the start itself included.
        if (startFrom.before(eventStart))
            startFrom = new Date(eventStart.getTime() - 1);
        if (weekly != null) {
            if (weekly.daysOfWeek == null || weekly.daysOfWeek.length == 0 || weekly.recurrenceEvery <= 0) {
                Debugger.e("recurrence", "Invalid input");
                return null;
            }

            Date nextOccurrence = null;
            int weeksSinceStart = Weekly.countWeeksBetween(eventStart, startFrom);
            // A week is a recurrence week when its distance from the event's start week is a
            // multiple of recurrenceEvery.
            if (weeksSinceStart % weekly.recurrenceEvery == 0) {
                // The current week is a recurrence week, so look for an occurrence in it first
                nextOccurrence = weekly.nextOccurrence(eventStart, startFrom);
            }
            if (nextOccurrence == null) {
                // No more occurrences this week: Fast forward to next occurrence date
                int weeksUntilNextRecurrence = weekly.recurrenceEvery -
                        Weekly.countWeeksBetween(eventStart, startFrom) % weekly.recurrenceEvery;
                int daysUntilNextRecurrenceWeek = weeksUntilNextRecurrence * 7;
                // Project new recurrence date to the first day of occurence (determined by config)
                Calendar calTodayInNewWeek = Calendar.getInstance();
                calTodayInNewWeek.setTime(startFrom);
                // Move to the start of the next recurrence week, then to its first configured day
                int dateOffsetInDays = daysUntilNextRecurrenceWeek - Weekly.dayIndexFromCalendar(calTodayInNewWeek.get(Calendar.DAY_OF_WEEK)) + weekly.daysOfWeek[0];

                Calendar calEventStartInNewWeek = Calendar.getInstance();
                calEventStartInNewWeek.setTime(eventStart);
                // Keeps eventStart's time of day and takes startFrom's date before shifting.
                calEventStartInNewWeek.set(calTodayInNewWeek.get(Calendar.YEAR), calTodayInNewWeek.get(Calendar.MONTH), calTodayInNewWeek.get(Calendar.DAY_OF_MONTH));
                calEventStartInNewWeek.add(Calendar.DATE, dateOffsetInDays);
                nextOccurrence = calEventStartInNewWeek.getTime();
            }
            return nextOccurrence;
        }
        return null;
    }

}
