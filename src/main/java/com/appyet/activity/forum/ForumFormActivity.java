/*
 * Base for forum screens that collect a few text fields and send them. A subclass's onCreate calls
 * setUp with its layout, title and field ids, and implements submit, which gets the field texts in
 * that same order. Tapping the send button runs send, which stops at the first blank field,
 * disables the button and passes the values to submit through an AppTask. The result then closes
 * the screen with result code 1, shows the server's message, or shows a generic error, and the
 * button is enabled again in every case.
 */
package com.appyet.activity.forum;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.hash.samastha.madrasa.online.R;

import app.core.service.ForumService;
import app.core.util.AppTask;
import app.core.util.ErrorLogger;

/**
 * A forum form (ARG_MODULE_ID): an empty field is refused on the spot; the send button passes the
 * fields to submit, and the server's answer closes the screen with result 1 or shows its message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText[] fields;
    public Button sendButton;

    /**
     * Receives one value per field, in the order the ids were given to setUp; an exception thrown
     * here is logged and reported as the generic error.
     */
    public abstract ForumService.ActionResult submit(String... values) throws Exception;

    /**
     * Must run from the subclass's onCreate, because send relies on fields and sendButton, which
     * are only assigned here.
     */
    public void setUp(int layout, int title, int... fieldIds) {
        setContentView(layout);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(title);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra leaves the module id at 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        fields = new EditText[fieldIds.length];
        for (int i = 0; i < fieldIds.length; i++)
            fields[i] = findViewById(fieldIds[i]);
        sendButton = findViewById(R.id.forum_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    public void send() {
        final String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = fields[i].getText().toString();
            // Whitespace-only text counts as blank: "  " trims to "", so that field shows the
            // required error, takes focus and nothing is sent; only the first blank field is
            // flagged.
            if (TextUtils.isEmpty(values[i].trim())) {
                fields[i].setError(getString(R.string.forum_field_required));
                fields[i].requestFocus();
                return;
            }
        }
        // Keeps a second tap from sending again while a request is pending; onPostExecute
        // re-enables it whatever the outcome.
        sendButton.setEnabled(false);
        new AppTask<Void, Void, ForumService.ActionResult>() {
            @Override
            public ForumService.ActionResult doInBackground(Void... params) {
                try {
                    return submit(values);
                } catch (Exception ex) {
                    // A failed submit becomes null, which onPostExecute turns into the standard
                    // error toast.
                    ErrorLogger.log(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(ForumService.ActionResult result) {
                sendButton.setEnabled(true);
                // Success closes the screen even if a message came back; a failure without a
                // message falls through to the generic text.
                if (result != null && result.success) {
                    setResult(1);
                    finish();
                } else if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(ForumFormActivity.this, result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ForumFormActivity.this, getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
