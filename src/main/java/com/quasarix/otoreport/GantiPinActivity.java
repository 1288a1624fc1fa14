/*
 * Screen that lets a signed-in member change their PIN, guarded by an optional app-lock password
 * prompt. The Change PIN button checks the three fields locally, then runs a server reachability
 * check (CheckNetworkTask), which on success starts ChangePinTask. ChangePinTask reads the
 * member's session details, the stored registration id and the field values on the UI thread,
 * posts them through RequestHandler in the background, and shows a success or failure dialog from
 * the JSON reply. On resume, the lock-checked flag on the shared GlobalVariables application
 * object decides whether showAppLockDialog is shown; clearing that flag makes the next resumed
 * screen ask again.
 */
package com.quasarix.otoreport;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quasarix.otoreport.library.Decryptor;
import com.quasarix.otoreport.library.GlobalVariables;
import com.quasarix.otoreport.library.RequestHandler;
import com.quasarix.otoreport.library.SessionManager;
import com.quasarix.otoreport.library.setting;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GantiPinActivity extends AppCompatActivity {
    /**
     * Application object, cast in onCreate; it holds the lock-checked flag and current-activity
     * reference shared across screens, so it must be set before onResume or the lock dialog run.
     */
    GlobalVariables app;
    setting settings;
    View rootView;
   // checks the network first, then submits the PIN change
    public void NetAsync(View v){
        // The view argument is never read, so any value, null included, works here.
        new CheckNetworkTask().execute();
    }
    //cek network available
    private class CheckNetworkTask extends AsyncTask<String,Void,Boolean>{
        /**
         * Created in onPreExecute and dismissed on both branches of onPostExecute.
         */
        private ProgressDialog progressDialog;

        //Displays progress dialog while checking the network
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(GantiPinActivity.this);
            progressDialog.setTitle("Checking Network");
            progressDialog.setMessage("Loading..");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
        /**
         * Runs off the UI thread. It returns true only when a network is connected and a GET to
         * setting.serverUrl answers HTTP 200. A bad URL, an IO failure, a connect taking longer
         * than 3000 ms or any other status code all give false.
         */
        @Override
        protected Boolean doInBackground(String... args) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                try {
                    // Connectivity alone is not enough; the server itself must answer, so a
                    // connected network with the server down still ends in the error alert.
                    URL url = new URL(setting.serverUrl);
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    urlc.setConnectTimeout(3000);
                    urlc.connect();

                    // getResponseCode sends the request and blocks until the status line arrives;
                    // the connection is released before the status is compared.
                    int responseCode = urlc.getResponseCode();
                    urlc.disconnect();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached when no network is active or an exception was caught above.
            return false;
        }

        //Starts the PIN change if the server is reachable
        @Override
        protected void onPostExecute(Boolean result){
            // The dialog is dismissed before either path so it never stays on screen behind the
            // next dialog or task.
            if(result){
                progressDialog.dismiss();
                // The PIN change is chained here, so it starts only after a successful
                // reachability check.
                new ChangePinTask().execute();
            }else{
                progressDialog.dismiss();
                new AlertDialog.Builder(GantiPinActivity.this)
                        .setTitle(getApplicationContext().getString(R.string.labelsasl))
                        .setMessage("Error in Network Connection")
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();

            }
        }

    }


    //Async update password
    private class ChangePinTask extends AsyncTask<String, String, JSONObject> {
        /**
         * Shown from onPreExecute until onPostExecute, and not cancellable, so the user waits for
         * the server reply.
         */
        private ProgressDialog progressDialog;
        Decryptor decryptor = new Decryptor();
        /**
         * Filled in onPreExecute on the UI thread, because views and the session must be read
         * there, then used by doInBackground; message is set only in onPostExecute.
         */
        String idMember, senderName, message, oldPin, newPin, regId, confirmPin;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // If the session details lack "idmem" or "pengirim", toString on the missing value
            // throws before the dialog appears.
            SessionManager session = SessionManager.getInstance(getApplicationContext());
            HashMap<?, ?> user = session.getUserDetails();

            idMember = user.get("idmem").toString();
            senderName = user.get("pengirim").toString();
            // The field values are read again here rather than passed from the button handler, so
            // they are whatever the fields hold when the task starts.
            oldPin = ((EditText) findViewById(R.id.etxtOldPin)).getText().toString();
            newPin = ((EditText) findViewById(R.id.etxtNewPin)).getText().toString();
            confirmPin = ((EditText) findViewById(R.id.etxtConfirmPin)).getText().toString();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // regId is null when no "regID" preference has been stored, and is passed on as null.
            regId = sharedPrefs.getString("regID", null);

            progressDialog = new ProgressDialog(GantiPinActivity.this);
            progressDialog.setTitle("Contacting Servers");
            progressDialog.setMessage("Loading..");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        /**
         * Sends the member id, registration id and the three PIN strings in one changePin call;
         * the reply, possibly null, goes straight to onPostExecute.
         */
        @Override
        protected JSONObject doInBackground(String... args) {
            RequestHandler balasan = new RequestHandler(getApplicationContext());
            return balasan.changePin(idMember,regId,oldPin,newPin,confirmPin);

        }
        @Override
        protected void onPostExecute(JSONObject json) {
            // The progress dialog is closed whatever the reply. No alert is shown when the reply
            // is null, has no "0001" key, or has a status other than "00" or "01".
            progressDialog.dismiss();
            try {
                // Key "0001" carries the status code and "0101" the message text run through
                // decryptor.decrypt.
                if (json != null && !json.isNull("0001")) {
                    String status = json.getString("0001");
                    // Status "00" is success: the alert uses the str_changep_status title and its
                    // OK button reopens this screen.
                    if (status.equals("00")) {
                        try
                        {
                            // If decrypt throws, message keeps the raw "0101" value; if reading
                            // "0101" itself throws, message stays null and the alert shows no
                            // text.
                            message = json.getString("0101") ;
                            message=new String(decryptor.decrypt(message,""));
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        new AlertDialog.Builder(GantiPinActivity.this)
                                .setTitle(getApplicationContext().getString(R.string.str_changep_status))
                                .setMessage(message)
                                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // Starting a fresh GantiPinActivity presents empty fields
                                        // after a successful change; the current instance is not
                                        // finished.
                                        Intent in = new Intent(getApplicationContext(),
                                                GantiPinActivity.class);
                                        startActivity(in);
                                    }
                                })
                                .show();

                    } else if (json.getString("0001").equals("01")) {
                        // Status "01" is failure: same message handling as above, but the OK
                        // button only closes the alert so the user can edit the fields and retry.
                        try{
                            message = json.getString("0101") ;
                            message=new String(decryptor.decrypt(message,""));
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        new AlertDialog.Builder(GantiPinActivity.this)
                                .setTitle(getApplicationContext().getString(R.string.str_changep_status_fail))
                                .setMessage(message)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();

                                    }
                                })
                                .show();

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Builds the app-lock prompt on the current context returned by GlobalVariables. The user
     * either leaves via the button labelled Cancel or confirms with the labelok button, whose
     * password is compared with the stored "setpassword" value; a wrong password opens an error
     * dialog offering exit or another try.
     */
    public void showAppLockDialog(){
        // The dialog is built on this context, not on this activity directly, so it attaches to
        // whatever GlobalVariables reports as current.
        Context context =  GlobalVariables.getCurrentContext();
        LayoutInflater explayoutinflater=LayoutInflater.from(context);
        View view = explayoutinflater.inflate(R.layout.applock, null);
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setView(view);

        // Declared final so the button listener below can read it.
        final EditText txtPassword = view.findViewById(R.id.txtPassword);
        // Not cancellable, so back or an outside tap cannot skip the password check.
        b.setCancelable(false)
                .setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Clearing the flag makes the next onResume that checks it, here or in
                        // MainActivity, show the lock prompt again.
                        app.setLockChecked(false);
                        // makeRestartActivityTask plus CLEAR_TOP, NEW_TASK and NO_HISTORY restarts
                        // MainActivity as the root of a fresh task, and finish removes this
                        // screen.
                        Intent intent = Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class)
                                .getComponent());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        // MainActivity receives "keluar" = true with this intent.
                        intent.putExtra("keluar", true);
                        startActivity(intent);
                        finish();
                    }
                })

                .setNegativeButton(getApplicationContext().getString(R.string.labelok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Example: stored "abcd" and typed "abcd" returns here and the button's
                        // default dismissal closes the prompt; typed "abce", or no stored password
                        // at all, goes to the error dialog.
                        String password_input = txtPassword.getText().toString();
                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        String password_your = preferences
                                .getString("setpassword", null);
                        // A null or empty stored password never matches, so with none set every
                        // attempt fails.
                        if (password_your != null && !password_your.equals("")
                                && password_input.equals(password_your))

                            return;
                        else {
                            String message_failed = getApplicationContext()
                                    .getString(R.string.applockwrong);
                            Context ctx = GlobalVariables.getCurrentContext();
                            // A separate builder named b shadows the outer one inside this
                            // listener; the first prompt has already been dismissed by the button
                            // click.
                            AlertDialog.Builder b = new AlertDialog.Builder(ctx);
                            b.setTitle("Error");
                            b.setMessage(message_failed);
                            b.setPositiveButton("Cancel",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            app.setLockChecked(false);
                                            Intent intent = Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class)
                                                    .getComponent());
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            intent.putExtra("keluar", true);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                            // Retry builds a brand-new prompt by calling showAppLockDialog again,
                            // so each wrong attempt adds one level of dialog nesting.
                            b.setNegativeButton(getApplicationContext().getString(R.string.string_again), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    showAppLockDialog();
                                }
                            });
                            AlertDialog passdialog = b.create();
                            passdialog.show();
                        }
                    }
                });
        AlertDialog alertDialogAndroid = b.create();
        alertDialogAndroid.show();
    }


    /**
     * Inflates the form, registers the app with GlobalVariables as current activity, and wires the
     * navigation, cancel, submit and keyboard-hiding handlers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ganti_pin);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must run before onResume, which reads app.
        app = (GlobalVariables) getApplicationContext();
        app.setCurrentActivity(this);
        settings = new setting(this);
        toolbar.setNavigationIcon(R.drawable.ic_navigation_arrow_back);
        // Both the toolbar back arrow and the Cancel button start MainActivity without finishing
        // this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getApplicationContext(),
                        MainActivity.class);
                startActivity(in);
            }
        });
        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getApplicationContext(),
                        MainActivity.class);
                startActivity(in);
            }
        });

        Button changePin = findViewById(R.id.btnChangePin);

        // view click event
        changePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String oldpin = ((EditText) findViewById(R.id.etxtOldPin)).getText().toString();
                String newpin = ((EditText) findViewById(R.id.etxtNewPin)).getText().toString();
                String confirmpin = ((EditText) findViewById(R.id.etxtConfirmPin)).getText().toString();



                // Example: old "1234", new "5678", confirm "5679" shows strmpin; old "", new
                // "5678", confirm "5678" shows labelerrpin. A mismatch is reported first even when
                // the old PIN is also empty, and new and confirm both empty counts as a match, so
                // labelerrpin is shown.
                if (oldpin.equals("") || newpin.equals("") || !newpin.equals(confirmpin)) {
                    if (!newpin.equals(confirmpin)) {
                        Toast.makeText(getApplicationContext(), R.string.strmpin, Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(getApplicationContext(), R.string.labelerrpin, Toast.LENGTH_SHORT).show();
                    }

                } else {
                        // Only reached when the old PIN and new PIN are non-empty and the new PIN
                        // equals the confirmation.
                        NetAsync(rootView);
                }
            }

        });

        // Touching either background layout hides the soft keyboard from whichever view holds
        // focus.
        findViewById(R.id.layout_changepin).setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focused = getCurrentFocus();
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
                // Returning false leaves the touch unconsumed, so normal touch handling of the
                // view continues.
                return false;
            }
        });
        findViewById(R.id.layoutpincode).setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focused = getCurrentFocus();
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
                return false;
            }
        });

    }

    /**
     * Shows the lock prompt at most once per cleared flag: the flag is set before the check, so
     * later resumes skip it until a lock exit clears it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(!app.isLockChecked()) {
            app.setLockChecked(true);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Boolean applock = preferences.getBoolean("gunakanapplock", false);
            String password = preferences.getString("setpassword", null);
            // The prompt needs both the "gunakanapplock" preference on and a non-empty
            // "setpassword"; with the lock on but no password set, nothing is shown although the
            // flag was already set.
            if (applock && password != null && !password.equals("")) {
                showAppLockDialog();

            }
        }
        // Runs on every resume, prompt or not, so the shared current-activity reference points
        // back at this screen after returning from another one.
        app.setCurrentActivity(this);
    }
}
