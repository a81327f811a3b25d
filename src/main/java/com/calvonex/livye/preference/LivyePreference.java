/*
 * Static facade over one private SharedPreferences file holding the login session, device
 * identity, token, channel lists, languages and EMM data. The constructor must run before any
 * static method, since it sets the shared context, preferences object and editor that every
 * accessor uses. Each writer stages a value in the shared editor and commits it at once; each
 * reader returns its own default when the key is absent. logoutUser sends a logout request in the
 * background, wipes every stored key, stops both background services and restarts the app at the
 * splash screen.
 */
package com.calvonex.livye.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.calvonex.livye.activity.LoginActivity;
import com.calvonex.livye.activity.SplashActivity;
import com.calvonex.livye.client.LivyeClient;
import com.calvonex.livye.services.SalesService;
import com.calvonex.livye.services.SocketService;

import org.json.JSONException;
import org.json.JSONObject;

public class LivyePreference {

    public static final String KEY_CHANNEL_COUNTS = "channelCounts";
    public static final String KEY_DEVICE_TYPE = "DeviceType";
    public static final String KEY_RECENT_CHANNELS = "recentChannels";
    public static final String KEY_FAVOURITE_CHANNELS = "favouriteChannels";
    public static final String KEY_CURRENT_LANGUAGES = "currentLanguage";
    public static final String KEY_CUSTOMER_PHONE_NUMBER = "number";
    public static final String KEY_DEVICE_MAC = "DeviceMac";
    public static final String KEY_USER_LANGUAGES = "userLanguages";

    private static final String PREFER_NAME = "UserPreferences";
    private static final String IS_USER_LOGIN = "IsUserLoggedIn";
    private static final String KEY_GENERAL = "generalKey";
    private static final String KEY_AUTH_TOKEN = "authtoken";
    private static final String KEY_UNIQUE_ID = "UniqueID";
    private static final String KEY_EXPIRED_TIME = "ExpiredTime";
    private static final String KEY_START_ON_BOOT = "startOnBoot";
    private static final String KEY_SUBSCRIBER = "KeySubscriber";
    private static final String KEY_SIGNATURE_SETTINGS = "SignatureSettings";
    private static final String KEY_CUSTOMER_ACTIVATION_CODE = "activationcode";
    private static final String KEY_LOGIN_TYPE= "logintype";
    private static final String KEY_EMM_DATA = "EmmData";
    private static final String KEY_EMM_INITIATED = "EmmInitiated";
    /**
     * Set by the constructor and used later to start activities and stop services; it holds
     * whatever Context was passed in.
     */
    private static Context context;
    private static SharedPreferences pref;
    /**
     * All writers share this one editor, so each put lands in the same pending batch until the
     * next commit.
     */
    private static SharedPreferences.Editor editor;

    // constructor
    public LivyePreference(Context context) {
        LivyePreference.context = context;
        pref = LivyePreference.context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.apply();
    }

    /**
     * Sets the flag that checkLogin reads and stores the phone number that the logout request
     * later sends.
     */
    public static void createLoginSession(String ph){
        editor.putBoolean(IS_USER_LOGIN, true);
        editor.putString(KEY_CUSTOMER_PHONE_NUMBER,ph);
        // commit writes synchronously on the calling thread; its success result is ignored here
        // and in every other writer.
        editor.commit();
    }

    public static void createLoginType(String loginType){
        editor.putString(KEY_LOGIN_TYPE, loginType);
        editor.commit();
    }

    public static String getLoginType(){
        return pref.getString(KEY_LOGIN_TYPE, null);
    }

    public static void createActivationCode(String code){
        editor.putString(KEY_CUSTOMER_ACTIVATION_CODE, code);
        editor.commit();
    }

    public static String getActivationCode(){
        // Unlike getLoginType, an unset activation code comes back as an empty string rather than
        // null.
        return pref.getString(KEY_CUSTOMER_ACTIVATION_CODE, "");
    }

    public static void createCurrentLanguagesSession(String langs){
        editor.putString(KEY_CURRENT_LANGUAGES, langs);
        editor.commit();
    }

    public static void createOnBootSession(Boolean onBoot){
        // putBoolean takes a primitive, so a null onBoot is unboxed and throws
        // NullPointerException.
        editor.putBoolean(KEY_START_ON_BOOT,onBoot);
        editor.commit();
    }

    public static void createUserLanguages(String userLanguages){
        editor.putString(KEY_USER_LANGUAGES, userLanguages);
        editor.commit();
    }

    public static void createRecentChannelsSession(String rec){
        editor.putString(KEY_RECENT_CHANNELS,rec);
        editor.commit();
    }

    public static void createTokenSession(String val){
        editor.putString(KEY_AUTH_TOKEN,val);
        editor.commit();
    }

    public static void createFavouriteSession(String val){
        editor.putString(KEY_FAVOURITE_CHANNELS,val);
        editor.commit();
    }

    public static void createDeviceTypeSession(String val){
        editor.putString(KEY_DEVICE_TYPE,val);
        editor.commit();
    }

    public static void createMacSession(String val){
        editor.putString(KEY_DEVICE_MAC,val);
        editor.commit();
    }

    public static void createSalesExpiredSession(String time){
        editor.putString(KEY_EXPIRED_TIME,time);
        editor.commit();
    }

    public static void createUniqueIdSession(String id){
        editor.putString(KEY_UNIQUE_ID,id);
        editor.commit();
    }

    public static void updateChannelCountSession(String count){
        editor.putString(KEY_CHANNEL_COUNTS,count);
        editor.commit();
    }

    public static void createSignatureSettings(String set){
        editor.putString(KEY_SIGNATURE_SETTINGS,set);
        editor.commit();
    }

    public static void createEmmData(String data){
        editor.putString(KEY_EMM_DATA,data);
        editor.commit();
    }

    public static void createSubscriberKey(String key){
        editor.putString(KEY_SUBSCRIBER,key);
        editor.commit();
    }

    public static void createEmmInitiated(){
        // Nothing in this class sets the flag back to false; only the clear in logoutUser removes
        // it.
        editor.putBoolean(KEY_EMM_INITIATED,true);
        editor.commit();
    }

    public static boolean isEmmInitiated(){
        return pref.getBoolean(KEY_EMM_INITIATED,false);
    }

    public static String getDeviceId(){
        // Supplies the player's stb-id header and the logout request's unique_id; it is null until
        // createUniqueIdSession runs.
        return pref.getString(KEY_UNIQUE_ID,null);
    }

    public static String getCustomerPhoneNUmber(){
        return pref.getString(KEY_CUSTOMER_PHONE_NUMBER,null);
    }

    public static String getDeviceMac(){
        return pref.getString(KEY_DEVICE_MAC,null);
    }

    public static String getEncodedToken(){
        // Read by the player for its x-access-token header; it defaults to an empty string instead
        // of null.
        return pref.getString(KEY_AUTH_TOKEN,"");
    }

    public static String getCurrentLanguages(){
        return pref.getString(KEY_CURRENT_LANGUAGES,null);
    }

    public static String getChannelCounts(){
        return pref.getString(KEY_CHANNEL_COUNTS,null);
    }

    public static String getRecentChannels(){
        return pref.getString(KEY_RECENT_CHANNELS,"");
    }

    public static String getFavouriteChannels(){
        return pref.getString(KEY_FAVOURITE_CHANNELS,null);
    }

    public static String getDeviceType(){
        return pref.getString(KEY_DEVICE_TYPE,null);
    }

    public static Boolean getStartupStatus(){
        // Defaults to true, so start-on-boot counts as on until createOnBootSession stores false.
        return pref.getBoolean(KEY_START_ON_BOOT,true);
    }

    public static String getUserLanguages(){
        return pref.getString(KEY_USER_LANGUAGES,null);
    }

    public static String getSignatureSettings(){
        return pref.getString(KEY_SIGNATURE_SETTINGS,null);
    }

    public static String getEmmData(){
        // Defaults to "{}", the text of an empty JSONObject, so a missing entry still parses as
        // JSON.
        return pref.getString(KEY_EMM_DATA,String.valueOf(new JSONObject()));
    }

    public static String getSubscriberKey(){
        return pref.getString(KEY_SUBSCRIBER,null);
    }

    private static boolean isUserLoggedIn(){
        return pref.getBoolean(IS_USER_LOGIN, false);
    }

    /**
     * Returns true after redirecting to LoginActivity when the login flag is missing or false, so
     * callers should stop their own flow; returns false when the user is already logged in.
     */
    public static boolean checkLogin(){
        // Check login status
        if(!isUserLoggedIn()){
            Intent i = new Intent(context, LoginActivity.class);
            // NEW_TASK is needed because the stored context may not be an Activity, and starting
            // an activity from such a context requires that flag.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            return true;
        }
        return false;
    }

    public static void logoutUser(){

        // The request receives the phone number, activation code, device id and MAC through its
        // constructor before the clear below, so it still has them after the wipe; it runs on
        // AsyncTask's background executor.
        new SendLogoutPOSTRequest(getCustomerPhoneNUmber(),getActivationCode(),getDeviceId(),getDeviceMac()).execute();

         // Clearing all data from Shared Preferences
        editor.clear();
        // The clear staged above removes every key, including the login flag, token and EMM flag,
        // so the next checkLogin redirects to login.
        editor.apply();
        editor.commit();

        // stop both background services on logout
        Intent sales = new Intent(context, SalesService.class);
        // Sends stop requests for SalesService and then SocketService through the stored context.
        context.stopService(sales);

        Intent socket = new Intent(context, SocketService.class);
        context.stopService(socket);
        // After logout redirect user to Splash Activity
        Intent i = new Intent(context, SplashActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Add new Flag to start new Activity
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Start in a new task, closing all the Activities
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // setFlags replaces any earlier flags, so the splash activity starts with only NEW_TASK
        // and CLEAR_TASK, which clears the existing task's activities first.
        context.startActivity(i);
    }

    public static String getExpiredTime(){
        return pref.getString(KEY_EXPIRED_TIME,null);
    }


    /**
     * Background logout call; its four values are fixed at construction and execute() is called
     * with no arguments, so the varargs parameter goes unused.
     */
    static class SendLogoutPOSTRequest extends AsyncTask<String,Void,String>{
        String mail;
        String code;
        String id;
        String mac;

        SendLogoutPOSTRequest(String mail, String code, String id,String mac){
            this.mail = mail;
            this.code = code;
            this.id = id;
            this.mac = mac;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Android's JSONObject.put drops a key whose value is null, so an unset device id or
            // MAC is left out of the body; if a put throws, the keys added so far are still sent.
            JSONObject object = new JSONObject();
            try {
                object
                        .put("unique_id",id)
                        .put("mail",mail)
                        .put("mac_address",mac)
                        .put("activation_code",code);

            }catch (JSONException e){
                e.printStackTrace();
            }

            // The response string goes to AsyncTask's default onPostExecute, which does nothing
            // with it.
            return LivyeClient.HttpPOST("/auth/logout",String.valueOf(object));
        }
    }
}
