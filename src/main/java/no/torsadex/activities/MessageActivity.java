package no.torsadex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.GsonBuilder;

import java.util.Date;

import no.torsadex.data.Message;
import no.torsadex.handlers.MessageHandler;
import no.torsadex.smartly.R;

/**
 * Shows a message from the controller (an alert or a calendar reminder), handed over as JSON under
 * EXTRA_MESSAGE, and marks it read when it is closed.
 */
public class MessageActivity extends Activity {
    public static final String EXTRA_MESSAGE = "";

    private Message message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        message = new GsonBuilder().registerTypeAdapter(Date.class, new MessageHandler.DateTypeConverter()).create()
                .fromJson(getIntent().getStringExtra(EXTRA_MESSAGE), Message.class);
        ((TextView) findViewById(R.id.message_subject)).setText(message.getSubject());
        ((TextView) findViewById(R.id.message_sender)).setText(message.sender);
        ((TextView) findViewById(R.id.message_body)).setText(message.getBody());
        findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /** Closing by the button or the back key. */
    @Override
    public void finish() {
        MessageHandler.getInstance().notifyMessageRead(message.getMessageId());
        super.finish();
    }
}
