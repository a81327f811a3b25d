/*
 * Shows a leanback details screen with one overview row built from fixed placeholder text, the app
 * background image used as both the row image and the parallax cover, and a single PLAY action.
 * onCreate builds the UI first and then registers the fragment as its own click listener, so
 * clicks reach onItemClicked, which answers the PLAY action with a toast. The entrance transition
 * is prepared before the adapter is set and started half a second later from a Handler.
 */
package com.calvonex.livye.activity.fragment;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.leanback.app.DetailsFragment;
import androidx.leanback.app.DetailsFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.calvonex.livye.R;
import com.calvonex.livye.presenter.LivyePresenter;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailViewExampleFragment extends DetailsFragment
        implements OnItemViewClickedListener {

    /**
     * Id given to the PLAY action; onItemClicked matches clicked actions against it.
     */
    private static final long ACTION_PLAY = 1;
    public static final String EXTRA_CARD = "card";
    public static final String TRANSITION_NAME = "t_for_transition";
    /**
     * Created with the fragment so it is bound to this details fragment from construction;
     * initializeBackground configures it later.
     */
    private final DetailsFragmentBackgroundController mDetailsBackground =
            new DetailsFragmentBackgroundController(this);
    private ArrayObjectAdapter mRowsAdapter;
    private Action mActionPlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupUi();
        setupEventListeners();
    }

    private void setupUi() {
        setTitle("Detail View");

        // Row presenter for the overview row; its description area is rendered by
        // LivyePresenter.DetailsDescriptionPresenter.
        FullWidthDetailsOverviewRowPresenter detailsPresenter =
                new FullWidthDetailsOverviewRowPresenter(new LivyePresenter.DetailsDescriptionPresenter()) {
                    @Override
                    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
                        // Colours are set on each new row view holder after the superclass has
                        // inflated the layout that holds these ids, so the lookups find their
                        // views.
                        final RowPresenter.ViewHolder vh = super.createRowViewHolder(parent);
                        View root = vh.view;
                        root.findViewById(R.id.details_overview_actions_background)
                                .setBackgroundColor(Color.BLACK);
                        root.findViewById(R.id.details_frame).setBackgroundColor(Color.RED);
                        return vh;
                    }
                };
        // Helper for setting up shared element transitions.
        FullWidthDetailsOverviewSharedElementHelper sharedElementHelper =
                new FullWidthDetailsOverviewSharedElementHelper();
        // The helper is registered as the presenter listener so the shared element named by
        // TRANSITION_NAME can run its enter transition into this screen.
        sharedElementHelper.setSharedElementEnterTransition(getActivity(), TRANSITION_NAME);
        detailsPresenter.setListener(sharedElementHelper);
        detailsPresenter.setParticipatingEntranceTransition(false);
        // Marks the entrance transition as pending; it runs only once startEntranceTransition is
        // called below.
        prepareEntranceTransition();

        mRowsAdapter = new ArrayObjectAdapter(detailsPresenter);
        try {
            // Placeholder row data; this JSONObject is the item that DetailsOverviewRow hands to
            // the description presenter.
            JSONObject obj = new JSONObject().put("title","Title").put("description","Description")
                    .put("year","Year").put("text","Text");
            DetailsOverviewRow row = new DetailsOverviewRow(obj);
            row.setImageDrawable(getResources().getDrawable(R.drawable.app_bg));
            ArrayObjectAdapter actionAdapter = new ArrayObjectAdapter();
            actionAdapter.add(mActionPlay = new Action(ACTION_PLAY, "PLAY"));
            row.setActionsAdapter(actionAdapter);
            mRowsAdapter.add(row);
            setAdapter(mRowsAdapter);
            // Starts the prepared entrance transition 500 ms after the adapter is set, on the
            // looper of the thread running onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startEntranceTransition();
                }
            }, 500);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the try block, so the background is set even when building the row fails.
        initializeBackground();
    }

    private void initializeBackground() {
        mDetailsBackground.enableParallax();
        mDetailsBackground.setCoverBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.app_bg));
    }
    private void setupEventListeners() {
        setOnItemViewClickedListener(this);
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemHolder, Object item, RowPresenter.ViewHolder rowHolder,
                              Row row) {
        // Only Action items are handled; clicks on anything else are ignored.
        if (!(item instanceof Action)) {
            return;
        }
        Action action = (Action) item;

        if (action.getId() == ACTION_PLAY) {
            Toast.makeText(getActivity(), "Open Video Activity", Toast.LENGTH_LONG).show();
        }
    }
}
