/*
 * Runs first-time setup as a paged walkthrough: intro, lock type, theme and alert pages, then
 * passcode creation, a security question and, from Lollipop on, a permission page. The page
 * listener starts each page's animation on its first visit and seeks a color animator so the
 * background follows the scroll. The page set and the color list are both chosen from helpMode and
 * the OS version, so their lengths match. After the question, missing runtime, overlay and usage
 * access permissions are asked for one kind at a time through dialogs, Settings screens and result
 * callbacks, which lead to finishSetup once usage access is granted. finishSetup reveals the
 * recommended apps list, whose lock button applies the choices and opens MainActivity.
 */
package com.apps.applockIND.ui.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.applockIND.R;
import com.apps.applockIND.animation.AlertPage;
import com.apps.applockIND.animation.IntroPage;
import com.apps.applockIND.animation.LockTypePage;
import com.apps.applockIND.animation.ThemePage;
import com.apps.applockIND.helper.AppList;
import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.service.OverlayService;
import com.apps.applockIND.service.overlay.LockOverlayLayout;
import com.apps.applockIND.ui.adapter.RecommendedAppListAdapter;
import com.apps.applockIND.utils.AppLogger;
import com.apps.applockIND.widget.PasscodeLockLayout;
import com.redbooth.WelcomeCoordinatorLayout;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * The Layout for PIN Passcode setup
     */
    public PasscodeLockLayout passcodeLayout;
    /**
     * The layout holding the welcome pages
     */
    public WelcomeCoordinatorLayout pager;
    /**
     * Maps scroll position to a background color; built in setupBackgroundAnimator with one color
     * per page and never started, only seeked from onScrollPage.
     */
    public ValueAnimator colorAnimator;
    public View skipButton;
    public View nextButton;
    /**
     * The list of permission that are pending for Permission
     */
    public final List<String> pendingRequests = new ArrayList<>();
    /**
     * The list of permissions denied permanently, which must be enabled from Settings
     */
    public final List<String> disabledPermissions = new ArrayList<>();
    /**
     * Set on the first scroll callback so the animator's duration is fixed only once.
     */
    public boolean durationSet = false;
    /**
     * Set just before the user is sent to a Settings screen; onResume then rechecks usage access
     * and clears it.
     */
    public boolean returningFromSettings = false;
    /**
     * Starts true so that below Marshmallow, where collectMissingPermissions never updates it,
     * overlay access counts as allowed.
     */
    public boolean overlayAllowed = true;
    /**
     * Whether the Activity was started with the "help" extra, showing only the intro pages
     */
    public boolean helpMode = false;
    public IntroPage introPage;
    public AlertPage alertPage;
    public LockTypePage lockTypePage;
    public ThemePage themePage;
    private LinearLayout dotsLayout;
    /**
     * Rebuilt on every page change, one bullet per page.
     */
    private TextView[] dots;
    /**
     * The op watcher registered by watchUsageAccess, kept so a later call can replace it and
     * onDestroy can release it.
     */
    private AppOpsManager.OnOpChangedListener usageAccessWatcher;

    /**
     * Rebuilds one bullet per page on every call and highlights the current one in a larger accent
     * color; currentPage must be below the page count, e.g. with seven pages the valid values are
     * 0 to 6. The length check skips the highlight when the pager has no pages.
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[pager.getNumOfPages()];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(0xffe2e2e2);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0) {
            dots[currentPage].setTextColor(Color.rgb(10, 189, 227));
            dots[currentPage].setTextSize(45);
        }
    }

    /**
     * Wires the security question page: choosing a question loads any saved answer, typing enables
     * the save button, and saving either finishes setup or moves on to the permission page.
     */
    @SuppressLint("ResourceType")
    private void setupSecurityQuestion() {
        // Pads the page content down by the status bar height so it is not drawn under the bar.
        int statusBarOffset = LockOverlayLayout.getStatusBarHeight(this);
        if (statusBarOffset >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View frame = findViewById(R.id.frame);
            frame.setPadding(0, statusBarOffset, 0, 0);
        }
        final Spinner spinner = findViewById(R.id.sp_seq);
        final EditText answerField = findViewById(R.id.et_answer);

        spinner.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_row_popup, android.R.id.text1, getResources().getStringArray(R.array.pref_questions_list_titles)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A saved, non-empty answer for the chosen question both fills the field and
                // enables saving; otherwise saving stays disabled until text is typed.
                String answer = AppSettings.getUserAnswerAt(position);
                boolean hasAnswer = answer != null && !answer.isEmpty();
                findViewById(R.id.fab_answer).setEnabled(hasAnswer);
                answerField.setText(answer);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Disabled until a question with a saved answer is selected or text is entered.
        findViewById(R.id.fab_answer).setEnabled(false);
        findViewById(R.id.fab_answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The question index and the answer are stored under the same position.
                AppSettings.setSecurityQuestion(spinner.getSelectedItemPosition());
                AppSettings.setUserAnswer(answerField.getText().toString(), spinner.getSelectedItemPosition());
                collectMissingPermissions();
                boolean isPermissionsGranted = pendingRequests.size() <= 0 && disabledPermissions.size() <= 0 && overlayAllowed;
                // && binds tighter than ||, so this reads (Lollipop or later, usage access granted
                // and all runtime and overlay permissions granted) or below Lollipop; below
                // Lollipop setup always finishes here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppList.hasUsageStatsPermission(WelcomeActivity.this) && isPermissionsGranted || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    finishSetup();
                } else {
                    // Page 6 is the permission page, which exists only from Lollipop on, and this
                    // branch is reached only there.
                    pager.setCurrentPage(6, true);
                }
            }
        });

        answerField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field disables saving again.
                findViewById(R.id.fab_answer).setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Builds one keyframe color per visible page so scroll progress maps evenly across the colors:
     * with seven colors the animator passes through six equal intervals, so half its duration
     * lands exactly on the fourth color.
     */
    private void setupBackgroundAnimator() {

        Resources resources = getResources();

        // Use page colors from resource file
        int page1 = ResourcesCompat.getColor(resources, R.color.page1, getTheme());

        int page2 = ResourcesCompat.getColor(resources, R.color.page2, getTheme());
        int page3 = ResourcesCompat.getColor(resources, R.color.page3, getTheme());
        int page4 = ResourcesCompat.getColor(resources, R.color.page3, getTheme());

        // In help mode only the first four pages are shown
        if (helpMode) {
            colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), page1, page2, page3, page4);
        } else {

            int page5 = ResourcesCompat.getColor(resources, R.color.page4, getTheme());
            int page6 = ResourcesCompat.getColor(resources, R.color.page5, getTheme());
            int page7 = ResourcesCompat.getColor(resources, R.color.page6, getTheme());

            // Below Lollipop there is no permission page, so only six colors are used
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), page1, page2, page3, page4, page5, page6);
            } else {
                colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), page1, page2, page3, page4, page5, page6, page7);
            }
        }
        // Each animated value is applied to the pager background; the value changes only when
        // onScrollPage seeks the animator.
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int color = (Integer) animation.getAnimatedValue();
                pager.setBackgroundColor(color);
            }
        });
    }

    /**
     * Updates the dots and starts each page's animation the first time the page is selected,
     * and drives the background color animation while scrolling.
     */
    private void setupPageListener() {
        pager.setOnPageScrollListener(
                new WelcomeCoordinatorLayout.OnPageScrollListener() {

                    @Override
                    public void onPageSelected(View view, int position) {
                        // Dots are redrawn first, so they track the selected page even when its
                        // animation has already run.
                        addBottomDots(position);
                        switch (position) {
                            case 0:
                                // Each page object is created and started only on the first visit,
                                // so returning to a page does not replay its animation.
                                if (introPage == null) {
                                    introPage = new IntroPage(WelcomeActivity.this, pager);
                                    introPage.start();
                                }
                                return;
                            case 1:
                                if (lockTypePage == null) {
                                    lockTypePage = new LockTypePage(pager);
                                    lockTypePage.start();
                                }
                                return;
                            case 2:
                                if (themePage == null) {

                                    themePage = new ThemePage(pager);
                                    themePage.start();
                                }
                                return;
                            case 3:
                                if (alertPage == null) {
                                    alertPage = new AlertPage(pager);
                                    alertPage.start();
                                }
                                return;
                            case 4:
                                // Scrolling and both buttons are turned off on the passcode page,
                                // so it is left only through the passcode listener, which goes
                                // back to page 3 on cancel or on to page 5 on success.
                                pager.setScrollingEnabled(false);
                                skipButton.setVisibility(View.INVISIBLE);
                                nextButton.setVisibility(View.INVISIBLE);

                                // A saved passcode is kept; only when none exists does the layout
                                // restart in create mode.
                                if (passcodeLayout != null && AppSettings.getPasscode() == null) {
                                    passcodeLayout.restartWithMode(PasscodeLockLayout.PasscodeMode.MODE_CREATE);
                                }
                                return;
                            case 5:
                                return;
                            default:
                        }
                    }

                    @Override
                    public void onScrollPage(View view, float position, float pixelsOffset) {
                        // The first callback's third value becomes the animator's duration, and
                        // each callback then seeks to the second value, so the background color
                        // comes from scroll progress rather than elapsed time.
                        if (!durationSet) {
                            durationSet = true;
                            colorAnimator.setDuration((long) pixelsOffset);
                        }
                        colorAnimator.setCurrentPlayTime((long) position);
                    }
                });
    }

    /**
     * Setup Pages Based on {@link #helpMode} value and OS Version
     */
    private void setupPages() {
        // The order here fixes the page indices used elsewhere: 3 alert, 4 passcode, 5 question, 6
        // permission.
        if (helpMode) {
            pager.addPage(
                    R.layout.welcome_page_intro,
                    R.layout.welcome_page_locktype,
                    R.layout.welcome_page_theme,
                    R.layout.welcome_page_alert);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                pager.addPage(
                        R.layout.welcome_page_intro,
                        R.layout.welcome_page_locktype,
                        R.layout.welcome_page_theme,
                        R.layout.welcome_page_alert,
                        R.layout.welcome_page_pin,
                        R.layout.welcome_page_question);
            } else {
                pager.addPage(
                        R.layout.welcome_page_intro,
                        R.layout.welcome_page_locktype,
                        R.layout.welcome_page_theme,
                        R.layout.welcome_page_alert,
                        R.layout.welcome_page_pin,
                        R.layout.welcome_page_question,
                        R.layout.welcome_page_permission);
                addBottomDots(0);
            }
        }
    }

    /**
     * @param context The context used to read the preferences
     * @return True if the permissions have not been asked for yet
     */
    public static boolean isFirstTimeAsk(Context context) {
        // Defaults to true while the flag has never been written, that is, before the first
        // runtime permission request.
        return context.getSharedPreferences("lock_permission", Context.MODE_PRIVATE).getBoolean("ask_isFirstTime", true);
    }

    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * @param context    The context used for the check; below M this returns false straight
     * @param permission The Permission which should be Checked
     * @return True if the permission is not granted
     */
    private static boolean isPermissionMissing(Context context, String permission) {
        return isMarshmallowOrAbove() && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Permission Status Class
     * ASK: the permission has not been asked for yet
     * DENY: the user denied the permission and a rationale should be shown
     * DISABLE: the user denied with "never ask again", so it must be enabled manually from Settings
     * PERMITTED: the permission is already granted
     */
    public enum PermissionState {
        ASK,
        DENY,
        DISABLE,
        PERMITTED,
    }

    /**
     * Set the permission isFirstTime
     */
    public static void setAskFirstTime(Context context, boolean isFirstTime) {
        // Written as false just before the first request, which lets checkPermission tell a
        // never-asked permission apart from a permanently denied one.
        SharedPreferences prefs =
                context.getSharedPreferences("lock_permission", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ask_isFirstTime", isFirstTime).apply();
    }

    /**
     * Check the given Permission of state
     *
     * @param context    The context Compact
     * @param permission The Given Permission needs to checked
     * @return Permission State based on value {@link PermissionState}
     */
    public static PermissionState checkPermission(Context context, String permission) {
        // context must be an Activity because of the cast below; below Marshmallow no permission
        // counts as missing, so PERMITTED is returned.
        if (isPermissionMissing(context, permission)) {
            // The rationale flag is true after a plain denial and false both before the first ask
            // and after "never ask again", so the stored first-time flag decides between ASK and
            // DISABLE.
            if (((Activity) context).shouldShowRequestPermissionRationale(permission)) {
                return PermissionState.DENY;
            } else {
                if (isFirstTimeAsk(context)) {
                    return PermissionState.ASK;
                }
            }
            // Reached when no rationale is due and permissions were asked for before, so the user
            // must enable it from Settings.
            return PermissionState.DISABLE;
        }
        return PermissionState.PERMITTED;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // helpMode has to be read before setupPages and setupBackgroundAnimator, since both choose
        // the page count and color list from it.
        pager = findViewById(R.id.coordinator);
        if (getIntent().hasExtra("help")) {
            helpMode = getIntent().getBooleanExtra("help", false);
        }
        dotsLayout = findViewById(R.id.layoutDots);
        setupPageListener();
        setupPages();

        // Setup the page Background Animation
        setupBackgroundAnimator();
        skipButton = findViewById(R.id.skip);
        nextButton = findViewById(R.id.next);

        // The app list, passcode, question and permission pages exist only outside help mode
        if (!helpMode) {
            final CheckBox selectAll = findViewById(R.id.switch_all);
            final RecyclerView appList = findViewById(R.id.recyclerApps);
            // The check box drives the adapter's select-all, and the lock button below applies the
            // adapter's selection.
            final RecommendedAppListAdapter adapter = new RecommendedAppListAdapter(this);
            appList.setLayoutManager(new GridLayoutManager(this, 1));
            appList.setAdapter(adapter);
            selectAll.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            adapter.selectAll(isChecked);
                        }
                    });

            findViewById(R.id.btn_lock)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Without a saved passcode the click does nothing.
                                    if (AppSettings.getPasscode() != null) {
                                        adapter.applyLocks();

                                        // The broadcast is limited to this package and names it;
                                        // MainActivity then replaces this screen.
                                        sendBroadcast(
                                                new Intent("ACTION_APPLOCK_VERIFY_SUCCESS")
                                                        .putExtra("package", getPackageName())
                                                        .setPackage(getPackageName()));
                                        startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                                        finish();
                                    }
                                }
                            });
            // Setup PasscodeLocklayout
            passcodeLayout = findViewById(R.id.layout_passcode_create);
            passcodeLayout.setTextView(
                    ((TextView) findViewById(R.id.lin_pass).findViewById(R.id.subtitle)));
            passcodeLayout.setListener(
                    new PasscodeLockLayout.PasscodeListener() {
                        @Override
                        public void onWrongPasscode(PasscodeLockLayout.PasscodeMode mode) {
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling returns to the alert page and restores the scrolling that
                            // page 4 turned off.
                            pager.setScrollingEnabled(true);
                            pager.setCurrentPage(3, true);
                        }

                        @Override
                        public void onSuccess(PasscodeLockLayout.PasscodeMode mode) {
                            // Save the lock type once the passcode is created
                            AppSettings.setLockType(1);
                            // Page 5 is the security question.
                            pager.setCurrentPage(5, true);
                        }
                    });
            // Starts in create mode right away, so the layout is ready before the user reaches
            // page 4.
            passcodeLayout.restartWithMode(PasscodeLockLayout.PasscodeMode.MODE_CREATE);
            final View permissionsButton = findViewById(R.id.btn_setOn_new);
            if (permissionsButton != null) {
                permissionsButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Set first so onResume rechecks usage access after any Settings
                                // screen this click leads to.
                                returningFromSettings = true;
                                // Only when runtime and overlay permissions are all granted does
                                // it go on to usage access; otherwise checkAndRequestPermissions
                                // has already asked for the next missing one.
                                if (checkAndRequestPermissions()) {
                                    try {
                                        // Opens usage access settings, starts the floating overlay
                                        // and watches the usage op, so the app can come back here
                                        // once access is granted.
                                        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                                        OverlayService.startFloating(WelcomeActivity.this);
                                        watchUsageAccess();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
            }
            // Setup security questions
            setupSecurityQuestion();
        }
        skipButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In help mode skip just closes; otherwise it jumps straight to passcode
                        // creation at page 4 with both buttons hidden.
                        if (helpMode) {
                            finish();
                            return;
                        }
                        skipButton.setVisibility(View.INVISIBLE);
                        nextButton.setVisibility(View.INVISIBLE);
                        pager.setCurrentPage(4, true);
                    }
                });
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stays put on the last page, e.g. page 3 of the four help pages.
                        if (pager.getPageSelected() < pager.getNumOfPages() - 1) {
                            pager.setCurrentPage(pager.getPageSelected() + 1, true);
                        }
                    }
                });
        // After a recreation the pager restarts at the theme page, index 2, with its dots and
        // animation.
        if (savedInstanceState != null) {
            addBottomDots(2);
            if (themePage == null) {

                themePage = new ThemePage(pager);
            }
            themePage.start();
            pager.setCurrentPage(2, true);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the overlay service that may have been started while waiting for usage access, and
        // the watcher waiting for it.
        OverlayService.stopOverlay(getApplicationContext());
        if (usageAccessWatcher != null) {
            ((AppOpsManager) getSystemService(APP_OPS_SERVICE)).stopWatchingMode(usageAccessWatcher);
        }
        super.onDestroy();
    }

    /**
     * Asks the user to allow drawing over other apps
     */
    private void showOverlayPermissionDialog() {
        // Does nothing below Marshmallow or when drawing over other apps is already allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Need \"Draw over other Apps\" Permission");
                builder.setMessage("You also need to permit drawing over other apps to show AppLock Screen ,Please proceed by allow");
                builder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Request code 112 routes the result to onActivityResult, which moves
                            // on to usage access.
                            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + getPackageName())),
                                    112);
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling leaves setup by closing the activity.
                        finish();
                    }
                });
                builder.create().show();
            }
        }

    }

    /**
     * If the Permission is not Permitted and User Mark as Never Ask again We Ask User to Manually
     * Enable it Though settings Setting Page
     */
    private void showAppSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Requires Permission!!");
        builder.setMessage("This AppLock Screen App requires permissions that is only used for app functions,We do not save or store any personal data,Proceed to allow all requested Permission from Settings.");
        builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Opens this app's details page, where permanently denied permissions can be
                    // switched on.
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
        // Cancelling here also closes the activity.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from overlay settings: overlay access is not checked again; only usage access
        // decides between finishing setup and sending the user to its settings.
        if (requestCode == 112) {
            if (AppList.hasUsageStatsPermission(this)) {
                finishSetup();
            } else {
                returningFromSettings = true;
                try {
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    OverlayService.startFloating(WelcomeActivity.this);
                    watchUsageAccess();
                } catch (Exception e) {
                }
            }
            return;
        }

        // Code 12 rechecks everything: a still-missing overlay reopens its dialog, and with all
        // other permissions granted it goes on to usage access; if runtime permissions are still
        // missing nothing happens here.
        if (requestCode == 12) {
            collectMissingPermissions();
            if (!overlayAllowed) {
                showOverlayPermissionDialog();
                return;
            }
            boolean isPermissionsGranted = pendingRequests.size() <= 0 && disabledPermissions.size() <= 0 && overlayAllowed;
            if (isPermissionsGranted) {
                if (AppList.hasUsageStatsPermission(this)) {
                    finishSetup();
                } else {
                    returningFromSettings = true;
                    try {
                        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                        OverlayService.startFloating(WelcomeActivity.this);
                        watchUsageAccess();
                    } catch (Exception e) {
                    }
                }
                return;
            }
        }
    }

    /**
     * Sorts the missing runtime permissions into {@link #pendingRequests} and
     * {@link #disabledPermissions} and updates {@link #overlayAllowed}.
     */
    public void collectMissingPermissions() {
        // Both lists are cleared first so each call reflects only the current state.
        pendingRequests.clear();
        disabledPermissions.clear();
        // Below Marshmallow both lists stay empty and overlayAllowed keeps its last value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlayAllowed = Settings.canDrawOverlays(getApplicationContext());
            String[] permissionsToCheck =
                    {
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.CAMERA"};
            for (String permission : permissionsToCheck) {

                // ASK and DENY can both be requested again, so they share the pending list;
                // DISABLE needs the Settings screen.
                switch (checkPermission(this, permission)) {
                    case ASK:
                        pendingRequests.add(permission);
                        break;
                    case DENY:
                        pendingRequests.add(permission);
                        break;
                    case DISABLE:
                        disabledPermissions.add(permission);
                        break;
                    case PERMITTED:
                        break;
                }
            }
        }
    }

    /**
     * Requests pending permissions, or shows the Settings dialog for disabled ones, or the overlay
     * permission dialog.
     *
     * @return true If it didn't need to get access to any permission False otherWise
     */
    public boolean checkAndRequestPermissions() {
        collectMissingPermissions();
        // Handles one kind of missing access per call, in this order: request pending permissions,
        // else show the Settings dialog, else the overlay dialog. onRequestPermissionsResult calls
        // this again for code 22, so with storage never asked and camera permanently denied, the
        // first call requests storage and, if storage is then granted, the second shows the
        // Settings dialog.
        if (pendingRequests.size() > 0 || disabledPermissions.size() > 0 || !overlayAllowed) {
            if (pendingRequests.size() > 0) {
                // Written before requesting, so a later check that finds no rationale due reports
                // DISABLE rather than ASK.
                setAskFirstTime(this, false);
                ActivityCompat.requestPermissions(
                        this,
                        pendingRequests.toArray(new String[0]),
                        22);
            } else if (disabledPermissions.size() > 0) {
                showAppSettingsDialog();
            } else if (!overlayAllowed) {
                showOverlayPermissionDialog();
            }
            // false means something was missing and an action was started; callers go on only on
            // true.
            return false;
        }

        return true;
    }

    /**
     * Sets the "select all" box without triggering its listener, then reattaches the listener.
     */
    public void setupSelectAll(final RecommendedAppListAdapter adapter, boolean isChecked) {
        final CheckBox selectAll = findViewById(R.id.switch_all);
        // The listener is detached first, so setChecked does not call selectAll and overwrite
        // each app's own selection.
        selectAll.setOnCheckedChangeListener(null);
        selectAll.setChecked(isChecked);
        selectAll.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        adapter.selectAll(isChecked);
                    }
                });
    }

    /**
     * Enables the lock, hides the welcome pages and shows the recommended apps screen.
     */
    public void finishSetup() {

        // Turns locking on in settings and in the overlay service, then swaps the pager for the
        // recommended apps frame with the lock button.
        AppSettings.setAppLockState(this, true);

        OverlayService.setLockEnabled(this, true);

        dotsLayout.setVisibility(View.INVISIBLE);
        pager.setVisibility(View.INVISIBLE);

        findViewById(R.id.frame_recomendded).setVisibility(View.VISIBLE);

    }

    @SuppressLint("WrongConstant")
    public void watchUsageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AppOpsManager appOps =
                    (AppOpsManager) getSystemService(android.content.Context.APP_OPS_SERVICE);
            // Watches only the usage stats op for this package. A watcher from an earlier call is
            // dropped first, so one is registered at a time, and onDestroy releases it.
            if (usageAccessWatcher != null) {
                appOps.stopWatchingMode(usageAccessWatcher);
            }
            // The listener filters again on op, package and the actual grant, since a mode change
            // can also be a revoke.
            appOps.startWatchingMode(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    getPackageName(),
                    usageAccessWatcher = new AppOpsManager.OnOpChangedListener() {
                        @Override
                        public void onOpChanged(String op, String packageName) {
                            if (packageName != null && op != null) {
                                if (op.equals(AppOpsManager.OPSTR_GET_USAGE_STATS)
                                        && packageName.equals(getPackageName())
                                        && AppList.hasUsageStatsPermission(WelcomeActivity.this)) {
                                    // Bring this activity back once usage access is granted
                                    Intent intent = new Intent(WelcomeActivity.this, WelcomeActivity.class);
                                    // Relaunches this screen over Settings with these flags; if
                                    // the running instance receives the intent, onNewIntent
                                    // finishes setup.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                    // Stops watching after the first grant, so the relaunch
                                    // happens once.
                                    appOps.stopWatchingMode(this);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Finishes setup only when usage access is now granted.
        if (AppList.hasUsageStatsPermission(WelcomeActivity.this)) {
            finishSetup();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 22 is the code used by checkAndRequestPermissions; calling it again handles whatever is
        // still missing, and only with everything granted does it go on to usage access.
        if (22 == requestCode) {
            if (checkAndRequestPermissions()) {
                if (!AppList.hasUsageStatsPermission(this)) {

                    returningFromSettings = true;
                    try {
                        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                        OverlayService.startFloating(this);
                        watchUsageAccess();
                    } catch (Exception ignored) {
                    }
                } else {
                    finishSetup();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only after a trip to Settings started by this screen; the flag is cleared so later
        // resumes do not finish setup on their own.
        if (returningFromSettings) {
            AppLogger.logWarning("requestPermission", AppList.hasUsageStatsPermission(this) + "");
            if (AppList.hasUsageStatsPermission(this)) {

                finishSetup();
            }
            returningFromSettings = false;
        }
    }
}
