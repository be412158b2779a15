/*
 * Renders Level items as list rows that show the level name and a purchase icon, reusing row views
 * through a ViewHolder stored as the view tag. The icon's visibility comes from two Level flags.
 * Available and purchased hides the icon but keeps its space. Purchased but unavailable removes it
 * from the layout. Every other combination shows the purchase drawable.
 */
package com.seldelia.batex.Activities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldelia.batex.R;
import com.seldelia.batex.models.Level;

public final class PurchaseLevelAdapter extends ArrayAdapter<Level> {

    LayoutInflater layoutInflater;
    ViewHolder viewHolder;
    ViewHolder holder;

    public PurchaseLevelAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own row layout rather than using
        // the ArrayAdapter default.
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.v("PurchaseLevelAdapter ", " PurchaseLevelAdapter Position " + position);
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered; its ViewHolder goes into
            // the tag so reused rows skip findViewById.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_list_item_with_imageview, null);
            viewHolder = new ViewHolder();
            viewHolder.mLevelNameTextView = (TextView) convertView.findViewById(R.id.fragment_list_item_text);
            viewHolder.mLevelPurchaseIcon = (ImageView) convertView.findViewById(R.id.fragment_list_item_icon);
            convertView.setTag(viewHolder);
        }
        holder = (ViewHolder) convertView.getTag();
        Log.v("PurchaseLevelAdapter ", "PurchaseLevelAdapter execute on click ");

        Level level = getItem(position);
        // A null name shows as empty text, so a reused row never keeps the previous level's name.
        holder.mLevelNameTextView.setText(level.getLevelName() == null ? "" : level.getLevelName());
        if (level.isAvailable() && level.isPurchased()) {
            holder.mLevelPurchaseIcon.setVisibility(View.INVISIBLE);
        } else if (!level.isAvailable() && level.isPurchased()) {
            holder.mLevelPurchaseIcon.setVisibility(View.GONE);
        } else {
            holder.mLevelPurchaseIcon.setVisibility(View.VISIBLE);
            // Reached when the level is not purchased, whether available or not; both cases show
            // the purchase icon.
            holder.mLevelPurchaseIcon.setImageResource(R.drawable.fragment_select_level_purchase_icon);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView mLevelNameTextView;
        ImageView mLevelPurchaseIcon;
        ProgressBar mLevelProgressBar;

    }


}
