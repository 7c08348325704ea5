/*
 * Holds one calendar entry and turns it into timed reminders. getEventTime finds the occurrence
 * that is current or next, either from the single begin/end window or from recurrence. recurrence
 * is filled from recurrenceSpec only by parseRecurrence, so an event whose recurrence is not yet
 * parsed is treated as a one-off. scheduleAlarm queues a task on a shared scheduler that shows the
 * reminder through ComService and then queues the following occurrence. lastAlarmFiredUtc keeps a
 * reminder from being shown twice for the same occurrence.
 */
package no.torsadex.data;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.services.ComService;
import no.torsadex.smartly.R;

public class ScheduledEvent {
	/**
	 * Both formats are static and shared by every instance, and the time zone is set to the device
	 * default just before each use.
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * A single thread serves the alarms of every event, so reminders run one after another and
	 * never in parallel.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	public String scheduleItemId;
	public Date beginTimeUtc;
	public Date endTimeUtc;
	public Date expiryTimeUtc;
	public int importance;
	public String title;
	public String description;
	/**
	 * Minutes before the event start at which the alarm fires, and also the upper bound on the "in
	 * N minutes" figure in getMessage.
	 */
	public int reminderOffsetMins;
	public int type;
	public String locationResourceId;
	public Date lastAlarmFiredUtc;
	/**
	 * Pending reminder task; setAlarm keeps at most one per event.
	 */
	private ScheduledFuture alarmFuture;
	public EventRecurrence recurrence;
	public String recurrenceSpec;

	/**
	 * Cancels any pending alarm before storing the new one, so rescheduling replaces the alarm
	 * instead of adding a second one; passing null only cancels it.
	 */
	public void setAlarm(ScheduledFuture f) {
		if (alarmFuture != null) {
			Debugger.i("calendar", "Cancel alarm for " + this);
			alarmFuture.cancel(true);
		}
		if (f != null) {
			Debugger.i("calendar", "Trigger new alarm in " + f.getDelay(TimeUnit.SECONDS) + " seconds for " + this);
		}
		alarmFuture = f;
	}

	/**
	 * Find the first time after the given time t (now if null) at which this
	 * event has not yet ended.
	 */
	public Date getEventTime(Date t) {
		if (t == null) {
			t = new Date();
		}
		Date res = null;
		// Moving the search start back by the duration keeps an occurrence that has begun but not
		// ended. For a 10:00 to 11:00 event and t = 10:30, the search starts at 9:30 and the
		// result is 10:00.
		Date earliestResult = new Date(t.getTime() - getDuration());
		Debugger.i("calendar", "Find first event after " + earliestResult);
		if (recurrence != null) {
			res = recurrence.getNextRecurrence(beginTimeUtc, earliestResult);
		} else {
			// A one-off event yields null once the search start is not before its begin time.
			if (earliestResult.before(beginTimeUtc)) {
				res = beginTimeUtc;
			}
		}
		Debugger.i("calendar", "Event starts at " + res);
		return res;
	}

	/**
	 * Zero when there is no end time, so such events count only until they begin. Needs
	 * beginTimeUtc to be set whenever endTimeUtc is.
	 */
	private long getDuration() {
		if (endTimeUtc == null) {
			return 0;
		}
		return endTimeUtc.getTime() - beginTimeUtc.getTime();
	}

	public Message getMessage(Date appointment) {
		Message m = new Message(scheduleItemId + "-M");
		m.setMessageType(Message.MessageType.Reminder);
		m.setPlaySpeech(Global.getPreferences().getBoolean("tts", true));
		m.setSubject(title);
		Resources res = Global.getContext().getResources();

		// An appointment more than 30 seconds in the past is reported by clock time. Anything
		// later is reported as minutes left.
		Date threshold = new Date(System.currentTimeMillis() - 30000);
		String body = res.getString(R.string.message_reminder_body, description != null ? description : res.getString(R.string.message_reminder_description_placeholder));
		if (threshold.after(appointment)) {
			timeFormat.setTimeZone(TimeZone.getDefault());
			body += " " + res.getString(R.string.message_reminder_at_x, timeFormat.format(appointment));
		} else {
			// The minutes are truncated and capped by the reminder offset. With 150 s left the
			// result is 2 minutes; with 10 minutes left and an offset of 5 the result is 5. A
			// result of zero or less gives the "now" text.
			int minutesLeft = Math.min((int) (appointment.getTime() - System.currentTimeMillis()) / (1000 * 60), reminderOffsetMins);
			if (minutesLeft == 1) {
				body += " " + res.getString(R.string.message_reminder_in_one);
			} else if (minutesLeft > 0) {
				body += " " + res.getString(R.string.message_reminder_in_x, Integer.toString(minutesLeft));
			} else {
				body += " " + res.getString(R.string.message_reminder_now);
			}
		}
		m.setBody(body);
		return m;
	}

	/**
	 * The expiry time wins when it is set. A recurring event without an expiry never expires, and
	 * neither does a one-off event without an end time.
	 */
	public boolean isExpired() {
		Date now = new Date(System.currentTimeMillis());
		if (expiryTimeUtc != null) {
			return expiryTimeUtc.before(now);
		} else if (recurrence == null && endTimeUtc != null) {
			return endTimeUtc.before(now);
		}
		return false;
	}

	public void scheduleAlarm(final Date time) {
		if (time == null) {
			Debugger.e("message", "Asked to schedule a null alarm!");
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Debugger.i("calendar", "ALARM: " + ScheduledEvent.this);
				if (!isAlarmFired()) {
					setAlarmFired();
					ComService.getInstance().displayMessage(getMessage(time));
				}
				// Look for the next recurrence one minute after the current
				// event
				Date nextSearchTime = new Date(time.getTime() + getDuration() + 60 * 1000);
				Debugger.i("calendar", "Alarm fired, search for a new event after " + nextSearchTime);
				Date newTime = getEventTime(nextSearchTime);
				if (newTime != null) {
					Debugger.i("calendar", "Alarm fired, next event: " + newTime);
					scheduleAlarm(newTime);
				}
			}
		};
		// The alarm is due reminderOffsetMins before the event, and a due time already past is
		// clamped to 0 so the alarm runs at once. For an event at 12:00 with a 15 min offset and
		// the clock at 11:50, the delay is 0.
		long delay = Math.max(0, time.getTime() - reminderOffsetMins * 60 * 1000 - System.currentTimeMillis());
		Debugger.i("calendar", "New event, register alarm in " + delay + " milliseconds");
		setAlarm(scheduler.schedule(r, delay, TimeUnit.MILLISECONDS));
	}

	@Override
	public String toString() {
		dateTimeFormat.setTimeZone(TimeZone.getDefault());
		return title + ": " + description + " from " + dateTimeFormat.format(beginTimeUtc) + " to " + (endTimeUtc != null ? dateTimeFormat.format(endTimeUtc) : null) + ". Reminder: " + reminderOffsetMins;
	}

	public boolean isAlarmFired() {
		if (lastAlarmFiredUtc == null) {
			Debugger.i("calendar", "No previous alarm fired for " + this);
			return false;
		}
		// Checks against the reminder time of the current or next occurrence. When there is none,
		// it falls back to the original begin time.
		Date eventTime = getEventTime(null);
		if (eventTime == null) {
			eventTime = beginTimeUtc;
		}
		Date nextReminder = new Date(eventTime.getTime() - (reminderOffsetMins * 60 * 1000));
		Debugger.i("calendar", "An alarm was fired for " + this + " at " + lastAlarmFiredUtc + ", next reminder at " + nextReminder);
		// A firing at or after that reminder time counts as already done. For a next event at
		// 12:00 with a 15 min offset, a firing at 11:46 returns true and one from the day before
		// returns false.
		return !lastAlarmFiredUtc.before(nextReminder);
	}

	public void setAlarmFired() {
		lastAlarmFiredUtc = new Date();
		Debugger.i("calendar", "Set alarm fired for " + this + " at " + lastAlarmFiredUtc);
	}

	public EventRecurrence parseRecurrence() {
		// A spec is parsed only while recurrence is null, so a recurrence that is already set is
		// kept. Gson maps upper-camel-case JSON keys onto the field names of EventRecurrence.
		if (!TextUtils.isEmpty(recurrenceSpec) && recurrence == null) {
			Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
			Debugger.i("calendar", "Parse recurrence spec " + recurrenceSpec);
			recurrence = gson.fromJson(recurrenceSpec, EventRecurrence.class);
		}
		if (recurrence != null) {
			// Only logs the next recurrence; the returned value is the recurrence itself, or null
			// when there is no spec.
			Date next = recurrence.getNextRecurrence(beginTimeUtc, null);
			if (next != null) {
				Debugger.i("calendar", "Next recurrence: " + dateTimeFormat.format(next));
			} else {
				Debugger.e("message", "Next recurrence null");
			}
		}
		return recurrence;
	}
}
