/*
 * Builds the Leanback presenters that turn channels, languages and settings entries into focusable
 * cards and lay out the rows and grids that hold them. Channel and settings cards load their
 * images through Glide, and language cards tint a label with a colour computed from the language
 * title. The row and grid presenters change the inner grid view's padding, spacing, margin and
 * focus before the Leanback superclass initialises the holder. Both read the shared static start
 * margin.
 */
package com.calvonex.livye.presenter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ListRowView;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calvonex.livye.R;
import com.calvonex.livye.config.Config;
import com.calvonex.livye.models.Channel;
import com.calvonex.livye.models.Language;

public class LivyePresenter {
    /**
     * Start offset in pixels. The row presenter uses it as both margin and left padding, and the
     * vertical grid presenter uses it only as a margin.
     */
    private static final int gridMarginStart = 30;

    public LivyePresenter() {
    }


    public static class ChannelCardPresenter extends Presenter {

        public ChannelCardPresenter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            // Card look comes from CardTheme, applied by wrapping the parent's context rather than
            // by setting attributes in code.
            ImageCardView imageCardView = new ImageCardView(new ContextThemeWrapper(parent.getContext(), R.style.CardTheme));
            return new ViewHolder(imageCardView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ImageCardView cardView = (ImageCardView) viewHolder.view;
            Context context = cardView.getContext();
            // Items must be Channel instances; any other type fails this cast with
            // ClassCastException.
            Channel channel = (Channel) item;
            cardView.setBackgroundColor(Color.WHITE);
            // Tagging the view with its channel lets click or focus handlers read the bound
            // channel back from the view alone.
            cardView.setTag(channel);
            cardView.setTitleText(channel.getChannelName());
            // With a null URL no load is started, so the card shows whatever onUnbindViewHolder
            // left behind, which is no image.
            if (channel.getImageUrl() != null) {
                Glide
                        .with(context)
                        .load(channel.getImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(cardView.getMainImageView());
            }
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            // A recycled card may next show a channel without an image: its pending load is
            // cancelled and its image cleared.
            ImageCardView cardView = (ImageCardView) viewHolder.view;
            // Clearing through Glide first cancels the request, so a load still in flight cannot
            // put the old channel's image back after the view is set to null.
            Glide.with(cardView.getContext()).clear(cardView.getMainImageView());
            cardView.setMainImage(null);
        }
    }

    /**
     * Adapts the untyped Presenter callbacks to typed hooks: the final overrides cast the held
     * view to T and forward it, so subclasses only build the view and bind a Language to it.
     */
    public static abstract class AbstractLanguageCardPresenter<T extends BaseCardView> extends Presenter {
        private static final String TAG = "AbstractCardPresenter";

        /**
         * Kept for the presenter's lifetime; subclasses build card views from this context instead
         * of the parent's.
         */
        private final Context mContext;

        public AbstractLanguageCardPresenter(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            // The parent is ignored; the card is created from the stored context.
            T cardView = onCreateView();
            return new Presenter.ViewHolder(cardView);
        }

        @SuppressWarnings("unchecked")
        @Override
        public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            // Items that are not Language are skipped, leaving the card's previous content in
            // place.
            if (item instanceof Language) {
                onBindViewHolder((Language) item, (T) viewHolder.view);
            }
        }

        protected abstract T onCreateView();

        public abstract void onBindViewHolder(Language language, T cardView);

        @SuppressWarnings("unchecked")
        @Override
        public final void onUnbindViewHolder(ViewHolder viewHolder) {
            // Forwarded for every view regardless of what was bound; the default hook below does
            // nothing.
            onUnbindViewHolder((T) viewHolder.view);
        }

        public void onUnbindViewHolder(T cardView) {
        }
    }

    public static class LanguageCardPresenter extends AbstractLanguageCardPresenter<LanguageCardView> {

        public LanguageCardPresenter(Context context) {
            super(context);
        }

        @Override
        protected LanguageCardView onCreateView() {
            LanguageCardView languageCardView = new LanguageCardView(getContext());
            // Each new card gets the same drawable background before it is handed to the view
            // holder.
            languageCardView.setBackgroundResource(R.drawable.trans_background);
            return languageCardView;
        }

        @Override
        public void onBindViewHolder(Language language, LanguageCardView cardView) {
            cardView.updateUi(language);
        }

    }

    /**
     * Card for one language; inflating into itself puts the layout's views directly under this
     * card, and being focusable lets a remote's D-pad select it.
     */
    public static class LanguageCardView extends BaseCardView {

        public LanguageCardView(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.language_card_view, this);
            setFocusable(true);
        }

        public void updateUi(Language language) {
            int rgb;
            // The title must be non-null, because it is upper-cased unconditionally below.
            String title = language.getTitle();

            TextView textView = findViewById(R.id.text_card);

            int color = Color.WHITE;

            // Tint colour is derived from the language title's hash
            switch (title.toUpperCase()) {
                // Only a default branch exists, so every title takes the hash path.
                default:
                    // The mask keeps the low 24 bits, giving a non-negative RGB value; for example
                    // "EN" hashes to 69*31+78 = 2217, which is 0x8a9.
                    rgb = title.toUpperCase().hashCode() & 0x00FFFFFF;
                    // Zero-padding to six hex digits always gives parseColor a valid #rrggbb
                    // string, so 0x8a9 becomes "#0008a9", an opaque colour.
                    color = Color.parseColor(String.format("#%06x", rgb));
                    break;
            }

            textView.setBackgroundTintList(ColorStateList.valueOf(color));

            TextView languageView = findViewById(R.id.language);

            textView.setTextColor(getContext().getColor(R.color.white));

            languageView.setText(title);
            // The language view shows the raw title, while text_card is filled from
            // Config.getResourceByName keyed on the upper-cased title.
            textView.setText(Config.getResourceByName(getContext(), title.toUpperCase()));
        }

        @Override
        public void setOnClickListener(View.OnClickListener listener) {
            super.setOnClickListener(listener);
        }


    }

    /**
     * List row whose inner horizontal grid gets custom spacing, offset and focus before Leanback
     * sets up the row.
     */
    public static class ChannelListRowPresenter extends ListRowPresenter {

        public ChannelListRowPresenter(int focusZoomFactor, boolean useFocusDimmer) {
            super(focusZoomFactor, useFocusDimmer);
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {

            // Shadows are switched off on the presenter itself each time a row holder is
            // initialised.
            super.setShadowEnabled(false);
            // With the margin plus the left padding below, the first item sits 30 + 30 = 60 px
            // from the row's start.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMarginStart(LivyePresenter.gridMarginStart);
            ListRowView row = (ListRowView) holder.view;
            HorizontalGridView gridView = row.getGridView();

            gridView.setFocusableInTouchMode(true);
            // Each newly initialised row's grid asks for focus.
            gridView.requestFocus();

            gridView.setPadding(LivyePresenter.gridMarginStart, 0, 0, 0);
            // Items in the row are separated by 20 px.
            gridView.setItemSpacing(20);
            gridView.setLayoutParams(params);

            // The superclass runs after the custom layout, so its own initialisation works on the
            // adjusted grid view.
            super.initializeRowViewHolder(holder);

        }

    }

    public static class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {


        @Override
        protected void onBindDescription(ViewHolder viewHolder, Object item) {
        }

    }

    /**
     * Settings entries are shown as image cards whose background follows focus.
     */
    public static class SettingsIconPresenter extends Presenter {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            ImageCardView imageCardView = new ImageCardView(new ContextThemeWrapper(parent.getContext(), R.style.SettingsCardTheme));
            // The focus listener is attached once per created view, so recycled cards keep
            // switching between the highlight and the brand colour.
            imageCardView.setOnFocusChangeListener(((view1, focus) -> {
                if (focus) {
                    setImageBackground(imageCardView, R.color.colorBrandHighlight);
                } else {
                    setImageBackground(imageCardView, R.color.colorBrand);
                }
            })
            );
            // Sets the unfocused colour up front, because the listener only runs on a focus
            // change.
            setImageBackground(imageCardView, R.color.colorBrand);
            return new ViewHolder(imageCardView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ImageCardView cardView = (ImageCardView) viewHolder.view;
            Context context = cardView.getContext();
            // Items must be Strings; the string is both the tag and the visible title.
            String setting = (String) item;
            cardView.setTag(setting);
            cardView.setTitleText(setting);

            int imgResource = 0;

            // Only "Settings", "Network" and "Time" map to icons; any other text starts no image
            // load.
            switch (setting) {
                case "Settings":
                    imgResource = R.drawable.ic_settings;
                    break;
                case "Network":
                    imgResource = R.drawable.ic_wifi_settings;
                    break;
                case "Time":
                    imgResource = R.drawable.ic_time_settings;
                    break;
                default:
                    break;
            }

            // Zero is never a valid resource id, so it marks "no icon".
            if (imgResource != 0) {
                Glide
                        .with(context)
                        .asBitmap()
                        .centerCrop()
                        .load(imgResource)
                        .into(cardView.getMainImageView());
            }
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }

        private void setImageBackground(ImageCardView imageCardView, int color) {
            // Resolves the colour resource id to an ARGB value before applying it as the card
            // background.
            imageCardView.setBackgroundColor(imageCardView.getContext().getResources().getColor(color));
        }

    }

    /**
     * Vertical grid whose column count and padding come from the constructor, while the start
     * margin comes from the shared constant.
     */
    public static class LivyeVerticalGridPresenter extends VerticalGridPresenter {

        private final int gridViewPadding;
        private final int numColumns;

        public LivyeVerticalGridPresenter(int focusZoomFactor, boolean useFocusDimmer, int gridViewPadding, int numColumns) {
            super(focusZoomFactor, useFocusDimmer);
            this.numColumns = numColumns;
            this.gridViewPadding = gridViewPadding;
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.setShadowEnabled(false);
            // The column count is applied to the presenter during holder initialisation, before
            // the superclass builds the grid.
            super.setNumberOfColumns(numColumns);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

            params.setMarginStart(LivyePresenter.gridMarginStart);

            VerticalGridView gridView = vh.getGridView();

            gridView.setFocusableInTouchMode(true);
            gridView.requestFocus();

            // Uniform padding on all four sides; for example a padding of 10 places content 30 +
            // 10 = 40 px from the parent's start.
            gridView.setPadding(gridViewPadding,gridViewPadding,gridViewPadding,gridViewPadding);
            gridView.setItemSpacing(20);
            gridView.setLayoutParams(params);

            // The superclass is called last, as in the row presenter, so it initialises the
            // already-configured grid view.
            super.initializeGridViewHolder(vh);
        }
    }

}
