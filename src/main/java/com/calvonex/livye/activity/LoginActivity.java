/*
 * Runs device login in one of two modes chosen by the stored login type: "otp" asks for a phone
 * number, checks it with the server, then verifies a six-character one-time code, while any other
 * value asks for an eight-character activation code. Each server call is an AsyncTask inner class
 * whose doInBackground builds a JSON body and posts it through LivyeClient, and whose
 * onPostExecute, on the main thread, hands the parsed reply to a UI method of the activity. A
 * successful login stores the session, token and language list in LivyePreference and replaces
 * this screen with SplashActivity. The typed phone number and activation code live in fields
 * shared by the click handlers, the tasks and the success handlers.
 */
package com.calvonex.livye.activity;

import static com.calvonex.livye.BuildConfig.ACTIVATION_LOGIN_API;
import static com.calvonex.livye.BuildConfig.EMM_API;
import static com.calvonex.livye.BuildConfig.PHONE_NUMBER_CHECK_API;
import static com.calvonex.livye.BuildConfig.RESENDOTP_API;
import static com.calvonex.livye.BuildConfig.VERIFY_OTP_CHECK_API;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvonex.livye.R;
import com.calvonex.livye.client.LivyeClient;
import com.calvonex.livye.config.Config;
import com.calvonex.livye.preference.LivyePreference;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    Button btnLogin, btnEnter;
    Button resend_button;
    EditText mobile_number_field, activation_code_field, otp;
    private ProgressBar loader;
    private LinearLayout otp_view;
    private TextView logMsg;
    private ImageButton visible;
    /**
     * Kept after PhoneNumber clears the text box, so the resend and OTP-check tasks still send the
     * number the user first entered.
     */
    private String mobile_number = "";
    /**
     * Set when the login button is pressed and saved by Activation_LoginSuccess once the server
     * accepts it.
     */
    private String activation_code = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE makes the system block screenshots and screen recording of this window while
        // codes are typed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_login);
        logMsg = findViewById(R.id.logMsg);
        logMsg.setVisibility(View.GONE);
        btnLogin = findViewById(R.id.sign_in);
        btnEnter = findViewById(R.id.submit_button);
        otp_view = findViewById(R.id.otp_view);
        resend_button = findViewById(R.id.resend_button);
        loader = findViewById(R.id.progress);
        mobile_number_field = findViewById(R.id.mobile_number);
        activation_code_field = findViewById(R.id.activation_code);
        otp = findViewById(R.id.otp);
        visible = findViewById(R.id.visiblity);
        System.out.println("LivyePreference.getLoginType()" + LivyePreference.getLoginType());
        // Any login type other than exactly "otp" falls through to the activation-code branch.
        if (LivyePreference.getLoginType().equals("otp")) {
            mobile_number_field.setVisibility(View.VISIBLE);
            // The show/hide toggle stays hidden until PhoneNumber reveals the OTP field it
            // controls.
            visible.setVisibility(View.GONE);
            new LivyePreference(getApplicationContext());
            LivyePreference.getChannelCounts();
            LivyePreference.getRecentChannels();
            // Read once here and captured by both the phone and resend handlers; only whether it
            // is null reaches the server.
            String favourite_details = LivyePreference.getFavouriteChannels();
            visible.setOnClickListener((view) -> {
                // Compares against the shared singleton instances, so each press flips the field
                // between masked and plain text.
                if (otp.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {
                    visible.setBackground(getResources().getDrawable(R.drawable.ic_eye_slash));
                    otp.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                } else {
                    visible.setBackground(getResources().getDrawable(R.drawable.ic_eye));
                    otp.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            });
            System.out.println("LivyePreference.getDeviceId()" + LivyePreference.getDeviceId());
            btnLogin.setOnClickListener((view) -> {
                logMsg.setVisibility(View.GONE);
                mobile_number = mobile_number_field.getText().toString();
                // Only the length is checked here: exactly 10 characters is accepted, and a
                // 9-character entry shows the toast instead.
                if (mobile_number.length() == 10) {
                    // The field and button stay locked while the request runs; PhoneNumber or
                    // LoginFailed unlocks the next step.
                    mobile_number_field.setEnabled(false);
                    btnLogin.setVisibility(View.GONE);
                    loader.setVisibility(View.VISIBLE);
                    new SendCheckPhoneNumer().execute(LivyePreference.getDeviceId(), mobile_number, favourite_details);


                } else {

                    mobile_number_field.requestFocus();
                    Toast.makeText(getApplicationContext(), "Please Enter Valid Phone Number", Toast.LENGTH_LONG).show();

                }

            });
            resend_button.setOnClickListener((view) -> {
                // Sends the stored mobile_number, not the text box, which PhoneNumber has already
                // cleared.
                new ReSendOtp().execute(LivyePreference.getDeviceId(), mobile_number, favourite_details);

            });
            btnEnter.setOnClickListener((view) -> {
                logMsg.setVisibility(View.GONE);
                String otp_value = otp.getText().toString();
                // Exactly six characters are required before the code is sent for checking.
                if (otp_value.length() == 6) {
                    otp.setEnabled(false);
                    btnEnter.setVisibility(View.GONE);
                    loader.setVisibility(View.VISIBLE);
                    new SendCheckOTP().execute(LivyePreference.getDeviceId(), mobile_number, otp_value);
                    System.out.println("check otp call 1");
                } else {
                    otp.requestFocus();
                    System.out.println("check otp call");
                    Toast.makeText(getApplicationContext(), "Please Enter Valid OTP Number", Toast.LENGTH_LONG).show();
                }
            });
            // Device registration is posted on every creation of this screen, in either mode,
            // apart from the login itself; its reply only sets a preference flag.
            new SendEMMPOSTRequest().execute(LivyePreference.getDeviceId(), LivyePreference.getDeviceMac(), android.os.Build.ID, android.os.Build.BRAND);
            mobile_number_field.requestFocus();
        } else {
            activation_code_field.setVisibility(View.VISIBLE);
            // Here the toggle is shown at once and masks or reveals the activation code rather
            // than the OTP.
            visible.setVisibility(View.VISIBLE);
            new LivyePreference(getApplicationContext());
            String favourite_details = LivyePreference.getFavouriteChannels();
            visible.setOnClickListener((view) -> {
                if (activation_code_field.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {
                    visible.setBackground(getResources().getDrawable(R.drawable.ic_eye_slash));
                    activation_code_field.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                } else {
                    visible.setBackground(getResources().getDrawable(R.drawable.ic_eye));
                    activation_code_field.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            });
            btnLogin.setOnClickListener((view) -> {
                logMsg.setVisibility(View.GONE);
                activation_code = activation_code_field.getText().toString();
                // Exactly eight characters are required; unlike the phone branch, the login button
                // stays visible while the request runs.
                if (activation_code.length() == 8) {
                    activation_code_field.setEnabled(false);
                    loader.setVisibility(View.VISIBLE);
                    new SendActivationCode().execute(LivyePreference.getDeviceId(), activation_code, favourite_details);


                } else {

                    activation_code_field.requestFocus();

                    Toast.makeText(getApplicationContext(), "Please Enter Valid Activation code", Toast.LENGTH_LONG).show();

                }

            });
            new SendEMMPOSTRequest().execute(LivyePreference.getDeviceId(), LivyePreference.getDeviceMac(), android.os.Build.ID, android.os.Build.BRAND);
            activation_code_field.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Config.ACTIVE is true only while this screen sits between onResume and onPause.
        Config.ACTIVE = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Config.ACTIVE = false;
    }

    /**
     * Posts the phone number with the device identity; the reply decides between the OTP step and
     * LoginFailed.
     */
    class SendCheckPhoneNumer extends AsyncTask<String, Void, String> {
        String unique_id;
        String phone_number;
        String favourite_details;
        boolean recent_channel_status;

        @Override
        protected String doInBackground(String... strings) {
            unique_id = strings[0];
            phone_number = strings[1];
            favourite_details = strings[2];
            // Sent as true whenever favourite channels were found in preferences, whatever their
            // content.
            recent_channel_status = (favourite_details != null);
            JSONObject json = new JSONObject();
            try {
                json.put("unique_id", unique_id).put("phone_number", phone_number)
                        .put("package_name", getPackageName()).put("device_type", LivyePreference.getDeviceType()).put("recent_channel_status", recent_channel_status).put("mac_address", LivyePreference.getDeviceMac());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs off the main thread; the returned string is handed to onPostExecute on the main
            // thread.
            return LivyeClient.HttpPOST(PHONE_NUMBER_CHECK_API, String.valueOf(json));
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject jsonObject = new JSONObject(result);
                // A reply with no status key throws here and lands in the catch below.
                if (jsonObject.getString("status").equals("success")) {

                    PhoneNumber(jsonObject);

                } else if (jsonObject.getString("response_code").equals("502")) {
                    LoginFailed("Server is unavailable");

                } else {
                    LoginFailed("User details not available.Please contact your operator");

                }
            } catch (JSONException e) {
                // An answer that can't be read, or a failure with no response_code (no network).
                LoginFailed("Server is unavailable");
            }
        }
    }

    /**
     * Moves the screen from phone entry to OTP entry and saves what the server returned for the
     * user. The session, token and languages are written even if the reply lacks data, language or
     * token; then the list is just All and the token is null.
     */
    public void PhoneNumber(JSONObject Data) {
        mobile_number_field.getText().clear();
        otp.setEnabled(true);
        mobile_number_field.setHint("");
        loader.setVisibility(View.GONE);
        visible.setVisibility(View.VISIBLE);
        otp.setVisibility(View.VISIBLE);
        otp.requestFocus();
        otp_view.setVisibility(View.VISIBLE);
        System.out.println("datallllllllllllll" + Data.optString("status"));
        // A Handler made here binds to the main thread's looper, so the delayed Runnable may touch
        // views.
        Handler handler = new Handler();
        // With a delay of 45000 ms, the resend button appears 45 seconds after the OTP step opens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resend_button.setVisibility(View.VISIBLE);
            }
        }, 45000);
        ArrayList<String> languages = new ArrayList<String>();
        languages.add("All");
        JSONArray prefered_content = new JSONArray();
        String token = null;
        try {
            JSONObject userDetail = Data.getJSONObject("data");
            String json_language = userDetail.getJSONArray("language").toString();
            // Strip the JSON array syntax to get a plain list of language names
            ArrayList<String> items = new ArrayList<String>(Arrays.asList(json_language.replace("[", "").replace("\"", "").replace("]", "").replace(" ", "").trim().split(",")));
            // An empty array splits into one empty name, which is no language.
            items.remove("");
            languages.addAll(items);

            // Read after the language list, so a reply missing language leaves the token null even
            // when it carries one.
            token = userDetail.getString("token");
        } catch (JSONException e) {
        }
        // prefered_content is never filled, so this always stores the empty array "[]".
        LivyePreference.updateChannelCountSession(prefered_content.toString());
        // For [All, Tamil, English], Arrays.toString gives "[All, Tamil, English]" and stripping
        // leaves "All,Tamil,English"; spaces inside a name are removed too.
        String language_list = Arrays.toString(languages.toArray()).replace("[", "").replace("\"", "").replace("]", "").replace(" ", "");
        LivyePreference.createUserLanguages(language_list);
        LivyePreference.createTokenSession(token);
        JSONArray jsonArry = new JSONArray();
        for (String st : languages) {
            try {
                // Each language becomes an object such as {"type":"LANGUAGE","title":"All"}, with
                // All always first.
                jsonArry.put(new JSONObject().put("type", "LANGUAGE").put("title", st));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LivyePreference.createCurrentLanguagesSession(jsonArry.toString());
    }


    /**
     * Logs in with the activation code; success goes to Activation_LoginSuccess, and failure shows
     * the server's text through Invalid_activation.
     */
    class SendActivationCode extends AsyncTask<String, Void, String> {
        String activation_code;
        String unique_id;
        String otp;

        @Override
        protected String doInBackground(String... strings) {
            unique_id = strings[0];
            activation_code = strings[1];
            otp = strings[2];
            JSONObject json = new JSONObject();
            try {
                json.put("unique_id", unique_id).put("activation_code", activation_code).put("otp", otp).put("device_type", LivyePreference.getDeviceType()).put("package_name", getPackageName()).put("mac_address", LivyePreference.getDeviceMac());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return LivyeClient.HttpPOST(ACTIVATION_LOGIN_API, String.valueOf(json));
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("status").equals("success")) {

                    Activation_LoginSuccess(jsonObject);

                } else {
                    // On failure the server's data field is shown to the user as the message.
                    Invalid_activation(jsonObject.getString("data"));

                }
            } catch (JSONException e) {
                Invalid_activation("Server is unavailable");
            }
        }
    }

    /**
     * Does the same storing as PhoneNumber, adds the phone number from the reply and the
     * activation code, then hands over to SplashActivity.
     */
    public void Activation_LoginSuccess(JSONObject Data) {
        ArrayList<String> languages = new ArrayList<String>();
        languages.add("All");
        JSONArray prefered_content = new JSONArray();
        String token = null;
        try {
            JSONObject userDetail = Data.getJSONObject("data");
            String json_language = userDetail.getJSONArray("language").toString();
            // Parsed as in PhoneNumber: ["Tamil","English"] yields Tamil and English, and an empty
            // array yields nothing.
            ArrayList<String> items = new ArrayList<String>(Arrays.asList(json_language.replace("[", "").replace("\"", "").replace("]", "").replace(" ", "").trim().split(",")));
            items.remove("");
            languages.addAll(items);
            token = userDetail.getString("token");
            // Skipped, like the token, when any earlier read in this block throws.
            LivyePreference.createLoginSession(userDetail.getString("phone_number"));
        } catch (JSONException e) {
        }
        // Saved from the field set on button press, even when the reply's data block could not be
        // read.
        LivyePreference.createActivationCode(activation_code);
        LivyePreference.updateChannelCountSession(prefered_content.toString());
        String language_list = Arrays.toString(languages.toArray()).replace("[", "").replace("\"", "").replace("]", "").replace(" ", "");
        LivyePreference.createUserLanguages(language_list);
        LivyePreference.createTokenSession(token);
        JSONArray jsonArry = new JSONArray();
        for (String st : languages) {
            try {
                jsonArry.put(new JSONObject().put("type", "LANGUAGE").put("title", st));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LivyePreference.createCurrentLanguagesSession(jsonArry.toString());
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        // Together with finish() below, this screen leaves the back stack, so Back from the splash
        // screen does not return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Returns the screen to phone entry with the message shown; used for failed phone checks and
     * failed resends.
     */
    public void LoginFailed(String msg) {
        logMsg.setText(msg);
        logMsg.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
        btnLogin.setVisibility(View.VISIBLE);
        mobile_number_field.setEnabled(true);
        mobile_number_field.requestFocus();
    }

    /**
     * Asks the server to send a new code to the stored number; on success it only clears and
     * re-enables the OTP field.
     */
    class ReSendOtp extends AsyncTask<String, Void, String> {
        String unique_id;
        String phone_number;
        boolean recent_channel_status;
        String favourite_details;

        @Override
        protected String doInBackground(String... strings) {
            unique_id = strings[0];
            phone_number = strings[1];
            favourite_details = strings[2];
            recent_channel_status = (favourite_details != null);
            JSONObject json = new JSONObject();
            try {
                json.put("unique_id", unique_id).put("phone_number", phone_number).put("device_type", LivyePreference.getDeviceType()).put("recent_channel_status", recent_channel_status).put("mac_address", LivyePreference.getDeviceMac());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return LivyeClient.HttpPOST(RESENDOTP_API, String.valueOf(json));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                final String response_status = jsonObject.getString("status");
                if (response_status.equals("success")) {
                    System.out.println("opoppopopopo" + jsonObject);
                    // Passing null resets the OTP input and leaves the message line as it already
                    // is.
                    InvalidOtp(null);

                } else if (jsonObject.getString("response_code").equals("502")) {
                    LoginFailed("Server is unavailable");
                } else {
                    LoginFailed("There is problem in sending OTP");
                }
            } catch (JSONException e) {
                LoginFailed("Server is unavailable");
            }
        }
    }

    /**
     * Verifies the OTP; on success it records the stored phone number as the login session and
     * opens SplashActivity.
     */
    class SendCheckOTP extends AsyncTask<String, Void, String> {
        String unique_id;
        String otp;
        String phone_number;

        @Override
        protected String doInBackground(String... strings) {
            unique_id = strings[0];
            phone_number = strings[1];
            otp = strings[2];
            JSONObject json = new JSONObject();
            try {
                json.put("unique_id", unique_id).put("phone_number", phone_number).put("otp", otp).put("mac_address", LivyePreference.getDeviceMac());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return LivyeClient.HttpPOST(VERIFY_OTP_CHECK_API, String.valueOf(json));
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject jsonObject = new JSONObject(result);
                final String response_status = jsonObject.getString("status");
                if (response_status.equals("success")) {

                    // Uses the mobile_number field because the text box was cleared when the OTP
                    // step began.
                    LivyePreference.createLoginSession(mobile_number);
                    System.out.println("LivyePreference" + LivyePreference.getCustomerPhoneNUmber());
                    Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();

                } else {
                    InvalidOtp(jsonObject.getString("data"));
                }
            } catch (JSONException e) {
                InvalidOtp("Server is unavailable");
            }
        }
    }

    /**
     * Clears and re-enables the OTP input after a rejected, failed or resent code; a null message
     * leaves logMsg untouched.
     */
    public void InvalidOtp(String msg) {

        otp.setText("");
        if (msg != null) {
            logMsg.setText(msg);
            logMsg.setVisibility(View.VISIBLE);
        }
        loader.setVisibility(View.GONE);
        btnEnter.setVisibility(View.VISIBLE);
        otp.setEnabled(true);
        otp.requestFocus();
    }

    /**
     * Registers the device's id, MAC address, build ID and brand with the server.
     */
    class SendEMMPOSTRequest extends AsyncTask<String, Void, String> {
        String unique_id;
        String device_mac;
        String device_model;
        String device_brand;


        @Override
        protected String doInBackground(String... strings) {
            unique_id = strings[0];
            device_mac = strings[1];
            device_model = strings[2];
            device_brand = strings[3];
            JSONObject json = new JSONObject();
            try {
                // As called from onCreate, make receives Build.BRAND and model receives Build.ID.
                json.put("unique_id", unique_id).put("mac_address", device_mac).put("model", device_model).put("make", device_brand);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return LivyeClient.HttpPOST(EMM_API, String.valueOf(json));
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject jsonObject = new JSONObject(result);
                final String response_status = jsonObject.getString("status");
                // Only a success reply sets the flag; failures and unreadable replies are dropped
                // without any message to the user.
                if (response_status.equals("success")) {
                    LivyePreference.createEmmInitiated();

                }
            } catch (JSONException e) {
            }

        }
    }

    /**
     * Restores activation-code entry with the message shown and the field emptied for a fresh try.
     */
    public void Invalid_activation(String msg) {
        logMsg.setText(msg);
        logMsg.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
        activation_code_field.setVisibility(View.VISIBLE);
        activation_code_field.setText("");
        btnEnter.setVisibility(View.VISIBLE);
        activation_code_field.setEnabled(true);
        activation_code_field.requestFocus();

    }
}
