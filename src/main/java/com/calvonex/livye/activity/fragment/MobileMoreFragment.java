/*
 * Shows the "more" tab: a menu panel plus about, profile and support panels, with only one visible
 * at a time through the show and reset methods. onCreateView binds all views in initProperties
 * before initValues fills them from Config.getMoreContents and the stored customer phone number.
 * initValues also stores the social and website links and hides each link icon whose URL fails
 * isValid; the open methods launch a view intent on those stored links.
 */
package com.calvonex.livye.activity.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvonex.livye.R;
import com.calvonex.livye.config.Config;
import com.calvonex.livye.preference.LivyePreference;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileMoreFragment extends Fragment {

    private LinearLayout aboutContent;
    private LinearLayout profileContent;
    private LinearLayout supportContent;
    private LinearLayout moreContent;
    private TextView companyName, companyDescription, subscriberName, subscriberMobile, subscriberEmail,
                        supportMobile, supportEmail;
    private View lasView, visitUsView, fbLogo, ybLogo, webLogo;
    /**
     * Set by initValues and read by the open methods, so they stay null if initValues stopped
     * before assigning them.
     */
    private String fbLink, youtubeLink, websiteLink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_mobile_more, container, false);

        // Order matters: initValues writes to the views that initProperties looks up.
        initProperties(view);
        initValues();

        return view;
    }

    private void initValues() {
        JSONObject moreContents = Config.getMoreContents();
        System.out.println("moreContents  "+moreContents);

        // getString throws for a missing key, so any absent required key skips every later line,
        // including the link checks and the icon hiding.
        try {
            companyName.setText(moreContents.getString("company_name"));
            companyDescription.setText(moreContents.getString("company_description"));

            fbLink = moreContents.getString("fb_link");
            youtubeLink = moreContents.getString("youtube_link");
            websiteLink = moreContents.getString("website_link");

            subscriberName.setText(moreContents.getString("subscriber_username"));
            // The mobile number comes from the stored preference, not from the more-contents
            // object.
            subscriberMobile.setText(LivyePreference.getCustomerPhoneNUmber());
            subscriberEmail.setText(moreContents.getString("subscriber_location"));

            // The support fields are optional and keep their layout text when absent.
            if(moreContents.has("support_mobile"))
                supportMobile.setText(moreContents.getString("support_mobile"));
            if(moreContents.has("support_email"))
                supportEmail.setText(moreContents.getString("support_email"));

            if(!isValid(fbLink)){
                fbLogo.setVisibility(View.GONE);
            }
            if(!isValid(youtubeLink)){
                ybLogo.setVisibility(View.GONE);
            }
            if(!websiteLink.contains("http")){
                websiteLink = "http://"+websiteLink;
            }
            if(!isValid(websiteLink)){
                webLogo.setVisibility(View.GONE);
                visitUsView.setVisibility(View.GONE);
            }
            // lasView is hidden only when both fbLogo and ybLogo are not visible.
            if(fbLogo.getVisibility()!= View.VISIBLE && ybLogo.getVisibility()!= View.VISIBLE){
                lasView.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initProperties(View view) {
        moreContent = view.findViewById(R.id.content_more);
        aboutContent = view.findViewById(R.id.about_content);
        profileContent = view.findViewById(R.id.profile_content);
        supportContent = view.findViewById(R.id.support_content);

        companyName = view.findViewById(R.id.company_name);
        companyDescription = view.findViewById(R.id.company_desc);

        subscriberName = view.findViewById(R.id.subscriber_name);
        subscriberMobile = view.findViewById(R.id.subscriber_mobile);
        subscriberEmail = view.findViewById(R.id.subscriber_email);
        supportMobile = view.findViewById(R.id.support_mobile);
        supportEmail = view.findViewById(R.id.support_email);

        lasView = view.findViewById(R.id.lasUs);
        visitUsView = view.findViewById(R.id.visitUs);
        fbLogo = view.findViewById(R.id.fbLogo);
        ybLogo = view.findViewById(R.id.ybLogo);
        webLogo = view.findViewById(R.id.webLogo);
    }

    /**
     * Returns the menu panel found in initProperties; it is null before onCreateView has run.
     */
    public View getMoreContentView(){
        return moreContent;
    }

    /**
     * Goes back to the menu by hiding the three detail panels and showing moreContent; like the
     * show methods, it needs onCreateView to have run.
     */
    public void resetViews(){
        aboutContent.setVisibility(View.GONE);
        profileContent.setVisibility(View.GONE);
        supportContent.setVisibility(View.GONE);
        moreContent.setVisibility(View.VISIBLE);
    }

    /**
     * Each show method leaves exactly one of the four panels visible.
     */
    public void showSupport(){
        moreContent.setVisibility(View.GONE);
        supportContent.setVisibility(View.VISIBLE);
        aboutContent.setVisibility(View.GONE);
        profileContent.setVisibility(View.GONE);
    }

    public void showProfile(){
        moreContent.setVisibility(View.GONE);
        supportContent.setVisibility(View.GONE);
        aboutContent.setVisibility(View.GONE);
        profileContent.setVisibility(View.VISIBLE);
    }

    public void showAbout(){
        moreContent.setVisibility(View.GONE);
        supportContent.setVisibility(View.GONE);
        aboutContent.setVisibility(View.VISIBLE);
        profileContent.setVisibility(View.GONE);
    }

    /**
     * If no app handles the intent, startActivity throws ActivityNotFoundException.
     */
    public void openFbLink(){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fbLink)));
    }

    public void openYbLink(){
        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(youtubeLink)));
    }

    public void openWebsiteLink(){
        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(websiteLink)));
    }

    /**
     * A string is valid when it parses as a java.net.URL and converts to a URI; any exception,
     * such as one from a missing protocol or a null input, returns false.
     */
    public static boolean isValid(String url)
    {
        /* Try creating a valid URL */
        try {
            new URL(url).toURI();
            return true;
        }

        // If there was an Exception
        // while creating URL object
        catch (Exception e) {
            return false;
        }
    }
}
