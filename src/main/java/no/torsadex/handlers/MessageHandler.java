/*
 * Keeps the device's alert messages and scheduled events in memory, and also stores the messages
 * as JSON through the file handler. The singleton is created on first use; it loads the stored
 * list, drops expired entries and writes the list back. Every later change to the list goes
 * through purgeAndSaveMessages, so storage matches memory. Incoming message JSON is decoded with a
 * Gson whose DateTypeConverter writes dates in UTC; a message is added only if it is new and
 * unexpired, then handed to ComService for display. Scheduled events arrive as prefixed command
 * strings and are kept by id, and each owns an alarm that is cancelled before its event is
 * replaced or removed.
 */
package no.torsadex.handlers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import no.torsadex.Debugger;
import no.torsadex.FileHandler;
import no.torsadex.Global;
import no.torsadex.data.Message;
import no.torsadex.data.ScheduledEvent;
import no.torsadex.services.ComService;
import no.torsadex.smartly.utils.StreamUtility;

public class MessageHandler {
    /**
     * Shared by the constructor and DateTypeConverter. It is switched to UTC only when the
     * singleton is first built, so the converter formats in the default time zone if used before
     * getInstance has run.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static MessageHandler instance;
    /**
     * The first call builds the instance, and that construction reads and rewrites the message
     * file.
     */
    public static MessageHandler getInstance() {
        if (instance == null) {
            instance = new MessageHandler();
        }
        return instance;
    }

    private Gson gson;
    private ArrayList<Message> messages;

    /**
     * Keyed by scheduleItemId, so a second ADD with the same id replaces the first.
     */
    private HashMap<String, ScheduledEvent> scheduledEvents;
    private boolean updating;

    private MessageHandler() {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeConverter())
                .create();

        // Read persisted messages from internal storage
        try {
            // Empty file content skips parsing and leaves messages null, which falls through to
            // the empty-list creation below; any exception here has the same result.
            InputStream is = Global.getFh().readFromFile(
                    FileHandler.FileName.MESSAGELIST, null);
            String json = StreamUtility.streamToString(is);
            if (json != null && json.length() > 0) {
                messages = gson.fromJson(json, new TypeToken<ArrayList<Message>>(){}.getType());
                purgeAndSaveMessages();
            }
        } catch (Exception e) {
            Debugger.e("message", "Couldn't read message list from file");
        }
        
        if (messages == null) {
            Debugger.e("message", "Create empty message list");
            messages = new ArrayList<>();
        }

        scheduledEvents = new HashMap<>();
    }

    /**
     * Linear match on messageId, so duplicates are detected by id only, not by content.
     */
    private boolean isKnownMessage(Message m) {
        for (Message stored : messages) {
            if (stored.getMessageId().equals(m.getMessageId())) {
                return true;
            }
        }

        return false;
    }

    private void purgeAndSaveMessages() {
        // Remove all expired messages, then save current list to internal storage
        Date now = new Date(System.currentTimeMillis());
        for (Iterator<Message> messageIterator = messages.iterator();messageIterator.hasNext(); ) {
            Message msg = messageIterator.next();
            // before() is strict, so a message that expires exactly now is kept until the next
            // purge.
            if (msg.getExpiryTimeUtc().before(now)) {
                // Removing through the iterator avoids the ConcurrentModificationException that a
                // direct list removal would raise mid-loop.
                messageIterator.remove();
            }
        }

        // The whole remaining list is rewritten each time, not appended.
        String json = gson.toJson(messages);
        Global.getFh().writeToFile(FileHandler.FileName.MESSAGELIST, null, json);
    }

    public void processMessage(String json) {
        Message m = null;
        try {
            m = gson.fromJson(json, Message.class);
            // Speech playback follows the "tts" preference and is on when the preference is unset.
            m.setPlaySpeech(Global.getPreferences().getBoolean("tts", true));
        } catch (Throwable t) {
            Debugger.e("message", "Couldn't deserialize message from " + json);
        }

        if (m != null) {
            Date now = new Date(System.currentTimeMillis());
            // Every message arriving here is typed as an alert, whatever its JSON says.
            m.setMessageType(Message.MessageType.Alert);

            // Only process message if it is neither expired nor already known
            if (m.getExpiryTimeUtc().after(now) && !isKnownMessage(m)) {
                messages.add(m);
                ComService.getInstance().displayMessage(m);
            } else {
                Debugger.e("message", "Ignore expired or known message " + m);
            }

            // Runs even for ignored messages, so expired stored messages are dropped on each
            // arrival.
            purgeAndSaveMessages();
        }
    }

    /**
     * data is a command word, optionally followed by event JSON starting at the first "{"; for
     * example "ADD{...}" yields the command "ADD" and the JSON part. A "{" at index 0 leaves no
     * command, so nothing below matches and the call does nothing.
     */
    public void processScheduledEvent(String data) {
        String jsonPart = null;
        int jsonStartIndex = data.indexOf("{");
        ScheduledEvent se = null;
        if (jsonStartIndex > 0) {
            jsonPart = data.substring(jsonStartIndex);
            data = data.substring(0, jsonStartIndex);

            try {
                se = gson.fromJson(jsonPart, ScheduledEvent.class);
                se.parseRecurrence();
            } catch (Throwable t) {
                t.printStackTrace();
                Debugger.e("message", "Couldn't deserialize ScheduleItem from " + jsonPart + ": " + t.getMessage());
            }
        }

        if (data.startsWith("BEGIN")) {
            // Cancel alarms related to all current items
            for (ScheduledEvent evt  : scheduledEvents.values()) {
                // The alarms are cancelled, but the events stay in the map until an ADD replaces
                // them or a REM removes them.
                evt.setAlarm(null);
            }
            updating = true;
        } else if (data.startsWith("END")) {
            updating = false;
        } else if (data.startsWith("ADD")) {
            // A missing or undecodable JSON part leaves se null, so such an ADD is ignored, as is
            // an event that has already expired.
            if (se != null && !se.isExpired()) {
                ScheduledEvent exist = scheduledEvents.get(se.scheduleItemId);
                if (exist != null) {
                    exist.setAlarm(null);

                    // Only propagate alarm fired flag to replacement event
                    // if its start time is unchanged
                    if (exist.isAlarmFired() && exist.beginTimeUtc.equals(se.beginTimeUtc)) {
                        se.setAlarmFired();
                    }
                }

                se.scheduleAlarm(se.getEventTime(null));
                scheduledEvents.put(se.scheduleItemId, se);
            }
        } else if (data.startsWith("REM")) {
            // Handle deleted event, if we know about this one
            if (data.length() > 4) {
                // The id starts after a four-character prefix, so "REM 42" gives "42"; a bare
                // "REM" is ignored.
                String id = data.substring(4);
                ScheduledEvent exist = scheduledEvents.get(id);
                if (exist != null) {
                    exist.setAlarm(null);
                    scheduledEvents.remove(exist.scheduleItemId);
                }
            }
        }
    }

    /**
     * Returns the earliest-added unread message in list order, or null when every message is read
     * or the list is empty.
     */
    public Message getFirstUnread() {
        for (Message m : messages) {
            if (!m.isReadByUser()) {
                return m;
            }
        }

        return null;
    }

    /**
     * Marks every stored message with that id, then saves so the read flag survives a restart; an
     * unknown id only triggers the purge and save.
     */
    public void notifyMessageRead(String msgId) {
        for (Message m : messages) {
            if (m.getMessageId().equals(msgId)) {
                m.setReadByUser(true);
            }
        }

        purgeAndSaveMessages();
    }

    /**
     * Uses the same Gson, so dates come out in the converter's "yyyy-MM-dd HH:mm:ss" form.
     */
    public String messageToJson(Message m) {
        return gson.toJson(m);
    }

    /**
     * Converts Date to and from the "yyyy-MM-dd HH:mm:ss" string used in message JSON.
     */
    public static class DateTypeConverter
            implements JsonDeserializer<Date>, JsonSerializer<Date> {

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(dateFormat.format(src));
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // An empty string means no date and decodes to null.
                if (json.getAsString().length() == 0) {
                    return null;
                }

                return dateFormat.parse(json.getAsString());
            } catch (ParseException e) {
                Debugger.e("message", "Unable to parse date " + json.getAsString());
                // Strings in other formats fall back to Gson's own date parsing, which throws if
                // it cannot parse them either.
                return new Gson().fromJson(json, Date.class);
            }
        }
    }
}
