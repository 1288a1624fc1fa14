/*
 * Loads the stored member session and the app-lock settings into the form when the activity
 * starts. Either button writes the form back before it starts the chosen screen, so that screen
 * reads exactly what was typed. The session goes into SessionManager's own preference file. The
 * lock flag and the password go into the default SharedPreferences under "gunakanapplock" and
 * "setpassword". A start intent that carries "keluar" = true finishes the activity before any
 * layout is set, so a restart with that flag ends here with no screen shown.
 */
package com.quasarix.otoreport;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quasarix.otoreport.library.SessionManager;

import java.util.HashMap;

/**
 * The start screen: shows and stores the member's session and the app-lock choice, and opens the
 * Change PIN and product list screens. Started with "keluar" = true, it closes at once.
 */
public class MainActivity extends AppCompatActivity {
    EditText etxtIdMember, etxtSender, etxtKey, etxtPassword;
    CheckBox chkAppLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs before setContentView, so an exit restart never inflates the layout or
        // reads the session. The return keeps the rest of onCreate from running on an activity
        // that is already finishing.
        if (getIntent().getBooleanExtra("keluar", false)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        etxtIdMember = findViewById(R.id.etxtIdMember);
        etxtSender = findViewById(R.id.etxtSender);
        etxtKey = findViewById(R.id.etxtKey);
        etxtPassword = findViewById(R.id.etxtPassword);
        chkAppLock = findViewById(R.id.chkAppLock);

        // getUserDetails gives "" for every key that was never saved, so on a first launch the
        // toString calls below get empty strings, not null.
        HashMap<String, Object> user = SessionManager.getInstance(getApplicationContext()).getUserDetails();
        etxtIdMember.setText(user.get(SessionManager.KEY_ID_MEMBER).toString());
        etxtSender.setText(user.get(SessionManager.KEY_SENDER).toString());
        etxtKey.setText(user.get(SessionManager.KEY_KEY).toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When nothing has been saved yet, the lock is off and the password is empty.
        chkAppLock.setChecked(preferences.getBoolean("gunakanapplock", false));
        etxtPassword.setText(preferences.getString("setpassword", ""));

        findViewById(R.id.btnOpenChangePin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndOpen(GantiPinActivity.class);
            }
        });
        findViewById(R.id.btnOpenProducts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndOpen(IsiPulsaActivity_en.class);
            }
        });
    }

    /**
     * Saves first and then starts the screen, so the opened screen sees the values just typed.
     * apply writes to disk in the background but updates the in-memory preferences at once.
     */
    private void saveAndOpen(Class<?> screen) {
        SessionManager.getInstance(getApplicationContext()).createSession(
                etxtIdMember.getText().toString(), etxtSender.getText().toString(),
                etxtKey.getText().toString());
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("gunakanapplock", chkAppLock.isChecked())
                .putString("setpassword", etxtPassword.getText().toString())
                .apply();
        startActivity(new Intent(getApplicationContext(), screen));
    }
}
