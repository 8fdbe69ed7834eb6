/*
 * Shows a grid of themes supplied by ThemeAdapter for the position given in the fragment
 * arguments, with the column count set by screen size and orientation. Download events arrive as
 * local broadcasts, registered in onCreate and released in onDestroy, and are passed to the
 * adapter by theme id. A search menu filters the adapter when a query is submitted, and an options
 * item opens a link taken from resources.
 */
package com.apps.applockIND.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.R;
import com.apps.applockIND.ui.adapter.ThemeAdapter;

public class ThemeListFragment extends Fragment {

	private ThemeAdapter themeAdapter;
	private RecyclerView recyclerView;
	private BroadcastReceiver downloadReceiver = new DownloadReceiver();

	/**
	 * Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the size class. Sizes are ordered,
	 * so ">= LARGE" also covers XLARGE. Large screens get 5 columns in landscape and 3 in
	 * portrait; smaller screens get 3 and 2.
	 */
	private static int columnCountFor(Context context, int orientation) {
		if ((context.getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK)
			>= Configuration.SCREENLAYOUT_SIZE_LARGE) {

			// Large sized screen
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				return 5;
			}
			return 3;
		}
		// Small sized screen
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return 3;
		}
		return 2;
	}

	/**
	 * The position is stored in the arguments so it survives re-creation; onViewCreated reads it
	 * with a default of 0.
	 */
	public static ThemeListFragment newInstance(int position) {
		ThemeListFragment fragment = new ThemeListFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The adapter exists only after the view is created, yet the receiver and
		// onConfigurationChanged both use it.
		themeAdapter = new ThemeAdapter(
			this, getArguments().getInt("position", 0));

		recyclerView =  view.findViewById(R.id.recyclerTheme);

		final int orientation = getResources().getConfiguration().orientation;
		final int columnCount = columnCountFor(getActivity(), orientation);
		final GridLayoutManager layoutManager =
			new GridLayoutManager(getActivity(), columnCount);
		// Items of view type 2 take one cell; every other type spans the whole row. In a 3-column
		// portrait grid, for example, such an item takes all 3 spans.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				if (themeAdapter.getItemViewType(position) == 2) {
					return 1;
				}
				return columnCount;
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(themeAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("DOWNLOAD_APPLIED");
			filter.addAction("DOWNLOAD_COMPLETED");
			filter.addAction("DOWNLOAD_DELETED");
			filter.addAction("DOWNLOAD_FAILED");
			filter.addAction("DOWNLOAD_STARTED");
			// Only broadcasts sent through LocalBroadcastManager in this process arrive. The
			// registration is paired with the unregister in onDestroy.
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
				.registerReceiver(downloadReceiver, filter);
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		// Clearing first removes items already added to the menu, so only the search menu remains.
		menu.clear();
			menuInflater.inflate(R.menu.search, menu);
			MenuItem searchItem = menu.findItem(R.id.menu_search);
			if (searchItem != null) {
				final SearchView searchView = (SearchView) MenuItemCompat.getActionView(
					searchItem);
				// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening a full-screen editor, for
				// example in landscape.
				searchView.setImeOptions(searchView.getImeOptions()
					| EditorInfo.IME_FLAG_NO_EXTRACT_UI);

				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						// The filter runs only on submit; onQueryTextChange returns false so
						// typing is left to the default handling.
						themeAdapter.getFilter().filter(query);
						return true;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						return false;
					}
				});
			}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_theme,
			container, false);
	}

	@Override
	public void onDestroy() {
		try {
			// Unregistering matches the registration in onCreate and stops callbacks into a released
			// adapter.
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
				.unregisterReceiver(downloadReceiver);
			if (themeAdapter != null) {
				// The null check covers a fragment whose view was never created, so the adapter
				// was never built.
				themeAdapter.shutdownExecutor();
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A new manager and lookup are built because the old lookup holds the old final
		// columnCount.
		final int orientation = newConfig.orientation;
		final int columnCount = columnCountFor(getActivity(), orientation);
		final GridLayoutManager layoutManager =
			new GridLayoutManager(getActivity(), columnCount);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				if (themeAdapter.getItemViewType(position) == 2) {
					return 1;
				}
				return columnCount;
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(themeAdapter);
		themeAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// When ACTION_VIEW fails, the same link is offered through a chooser. Every menu item
		// returns true.
		if (itemId == R.id.menu_premium) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(getResources().getString(R.string.more_app)))
				);
			} catch (Exception e) {
				startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
					Uri.parse(getResources().getString(R.string.more_app))), null)
				);
			}
		}
		return true;
	}

	class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// THEME_ID falls back to -1 when absent. A completed event needs THEME_PATH, and a
			// deleted event is passed to onDownloadError just like a failure.
			if (intent.getAction().equals("DOWNLOAD_COMPLETED")
				&& intent.hasExtra("THEME_PATH")) {
				themeAdapter.onDownloadComplete(intent.getLongExtra(
					"THEME_ID",
					-1), intent.getStringExtra("THEME_PATH"));
			} else if (intent.getAction().equals("DOWNLOAD_FAILED")
				&& intent.hasExtra("THEME_ID")) {
				themeAdapter.onDownloadError(intent.getLongExtra("THEME_ID",
					-1));
			} else if (intent.getAction().equals("DOWNLOAD_STARTED")
				&& intent.hasExtra("THEME_ID")) {
				themeAdapter.markDownloading(intent.getLongExtra("THEME_ID",
					-1));
			} else if (intent.getAction().equals("DOWNLOAD_DELETED")
				&& intent.hasExtra("THEME_ID")) {
				themeAdapter.onDownloadError(intent.getLongExtra("THEME_ID",
					-1));
			} else if(intent.getAction().equals("DOWNLOAD_APPLIED")){
				themeAdapter.notifyDataSetChanged();
			}
		}
	}
}
