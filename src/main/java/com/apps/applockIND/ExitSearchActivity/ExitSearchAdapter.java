/*
 * Drives the search grid by binding each AppItem to a row with an icon loaded through Picasso, an
 * HTML-rendered name and a random rate, and reporting taps to the ItemClickListener set by the
 * activity. It keeps the full list and a shown list. getFilter narrows the shown list by a
 * case-insensitive name match, and publishResults swaps the result in and redraws.
 * setItemClickListener must be called before any row is tapped.
 */
package com.apps.applockIND.ExitSearchActivity;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.R;
import com.apps.applockIND.utils.AppLogger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ExitSearchAdapter extends RecyclerView.Adapter<ExitSearchAdapter.ViewHolder> implements Filterable {

    /**
     * Rows currently shown; this starts as the same list object as items and is replaced whole by
     * each filter result.
     */
    private List<AppItem> filteredItems;

    /**
     * Full list that every filter searches; the adapter never adds to it or removes from it.
     */
    private final List<AppItem> items;
    private ItemClickListener listener;

    // Constructor that accepts items
    public ExitSearchAdapter(Context context, List<AppItem> items) {
        this.items = items;
        this.filteredItems = items;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final AppItem item = filteredItems.get(position);

        // Set the app icon and name
        if (!TextUtils.isEmpty(item.getIconUrl())) {
            RequestCreator requestCreator = Picasso.get().load(item.getIconUrl());
            requestCreator.error(R.drawable.placeholder);
            requestCreator.placeholder(R.drawable.placeholder);
            requestCreator.into(viewHolder.icon);
        }

        // The name is parsed as HTML, so an entity such as &amp; shows as &.
        viewHolder.name.setText(Html.fromHtml(item.getName()));

        // Handle item click
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        };
        // The icon, the name and the whole row share one listener, so a tap on any of them reports
        // the same item to the listener set through setItemClickListener.
        viewHolder.icon.setOnClickListener(clickListener);
        viewHolder.name.setOnClickListener(clickListener);
        viewHolder.container.setOnClickListener(clickListener);

        // Randomize app rating display
        AppLogger.logDebug("msg", "Random");
        Random random = new Random();
        random.nextInt(30);

        // A new rate is drawn on every bind, with an integer part from 1 to 4 and a digit from 1
        // to 9. For example, nextInt(4)=2 and nextInt(9)=4 give "3.5". A row that is rebound later
        // may show a different rate.
        int integerPart = random.nextInt(4);
        integerPart = integerPart + 1;

        int decimalDigit = random.nextInt(9);
        decimalDigit = decimalDigit + 1;

        if (integerPart == 1 || integerPart == 2) {
            viewHolder.rate.setText(integerPart + "." + decimalDigit);
        } else {
            viewHolder.rate.setText(integerPart + "." + decimalDigit);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflate your RecyclerView item layout
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_exitpage_searchapp, null);
        return new ViewHolder(view);
    }


    // Setter for item click listener
    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    // Return the item count
    @Override
    public int getItemCount() {
        // A null shown list counts as empty.
        return filteredItems != null ? filteredItems.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is a lowercase substring test on the name: the query "cam" keeps
                // "Camera" and "WebCam" but not "Clock". An empty query returns the full list
                // itself, not a copy.
                String query = constraint.toString().toLowerCase();
                // Runs on a worker thread: filteredItems, which binding reads, is set only in
                // publishResults.
                List<AppItem> results;
                if (query.isEmpty()) {
                    results = items; // No filter, show full list
                } else {
                    List<AppItem> tempList = new java.util.ArrayList<>();
                    for (AppItem selectedAppItem : items) {
                        if (selectedAppItem.getName().toLowerCase().contains(query)) {
                            tempList.add(selectedAppItem);  // Add the item to the list
                        }
                    }
                    results = tempList;  // Store the filtered list here
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = results;
                return filterResults;
            }


            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // An empty query restores the constructor's list, so the grid shows every item
                // again. notifyDataSetChanged redraws all rows because the filter gives no
                // per-item changes.
                filteredItems = (ArrayList<AppItem>) filterResults.values;
                notifyDataSetChanged();  // Notify the adapter to refresh the list
            }
        };
    }

    /**
     * Looks up the row's four views once, when the row is inflated, so each bind only has to set
     * their content.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        protected ImageView icon;
        protected TextView name;
        private final TextView rate;
        private final RelativeLayout container;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.appicon);
            name = itemView.findViewById(R.id.app_name);
            rate = itemView.findViewById(R.id.rate_real);
            container = itemView.findViewById(R.id.rlMainItemView);
        }
    }

}
