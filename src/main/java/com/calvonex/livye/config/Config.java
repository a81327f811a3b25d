/*
 * Holds app-wide state in static fields: channel lookups by category and by LCN, a channel list
 * sorted by lcn_number, the language list and colors, digit key mappings, status flags and
 * placeholder contents. The constructor resets all of it and must run before setAllCategory or
 * loadChannels, because both write into channelMapByCategory, which the constructor creates.
 * setAllCategory seeds one empty bucket per category, then loadChannels fills those buckets and
 * the LCN map and rebuilds the sorted list. The remaining static helpers read the version, screen
 * size and TV features, check sales expiry, sort JSON arrays and resolve language labels.
 */
package com.calvonex.livye.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import com.calvonex.livye.R;
import com.calvonex.livye.models.mobile.ModelChannel;
import com.calvonex.livye.services.SalesService;
import com.calvonex.livye.services.SocketService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {

    /**
     * Maps both top-row and numpad digit key codes to 0-9 so either keypad resolves to the same
     * digit; being static and final, each constructor call overwrites the same entries.
     */
    public static final HashMap<Integer,Integer> keyCodeMap = new HashMap<>();

    public static String lastLanguage = "all";

    public static SocketService socketService;

    public static ModelChannel currentChannel;

    public static ModelChannel previousChannel;

    private static JSONObject moreContents;

    public static SalesService salesService;

    public static ArrayList<ModelChannel> channelArrayList;

    public static final String TYPE_LANGUAGE = "LANGUAGE";

    public static  String MSO_LOGO;

    public static final String LANGUAGE_ALL = "ALL";

    private static String[] allCategory;

    public static final String STRING_RANDOM = "RANDOM";

    public static final String CHANNEL_STARTED = "STARTED";

    public static final String CHANNEL_STOPPED = "STOPPED";

    public static final String CHANNEL_RECENT = "Recents";

    public static JSONArray allMoviesCopy;

    public static JSONArray channelTemplate;


    public static Drawable channelDrawable;

    /**
     * The channels array last passed to loadChannels, stored as the same reference.
     */
    private static JSONArray channelsCopy;

    /**
     * Channels from the last loadChannels call in ascending lcn_number order.
     */
    private static List<JSONObject> sortedChannelsList;

    /**
     * Resets the Recents bucket and every bucket named in allCategory to empty arrays and replaces
     * the LCN map, then walks the channels once. A channel whose category has no bucket still goes
     * into the LCN map and the sorted list. The list is re-sorted after each add, so at the end it
     * is ascending; for lcn_number values 105, 12 and 7 it ends as 7, 12, 105.
     */
    public static void loadChannels(JSONArray channels) {
        Config.channelMapByCategory.put(CHANNEL_RECENT,new JSONArray());
        // allCategory must be non-null here; the constructor sets it to an empty array before its
        // own call.
        for(String category : Config.allCategory){
            Config.channelMapByCategory.put(category,new JSONArray());
        }
        Config.channelMapByLcn = new HashMap<>();

        Config.setChannelsCopy(channels);
        ArrayList<JSONObject> jsonObjects = new ArrayList<>();
        try {
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channelObject = channels.getJSONObject(i);
                String category = channelObject.getString("category");

                // Keyed by the lcn_number string; a later channel with the same number replaces
                // the earlier one.
                Config.channelMapByLcn.put(channelObject.getString("lcn_number"),channelObject);
                System.out.println("channelObject"+channelObject.getString("lcn_number"));
                if(Config.channelMapByCategory!=null && Config.channelMapByCategory.get(category)!=null) {
                    // JSONArray.put appends in place and returns the same array, so this re-stores
                    // the bucket it just grew.
                    Config.channelMapByCategory.put(category, Config.channelMapByCategory.get(category).put(channelObject));
                }

                jsonObjects.add(channelObject);

                // An lcn_number missing or not readable as an int makes the comparator return 0,
                // so that pair is treated as equal rather than failing.
                Collections.sort(jsonObjects, (a, b) -> {
                    int comparison = 0;
                    try {
                        comparison = Integer.compare(a.getInt("lcn_number"), b.getInt("lcn_number"));
                    } catch (JSONException e) {

                    }
                    return comparison;
                });

            }
        } catch (JSONException e) {

        }
        System.out.println(Arrays.toString(jsonObjects.toArray()));
        // Runs even when a JSONException stopped the loop early, so the list then holds only the
        // channels read before the failure.
        Config.setSortedChannelsList(jsonObjects);
    }

    public static void setSortedChannelsList(ArrayList<JSONObject> sortedChannelsList) {
        Config.sortedChannelsList = sortedChannelsList;
    }

    private static List<String> languageList;

    /**
     * Category name to array of channel objects; only keys seeded by setAllCategory or
     * loadChannels receive channels.
     */
    public static HashMap<String,JSONArray> channelMapByCategory;

    /**
     * lcn_number string to channel object, rebuilt on each loadChannels call.
     */
    public static HashMap<String,JSONObject> channelMapByLcn;

    /**
     * These flags stay null until the constructor runs.
     */
    public static Boolean ACTIVE;

    public static Boolean SALES_EXPIRED;

    public static Boolean STB_MODEL_CHECKED;

    public static void setMoreContents(JSONObject moreContents) {
        Config.moreContents = moreContents;
    }

    public static JSONObject getMoreContents() {
        return Config.moreContents;
    }

    /**
     * Puts a fresh empty array under Recents and under each given category; keys from an earlier
     * category list stay in the map. Calling this before loadChannels is what lets those
     * categories collect channels.
     */
    public static void setAllCategory(String[] allCategory) {
        Config.channelMapByCategory.put(CHANNEL_RECENT,new JSONArray());
        for(String category : allCategory){
            Config.channelMapByCategory.put(category,new JSONArray());
        }
        Config.allCategory = allCategory;
    }

    private static HashMap<String,String> languageMap;

    /**
     * Each instance creation wipes all channel, category and content state. The fields are
     * assigned in an order that matters: channelMapByCategory and allCategory are set before
     * loadChannels runs, which leaves only an empty Recents bucket, an empty LCN map and an empty
     * sorted list.
     */
    public Config(){
        ACTIVE=false;
        SALES_EXPIRED=false;
        STB_MODEL_CHECKED=false;
        Config.currentChannel = null;
        Config.previousChannel = null;
        Config.allCategory = new String[]{};
        Config.allMoviesCopy = new JSONArray();
        Config.channelTemplate = new JSONArray();
        Config.moreContents = new JSONObject();
        Config.channelMapByLcn = new HashMap<>();
        Config.channelMapByCategory = new HashMap<>();
        Config.setupLanguages();
        Config.loadChannels(new JSONArray());
        Config.keyCodeMap.put(KeyEvent.KEYCODE_0,0);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_1,1);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_2,2);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_3,3);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_4,4);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_5,5);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_6,6);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_7,7);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_8,8);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_9,9);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_0,0);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_1,1);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_2,2);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_3,3);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_4,4);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_5,5);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_6,6);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_7,7);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_8,8);
        Config.keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_9,9);

        try {
            // Placeholder values shown until setMoreContents replaces the whole object.
            Config.moreContents.put("company_name", "Company Name").put("company_description", "Description")
                    .put("ip_address", "IP Address").put("fb_link", "https://fb.com")
                    .put("youtube_link", "https://youtube.com").put("website_link", "https://company.example")
                    .put("subscriber_name", "Name").put("subscriber_email", "Email")
                    .put("subscriber_mobile", "Subscriber Mobile").put("support_mobile", "Phone")
                    .put("support_email", "Support Email");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Config.channelArrayList = new ArrayList<>();

        Config.ACTIVE=false;
    }

    /**
     * Returns the versionName of this package, or null when the package lookup fails.
     */
    public static String getCurrentVersion(Context context){
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info != null ? info.versionName : null;

    }

    public static boolean isLargeScreen(Context context) {
        // The size bits of screenLayout are isolated with the mask before comparing, so other
        // layout flags do not affect the result; normal and small sizes give false.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    public static boolean isTelevision(final Context context) {
        // Both the leanback and the television features must be present.
        return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION));
    }

    /**
     * The quoted 'Z' is matched as a literal character, not as a zone, so the text is read in the
     * device's default time zone. An expiry at or before the current instant sets SALES_EXPIRED to
     * true, otherwise false; a ParseException leaves the flag unchanged.
     */
    public static void checkSalesExpired(String expiryDate){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            Date currentDate = new Date(System.currentTimeMillis());
            Date salesExpiryDate = sdf.parse(expiryDate);
            if(salesExpiryDate!=null) {
                SALES_EXPIRED = salesExpiryDate.before(currentDate) || salesExpiryDate.equals(currentDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts ascending by the integer value of key and then copies in reverse, so the result is
     * descending: values 3, 10, 1 come out as 10, 3, 1. Elements whose key is missing or not an
     * int compare as equal. If any element is not a JSON object, the original array is returned
     * unsorted.
     */
    public static JSONArray sortJsonArray(JSONArray channels,String key) {
        JSONArray sortedJsonArray;
        try {
            List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
            for (int i = 0; i < channels.length(); i++) {
                jsonObjects.add(channels.getJSONObject(i));
            }

            Collections.sort(jsonObjects, (a, b) -> {
                int comparison = 0;
                try {
                    comparison = Integer.compare(a.getInt(key), b.getInt(key));
                } catch (JSONException e) {

                }
                return comparison;
            });

            sortedJsonArray = new JSONArray();
            // Because the copy is reversed, elements with equal keys come out in the reverse of
            // their original order.
            for (int i = jsonObjects.size()-1; i >=0; i--) {
                sortedJsonArray.put(jsonObjects.get(i));
            }
        }catch (JSONException e){
            sortedJsonArray = channels;
        }
        return sortedJsonArray;
    }

    public static JSONArray getChannelTemplate() {
        return Config.channelTemplate;
    }

    public static JSONArray getChannelsCopy() {
        return Config.channelsCopy;
    }

    public static void setChannelsCopy(JSONArray channelsCopy) {
        Config.channelsCopy = channelsCopy;
    }

    public static List<JSONObject> getSortedChannelsList() {
        return Config.sortedChannelsList;
    }

    public static JSONArray getAllMoviesCopy() {
        return Config.allMoviesCopy;
    }

    public static String[] getAllCategory() {
        return allCategory;
    }

    /**
     * Maps an upper-case language name, such as those produced by setupLanguages, to its localized
     * string resource. Any name without a case, including ALL, is returned unchanged.
     */
    public static String getResourceByName(Context context, String str) {
        int resId = 0;
        switch (str) {
            case "ENGLISH":
                resId = R.string.ENGLISH;
                break;
            case "HINDI":
                resId = R.string.HINDI;
                break;
            case "TAMIL":
                resId = R.string.TAMIL;
                break;
            case "MALAYALAM":
                resId = R.string.MALAYALAM;
                break;
            case "KANNADA":
                resId = R.string.KANNADA;
                break;
            case "TELUGU":
                resId = R.string.TELUGU;
                break;
            case "MARATHI":
                resId = R.string.MARATHI;
                break;
            case "GUJARATHI":
                resId = R.string.GUJARATHI;
                break;
            case "BANGLA":
                resId = R.string.BANGLA;
                break;
            case "ODIA":
                resId = R.string.ODIA;
                break;
            case "ASSAMESE":
                resId = R.string.ASSAMESE;
                break;
            case "PUNJABI":
                resId = R.string.PUNJABI;
                break;
            case "URDU":
                resId = R.string.URDU;
                break;
        }
        // resId stays 0 only when no case matched, so the input string passes through as is.
        if(resId != 0){
            str = context.getString(resId);
        }
        return str;
    }

    private static void setupLanguages() {
        try {
            // The whole document is upper-cased, keys included
            JSONArray languagesJSON = new JSONArray(
                    ("[\n" +
                            "  { \"language\":\"All\",\"color_code\": \"#FF0000\"},\n" +
                            "  { \"language\":\"Assamese\",\"color_code\": \"#FF0000\"},\n" +
                            "  { \"language\":\"Bangla\",\"color_code\": \"#FF0000\"},\n" +
                            "  { \"language\":\"English\",\"color_code\": \"#FF0000\"},\n" +
                            "  { \"language\":\"Gujarathi\",\"color_code\": \"#FF0000\"},\n" +
                            "  { \"language\":\"Hindi\",\"color_code\": \"#FF0000\"},\n" +
                            "  { \"language\":\"Kannada\",\"color_code\": \"#FF0000\"},\n" +
                            "  { \"language\":\"Malayalam\",\"color_code\": \"#FF0000\"},\n" +
                            "  { \"language\":\"Marathi\",\"color_code\": \"#FF0000\"},\n" +
                            "  { \"language\":\"Odia\",\"color_code\": \"#FF0000\"},\n" +
                            "  { \"language\":\"Punjabi\",\"color_code\": \"#FF0000\"},\n" +
                            "  { \"language\":\"Tamil\",\"color_code\": \"#FF0000\"},\n" +
                            "  { \"language\":\"Telugu\",\"color_code\": \"#FF0000\"},\n" +
                            "  { \"language\":\"Urdu\",\"color_code\":\"#FF0000\"}\n" +
                            "]")
                            .toUpperCase()
            );
            languageList = new ArrayList<>();
            languageMap = new HashMap<>();
            for (int i = 0; i < languagesJSON.length(); i++) {
                // After upper-casing, values read like TAMIL, which match the case labels in
                // getResourceByName; spaces are stripped from both name and color.
                String languageName = languagesJSON.getJSONObject(i).getString("LANGUAGE").replace(" ", "");
                String languageColorCode = languagesJSON.getJSONObject(i).getString("COLOR_CODE").replace(" ", "");
                // The list keeps the JSON order, so ALL comes first, while the map gives each
                // name's color code.
                languageList.add(languageName);
                languageMap.put(languageName,languageColorCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the live list, which stays null until the constructor has run setupLanguages
     * successfully.
     */
    public static List<String> getLanguageList(){
        return  Config.languageList;
    }

    public static HashMap<String, String> getLanguageMap() {
        return Config.languageMap;
    }
}
