/*
 * Fetches a list of apps from the server, shows them in a three-column grid through
 * ExitSearchAdapter, and opens the Play Store page of any app that is tapped. onCreate finds the
 * shared views and creates the three string lists, then calls loadAppList, which checks
 * connectivity and sends one Volley GET. The response callback parses the JSON, builds the adapter
 * and wires the click handler. The search box in the options menu filters that adapter once it
 * exists, and any failed load hides the spinner and shows a toast.
 */
package com.apps.applockIND.ExitSearchActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.Constants;
import com.apps.applockIND.R;
import com.apps.applockIND.utils.AppLogger;

import androidx.core.view.MenuItemCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExitpageSearchAppActivity extends AppCompatActivity {
    /**
     * Set only in onResponse; each successful load replaces it with a new adapter over a new list.
     */
    private ExitSearchAdapter adapter;
    private LinearLayout noInternetLayout;
    private RecyclerView recyclerView;
    /**
     * Icon links, names and package names of every fetched entry, in response order. They are
     * created once in onCreate, so they keep growing across loads while appList is rebuilt each
     * time.
     */
    ArrayList<String> iconLinks, appNames, packageNames;
    /**
     * Entry under construction in the parse loop; afterward it refers to the last entry read.
     */
    private AppItem currentItem;
    private ProgressBar progressBar;
    /**
     * Rebuilt for each parsed response and handed to the adapter as its full list.
     */
    private List<AppItem> appList;

    /**
     * Only onQueryTextSubmit filters the grid; onQueryTextChange ignores the text and returns
     * false. adapter exists only after a successful load; until then a submitted query is ignored.
     */
    private void setupSearchListener(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (adapter != null) {
                    adapter.getFilter().filter(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return false;
            }
        });
    }

    @SuppressLint("MissingPermission")
    public boolean isNetworkConnected() {
        // True when either the mobile network or the Wi-Fi network reports CONNECTED. Other
        // network types are not checked, so a device connected only through another transport
        // counts as offline.
        ConnectivityManager cm = (ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) ||
                (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED);
    }

    public void loadAppList() {
        // The grid and the spinner are looked up here rather than in onCreate, so both are set
        // before any callback below uses them.
        recyclerView = findViewById(R.id.recycleview1);
        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 3);
        this.recyclerView.setLayoutManager(layoutManager);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar1);
        if (isNetworkConnected()) {
            recyclerView.setVisibility(View.VISIBLE);
            // onCreate must already have set noInternetLayout before this call.
            noInternetLayout.setVisibility(View.GONE);
            // Volley runs the request off the main thread and delivers both callbacks on it, so
            // they may update views directly.
            RequestQueue queue = Volley.newRequestQueue(this);
            String url = Constants.server() + Constants.SECONDARY_TEXT;
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // Both keys are read before the status check, so a body missing either
                        // throws JSONException and ends in the catch's failure toast.
                        int statusCode = jsonResponse.getInt("response_code");
                        JSONArray entries = jsonResponse.getJSONArray("themes");
                        appList = new ArrayList<>();
                        if (statusCode == 200) {
                            AppLogger.logDebug("msg", "Status - SUCCESS");
                            // Each entry needs game_name, game_package and app_icon_link. A
                            // missing key throws mid-loop, which leaves the entries read so far in
                            // the string lists but sets no adapter.
                            for (int i = 0; i < entries.length(); i++) {
                                JSONObject entry = entries.getJSONObject(i);
                                currentItem = new AppItem();
                                currentItem.setName(entry.getString("game_name"));
                                currentItem.setPackageName(entry.getString("game_package"));
                                currentItem.setIconUrl(entry.getString("app_icon_link"));
                                iconLinks.add(entry.getString("app_icon_link"));
                                appNames.add(entry.getString("game_name"));
                                packageNames.add(entry.getString("game_package"));
                                appList.add(currentItem);
                            }
                            // The spinner is hidden only after every entry has parsed, and then
                            // the new adapter replaces any earlier one.
                            progressBar.setVisibility(View.GONE);
                            adapter = new ExitSearchAdapter(getApplicationContext(), appList);
                            recyclerView.setAdapter(adapter);
                            adapter.setItemClickListener(new ItemClickListener() {
                                @Override
                                public void onItemClick(AppItem item) {
                                    String appPackage = item.getPackageName();
                                    // The package name is appended as the id query parameter of
                                    // the store details URL, so the VIEW intent opens that app's
                                    // listing.
                                    String marketUrl = "https://play.google.com/store/apps/details?id=" + appPackage;
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(marketUrl));
                                    startActivity(intent);
                                }
                            });
                        } else {
                            // On a non-200 code no adapter is set.
                            showLoadFailed();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showLoadFailed();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley errors, such as no response or an error HTTP status, end the same way
                    // as a bad body.
                    showLoadFailed();
                }
            });
            queue.add(stringRequest);
        } else {
            // When offline, the no-internet layout replaces the grid and no request is sent.
            recyclerView.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A load that gave no list: the spinner goes and a toast says so.
     */
    private void showLoadFailed() {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, "Failed to fetch data!", Toast.LENGTH_SHORT).show();
    }

    /**
     * onBackPressed here, and the onDestroy, onOptionsItemSelected, onPause and onStop overrides
     * below, only call the superclass.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById. noInternetLayout and the three lists
        // must exist before loadAppList runs, because it reads them.
        setContentView(R.layout.activity_exitpage_searchapp);
        noInternetLayout = findViewById(R.id.llNoInternet);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        iconLinks = new ArrayList<>();
        appNames = new ArrayList<>();
        packageNames = new ArrayList<>();
        loadAppList();

        findViewById(R.id.tvPrivacyPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the privacy policy string as a URI; if starting the VIEW intent directly
                // throws, it retries through a chooser for the same intent.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.privacy_policy))));
                } catch (Exception e) {
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.privacy_policy))), null));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.exitpage_menu_main, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        // The SearchView is the search item's action view, so it exists only once this menu is
        // inflated, and its listener is attached here.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        setupSearchListener(searchView);
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
