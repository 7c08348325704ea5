/*
 * Holds one user-facing message with sender, subject, body, timing and playback flags, and derives
 * display text and a speech request URL from them. A missing type or expiry is filled in by its
 * getter on first read, so code reading the public fields directly can still see null.
 */
package no.torsadex.data;

import android.net.Uri;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A message has a message id, a sender a recipient, a creation data, a subject
 * and a body.
 * 
 */
public class Message {

    /**
     * Shared by every instance; toString sets its zone to the device default before each use.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    
    public static enum MessageType {
        Alert, Reminder,
    }

    public String messageId;
    public String sender;
    public String recipient;
    public Date   creationTimeUtc;
    public Date expiryTimeUtc;
    public String subject;
    public String body;
    public MessageType messageType;
    public boolean playSound;
    public boolean playSpeech;
    public boolean readByUser;
    public String bodySoundUri;
    
    public Message(String messageId) {
        this.messageId = messageId;
        // New messages are stamped with the current instant; setCreationTimeUtc can override it.
        creationTimeUtc = new Date(System.currentTimeMillis());
    }
    
    public String getMessageId() {
        return messageId;
    }
    
    public void setMessageType(MessageType type) {
        messageType = type;
    }

    public MessageType getMessageType() {
        // A message without a type is treated as an Alert, and the default is stored on first
        // read.
        if (messageType == null)
            messageType = MessageType.Alert;
        return messageType;
    }

    public void setPlaySound(boolean playSound) {
        this.playSound = playSound;
    }

    public boolean isPlaySound() {
        return playSound;
    }
    
    public void setPlaySpeech(boolean playSpeech) {
        this.playSpeech = playSpeech;
    }

    public void setReadByUser(boolean readByUser) {
        this.readByUser = readByUser;
    }

    public boolean isReadByUser() {
        return readByUser;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
    
    public void setCreationTimeUtc(Date creationTimeUtc) {
        this.creationTimeUtc = creationTimeUtc;
    }
    
    public void setExpiryTimeUtc(Date expiryTimeUtc) {
        this.expiryTimeUtc = expiryTimeUtc;
    }

    public Date getExpiryTimeUtc() {
        // Null expiry becomes the latest representable date, so a message without expiry never
        // passes it in a date comparison.
        if (expiryTimeUtc == null)
            expiryTimeUtc = new Date(Long.MAX_VALUE);
        return expiryTimeUtc;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
    
    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }
    
    public void setSubject(String subject) {
        this.subject = subject;
    }
    
    public void setBody(String body) {
        this.body = body;
    }
    
    public String getSubject() {
        return subject;
    }
    
    public String getBody() {
        return body;
    }
    
    public String toString() {
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(creationTimeUtc) + ": <" + sender + "> [" + subject + "] " + body;
    }

    public String getBodySoundUri() {
        // Speech is off unless playSpeech is set, even when bodySoundUri holds a value.
        if (!playSpeech)
            return null;
        if (bodySoundUri != null) {
            return bodySoundUri;
        } else {
            // Example: subject "Door" and body "Open\nnow" give the text "Door: Open now"; with
            // only one of them present no separator is added.
            StringBuffer buf = new StringBuffer();
            if (subject != null)
                buf.append(subject);
            if (body != null) {
                if (buf.length() > 0)
                    buf.append(": ");
                buf.append(body.replace("\n", " "));
            }
            // The text is Base64-encoded without line wrapping and then URL-encoded, since Base64
            // output can contain '+', '/' and '=' that are not safe in a query.
            return "https://voice.speech-service.example/voice.php?vol=100&lang=no&text="
                    + Uri.encode(Base64.encodeToString(buf.toString().getBytes(), Base64.NO_WRAP));
        }
    }
}
