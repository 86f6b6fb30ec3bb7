/*
 * Shows a RecyclerView list that mixes effect rows and native ad rows, choosing each row's layout
 * from the runtime class of its entry. getItemViewType labels each entry, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills the views and attaches click handlers.
 * The constructor keeps the caller's list itself rather than a copy, so later edits by the caller
 * change what is shown once the adapter is notified. Play and stop taps flip the item's playing
 * flag, swap the button image and report to the listener. rename edits a title in place and does
 * not notify the adapter.
 */
package com.almefen.changer.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.almefen.changer.Effects.models.EffectItem;
import com.almefen.changer.Helpers.FontsHelper;
import com.almefen.changer.Helpers.NativeAdStringHelper;
import com.almefen.changer.R;
import com.almefen.changer.customComponents.AutoResizeTextView;

import java.util.ArrayList;

public class EffectsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes: ITEM for EffectItem entries, AD for every other entry.
     */
    private final int ITEM = 0;
    private final int AD = 1;

    /**
     * The empty list is replaced in the constructor by the caller's list, which this adapter then
     * shares with the caller.
     */
    private ArrayList<Object> data = new ArrayList<>();
    private Activity mContext;

    /**
     * May be null; every callback site checks it before calling.
     */
    EffectClickInterface mListener;

    @Override
    public int getItemViewType(int position) {
        // A null entry fails instanceof and is also classed as AD, but binding then skips it
        // because it is not a CMSAd.
        if (data.get(position) instanceof EffectItem) {
            return ITEM;
        } else {
            return AD;
        }
    }

    FontsHelper fonts;

    /**
     * Caches the views of the item_effect layout so binding does not look them up again.
     */
    public static class ViewItemHolder extends RecyclerView.ViewHolder {

        public TextView titleT;
        public ImageView effectI;
        public RelativeLayout playR;
        public RelativeLayout optionR;

        public ViewItemHolder(View itemView) {
            super(itemView);
            this.titleT = itemView.findViewById(R.id.titleT);
            this.effectI = itemView.findViewById(R.id.effectI);
            this.playR = itemView.findViewById(R.id.playR);
            this.optionR = itemView.findViewById(R.id.optionR);
        }
    }

    /**
     * Caches the views of the item_native_n ad layout.
     */
    public static class ViewAdHolder extends RecyclerView.ViewHolder {

        public ImageView adIconI;
        public AutoResizeTextView adTitleT;
        public AutoResizeTextView adButton;
        public RelativeLayout addChoiceR;
        public RelativeLayout adContainerR;

        public ViewAdHolder(View itemView) {
            super(itemView);
            this.adIconI = itemView.findViewById(R.id.adIconI);
            this.adTitleT = itemView.findViewById(R.id.adTitleT);
            this.adButton = itemView.findViewById(R.id.adButton);
            this.addChoiceR = itemView.findViewById(R.id.addChoiceR);
            this.adContainerR = itemView.findViewById(R.id.adContainerR);
        }
    }

    /**
     * The Activity is kept because the ad object needs it for its extra view and for registering
     * the ad container.
     */
    public EffectsRecyclerViewAdapter(Activity context, ArrayList<Object> items) {

        this.data = items;
        mContext = context;
        fonts = new FontsHelper(context);
    }

    private Context getContext() {
        return mContext;
    }

    public void setListener(EffectClickInterface listener) {
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        RecyclerView.ViewHolder viewHolder;
        View view;
        // Any view type other than ITEM gets the ad layout, matching getItemViewType's two-way
        // split.
        switch (viewType) {
            case ITEM:
                view = inflater.inflate(R.layout.item_effect, parent, false);
                viewHolder = new ViewItemHolder(view);

                break;
            default:
                view = inflater.inflate(R.layout.item_native_n, parent, false);
                viewHolder = new ViewAdHolder(view);

                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        // The holder's type was fixed by getItemViewType when it was created; the instanceof
        // checks below still guard each cast.
        switch (viewHolder.getItemViewType()) {
            case ITEM:
                final ViewItemHolder effectHolder = (ViewItemHolder) viewHolder;

                if (effectHolder != null) {
                    if (data.get(position) instanceof EffectItem) {

                        EffectItem effect = (EffectItem) data.get(position);

                        if (effect != null) {

                            effectHolder.titleT.setTypeface(fonts.font);

                            // A resource id of zero or less hides the image with GONE, so the row
                            // collapses instead of leaving a blank slot.
                            if (effect.getResourceId() > 0) {
                                effectHolder.effectI.setImageResource(effect.getResourceId());
                                effectHolder.effectI.setVisibility(View.VISIBLE);
                            } else {
                                effectHolder.effectI.setVisibility(View.GONE);
                            }

                            effectHolder.titleT.setText(effect.getTitle());
                            // Selecting the title lets a marquee ellipsize, if the layout sets
                            // one, scroll; an unselected TextView does not scroll.
                            effectHolder.titleT.setSelected(true);

                            // The icon is set from the stored flag on every bind, so a recycled
                            // row never keeps the icon of the row it showed before.
                            if (effect.isPlaying()) {
                                effectHolder.playR.setBackgroundResource(R.drawable.btn_stop);
                            } else {
                                effectHolder.playR.setBackgroundResource(R.drawable.btn_play);
                            }

                            // The handler uses the position captured at bind time; if the list has
                            // since shrunk below it, the size check drops the tap. Not playing:
                            // the flag becomes true, the stop image shows, and the item's own
                            // effect position (not the adapter position) goes to clickPlayButton.
                            // Playing: the flag becomes false, the play image shows, and
                            // clickStopButton is called. Flags of other items are left unchanged
                            // here.
                            effectHolder.playR.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (position < data.size()) {

                                        if (getItem(position) instanceof EffectItem) {
                                            if (!((EffectItem) getItem(position)).isPlaying()) {

                                                ((EffectItem) getItem(position)).setPlaying(true);
                                                effectHolder.playR.setBackgroundResource(R.drawable.btn_stop);

                                                if (mListener != null) {
                                                    mListener.clickPlayButton(((EffectItem) getItem(position)).getEffectPosition());
                                                }

                                            } else {

                                                ((EffectItem) getItem(position)).setPlaying(false);
                                                effectHolder.playR.setBackgroundResource(R.drawable.btn_play);

                                                if (mListener != null) {
                                                    mListener.clickStopButton();
                                                }
                                            }
                                        }
                                    }

                                }
                            });

                            // Passes the adapter position captured at bind, not the effect
                            // position that the play button sends.
                            effectHolder.optionR.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mListener != null) {
                                        mListener.clickOptionButton(position);
                                    }

                                }
                            });
                        }
                    }
                }
                break;
            case AD:

                // Ad rows show a formatted title, the call-to-action text and an icon that
                // ImageLoader loads into the view.
                ViewAdHolder adHolder = (ViewAdHolder) viewHolder;

                if (adHolder != null) {
                    if (data.get(position) instanceof CMSAd) {

                        CMSAd mCmsAd = (CMSAd) data.get(position);

                        if (mCmsAd != null) {

                            adHolder.adTitleT.setText(NativeAdStringHelper.formatTitleText(mCmsAd.getName()));
                            adHolder.adButton.setText(mCmsAd.getCallToAction());
                            ImageLoader.getInstance().displayImage(mCmsAd.iconLink(), adHolder.adIconI);

                            // A recycled holder's addChoiceR is emptied first, and the view leaves
                            // any row that an earlier bind added it to.
                            View mustView = mCmsAd.mustIncludeView(mContext);
                            adHolder.addChoiceR.removeAllViews();
                            if (mustView != null) {
                                if (mustView.getParent() != null) {
                                    ((ViewGroup) mustView.getParent()).removeView(mustView);
                                }
                                adHolder.addChoiceR.addView(mustView);
                            }

                            // The ad container is handed to the ad object again on each bind, so a
                            // recycled holder is tied to the ad now shown in it.
                            mCmsAd.registerViewForInteraction(mContext, adHolder.adContainerR);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Returns null past the end of the list instead of throwing; a negative position still throws
     * from ArrayList.get.
     */
    private Object getItem(int position) {
        if (position < data.size()) {
            return data.get(position);
        } else {
            return null;
        }
    }

    /**
     * id is an adapter position. Entries out of range, null or not an EffectItem are ignored, and
     * any exception from setTitle is swallowed. The caller must notify the adapter for the new
     * title to appear.
     */
    public void rename(String name, int id) {

        if (id < data.size() && getItem(id) != null) {
            if (getItem(id) instanceof EffectItem) {

                try {
                    ((EffectItem) getItem(id)).setTitle(name);
                } catch (Exception ignored) {

                }
            }
        }
    }

    /**
     * Implemented by the screen that owns the list; play reports an effect position, option
     * reports an adapter position.
     */
    public interface EffectClickInterface {
        void clickPlayButton(int effectPosition);

        void clickStopButton();

        void clickOptionButton(int position);
    }
}
