/*
 * Builds the text line for one controller command and keeps the parts it was made from. Com queues
 * these objects and sends their toString on the active link. The string constants name the
 * commands, and Com also uses some of them to recognise incoming lines. The single-argument
 * constructor takes a ready-made line and leaves the name, object id, values and timestamp unset.
 */
package no.torsadex.com;

import java.util.Arrays;
import java.util.List;

import no.torsadex.Debugger;

/**
 * Holds command to be sent to controller
 */
public class ControllerCommand {
	public static final String D_HEAD = "d_head";
	public static final String D_OBJ = "d_obj";

	public static final String STATUS = "status";
	public static final String NEW_STATE = "new_state";
	
	public static final String LOCK_DOOR = "lock_door";
	public static final String UNLOCK_DOOR = "unlock_door";
	
	/**
	 * Has the same text as DOOR_STATUS, so an incoming "door_status" line is forwarded by Com
	 * whichever constant was used.
	 */
	public static final String GET_DOORSTATUS = "door_status"; 
	public static final String GET_ALARMSTATUS = "get_alarmstatus";

	public static final String SET_ALARMSTATUS = "set_alarmstatus";

  public static final String DOOR_STATUS = "door_status";
	public static final String ALARMSTATUS = "alarmstatus";

	public static final String DOOR_EVENT = "door_event";

	public static final String SET_MTIMER = "set_mtimer";

  public static final String SET_TIMER = "set_timer";
  
	public static final String SET_ENABLE = "set_enable";

	public static final String SET_VALUE = "set_value";
		
	public static final String LOGOUT = "logout";
	public static final String PROJECT_UPDATE = "project_modified";
	public static final String GUI_SELECTION_MODIFIED = "gui_selection_modified";
	public static final String LOGIN = "login";
	public static final String LOGIN_TO = "login-to";
	public static final String SCREENSHOT = "screenshot";

	public static final String PLAY_SOUND_EVENT = "play_sound";

  public static final String PANEL_BRIGHTNESS = "PANEL_BRIGHTNESS";
  
	public static final List<String> KNOWN_ALARM_STATUS = Arrays.asList("on", "off", "partial", "badpin");

	public static final List<String> KNOWN_DOOR_STATUS = Arrays.asList("0", "1", "2", "3");

	public static final String RESTORED_FINISHED = "restored_finished";
	
	/** Time the command was built, 0 for a raw command line */
	private long timeStamp;
	
	private String commandName;
	private String objectId;
	private Object[] values;
	private String commandLine;
	public static final long MAX_AGE = 3000;
	
	/**
	 * toString returns the given line unchanged. getCommand, getObjectId and getValues return
	 * null, and getTimeStamp returns 0.
	 */
	public ControllerCommand(String command) {
		this.commandLine = command;
	} 
	
	public ControllerCommand( String cmd, String objectId) {
		// An empty value array gives the line "cmd objectId " with nothing after it.
		this(cmd, objectId, new Object[0]);
	}
	
	/**
	 * Passing an explicit null as the values logs an error and builds only "cmd objectId ".
	 * getValues then returns null.
	 */
	public ControllerCommand( String cmd, String objectId, Object... values) {
		commandName = cmd;
		this.objectId  = objectId;
		this.values = values;
		
		commandLine = buildCommand(cmd, objectId, values);
					
		timeStamp = System.currentTimeMillis();
	}  
	
	/**
	 * Always ends with a space. ("set_value", "12", 5) gives "set_value 12 5 ". For STATUS and
	 * D_OBJ, and for null values, only "cmd objectId " is built. A null objectId becomes "null".
	 */
	protected static String buildCommand(String cmd, String objectId, Object...values) {
		StringBuilder builder = new StringBuilder();
		builder.append(cmd);
		builder.append(" ");
		builder.append(objectId);
		builder.append(" ");
		
		// For STATUS and D_OBJ the values are still stored in the field even though they are left
		// out of the line.
		if ( cmd.equals(ControllerCommand.STATUS ) || cmd.equals(ControllerCommand.D_OBJ));
		else if ( values == null)
			Debugger.e("cmd", "Expected value after command " + cmd);
		else for (Object o : values) {
			builder.append(o).append(" ");
		}
		return builder.toString();
	}
	
	@Override
	public String toString() {
		return commandLine;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public String getObjectId() {
		return objectId;
	}
	
	public String getCommand() {
		return commandName;
	}
	
	public Object[] getValues() {
		return values;
	}
}
