/*
 * Keeps a local copy of twenty weekly timer slots, fills it from controller status messages and
 * edits slots through a dialog panel. processTCPcommand parses each slot field as hex digits into
 * a TimerInfo and records the first slot whose enable digit is 0. An add or edit goes through
 * openDialog, which stores the edit state and pushes it to the dialog. The dialog commands then
 * change that shared state until save or delete writes it back with sendSetMTimerCommand.
 * GuiWeekTimerView draws from the public timers array.
 */
package no.torsadex.gui;

import android.text.TextUtils;

import no.torsadex.Debugger;
import no.torsadex.Utils;
import no.torsadex.com.ControllerCommand;
import no.torsadex.gui.drawing.GuiBaseView;
import no.torsadex.gui.drawing.GuiWeekTimerView;

/**
 * The Week Timer
 */
public class WeekTimer extends GuiElement {
	
	public static final int MTIMER_FLAG_ENABLE = 3;
	/**
	 * The timer slots are MTIMER_LENGTH consecutive entries of a status message starting at index
	 * MTIMER_START, so a full message has 7 + 20 = 27 values.
	 */
	public static final int MTIMER_START = 7;
	public static final int MTIMER_LENGTH = 20;
	/**
	 * Latest selectable time: 23 * 60 + 50 = 1430 minutes, which getTimeAsText shows as 23:50.
	 * Parsed times are clamped to 0..1430, and the inc and dec commands wrap within that range.
	 */
	public static final float MAX_MINUTE_VALUE = 23 * 60f + 50; 
	
	/**
	 * One bit per weekday, starting at Sunday = 1. OR-ing all seven gives 127, the every-day mask
	 * used when adding a timer.
	 */
	public static final int FLAG_DAY_SUNDAY = 1;
	public static final int FLAG_DAY_MONDAY = 2;
	public static final int FLAG_DAY_TUESDAY = 4;
	public static final int FLAG_DAY_WEDNESDAY = 8;
	public static final int FLAG_DAY_THURSDAY = 16;
	public static final int FLAG_DAY_FRIDAY = 32;
	public static final int FLAG_DAY_SATURDAY = 64;

	/**
	 * Index of the first slot whose enable digit parsed as 0, or -1 when there is none. It is
	 * recomputed on each status message and read by the add command.
	 */
	public int nextAvailableGroupIndex = -1;
	private boolean enabled;
	
	@SuppressWarnings("CheckStyle")
	public TimerInfo[] timers = new TimerInfo[MTIMER_LENGTH];
	
	private GuiPanel dialog;

	/**
	 * Edit state of the open dialog: set by openDialog, changed by the scene, day and time
	 * commands, and written out by save.
	 */
	private int groupIndex;
	private int scene;
	private int days;
	private int minutes;

	/**
	 * Return the view
	 * 
	 * @return The view
	 */
	@Override
	protected GuiBaseView createView() {
		return new GuiWeekTimerView(this);
	}

	/**
	 * Looks up the dialog to use
	 * 
	 * @param root The data to use
	 */
	@Override
	protected void onParseComplete(GuiRoot root) {
		super.onParseComplete(root);

		// doGuiCommand and toggleDay send to this dialog, so they depend on this lookup having run
		// after parsing.
		dialog = root.baseFindPanelDialogWithControlId(id, GuiPanel.EnumGuiPanelType.DIALOG);
	}

	/**
	 * Set up the internal arrays
	 */
	WeekTimer() {
		// Every slot is filled up front so processTCPcommand and sendSetMTimerCommand can call
		// setAll on any index from 0 to 19.
		for (int i = 0; i < timers.length; i++) {
			timers[i] = new TimerInfo();
		}
	}

	@Override
	public void processTCPcommand(String[] values) {
		super.processTCPcommand(values);

		// The reset makes a message that is rejected below leave no free slot, and the add command
		// then only logs.
		nextAvailableGroupIndex = -1;
		
		int on = Integer.parseInt(values[4]);
		
		enabled =  on == 1;
		
		// Forward the enabled state to the GUI
		root.processGuiCommand(id, GuiCommand.enable, on, null);

		// Slots are parsed only for this one message kind and only when exactly 27 values arrived,
		// since indexes 7 to 26 are read.
		if (values[6].equals("7") && values[3].equals("4")) {
			if (values.length != 27) {
				Debugger.e("weektimer", "Value count should be 27, received [" + values.length + "]");
			} else {
				int index;
				
				for (int i = 0; i < MTIMER_LENGTH; i++) {
					index = i + MTIMER_START;
					// Each slot is read as seven hex characters: two for the days, three for the
					// time, one for the scene and one for enable. For example, "7F25823" gives
					// days 127, time 600, scene 2 and enable 3, which counts as enabled.
					String dayString = values[index].substring(0, 2);
					String timeString = values[index].substring(2, 5);
					String sceneString = values[index].substring(5, 6);
					String enabledString = values[index].substring(6, 7);
					
					int days = Integer.parseInt(dayString, 16);
					int time = Integer.parseInt(timeString, 16);
					int scene = Integer.parseInt(sceneString, 16);
					int enabled = Integer.parseInt(enabledString, 16); 
					
					// Three hex digits can reach 4095, so the time is clamped to 1430 to stay
					// within the dialog's range.
					time = Utils.clamp(time, 0, (int)MAX_MINUTE_VALUE);

					timers[i].setAll(days, time, scene, enabled == MTIMER_FLAG_ENABLE);
					// Only an enable value of 0 marks a free slot, so a slot with any other value
					// that is not 3 counts as neither enabled nor free.
					if (nextAvailableGroupIndex == -1) {
						if (enabled == 0) { 
							nextAvailableGroupIndex = i;
						}
					}
				}
				// postInvalidate is used so the redraw can be requested from whatever thread
				// delivered the message.
				if (guiBaseView != null) {
					guiBaseView.getContentView().postInvalidate();
				}
			}
		} else {
			Debugger.e("weektimer", "Unsupported timer type " + values[3] + ", value " + values[6]);
		}
	}
	
	/**
	 * Set and send timer information
	 * @param index Of the timer to use
	 * @param scene Value
	 * @param days Value
	 * @param time Value
	 */
	public void sendSetMTimerCommand(int index, int scene, int days, int time) {
		// The local slot is updated and marked enabled even when there is no matchId to send to.
		timers[index].setAll(days, time, scene, true);

		if (!TextUtils.isEmpty(matchId)) {
			sendCommand(new ControllerCommand("set_mtimer", matchId, index, MTIMER_FLAG_ENABLE, scene, days, time));
		}
	}

	@Override
	public void doGuiCommand(GuiCommand command, String value) {
		switch (command) {
			case enable:
				// The flag is flipped locally and sent as "1.0" or "0.0". The next status message
				// overwrites it with the controller's value.
				enabled = !enabled;
				sendCommand(new ControllerCommand("set_enable", matchId, enabled ? "1.0" : "0.0"));
				break;

			case add:
				if (nextAvailableGroupIndex >= 0) {
					// A new timer starts in the first free slot with scene 0, all days (127) and
					// 10:00 (600 minutes).
					openDialog(nextAvailableGroupIndex, 0, 127, 10 * 60);
				} else {
					Debugger.e("weektimer", "Tried to add new timer with group index " + nextAvailableGroupIndex);
				}
				break;
			
			case setScene:
				scene = Integer.parseInt(value);
				// Echoes the parsed scene back so the dialog shows the selection. A non-numeric
				// value throws NumberFormatException.
				dialog.processGuiCommand(id, command, scene, null);
				break;

			case keyMon:
				toggleDay(command, FLAG_DAY_MONDAY);
				break;
				
			case keyTues:
				toggleDay(command, FLAG_DAY_TUESDAY);
				break;
				
			case keyWed:
				toggleDay(command, FLAG_DAY_WEDNESDAY);
				break;
				
			case keyThur:
				toggleDay(command, FLAG_DAY_THURSDAY);
				break;
				
			case keyFri:
				toggleDay(command, FLAG_DAY_FRIDAY);
				break;
				
			case keySat:
				toggleDay(command, FLAG_DAY_SATURDAY);
				break;
				
			case keySun:
				toggleDay(command, FLAG_DAY_SUNDAY);
				break;

			case cancel:
				root.closePanel(dialog.id);
				break;

			case delete:
				// Delete sends scene, days and time as 0 for the slot being edited.
				sendSetMTimerCommand(groupIndex, 0, 0, 0);
				root.closePanel(dialog.id);
				break;

			case save:
				sendSetMTimerCommand(groupIndex, scene, days, minutes);
				root.closePanel(dialog.id);
				break;

			case inc:
				// Rounds down to a multiple of ten, then adds ten or wraps. For example, 605
				// becomes 600 and then 610, while 1430 would pass 1430 and becomes 0.
				minutes = (minutes / 10) * 10;
				if (minutes + 10 <= MAX_MINUTE_VALUE) {
					minutes += 10;
				} else {
					minutes = 0;
				}
				
				dialog.processGuiCommand(id, GuiElement.GuiCommand.textStatus, 0f, getTimeAsText(minutes));
				break;

			case dec:
				// An off-grid time only snaps down (605 to 600). A time already on the grid steps
				// back ten, and 0 wraps to 1430.
				int start = minutes;
				minutes = (minutes / 10) * 10;
				if (start == minutes) {
					if (minutes - 10 >= 0) {
						minutes -= 10;
					} else {
						minutes = (int)MAX_MINUTE_VALUE;
					}
				}
				
				dialog.processGuiCommand(id, GuiElement.GuiCommand.textStatus, 0f, getTimeAsText(minutes));
				break;

			default:
				// Other commands are not handled here
				break;
		}
	}

	/**
	 * Adds or removes tag for a day
	 * @param command The day key command
	 * @param day Day flag to toggle
	 */
	private void toggleDay(GuiCommand command, int day) {
		// XOR flips the one bit. For example, days 127 with Monday (2) gives 125, and 2 & 125 = 0
		// tells the dialog the key is now off, while a set bit sends the flag value itself.
		days = days ^ day;
		dialog.processGuiCommand(id, command, day & days, null);
	}

	/**
	 * Opens Timer Dialog for edit
	 * @param groupIndex Value to use
	 * @param scene To use
	 * @param days The day flags
	 * @param minutes Minutes since midnight
	 */
	public void openDialog(int groupIndex, int scene, int days, int minutes) {
		// The edit state is stored even when no dialog was found, in which case nothing is shown.
		this.groupIndex = groupIndex;
		this.scene = scene;
		this.days = days;
		this.minutes = minutes;
		
		if (dialog != null) {
			dialog.show();
			
			// Each day key receives its own flag value when set, or 0 when clear, the same
			// encoding toggleDay uses.
			dialog.processGuiCommand(id, GuiCommand.setScene, scene, null);
			dialog.processGuiCommand(id, GuiCommand.keyMon, days & FLAG_DAY_MONDAY, null);
			dialog.processGuiCommand(id, GuiCommand.keyTues, days & FLAG_DAY_TUESDAY, null);
			dialog.processGuiCommand(id, GuiCommand.keyWed, days & FLAG_DAY_WEDNESDAY, null);
			dialog.processGuiCommand(id, GuiCommand.keyThur, days & FLAG_DAY_THURSDAY, null);
			dialog.processGuiCommand(id, GuiCommand.keyFri, days & FLAG_DAY_FRIDAY, null);
			dialog.processGuiCommand(id, GuiCommand.keySat, days & FLAG_DAY_SATURDAY, null);
			dialog.processGuiCommand(id, GuiCommand.keySun, days & FLAG_DAY_SUNDAY, null);
			dialog.processGuiCommand(id, GuiElement.GuiCommand.textStatus, 0f, getTimeAsText(minutes));
		}
	}

	/**
	 * Formats the days to be readable text
	 * @param days To use
	 * @return The string to use
	 */
	private static String formatDays(int days) {
		// Names are added in Sunday-first bit order. For example, 3 gives "Sun,Mon".
		String result = "";
		
		if ((days & FLAG_DAY_SUNDAY) != 0) {
			result += "Sun,";
		}
		
		if ((days & FLAG_DAY_MONDAY) != 0) {
			result += "Mon,";
		}
		
		if ((days & FLAG_DAY_TUESDAY) != 0) {
			result += "Tue,";
		}
		
		if ((days & FLAG_DAY_WEDNESDAY) != 0) {
			result += "Wed,";
		}
		
		if ((days & FLAG_DAY_THURSDAY) != 0) {
			result += "Thu,";
		}
		
		if ((days & FLAG_DAY_FRIDAY) != 0) {
			result += "Fri,";
		}

		if ((days & FLAG_DAY_SATURDAY) != 0) {
			result += "Sat,";
		}
		
		// The trailing comma is dropped, and a mask with none of the seven bits set gives "None".
		if (result.endsWith(",")) {
			result = result.substring(0, result.length() - 1);
		} else if (result.length() == 0) {
			result = "None";
		}
		
		return result;
	}
	
	/**
	 * Return the time as text
	 * @param minutesSinceMidnight Value to use
	 * @return Time as text
	 */
	public static String getTimeAsText(int minutesSinceMidnight) {
		// Hours and minutes come from integer division and remainder. For example, 600 gives
		// "10:00" and 1430 gives "23:50".
		return String.format("%02d:%02d", minutesSinceMidnight / 60, minutesSinceMidnight % 60);
	}

	/**
	 * The information about each timer
	 */
	public static class TimerInfo {
		@SuppressWarnings("CheckStyle")
		public int days;

		@SuppressWarnings("CheckStyle")
		public int minutes;

		@SuppressWarnings("CheckStyle")
		public int scene;

		@SuppressWarnings("CheckStyle")
		public boolean enabled;

		/**
		 * Sets all the values
		 * @param days The value
		 * @param minutes The time
		 * @param scene To use
		 * @param enabled If enabled
		 */
		public void setAll(int days, int minutes, int scene, boolean enabled) {
			this.days = days;
			this.minutes = minutes;
			this.scene = scene;
			this.enabled = enabled;
		}
	}
}
