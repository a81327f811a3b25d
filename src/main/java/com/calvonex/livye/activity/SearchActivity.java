/*
 * Builds search queries from an on-screen keyboard and shows the matching rows from a
 * SearchFragment. Each key handler appends one character to searchQuery and passes the result to
 * setSearchQuery, which uppercases it, shows it, asks the fragment to rebuild its rows and then
 * updates the header text. An empty query shows the prompt header; otherwise the header shows a
 * results or no-results message naming the query. deleteLast and clearSearch go through the same
 * path, and onResume shows a subscription notice while Config.SALES_EXPIRED is set.
 */
package com.calvonex.livye.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calvonex.livye.R;
import com.calvonex.livye.activity.fragment.SearchFragment;
import com.calvonex.livye.config.Config;

public class SearchActivity extends FragmentActivity {

    private TextView search_tv_shows, search_results, subscription_status, searchText;

    private SearchFragment searchFragment;

    /**
     * Always stored in upper case, because setSearchQuery uppercases everything it is given.
     */
    String searchQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_search);

        search_tv_shows = findViewById(R.id.search_tv_shows);
        search_results = findViewById(R.id.search_results);
        subscription_status = findViewById(R.id.subscription_status);
        searchText = findViewById(R.id.searchText);

        searchFragment = new SearchFragment();

        search_tv_shows.setVisibility(View.VISIBLE);
        search_results.setVisibility(View.GONE);

        // The fragment is created here and kept in a field, so setSearchQuery can call it
        // directly.
        getSupportFragmentManager().beginTransaction().replace(R.id.searchFrame, searchFragment).commit();
    }

    @Override
    protected void onResume() {

        // Checked on every resume, so the notice follows any change to the expiry flag made while
        // this screen was in the background.
        if(Config.SALES_EXPIRED)
            subscription_status.setVisibility(View.VISIBLE);
        else
            subscription_status.setVisibility(View.GONE);

        super.onResume();
    }

    private void reloadResults(){
        if(searchQuery.isEmpty()){
            search_tv_shows.setVisibility(View.VISIBLE);
            search_results.setVisibility(View.GONE);
        } else{
            search_tv_shows.setVisibility(View.GONE);
            // isHasResult is read after createRows in setSearchQuery, so it reflects the query
            // just searched.
            if(searchFragment.isHasResult())
                search_results.setText(getString(R.string.search_results, searchQuery));
            else
                search_results.setText(getString(R.string.no_search_results, searchQuery));
            search_results.setVisibility(View.VISIBLE);
        }
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        // Example: with "AB" stored, appendC passes "ABc", which is stored and shown as "ABC".
        this.searchQuery = searchQuery.toUpperCase();
        searchText.setText(this.searchQuery);
        // The fragment must rebuild its rows before reloadResults reads isHasResult.
        searchFragment.createRows(this.searchQuery);
        reloadResults();
    }

    /**
     * button2 replaces the whole query with "A" and button1 replaces it with "B"; neither appends.
     */
    public void button2(View v){
        setSearchQuery("A");
    }

    public void button1(View v){
        setSearchQuery("B");
    }

    /**
     * Letter keys append lower case, but setSearchQuery uppercases the result, so the stored query
     * is upper case.
     */
    public void appendA(View v){
        SearchChannels(getSearchQuery().concat("a"));
    }

    public void appendB(View v){
        SearchChannels(getSearchQuery().concat("b"));
    }

    public void appendC(View v){
        SearchChannels(getSearchQuery().concat("c"));
    }

    public void appendD(View v){
        SearchChannels(getSearchQuery().concat("d"));
    }

    public void appendE(View v){
        SearchChannels(getSearchQuery().concat("e"));
    }

    public void appendF(View v){
        SearchChannels(getSearchQuery().concat("f"));
    }

    public void appendG(View v){
        SearchChannels(getSearchQuery().concat("g"));
    }

    public void appendH(View v){
        SearchChannels(getSearchQuery().concat("h"));
    }

    public void appendI(View v){
        SearchChannels(getSearchQuery().concat("i"));
    }

    public void appendJ(View v){
        SearchChannels(getSearchQuery().concat("j"));
    }

    public void appendK(View v){
        SearchChannels(getSearchQuery().concat("k"));
    }

    public void appendL(View v){
        SearchChannels(getSearchQuery().concat("l"));
    }

    public void appendM(View v){
        SearchChannels(getSearchQuery().concat("m"));
    }

    public void appendN(View v){
        SearchChannels(getSearchQuery().concat("n"));
    }

    public void appendO(View v){
        SearchChannels(getSearchQuery().concat("o"));
    }

    public void appendP(View v){
        SearchChannels(getSearchQuery().concat("p"));
    }

    public void appendQ(View v){
        SearchChannels(getSearchQuery().concat("q"));
    }

    public void appendR(View v){
        SearchChannels(getSearchQuery().concat("r"));
    }

    public void appendS(View v){
        SearchChannels(getSearchQuery().concat("s"));
    }

    public void appendT(View v){
        SearchChannels(getSearchQuery().concat("t"));
    }

    public void appendU(View v){
        SearchChannels(getSearchQuery().concat("u"));
    }

    public void appendV(View v){
        SearchChannels(getSearchQuery().concat("v"));
    }

    public void appendW(View v){
        SearchChannels(getSearchQuery().concat("w"));
    }

    public void appendX(View v){
        SearchChannels(getSearchQuery().concat("x"));
    }

    public void appendY(View v){
        SearchChannels(getSearchQuery().concat("y"));
    }

    public void appendZ(View v){
        SearchChannels(getSearchQuery().concat("z"));
    }

    public void append0(View v){
        SearchChannels(getSearchQuery().concat("0"));
    }

    public void append1(View v){
        SearchChannels(getSearchQuery().concat("1"));
    }

    public void append2(View v){
        SearchChannels(getSearchQuery().concat("2"));
    }

    public void append3(View v){
        SearchChannels(getSearchQuery().concat("3"));
    }

    public void append4(View v){
        SearchChannels(getSearchQuery().concat("4"));
    }

    public void append5(View v){
        SearchChannels(getSearchQuery().concat("5"));
    }

    public void append6(View v){
        SearchChannels(getSearchQuery().concat("6"));
    }

    public void append7(View v){
        SearchChannels(getSearchQuery().concat("7"));
    }

    public void append8(View v){
        SearchChannels(getSearchQuery().concat("8"));
    }

    public void append9(View v){
        SearchChannels(getSearchQuery().concat("9"));
    }

    /**
     * A space is kept like any other character and counts toward the query, so a query of only
     * spaces is not empty and shows a results header.
     */
    public void appendSpace(View v){
        SearchChannels(getSearchQuery().concat(" "));
    }

    /**
     * Single entry point for the keys; it only passes the new query to setSearchQuery.
     */
    private void SearchChannels(String query) {
        setSearchQuery(query);
    }

    public void deleteLast(View v){
        // On an empty query nothing happens; otherwise the last character is removed, for example
        // "ABC" becomes "AB".
        if(searchQuery.length() > 0)
            setSearchQuery(searchQuery.substring(0, searchQuery.length() - 1));
    }

    public void clearSearch(View v){
        // An empty query brings back the prompt header and hides the results line.
        setSearchQuery("");
    }

}
