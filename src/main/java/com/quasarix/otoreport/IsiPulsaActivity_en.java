/*
 * Loads a product list from the server and shows it in a list that a spinner can filter by
 * operator. It first checks that a network is up and that the server answers with HTTP 200, and
 * only then fetches products. The fetched JSON is handed back through the UserSession callback to
 * onDataReceived, which fills the list and builds the spinner entries from the distinct operator
 * codes. On resume, if the app lock is switched on and a password is stored, a password prompt is
 * shown; a wrong password or cancel restarts MainActivity in a fresh task and closes this screen.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.quasarix.otoreport.library.GlobalVariables;
import com.quasarix.otoreport.library.OperatorSpinnerAdapter;
import com.quasarix.otoreport.library.ProductRequest;
import com.quasarix.otoreport.library.SessionManager;
import com.quasarix.otoreport.library.SpinnerItem;
import com.quasarix.otoreport.library.setting;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UserSession so that ProductLoadTask can pass its server result back through the
 * callback field instead of touching the views itself.
 */
public class IsiPulsaActivity_en extends AppCompatActivity implements UserSession {

    ListView listView;
    ProductAdapter listAdapter;
    setting settings;
    GlobalVariables globalVariables;
    private Spinner operatorSpinner;
    private OperatorSpinnerAdapter spinnerAdapter;
    /**
     * Set to this in onCreate; ProductLoadTask.onPostExecute calls it, so it must be non-null
     * before a successful fetch finishes.
     */
    public UserSession callback = null;


    /**
     * Builds the full product list and the operator list from the "0101" array, then wires a
     * spinner whose selection rebuilds the list from the same response. The cont arguments are not
     * read here; ProductLoadTask passes empty strings.
     */
    @Override
    public void onDataReceived(JSONObject response, String cont, String cont2, String cont3) {
        ArrayList<HashMap<String, String>> productList = new ArrayList<HashMap<String, String>>();
        ArrayList<String> kodeOp = new ArrayList<String>();
        List<ArrayList<String>> operator = new ArrayList<ArrayList<String>>();

        // Running spinner position for operator entries; it starts at 0 because slot 0 is taken by
        // the first dropdown entry.
        int urut = 0;

        // If "0101" is missing or any product lacks a key, the JSONException ends parsing;
        // products read before the failure stay in the list and the spinner.
        try {
            ProductRequest produk = new ProductRequest(getApplicationContext());
            // Products are read only when ProductRequest accepts the raw "0101" string; otherwise
            // the list and spinner are built from empty lists.
            if (produk.isValidData(response.getString("0101"))) {
                JSONArray jArray = response.getJSONArray("0101");

                if (jArray.length() > 0) {
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject mainResp = jArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("itemId", mainResp.getString("kode"));
                        map.put("kodeproduk", mainResp.getString("kode"));
                        map.put("operator", mainResp.getString("bnama"));
                        map.put("keterangan", mainResp.getString("nama"));
                        map.put("harga", mainResp.getString("harga_jual"));
                        // A product is "Open" only when none of bgangguan, bkosong, gangguan and
                        // kosong equals "1". For example, bkosong "1" with the others "0" gives
                        // "Close".
                        map.put("status", !mainResp.getString("bgangguan").equals("1") &&
                                !mainResp.getString("bkosong").equals("1") &&
                                !mainResp.getString("gangguan").equals("1") &&
                                !mainResp.getString("kosong").equals("1") ? "Open" : "Close");

                        // Records each kode_operator once, keeping the order of first appearance.
                        // For products with codes A, B, A, kodeOp becomes [A, B]. The operator
                        // name kept is bnama of the first product with that code.
                        if (!kodeOp.contains(mainResp.getString("kode_operator"))) {
                            kodeOp.add(mainResp.getString("kode_operator"));
                            ArrayList<String> op = new ArrayList<String>();
                            op.add(mainResp.getString("kode_operator"));
                            op.add(mainResp.getString("bnama"));
                            operator.add(op);
                        }

                        productList.add(map);
                    }
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // The adapter is created here and again on every spinner selection, so the list always
        // reflects the latest filtered product list.
        listView = findViewById(R.id.listView);
        listAdapter = new ProductAdapter(IsiPulsaActivity_en.this, productList);
        listView.setAdapter(listAdapter);

        // spinner list
        SpinnerItem[] newSpinnerData = new SpinnerItem[operator.size() + 1];
        // Entry 0 has id 0 and acts as the "all operators" choice that the selection listener
        // tests for.
        newSpinnerData[0] = new SpinnerItem();
        newSpinnerData[0].setId(0);
        newSpinnerData[0].setName(getApplicationContext().getString(R.string.dropdown_first));

        // Each operator entry gets an id equal to its array position, so id n maps to kodeOp index
        // n-1. With kodeOp [A, B], A gets id 1 and B gets id 2.
        for (ArrayList<String> op : operator) {
            urut++;

            newSpinnerData[urut] = new SpinnerItem();

            if (op.size() > 0) {
                String namaOp = op.get(1);

                newSpinnerData[urut].setId(urut);
                newSpinnerData[urut].setName(namaOp);
            }
        }

        spinnerAdapter = new OperatorSpinnerAdapter(IsiPulsaActivity_en.this,
                android.R.layout.simple_spinner_item, newSpinnerData);

        operatorSpinner = findViewById(R.id.txtOperatorPulsa);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operatorSpinner.setAdapter(spinnerAdapter);

        // The listener captures response and kodeOp, so filtering re-parses the original JSON
        // instead of filtering the already built productList.
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<HashMap<String, String>> produkList = new ArrayList<HashMap<String, String>>();

                SpinnerItem item = spinnerAdapter.getSpinnerItem(position);
                int idItem = item.getId();
                String kodeOperator = "";

                // id 0 is the "all operators" entry, the others index into kodeOp
                if (idItem > 0) {
                    kodeOperator = kodeOp.get(idItem - 1);
                }

                try {
                    // The whole "0101" array is re-read on every selection. A JSON error keeps the
                    // products added before it.
                    JSONArray jArrInnerP = response.getJSONArray("0101");
                    if (jArrInnerP.length() > 0) {
                        for (int x = 0; x < jArrInnerP.length(); x++) {
                            JSONObject iResult = jArrInnerP.getJSONObject(x);

                            HashMap<String, String> mapProduk = new HashMap<String, String>();

                            // With an operator selected, only products whose kode_operator equals
                            // the chosen code are mapped; id 0 maps every product.
                            if (idItem > 0) {
                                if (kodeOperator.equals(iResult.getString("kode_operator"))) {
                                    mapProduk.put("itemId", iResult.getString("kode"));
                                    mapProduk.put("kodeproduk", iResult.getString("kode"));
                                    mapProduk.put("operator", iResult.getString("bnama"));
                                    mapProduk.put("keterangan", iResult.getString("nama"));
                                    mapProduk.put("harga", iResult.getString("harga_jual"));
                                    mapProduk.put("status", !iResult.getString("bgangguan").equals("1") &&
                                            !iResult.getString("bkosong").equals("1") &&
                                            !iResult.getString("gangguan").equals("1") &&
                                            !iResult.getString("kosong").equals("1") ? "Open" : "Close");
                                } else {
                                    // Skipping here keeps products of other operators out of the
                                    // list, so no empty map is added.
                                    continue;
                                }
                            } else {
                                mapProduk.put("itemId", iResult.getString("kode"));
                                mapProduk.put("kodeproduk", iResult.getString("kode"));
                                mapProduk.put("operator", iResult.getString("bnama"));
                                mapProduk.put("keterangan", iResult.getString("nama"));
                                mapProduk.put("harga", iResult.getString("harga_jual"));
                                mapProduk.put("status", !iResult.getString("bgangguan").equals("1") &&
                                        !iResult.getString("bkosong").equals("1") &&
                                        !iResult.getString("gangguan").equals("1") &&
                                        !iResult.getString("kosong").equals("1") ? "Open" : "Close");
                            }

                            produkList.add(mapProduk);
                        }
                    }
                }
                catch(JSONException je) {
                    je.printStackTrace();
                }

                // A new adapter replaces the shown list. Both fields are overwritten, so they
                // always refer to the latest filtered view.
                listView = findViewById(R.id.listView);
                listAdapter = new ProductAdapter(IsiPulsaActivity_en.this, produkList);
                listView.setAdapter(listAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Fetches products on a background thread while a non-cancelable progress dialog blocks the
     * screen. It is started only by NetworkCheckTask after a successful server check.
     */
    private class ProductLoadTask extends AsyncTask<String, Integer, JSONObject> {
        private ProgressDialog progressDialog;
        String memberId;
        String key;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SessionManager sessManager = SessionManager.getInstance(getApplicationContext());
            HashMap<String, Object> userdata = sessManager.getUserDetails();

            // Reads the session on the main thread before the background work. Both "idmem" and
            // "kunci" must be present in the user details, since toString is called on each.
            memberId = userdata.get("idmem").toString();
            key = userdata.get("kunci").toString();

            progressDialog = new ProgressDialog(IsiPulsaActivity_en.this);
            progressDialog.setTitle("Contacting Servers");
            progressDialog.setMessage("Loading..");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            ProductRequest produk = new ProductRequest(getApplicationContext());

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The stored "regID" may be null when it was never saved; it is passed to getProducts
            // as is.
            String regId = prefs.getString("regID", null);

            return produk.getProducts(memberId, regId);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            progressDialog.dismiss();
            // A null result or a null or missing "0001" is treated as a connection failure. The
            // alert's only button sends the user to MainActivity.
            if (result == null || result.isNull("0001")) {
                new AlertDialog.Builder(IsiPulsaActivity_en.this)
                        .setTitle(R.string.alert_title)
                        .setMessage(R.string.alert_internet_message)
                        .setPositiveButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.cancel();
                                Intent profileNav = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(profileNav);
                            }
                        }).show();
            }
            else {
                // Runs on the main thread, so onDataReceived can update the list and spinner
                // directly.
                callback.onDataReceived(result, "", "", "");
            }
        }
    }

    /**
     * Checks connectivity before fetching. The background step reports true only for a connected
     * active network and an HTTP 200 reply from setting.serverUrl.
     */
    private class NetworkCheckTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(IsiPulsaActivity_en.this);
            progressDialog.setTitle("Checking Network");
            progressDialog.setMessage("Loading..");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnected()) {
                try {
                    URL url = new URL(setting.serverUrl);
                    HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
                    // Only the connect step is limited to 3000 ms; reading the response code has
                    // no timeout set here.
                    urlc.setConnectTimeout(3000);
                    urlc.connect();

                    int responseCode = urlc.getResponseCode();
                    urlc.disconnect();
                    // Any status other than 200, including redirects or server errors, counts as
                    // unreachable.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        return true;
                    } else {
                        return false;
                    }
                }
                catch (MalformedURLException mfu) {
                    mfu.printStackTrace();
                }
                catch (IOException io) {
                    io.printStackTrace();
                }
            }

            // Reached when there is no connected network or when the URL or the connection throws,
            // so every failure path shows the alert.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed on both branches. On success ProductLoadTask is chained; on
            // failure the same alert as a failed fetch offers a return to MainActivity.
            if (result) {
                progressDialog.dismiss();
                new ProductLoadTask().execute();
            }
            else {
                progressDialog.dismiss();
                new AlertDialog.Builder(IsiPulsaActivity_en.this)
                        .setTitle(R.string.alert_title)
                        .setMessage(R.string.alert_internet_message)
                        .setPositiveButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.cancel();
                                Intent profileNav = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(profileNav);
                            }
                        }).show();
            }
        }
    }

    /**
     * The only entry point into the check-then-fetch chain; onCreate calls it once.
     */
    public void startNetworkCheck() {
        new NetworkCheckTask().execute();
    }

    /**
     * Builds the app-lock prompt on the shared current context from GlobalVariables, not on this
     * activity directly, so that context must be set first, as onCreate and onResume do.
     */
    public void showPasswordDialog() {
        LayoutInflater passwordInflater = LayoutInflater.from(GlobalVariables.getCurrentContext());
        View passwordView = passwordInflater.inflate(R.layout.prompt_password, null);

        AlertDialog.Builder passwordAlert = new AlertDialog.Builder(GlobalVariables.getCurrentContext());

        passwordAlert.setView(passwordView);

        final EditText txtPassword = passwordView.findViewById(R.id.userInputPass);

        // The prompt cannot be dismissed by tapping outside or Back. Its negative button checks
        // the typed password, and its positive "Cancel" button leaves the app flow.
        passwordAlert
                .setCancelable(false)
                .setNegativeButton(getApplicationContext().getString(R.string.pw_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String pwInput = txtPassword.getText().toString();
                                SharedPreferences appPrefs = PreferenceManager
                                        .getDefaultSharedPreferences(getApplicationContext());
                                String storedPass = appPrefs.getString("setpassword", null);

                                // Only a non-empty stored password that exactly matches the input
                                // lets the user stay. Stored "1234" with input "1234" returns;
                                // input "123" or an empty stored value opens the error dialog.
                                if (storedPass != null && !storedPass.isEmpty() && pwInput.equals(storedPass)) {
                                    return;
                                }

                                String messageFailed = getApplicationContext().getString(R.string.pw_empty);
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GlobalVariables.getCurrentContext());

                                alertDialogBuilder.setTitle("Error");
                                alertDialogBuilder.setMessage(messageFailed);

                                alertDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Clearing the lock flag makes the next onResume ask for
                                        // the password again.
                                        globalVariables.setLockChecked(false);
                                        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                        // Restarts MainActivity as the root of a new task with
                                        // "keluar" set to true. finish then removes this screen,
                                        // so the user cannot come back to it with Back.
                                        Intent in = Intent.makeRestartActivityTask(mainIntent.getComponent());
                                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        in.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        in.putExtra("keluar", true);
                                        startActivity(in);
                                        finish();

                                    }
                                });

                                alertDialogBuilder.setNegativeButton(getApplicationContext().getString(R.string.pw_prompt_title), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens a fresh prompt. Each retry builds a new dialog,
                                        // and nothing limits the number of attempts.
                                        showPasswordDialog();
                                    }
                                });

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();


                            }
                        }).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    // Same exit path as the error dialog's "Cancel": it resets the lock flag,
                    // restarts MainActivity with "keluar", and finishes this activity.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        globalVariables.setLockChecked(false);
                        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                        Intent in = Intent.makeRestartActivityTask(mainIntent.getComponent());
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        in.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        in.putExtra("keluar", true);
                        startActivity(in);
                        finish();
                    }
                }).show();

    }

    /**
     * Sets up the toolbar and the shared context, starts the network check, and sets callback.
     * Setting callback after the task starts still works, because onPostExecute runs on the main
     * thread only after onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_isi_pulsa);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The cast requires the application class to be GlobalVariables; otherwise a
        // ClassCastException is thrown here.
        globalVariables = (GlobalVariables) getApplicationContext();
        globalVariables.setCurrentContext(this);

        settings = new setting(IsiPulsaActivity_en.this);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // Back navigation starts MainActivity instead of finishing, so this activity stays in the
        // back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent backN = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(backN);
            }
        });

        startNetworkCheck();

        callback = this;

        // Touching the top layout hides the soft keyboard when a view has focus.
        findViewById(R.id.lp_top).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                View focused = getCurrentFocus();
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
                // Returning false lets the touch reach other handlers, so taps on the layout still
                // work.
                return false;
            }
        });

    }

    /**
     * Runs after onCreate and on every return to the foreground. It decides whether to show the
     * app-lock prompt and then points the shared context at this activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // ask for the app-lock password only once until the flag is reset
        if(!globalVariables.isLockChecked()) {
            // The flag is set before the settings are checked, so even when no prompt is needed
            // the check is skipped until something resets it.
            globalVariables.setLockChecked(true);
            SharedPreferences appPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());

            Boolean applock = appPrefs.getBoolean("gunakanapplock", false);

            String storedPass = appPrefs.getString("setpassword", null);

            // The prompt appears only when "gunakanapplock" is true and "setpassword" holds a
            // non-empty string; a missing password counts as no lock.
            if (applock) {
                if (storedPass != null) {
                    if (!storedPass.isEmpty()) {
                        showPasswordDialog();
                    }
                }
            }

        }

        // Keeps GlobalVariables' current context on this activity after returning from another
        // screen, because later dialogs use that shared context.
        globalVariables.setCurrentContext(this);
    }

}
