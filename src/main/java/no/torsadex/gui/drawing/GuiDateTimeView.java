package no.torsadex.gui.drawing;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import no.torsadex.Global;
import no.torsadex.gui.Timer;
import no.torsadex.smartly.R;
import no.torsadex.widget.RefreshingScrollView;

/**
 * View for a Timer element: a date picker and a time picker that keep the timer's current time in sync.
 */
public class GuiDateTimeView extends GuiBaseView implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

	private DatePicker datePicker;
	private TimePicker timePicker;
	private Timer timer;

	public GuiDateTimeView(Timer timer) {
		this.timer = timer;
		guiBase = timer;

		LayoutInflater li = Global.getCurrentActivity().getLayoutInflater();
		contentView = li.inflate(R.layout.layout_datetimepicker, null);
		((RefreshingScrollView) contentView).setDateTimeView(this);

		datePicker = (DatePicker) contentView.findViewById(R.id.datePicker);
		Calendar currentTime = timer.getCurrentTime();
		// Calendar.MONTH is zero-based like DatePicker's month, so no offset is needed.
		// Calendar.DATE is the day of the month.
		datePicker.init(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DATE), this);

		timePicker = (TimePicker) contentView.findViewById(R.id.timePicker);
        // Follows the device's 12/24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(Global.getContext()));
		timePicker.setCurrentHour(currentTime.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(currentTime.get(Calendar.MINUTE));
		// Attached after the initial hour and minute are set, so initialising doesn't write back
		// to the timer.
		timePicker.setOnTimeChangedListener(this);
	}

	@Override public void onTimeChanged(TimePicker view, int hour, int minute) {
		timer.setCurrentTime(hour, minute);
	}

	@Override public void onDateChanged(DatePicker view, int year, int month, int day) {
		timer.setCurrentDate(year, month, day);
	}

	/**
	 * Pushes the timer's current time into the pickers. The date listener stays attached, so the
	 * date can be reported back to the timer; the time listener is detached meanwhile, as setting
	 * the hour would report it with the old minute.
	 */
	@Override public void updateGuiControl() {
		super.updateGuiControl();
		Calendar currentTime = timer.getCurrentTime();
		datePicker.updateDate(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DATE));
		timePicker.setOnTimeChangedListener(null);
		timePicker.setCurrentHour(currentTime.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(currentTime.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(this);
	}
}
