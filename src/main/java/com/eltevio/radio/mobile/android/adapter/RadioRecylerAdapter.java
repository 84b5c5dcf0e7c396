/*
 * Adapts a station list for a RecyclerView with drag-and-drop reordering, name filtering and one
 * highlighted selection. mAllRadios is the adapter's own copy of the list; mRadios is what the
 * rows show, either mAllRadios itself or a filtered sublist published by mFilter. Drags, item ids,
 * getData and getSelectedPosition all work on mRadios, so while a filter is active a drag reorders
 * only the filtered list. Stations are matched by number throughout, since Radio.equals compares
 * only numbers.
 */
package com.eltevio.radio.mobile.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevio.radio.mobile.android.R;
import com.eltevio.radio.mobile.android.model.Radio;
import com.eltevio.radio.mobile.android.utils.BitmapsCache;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Station list: drag to reorder, filter by name, one selected station highlighted.
 */
public class RadioRecylerAdapter extends RecyclerView.Adapter<RadioRecylerAdapter.ViewHolder>
        implements DraggableItemAdapter<RadioRecylerAdapter.ViewHolder>, Filterable {

    /**
     * Receives the radio bound to a row when that row is tapped.
     */
    public interface RadioArrayAdapterListener {
        void onRadioClick(Radio radio);
    }

    public class ViewHolder extends AbstractDraggableItemViewHolder {
        ImageView mLogo;
        TextView mName;
        CheckBox mFavorite;
        /**
         * Set on every bind; both click listeners read it at click time, so they always act on the
         * station now shown.
         */
        Radio mRadio;

        ViewHolder(View view) {
            super(view);
            mLogo = (ImageView) view.findViewById(R.id.radioLogo);
            mName = (TextView) view.findViewById(R.id.radioName);
            mFavorite = (CheckBox) view.findViewById(R.id.radioFavorite);
            // Click listeners (not checked-change ones) read the bound radio, so rebinding a
            // recycled row fires nothing.
            mFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes into the shared Radio object, so the change is visible in every list
                    // that holds this instance.
                    mRadio.setFavorite(mFavorite.isChecked());
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onRadioClick(mRadio);
                }
            });
        }
    }

    private final Context mContext;
    private final RadioArrayAdapterListener mListener;
    // All stations, and the ones shown: the same list unless a filter is applied.
    private List<Radio> mAllRadios;
    private List<Radio> mRadios;
    private Radio mSelectedRadio;

    // Keeps each loaded logo for the notification.
    private final ImageLoadingListener mLoadingListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            BitmapsCache.putBitmap(imageUri, loadedImage);
        }
    };

    public RadioRecylerAdapter(Context context, List<Radio> radios, RadioArrayAdapterListener listener) {
        mContext = context;
        mListener = listener;
        // A shallow copy: later changes to the caller's list do not reach the adapter, but both
        // lists hold the same Radio objects.
        mAllRadios = new ArrayList<>(radios);
        mRadios = mAllRadios;
        // Required by the drag and drop manager.
        setHasStableIds(true);
    }

    public void clear() {
        mAllRadios.clear();
        // mRadios is reset too, so an old filter result does not keep showing stations. Neither
        // clear nor add notifies observers, so the caller refreshes the view afterwards.
        mRadios = mAllRadios;
    }

    public void add(Radio radio) {
        // The new station shows only while no filter is active, because only then is mRadios the
        // same list.
        mAllRadios.add(radio);
    }

    public List<Radio> getData() {
        // Returns the live shown list, not a copy, so it reflects drags and the current filter.
        return mRadios;
    }

    public void setSelection(Radio radio) {
        mSelectedRadio = radio;
        // A full rebind repaints both the previously selected row and the newly selected one.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        // Returns -1 when nothing is selected or when the selected station is filtered out.
        return mRadios.indexOf(mSelectedRadio);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_radio, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Radio radio = mRadios.get(position);
        holder.mRadio = radio;
        ImageLoader.getInstance().displayImage(radio.getLogo(), holder.mLogo, mLoadingListener);
        holder.mName.setText(radio.getName());
        holder.mFavorite.setChecked(radio.isFavorite());
        // Compared by station number, so a different Radio instance for the same station is still
        // highlighted.
        holder.itemView.setBackgroundColor(radio.equals(mSelectedRadio)
                ? ContextCompat.getColor(mContext, R.color.colorAccent) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return mRadios.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the station number, not from the position, so they stay stable across
        // moves and filtering. Two stations with the same number would share one id.
        return mRadios.get(position).getNumber();
    }

    // --------------------------------------------------------------------------------- //
    // DraggableItemAdapter

    @Override
    public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
        // Any row can be dragged, from any point inside it.
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
        // null puts no limit on where a row can be dragged.
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Called once at the end of a drag; the wrapper adapter has already moved the rows.
        mRadios.add(toPosition, mRadios.remove(fromPosition));
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Every drop position is accepted.
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    // --------------------------------------------------------------------------------- //
    // Filterable

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    // One instance, so that successive queries are filtered in order.
    private final Filter mFilter = new Filter() {
        // Runs on the Filter's worker thread and reads mAllRadios there. Matching is a
        // case-insensitive substring test in the default locale: "jazz" matches "Smooth Jazz FM".
        // An empty query returns mAllRadios itself, so drags reorder the full list again.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String query = constraint.toString().toLowerCase(Locale.getDefault());
            List<Radio> radios = mAllRadios;
            if (!query.isEmpty()) {
                radios = new ArrayList<>();
                for (Radio radio : mAllRadios) {
                    if (radio.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                        radios.add(radio);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = radios;
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the UI thread and swaps the shown list in one step.
            mRadios = (List<Radio>) results.values;
            notifyDataSetChanged();
        }
    };
}
