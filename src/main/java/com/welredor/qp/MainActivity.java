/*
 * Runs the app's main screen, which has a content container that switches between map, welcome and
 * signup fragments and a sliding menu on each side: account commands on the left, parking sessions
 * on the right. On creation it loads the stored credentials and builds both menus. When no
 * locations are cached it fetches them, retrying after a delay until a 200 arrives, and then tries
 * an automatic login whose result fills in the account info and the session list. Session data
 * goes through SessionsService: the activity sends it start, stop and put intents, and while
 * started it receives its broadcasts and feeds them to the right-menu adapter. Web-service results
 * reach this activity's handler methods and are then passed on to whichever tagged fragments are
 * visible. UI work that must wait for a resumed activity goes through a pause handler.
 */
package com.welredor.qp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welredor.adapters.LeftMenuAdapter;
import com.welredor.facility.Debug;
import com.welredor.facility.IProgressActivity;
import com.welredor.facility.MixpanelHelper;
import com.welredor.facility.PauseHandler;
import com.welredor.facility.ProgressDialogHandler;
import com.welredor.helpers.ParsedLocation;
import com.welredor.qp.remote.HttpHelper;
import com.welredor.qp.remote.WebServices;
import com.welredor.qp.service.ServiceConfiguration;
import com.welredor.qp.service.SessionsService;
import com.welredor.qp.transport.LocationList;
import com.welredor.qp.transport.MOTDResponse;
import com.welredor.qp.transport.SessionResponse;
import com.welredor.qp.util.Crypt;
import com.welredor.qp.util.Utilities;

import java.util.ArrayList;

import org.apache.http.HttpStatus;

/**
 * The activity implements the callback interfaces of its fragments, the web-service tasks and the
 * sliding menu, so each of them can call straight back into it. Requests for a progress dialog are
 * handed on to a ProgressDialogHandler.
 */
public class MainActivity extends FragmentActivity implements WebServices.WebServicesTaskHandler, MainCallbacks, PayMapFragment.Callbacks, WelcomeFragment.Callbacks, BasicSignupFragment.Callbacks, SlidingMenu.OnOpenListener, SlidingMenu.OnCloseListener, IProgressActivity {
    
    private MixpanelAPI                     mMixpanel;
    /**
     * Main-thread handler used to schedule location retries and passed to the left-menu adapter.
     * onDestroy removes every callback queued on it.
     */
    private Handler                         mHandler;
    private ListView                        mLeftMenuList;
	private LeftMenuAdapter                 mLeftMenuAdapter;
    private SlidingMenu                     mSlidingMenu;
    /**
     * Decides whether onStart fetches the message of the day. startingActivityForResult and
     * onActivityResult clear it, so the onStart that follows a return from a child activity skips
     * the fetch. onStart then sets it back to true.
     */
    private boolean                         mLaunching = true;
    private ListView                        mSessionsList;
    private SessionsAdapter                 mySessionsAdapter;
    /**
     * Set in onOpen when the secondary (right) menu is the one showing, and cleared in onClose.
     */
    private boolean                         mIsRightMenuOpen;
    /**
     * Non-null while a message-of-the-day request is in flight. Together with mMotdDialogShowing
     * it stops fetchMotd from starting a second request or stacking a second dialog.
     */
    private WebServices.GetMotdTask         mMotdTask;
    private boolean                         mMotdDialogShowing;
    /**
     * Queues UI messages while the activity is paused and delivers them once it resumes. It gets
     * its activity reference in onResume and loses it in onDestroy.
     */
    private MainPauseHandler                myPauseHandler;
    private ProgressDialogHandler           myProgressHandler;
    /**
     * Set in onDestroy so that getLocationsLater stops scheduling more retries.
     */
    private boolean                         mDestroyed;

    /**
     * Wait between a failed location fetch and the next attempt.
     */
    private static final long GET_LOCATIONS_DELAY_MS = 10 * 1000;

    /**
     * Message codes that MainPauseHandler.processMessage handles: show an error dialog, or switch
     * to the welcome screen.
     */
    private final static int MSG_SHOW_ERROR_DIALOG = 123;
    private final static int MSG_SET_SCREEN_TO_WELCOME = 124;

    /**
     * Each value's toString() serves as the fragment tag and as the back stack entry name. That is
     * why the dispatch loops and onBackPressed can find fragments by walking these values or
     * reading entry names.
     */
    enum Screen {
        SCREEN_MAP,
        SCREEN_WELCOME,
        SCREEN_BASIC_SIGNUP
    }

    /**
     * String.valueOf of a value becomes the tag of the dialog fragment that showDialog creates.
     */
    enum DialogType {
        DIALOG_NETWORK,
        DIALOG_ACCOUNT_INFO
    }

	/**
	 * Request codes for startActivityForResult. They all stay below 0x10000, because
	 * onActivityResult treats any nonzero upper 16 bits as a fragment's request and passes it to
	 * super.
	 */
	public static final int REQUEST_PLAY_SERVICES_RESOLUTION_INIT = 9000;
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9001;
	public static final int REQUEST_EXTEND_SESSION = 100;
    public static final int REQUEST_CHECKOUT = 101;
    public static final int REQUEST_ACCOUNT_HISTORY = 102;
    public static final int REQUEST_MANAGE_VEHICLES = 103;
    public static final int REQUEST_MANAGE_PAYMENT_METHODS = 104;
    public static final int REQUEST_PASSCODE = 105;
    public static final int REQUEST_SUMMON = 106;
    public static final int REQUEST_DEBUG_SERVER = 107;
    public static final int REQUEST_CONTACT_SUPPORT = 108;
    public static final int REQUEST_BROWSER_1 = 110;
    public static final int REQUEST_BROWSER_2 = 111;
    public static final int REQUEST_BROWSER_3 = 112;
    public static final int REQUEST_BROWSER_4 = 113;
    public static final int REQUEST_FROM_SUB = 114;
    public static final int REQUEST_LOT_DETAILS = 115;

    /**
     * Boolean intent extra. When onNewIntent finds it true, it switches the content to the welcome
     * screen.
     */
    public static final String EXTRA_SHOW_LOGIN = "EXTRA_SHOW_LOGIN";

	/**
	 * Wraps the id and message in ErrorDialogArgs and queues them on the pause handler, so the
	 * dialog is shown only when the activity is resumed and attached. The two zero arguments are
	 * unused.
	 */
	public void postErrorDialogMessage(String dialogId, String message) {
        ErrorDialogArgs args = new ErrorDialogArgs();
        args.dialogId = dialogId;
        args.message = message;
        Message m = Message.obtain(myPauseHandler, MSG_SHOW_ERROR_DIALOG, 0, 0, args);
        myPauseHandler.sendMessage(m);
	}

    /**
     * The activity is its own progress activity because it implements IProgressActivity through
     * myProgressHandler.
     */
    public IProgressActivity getProgressActivity() {
        return this;
    }

    /**
     * Only clears the right-menu flag. Closing either menu ends up here.
     */
    public void onClose() {
        if (mIsRightMenuOpen) {
            mIsRightMenuOpen = false;
        }
    }

    /**
     * SlidingMenu calls this when either side opens, so checking the secondary menu tells the
     * right menu apart. A logged-in user gets a fresh session list, and the result comes back to
     * handleWebServicesTaskResult on this activity.
     */
    public void onOpen() {
        if (mSlidingMenu.isSecondaryMenuShowing()) {
            mIsRightMenuOpen = true;
            if (isLoggedIn()) {
                // request latest parking sessions
                new WebServices.GetSessionsTask(this, this, this).execute();
            }
        }
    }
    
    /**
     * Always builds a new fragment instance for the requested screen. The welcome and signup
     * screens also close any open menu so the new content is visible.
     */
    public void setScreen(Screen screen, boolean addToBackStack, Bundle args) {
        if (Debug.isDebugBuild()) Debug.DebugLog("MainActivity.setScreen " + screen.toString() + " addToBackStack=" + addToBackStack);
        Fragment fragment = null;
        FragmentManager mgr = getSupportFragmentManager();
    	switch (screen) {
    	case SCREEN_MAP:
    		fragment = new PayMapFragment();
    		break;
    	case SCREEN_WELCOME:
    		fragment = new WelcomeFragment();
            mSlidingMenu.showContent();
    		break;
    	case SCREEN_BASIC_SIGNUP:
    		fragment = new BasicSignupFragment();
            mSlidingMenu.showContent();
    		break;
    	}
    	// args may be null. The map screen then gets no arguments, which is the normal case when
    	// no NFC location is present.
    	fragment.setArguments(args);
    	// For a root-level screen the whole back stack is cleared first. popBackStack is
    	// asynchronous, so the count read on each pass stays fixed and the loop queues one pop per
    	// entry, for example two pops for two entries. executePendingTransactions then runs them
    	// before the replace.
    	if (!addToBackStack) {
            for (int i=0;i<mgr.getBackStackEntryCount();i++) {
                mgr.popBackStack();
            }
            mgr.executePendingTransactions();
    	}
        FragmentTransaction transaction = mgr.beginTransaction();
        // The fragment's tag is the screen name, which updateNotifications, startMapForNfc and the
        // dispatch loops rely on to find it again.
        transaction.replace(R.id.main_container, fragment, screen.toString());
		if (addToBackStack) {
	        transaction.addToBackStack(screen.toString());
		}
        boolean allowStateLoss = false;
        // NFC navigation can reach this point from onNewIntent, which may run while the activity's
        // state is already saved. There a plain commit() throws IllegalStateException, so that
        // path allows state loss instead.
        if ((args != null) && args.containsKey("nfcLocation")) {
            allowStateLoss = true;
        }
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        }
        else {
            transaction.commit();
        }
    }

    /**
     * toggle() opens or closes the primary (left) menu.
     */
    public void toggleLeftMenu() {
        Debug.DebugLog("toggleLeftMenu " + mSlidingMenu.isMenuShowing());
        mSlidingMenu.toggle();
    }

    /**
     * Opens the right menu, or returns to the content if it is already showing.
     */
    public void toggleRightMenu() {
        Debug.DebugLog("toggleRightMenu " + mSlidingMenu.isSecondaryMenuShowing());
        if (mSlidingMenu.isSecondaryMenuShowing()) {
            mSlidingMenu.showContent();
        }
        else {
            mSlidingMenu.showSecondaryMenu();
        }
    }

    /**
     * Opens the right menu directly, without any timed auto-close. When getSessions is true and
     * the user is logged in, a session refresh is also started, and its result reaches
     * handleWebServicesTaskResult.
     */
    public void showSessions(boolean getSessions) {
        if (Debug.isDebugBuild()) Debug.Logd("MainActivity.showSessions");
        if (isLoggedIn() && getSessions) {
            new WebServices.GetSessionsTask(this, this, this).execute();
        }
        // open the right menu and leave it open, don't begin timer
        mSlidingMenu.showSecondaryMenu();
    }

    /**
     * Called after both login and logout. The left menu is rebuilt first so its commands match the
     * new state. A login also shows a toast, closes the menus and asks the service to start its
     * session timer. A logout only refreshes the map's notifications.
     */
    public void loginChanged() {
        if (Debug.isDebugBuild()) Debug.Logd("MainActivity.loginChanged " + isLoggedIn());
    	setupLeftMenu(isLoggedIn());
    	if (isLoggedIn()) {
            String msg = getString(R.string.login_complete, qpApp.UserName);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			mSlidingMenu.showContent();
            startSessionsTimer();
    	}
        else {
            updateNotifications();
        }
    }

    /**
     * Has an effect only when a map fragment exists under its screen tag.
     */
    private void updateNotifications() {
        FragmentManager mgr = getSupportFragmentManager();
        Fragment mapFragment = mgr.findFragmentByTag(Screen.SCREEN_MAP.toString());
        if (mapFragment != null) {
            PayMapFragment payMapFragment = (PayMapFragment) mapFragment;
            payMapFragment.updateNotifications();
        }
    }

    /**
     * Does nothing when already logged in. startLoginTask also does nothing without stored
     * credentials, so in that case the handler below is never called.
     */
    private void startAutoLogin() {
        if (!isLoggedIn()) {
            startLoginTask(new WebServices.WebServicesTaskHandler() {
                public void handleWebServicesTaskResult(WebServices.HttpResult result) {
                    if (Debug.isDebugBuild()) Debug.Logd("MainActivity.handleWebServicesTaskResult " + result.getClass().getSimpleName() + " " + result.getHttpStatus());
                    // A login sequence result goes through onLoginResult first, so account info,
                    // sessions and the menu are updated before fragments see the result.
                    if (result instanceof WebServices.LoginSequenceResult) {
                        WebServices.LoginSequenceResult loginSequenceResult = (WebServices.LoginSequenceResult) result;
                        MainActivity.this.onLoginResult(loginSequenceResult);
                    }
                    // dispatch to all visible fragments
                    for (Screen screen : Screen.values()) {
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(screen.toString());
                        if ((fragment != null)
                            && fragment.isVisible()) {
                            if (fragment instanceof WebServices.WebServicesTaskHandler) {
                                WebServices.WebServicesTaskHandler handler = (WebServices.WebServicesTaskHandler) fragment;
                                handler.handleWebServicesTaskResult(result);
                            }
                        }
                    }
                }
            }, true);
        }
    }

	/* Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// In release builds Crashlytics starts before setContentView, so crash reporting covers
		// the rest of start-up.
		super.onCreate(savedInstanceState);
        if (Debug.isReleaseBuild()) {
           // Start up Crashlytics before setContentView()
          Crashlytics.start(this);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        // The progress handler, analytics instance, main handler and pause handler are created
        // before anything that might start a task or post a message.
        myProgressHandler = new ProgressDialogHandler(this);
        mMixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        mHandler = new Handler();

        myPauseHandler = new MainPauseHandler();

        // Passes the app's version name and code to WebServices before any request is made. They
        // fall back to an empty name and 0 when the lookup fails.
        WebServices.setSoftwareVersion(getSoftwareVersionName(), getSoftwareVersionCode());

        // Credentials must be loaded before the first isLoggedIn call and before setupLeftMenu
        // below, both of which read qpApp.UserName and qpApp.Password.
        initCredentialsAndLoadVehicleList();

        MixpanelHelper.geoCoordChanged(mMixpanel, MixpanelHelper.getLastKnownLocation(this));
        MixpanelHelper.postEventInit(mMixpanel);

    	SlidingMenu menu = new SlidingMenu(this);
    	mSlidingMenu = menu;
        // LEFT_RIGHT enables both a primary and a secondary menu. Margin touch mode lets the menus
        // be dragged open only from the screen edge.
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.slidingmenu_shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        // The menu wraps the activity's content view, so it has to be attached after
        // setContentView.
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.leftmenu);
        menu.setSecondaryMenu(R.layout.rightmenu);
        menu.setSecondaryShadowDrawable(R.drawable.slidingmenu_shadowright);
        menu.setOnOpenListener(this);
        menu.setOnCloseListener(this);
        
        // The left list must be found before setupLeftMenu, which sets its adapter.
        mLeftMenuList = (ListView) menu.getMenu().findViewById(R.id.leftmenu_list);
    	setupLeftMenu(isLoggedIn());

        mSessionsList = (ListView) menu.getSecondaryMenu().findViewById(R.id.rightmenu_list);
        View emptyView = menu.getSecondaryMenu().findViewById(android.R.id.empty);
        // The empty view appears in the right menu whenever the session adapter has no rows.
        mSessionsList.setEmptyView(emptyView);
        mySessionsAdapter = new SessionsAdapter(this);
        mSessionsList.setAdapter(mySessionsAdapter);

        // Locations are fetched only when none are cached. Automatic login is started from the end
        // of getLocations, so it begins only on this path.
        if (qpApp.getLocations().size() == 0) {
            getLocations();
        }

        ParsedLocation nfcLocation = null;
        // The NFC extra is read only on a first creation, so a recreated activity does not replay
        // the same tag.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            nfcLocation = intent.getParcelableExtra("nfcLocation");
        }
        Bundle args = null;
        if (nfcLocation != null) {
            args = new Bundle();
            args.putParcelable("nfcLocation", nfcLocation);
        }
    	// The map is the root screen, so it is not added to the back stack.
    	setScreen(Screen.SCREEN_MAP, false, args);

        if (Debug.isDebugBuild()) Debug.Logd("MainActivity.onCreate " + (nfcLocation == null ? "" : " NFC=" + nfcLocation.getUrl()));
	}

    /**
     * Schedules one more getLocations attempt on mHandler. onDestroy removes any pending run
     * through removeCallbacksAndMessages.
     */
    private void getLocationsLater() {
        // a destroyed activity retries no more
        if (mDestroyed) {
            return;
        }
        mHandler.postDelayed(new Runnable() {
            public void run() {
                getLocations();
            }
        }, GET_LOCATIONS_DELAY_MS);
    }

    /**
     * The activity serves as both the task's activity and its progress activity. The anonymous
     * handler below is the only one that receives the result.
     */
    private void getLocations() {
        new WebServices.GetLocationsTask(this, this, new WebServices.WebServicesTaskHandler() {
            public void handleWebServicesTaskResult(WebServices.HttpResult result) {
                if (Debug.isDebugBuild()) Debug.Logd("MainActivity.handleWebServicesTaskResult " + result.getClass().getSimpleName() + " " + result.getHttpStatus());
                // Any non-200 status schedules another attempt after GET_LOCATIONS_DELAY_MS, which
                // is 10 000 ms. This repeats until a 200 arrives or the activity is destroyed.
                if (result.getHttpStatus() != HttpStatus.SC_OK) {
                    // retry later
                    updateNotifications();
                    getLocationsLater();
                }
                else {
                    if (result instanceof WebServices.GetLocationsResult) {
                        WebServices.GetLocationsResult locationsResult = (WebServices.GetLocationsResult) result;
                        LocationList locationList = locationsResult.getLocationList();
                        // A null or empty list leaves the cached locations unchanged. Only a
                        // non-empty list replaces the cache and puts the lots on an existing map
                        // fragment.
                        if ((locationList != null) && (locationList.getLocations().size() > 0)) {
                            qpApp.setLocationList(locationList);
                            FragmentManager mgr = getSupportFragmentManager();
                            Fragment mapFragment = mgr.findFragmentByTag(Screen.SCREEN_MAP.toString());
                            if (mapFragment != null) {
                                PayMapFragment payMapFragment = (PayMapFragment) mapFragment;
                                payMapFragment.addLotsToMap();
                            }
                        }
                        // Runs after any 200 locations result, even with an empty list. This is
                        // the point where automatic login begins after start-up.
                        startAutoLogin();
                    }
                }
            }
        }).execute();
    }

    /**
     * The explicit package makes the intent resolve only to this app's service. Nothing is sent
     * when the user is logged out.
     */
    private void startSessionsTimer() {
        if (isLoggedIn()) {
            Intent intent = new Intent(ServiceConfiguration.ACTION_START_SESSION_TIMER);
            intent.setPackage(getPackageName());
            startService(intent);
        }
    }

    /**
     * Sent whether or not the user is logged in, so the service is told to stop even after a
     * logout.
     */
    private void stopSessionsTimer() {
        Intent intent = new Intent(ServiceConfiguration.ACTION_STOP_SESSION_TIMER);
        intent.setPackage(getPackageName());
        startService(intent);
    }

    /**
     * Rebuilds the left menu from scratch with a new adapter on each call. A logged-out user gets
     * three commands (login, support, website) and the app name as the title. A logged-in user
     * gets seven (vehicles, payment methods, account settings, history, support, website, logout),
     * the user name as the title and the full name underneath.
     */
    private void setupLeftMenu(boolean loggedIn) {
    	ArrayList<LeftMenuAdapter.MenuCommand> commands = new ArrayList<LeftMenuAdapter.MenuCommand>();
    	if (!loggedIn) {
            commands.add(new LeftMenuAdapter.MenuCommand(getString(R.string.leftmenu_login), new Runnable() {
                public void run() {
                    setScreen(Screen.SCREEN_WELCOME, true, null);
                }
            }));
            commands.add(new LeftMenuAdapter.MenuCommand(getString(R.string.leftmenu_contact_support), new Runnable() {
                public void run() {
                    Utilities.contactSupport(MainActivity.this, REQUEST_CONTACT_SUPPORT);
                    // Clears mLaunching so the onStart after the child activity returns does not
                    // fetch the message of the day again.
                    startingActivityForResult();
                }
            }));
            commands.add(new LeftMenuAdapter.MenuCommand(getString(R.string.leftmenu_visit_website), new Runnable() {
                public void run() {
                    Uri uri = Uri.parse("http://" + getString(R.string.domain_qp));
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // Opens the site from the app's domain resource in an external browser.
                    // onActivityResult treats REQUEST_BROWSER_1 and REQUEST_BROWSER_2 the same
                    // way.
                    startActivityForResult(browserIntent, REQUEST_BROWSER_1);
                    startingActivityForResult();
                }
            }));
            TextView title = (TextView) mSlidingMenu.getMenu().findViewById(R.id.leftmenu_title);
            title.setText(getString(R.string.qp_app_name));
            TextView userView = (TextView) mSlidingMenu.getMenu().findViewById(R.id.leftmenu_username);
            // The full-name line is hidden while logged out and shown again by the logged-in
            // branch.
            userView.setVisibility(View.GONE);
    	}
    	else
    	{
	        commands.add(new LeftMenuAdapter.MenuCommand(getString(R.string.leftmenu_my_vehicles), new Runnable() {
                public void run() {
                    Intent intent = new Intent(MainActivity.this, MyVehiclesActivity.class);
                    startActivityForResult(intent, REQUEST_MANAGE_VEHICLES);
                    startingActivityForResult();
                }
            }));
	        commands.add(new LeftMenuAdapter.MenuCommand(getString(R.string.leftmenu_my_payment_methods), new Runnable() {
                public void run() {
                    Intent intent = new Intent(MainActivity.this, MyPaymentsActivity.class);
                    startActivityForResult(intent, REQUEST_MANAGE_PAYMENT_METHODS);
                    startingActivityForResult();
                }
            }));
	        commands.add(new LeftMenuAdapter.MenuCommand(getString(R.string.leftmenu_account_settings), new Runnable() {
                public void run() {
                    // Shows the account-info dialog, whose confirm button opens the website.
                    showDialog(DialogType.DIALOG_ACCOUNT_INFO, null);
                }
            }));
	        commands.add(new LeftMenuAdapter.MenuCommand(getString(R.string.leftmenu_account_history), new Runnable() {
                public void run() {
                    Intent intent = new Intent(MainActivity.this, AccountHistoryActivity.class);
                    startActivityForResult(intent, REQUEST_ACCOUNT_HISTORY);
                    startingActivityForResult();
                }
            }));
            commands.add(new LeftMenuAdapter.MenuCommand(getString(R.string.leftmenu_contact_support), new Runnable() {
                public void run() {
                    Utilities.contactSupport(MainActivity.this, REQUEST_CONTACT_SUPPORT);
                    startingActivityForResult();
                }
            }));
            commands.add(new LeftMenuAdapter.MenuCommand(getString(R.string.leftmenu_visit_website), new Runnable() {
                public void run() {
                    Uri uri = Uri.parse("http://" + getString(R.string.domain_qp));
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivityForResult(browserIntent, REQUEST_BROWSER_2);
                    startingActivityForResult();
                }
            }));
            commands.add(new LeftMenuAdapter.MenuCommand(getString(R.string.leftmenu_logout), new Runnable() {
                public void run() {
                    doLogout();
                }
            }));
            TextView title = (TextView) mSlidingMenu.getMenu().findViewById(R.id.leftmenu_title);
            title.setText(qpApp.UserName);
            TextView userView = (TextView) mSlidingMenu.getMenu().findViewById(R.id.leftmenu_username);
            userView.setVisibility(View.VISIBLE);
            // The account info is filled in by processLoginResult. Until then the name line shows
            // "?".
            if (qpApp.getAccountInfo() != null) {
                userView.setText(qpApp.getAccountInfo().getFirstName() + " " + qpApp.getAccountInfo().getLastName());
            }
            else {
                userView.setText("?");
            }
    	}
        
        // The adapter gets the main handler along with the commands, which are Runnables run on
        // selection.
        mLeftMenuAdapter = new LeftMenuAdapter(this, mHandler, commands);
        mLeftMenuList.setAdapter(mLeftMenuAdapter);
    }
    
    /**
     * The email is saved before the preferences are cleared so the logout request can still name
     * the account. The local state is torn down first: stored preferences, the credentials in
     * memory, the HTTP session, the service's logged-in flag and timer, and the account info. The
     * server request then runs, and its only effect on completion is a toast.
     */
    private void doLogout() {
        // this user is now logged out, sessions no longer matter
        String email = qpApp.UserName;
        qpApp.clearPreferences(this);
        qpApp.UserName = "";
        qpApp.Password = "";
        HttpHelper.logout();
        SessionsService.setLoggedIn(false);
        stopSessionsTimer();
        // Refreshes the right menu from whatever sessions the service currently holds.
        mySessionsAdapter.setSessions(SessionsService.getSessions());
        qpApp.setAccountInfo(null);
        Intent intent = new Intent(ServiceConfiguration.ACTION_PUT_SESSIONS);
        intent.setPackage(getPackageName());
        // Sending an empty list tells the service to replace its stored sessions with nothing.
        intent.putParcelableArrayListExtra(SessionsService.EXTRA_SESSIONS, new ArrayList<SessionResponse>());
        startService(intent);
        MixpanelHelper.postEventCredentialsRemoved(mMixpanel);
        MixpanelHelper.postEventLogout(mMixpanel);
        new LogoutTask(this, this, new WebServices.WebServicesTaskHandler() {
            public void handleWebServicesTaskResult(WebServices.HttpResult result) {
                Toast.makeText(MainActivity.this, R.string.logged_out, Toast.LENGTH_SHORT).show();
            }
        }, email).execute();
        // Rebuilds the menu for the logged-out state right away, without waiting for the server's
        // logout response.
        loginChanged();
    }

	@Override
	protected void onDestroy() {
        Debug.Logd("MainActivity.onDestroy");
        // Detaching the pause handler makes any message it still delivers find no activity and get
        // skipped.
        myPauseHandler.setActivity(null);
        mDestroyed = true;
        // Together with mDestroyed, this stops pending and future location retries from running
        // against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        mMixpanel.flush();
        myProgressHandler.onDestroy();
		super.onDestroy();
	}

    /**
     * Needs a non-empty user name, a non-empty password and HttpHelper's own logged-in state all
     * at once. Stored credentials alone are not enough.
     */
    static public boolean isLoggedIn() {
       return (qpApp.UserName.length() > 0 && qpApp.Password.length() > 0
    		   && HttpHelper.isLoggedIn());
    }

    /**
     * A null list sends only the result code. Sessions travel to the service as a parcelable array
     * list.
     */
    private void putSessions(ArrayList<SessionResponse> sessions, int resultCode) {
        Debug.Logd("MainActivity.putSessions " + resultCode);
        Intent intent = new Intent(ServiceConfiguration.ACTION_PUT_SESSIONS);
        intent.setPackage(getPackageName());
        intent.putExtra(SessionsService.EXTRA_RESULT_CODE, resultCode);
        if (sessions != null) {
            intent.putParcelableArrayListExtra(SessionsService.EXTRA_SESSIONS, sessions);
        }
        startService(intent);
    }

    /**
     * Handles results from tasks that name this activity as handler, such as the session
     * refreshes. Any NOT_AUTHORISED result shows the logout message and returns before fragments
     * are notified.
     */
    public void handleWebServicesTaskResult(WebServices.HttpResult result) {
        if (Debug.isDebugBuild()) Debug.Logd("MainActivity.handleWebServicesTaskResult " + result.getClass().getSimpleName() + " " + result.getHttpStatus());
        
        // Catch the case where the server is denying service.
        if (result.getHttpStatus() == WebServices.NOT_AUTHORISED) {
            qpApp.showFragmentLogoutMessage(this, getSupportFragmentManager());
            return;
        }
        
        // A session result with a status other than 200 is not stored, but it is still passed on
        // to visible fragments below.
        if (result instanceof WebServices.GetSessionsResult) {
            if (result.getHttpStatus() == HttpStatus.SC_OK) {
                WebServices.GetSessionsResult sessionsResult = (WebServices.GetSessionsResult) result;
                Debug.Logd("MainActivity.handleWebServicesTaskResult count=" + sessionsResult.getSessions().size());
                putSessions(sessionsResult.getSessions(), sessionsResult.getHttpStatus());
            }
        }
        else if (result instanceof WebServices.EndSessionAndGetSessionsResult) {
            // When ending a session fails, the error dialog is shown and the method returns, so
            // fragments never see that result.
            if (result.getHttpStatus() != HttpStatus.SC_OK) {
                result.showErrorDialog(this, null);
                return;
            }
            else {
                WebServices.EndSessionAndGetSessionsResult endSessionResult = (WebServices.EndSessionAndGetSessionsResult) result;
                WebServices.GetSessionsResult sessionsResult = endSessionResult.getSessionsResult();
                if (sessionsResult != null) {
                    Debug.Logd("MainActivity.handleWebServicesTaskResult count=" + sessionsResult.getSessions().size());
                    putSessions(sessionsResult.getSessions(), sessionsResult.getHttpStatus());
                }
                // With a 200 status this chain expects the end-session result, its session and the
                // session object to be present.
                SessionResponse sessionResponse = endSessionResult.getEndSessionResult().getEndSession().getSession();
                String passCode = sessionResponse.getPassCode();
                // A non-empty pass code opens PasscodeActivity with the ended session, and its
                // return is handled under REQUEST_PASSCODE.
                if (!TextUtils.isEmpty(passCode)) {
                    Intent intent = new Intent(this, PasscodeActivity.class);
                    intent.putExtra("session", sessionResponse);
                    startActivityForResult(intent, REQUEST_PASSCODE);
                }
            }
        }
        
        // dispatch to all visible fragments
        for (Screen screen : Screen.values()) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(screen.toString());
            if ((fragment != null) && fragment.isVisible()) {
                if (fragment instanceof WebServices.WebServicesTaskHandler) {
                    WebServices.WebServicesTaskHandler handler = (WebServices.WebServicesTaskHandler) fragment;
                    handler.handleWebServicesTaskResult(result);
                }
            }
        }
    }
    
    /**
     * Returns an empty string if the package lookup fails.
     */
    private String getSoftwareVersionName() {
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TouchQP", "Package name not found", e);
        }
        return versionName;
    }
    
    /**
     * Returns 0 if the package lookup fails.
     */
    private int getSoftwareVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TouchQP", "Package name not found", e);
        }
        return versionCode;
    }
    
    /**
     * Three cases are possible. If the newer key holds an encrypted password, it is decrypted. If
     * only the legacy plain key holds one, it is encrypted into the newer key and the legacy key
     * is removed. If neither holds one, the password is set to an empty string, which keeps
     * isLoggedIn's length check from reading null.
     */
    private void initCredentialsAndLoadVehicleList() {
        SharedPreferences settings = getSharedPreferences(qpApp.PREFERENCES, 0);
        qpApp.UserName = settings.getString(qpApp.LOGIN_ID, "");
        String encrypted = settings.getString(qpApp.LOGIN_PASSWORD2, null);
        if (encrypted != null) {
            qpApp.Password = Crypt.decrypt(encrypted);
        }
        else {
            qpApp.Password = settings.getString(qpApp.LOGIN_PASSWORD, null);
            if (qpApp.Password != null) {
                // upgrade to encrypted password
                Debug.DebugLog("Upgrading password encryption");
                SharedPreferences.Editor editor = settings.edit();
                encrypted = Crypt.encrypt(qpApp.Password);
                // Passing null to putString removes the legacy plain-text entry.
                editor.putString(qpApp.LOGIN_PASSWORD, null);
                editor.putString(qpApp.LOGIN_PASSWORD2, encrypted);
                editor.commit();
            }
            else {
                qpApp.Password = "";
            }
        }
    }

    /**
     * REQUEST_BROWSER_3 returns through onActivityResult like the other browser codes.
     */
    private void openMotdLink(MOTDResponse motd) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(motd.getHref()));
        startActivityForResult(browserIntent, REQUEST_BROWSER_3);
    }

    private void fetchMotd() {

        // Returns early while a request is in flight or a dialog is up, so repeated onStart calls
        // cannot stack fetches or dialogs.
        if (mMotdTask != null || mMotdDialogShowing) {
            return;
        }

        Debug.DebugLog("fetchMotd");

        mMotdTask = new WebServices.GetMotdTask(this, this, new WebServices.WebServicesTaskHandler() {
            public void handleWebServicesTaskResult(WebServices.HttpResult result) {
                // Cleared first so that a later onStart can fetch again, even when this result
                // shows no dialog.
                mMotdTask = null;
                if (result instanceof WebServices.GetMOTDResult && !mMotdDialogShowing) {
                    WebServices.GetMOTDResult motdResult = (WebServices.GetMOTDResult) result;
                    final MOTDResponse motd = motdResult.getMotd();
                    if (motd != null) {
                        final boolean isEol = motd.isEol();
                        // A message with empty text shows nothing. When the message is marked
                        // end-of-life, the cancel button is labelled quit.
                        if (!TextUtils.isEmpty(motd.getText())) {
                            int cancelText;
                            if (motd.isEol()) {
                                cancelText = R.string.login_quit;
                            }
                            else {
                                cancelText = R.string.cancel;
                            }
                            mMotdDialogShowing = true;
                            AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.login_motd, android.R.drawable.ic_dialog_alert, motd.getText(),
                                R.string.ok, new DialogInterface.OnClickListener() {
                                    // Only the OK button opens the message's link, and only when a
                                    // link is present. For an end-of-life message, the OK, cancel
                                    // and back-cancel paths all finish the activity.
                                    public void onClick(DialogInterface dialog, int id) {
                                        mMotdDialogShowing = false;
                                        if (!TextUtils.isEmpty(motd.getHref())) {
                                            openMotdLink(motd);
                                        }
                                        if (isEol) {
                                            finish();
                                        }
                                    }
                                }, cancelText,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mMotdDialogShowing = false;
                                        if (isEol) {
                                            finish();
                                        }
                                    }
                                }
                            );
                            // Cancelling the dialog, for example with back, has to clear
                            // mMotdDialogShowing too, or later fetches would stay blocked.
                            alert.setCancelable(true);
                            alert.setCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialogInterface) {
                                    mMotdDialogShowing = false;
                                    if (isEol) {
                                        finish();
                                    }
                                }
                            });
                            alert.show(getSupportFragmentManager(), "DialogMotd");
                        }
                    }
                }
            }
        });
        mMotdTask.execute();
    }

    // The method that displays the popup.
    protected void showDialog(DialogType id, Bundle args) {
        String message;
        switch (id) {
        case DIALOG_NETWORK:
            message = getString(R.string.no_network);
            AlertDialogFragment.showFragmentDialog(getSupportFragmentManager(), String.valueOf(id), R.string.http_error_title, message, R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                },
                -1, null, true);
            break;
        case DIALOG_ACCOUNT_INFO:
            message = getString(R.string.account_info_message);
            AlertDialogFragment.showFragmentDialog(getSupportFragmentManager(), String.valueOf(id), R.string.account_info_title, message, R.string.account_info_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Uri uri = Uri.parse("http://" + getString(R.string.domain_qp));
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivityForResult(browserIntent, REQUEST_BROWSER_4);
                    }
                },
                R.string.account_info_cancel, null,
                true);
            break;
        }
    }

	@Override
	protected void onPause() {
        Debug.Logd("MainActivity.onPause");
        // From now on, pause-handler messages are held until onResume.
        myPauseHandler.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
        Debug.Logd("MainActivity.onResume");
        super.onResume();
        // The session list is reloaded from the service's cache because broadcasts can arrive only
        // while the receiver is registered between onStart and onStop.
        mySessionsAdapter.setSessions(SessionsService.getSessions());
        // The activity is attached before resume so that held messages are processed against this
        // activity.
        myPauseHandler.setActivity(this);
        myPauseHandler.resume();
    }

    @Override
    protected void onStart() {
        Debug.Logd("MainActivity.onStart");
        super.onStart();

        // When Google Play services is unavailable, the library's error dialog is shown inside a
        // dialog fragment. Its result returns as REQUEST_PLAY_SERVICES_RESOLUTION_INIT, and any
        // result other than RESULT_OK finishes the activity.
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (code != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_PLAY_SERVICES_RESOLUTION_INIT);
            if (errorDialog != null) {
                AlertDialogFragment alert = AlertDialogFragment.newInstance(errorDialog);
                alert.show(getSupportFragmentManager(), "LocationUpdates");
            }
        }

        // The receiver and the session timer are active only between onStart and onStop, which
        // undoes both.
        registerReceiver(mySessionsReceiver, new IntentFilter(ServiceConfiguration.BROADCAST_SESSIONS));
        startSessionsTimer();
        if (mLaunching) {
            fetchMotd();
        }
        // Reset after the check, so only a start that follows startingActivityForResult or
        // onActivityResult skips the fetch.
        mLaunching = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopSessionsTimer();
        unregisterReceiver(mySessionsReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Debug.Logd("MainActivity.onRestart");
    }

    /**
     * Accepts only the sessions broadcast. A result code other than 200 is logged and the list is
     * left unchanged, and a 200 broadcast without sessions is ignored.
     */
    private BroadcastReceiver mySessionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ServiceConfiguration.BROADCAST_SESSIONS.equals(action)) {
                int resultCode = intent.getIntExtra(SessionsService.EXTRA_RESULT_CODE, 0);
                if (resultCode != HttpStatus.SC_OK) {
                    Log.w("TouchQP", "QpService " + ServiceConfiguration.BROADCAST_SESSIONS + " result code=" + resultCode);
                }
                else
                {
                    ArrayList<SessionResponse> sessions = intent.getParcelableArrayListExtra(SessionsService.EXTRA_SESSIONS);
                    if (sessions != null) {
                        mySessionsAdapter.setSessions(sessions);
                        Debug.Logd("MainActivity.mySessionsReceiver count=" + sessions.size());
                    }
                }
            } else {
                Log.e("TouchQP", "Unknown broadcast");
            }
        }
    };

    /**
     * FragmentActivity packs a fragment's index into the upper 16 bits of the request codes it
     * issues. For example, 0x10065 shifted right by 16 gives 1 and goes to super, while 101 gives
     * 0 and is handled here.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debug.Logd("MainActivity.onActivityResult request=" + requestCode + " result=" + resultCode);
        mLaunching = false;
        int fragmentindex = (requestCode >> 16);
        if (fragmentindex != 0) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        boolean disableAutoLaunch = false;
        boolean disableShowSessions = false;
        switch (requestCode) {
        // A successful extend or checkout opens the right menu and refreshes the sessions, so
        // showing sessions on the map's next resume is left enabled.
        case REQUEST_EXTEND_SESSION:
            disableAutoLaunch = true;
            switch(resultCode) {
            case RESULT_OK:
                showSessions(true);
                break;
            default:
                break;
            }
            break;
        case REQUEST_CHECKOUT:
            disableAutoLaunch = true;
            switch(resultCode) {
            case RESULT_OK:
                showSessions(true);
                break;
            default:
                break;
            }
            break;
        case REQUEST_MANAGE_VEHICLES:
            disableAutoLaunch = true;
            disableShowSessions = true;
            break;
        case REQUEST_FROM_SUB:
            disableAutoLaunch = true;
            disableShowSessions = true;
            break;
      	case REQUEST_PASSCODE:
            disableAutoLaunch = true;
            disableShowSessions = true;
            break;
      	case REQUEST_PLAY_SERVICES_RESOLUTION_INIT:
            switch (resultCode) {
            case RESULT_OK:
                break;
            default:
                // Without working Play services the activity finishes.
                finish();
                break;
            }
      		break;
        case REQUEST_SUMMON:
            disableAutoLaunch = true;
            disableShowSessions = true;
            break;
        case REQUEST_ACCOUNT_HISTORY:
            disableAutoLaunch = true;
            disableShowSessions = true;
            break;
        case REQUEST_DEBUG_SERVER:
            disableAutoLaunch = true;
            // The menu is rebuilt because the login state may differ after returning from the
            // server debug screen.
            setupLeftMenu(isLoggedIn());
            break;
        case REQUEST_CONTACT_SUPPORT:
        case REQUEST_BROWSER_1:
        case REQUEST_BROWSER_2:
        case REQUEST_BROWSER_3:
        case REQUEST_BROWSER_4:
            disableAutoLaunch = true;
            disableShowSessions = true;
            break;
        case REQUEST_LOT_DETAILS:
            disableAutoLaunch = true;
            disableShowSessions = true;
            break;
        default:
            // Unknown codes still reach the fragment framework.
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }

        // The flags go to the map fragment, if it exists, so that its next resume skips
        // auto-launch and, where set, the automatic display of sessions.
        if (disableAutoLaunch || disableShowSessions) {
            FragmentManager mgr = getSupportFragmentManager();
            Fragment mapFragment = mgr.findFragmentByTag(Screen.SCREEN_MAP.toString());
            if (mapFragment != null) {
                PayMapFragment payMapFragment = (PayMapFragment) mapFragment;
                if (disableAutoLaunch) {
                    payMapFragment.disableAutoLaunchOnNextResume();
                }
                if (disableShowSessions) {
                    payMapFragment.disableShowSessionsOnNextResume();
                }
            }
        }
    }

    /**
     * Stores the account info only when present. When the sessions are present, they go to the
     * right-menu adapter straight away and to the service along with their HTTP status.
     */
    void processLoginResult(WebServices.LoginSequenceResult loginSequenceResult) {

        WebServices.GetAccountInfoResult accountInfoResult = loginSequenceResult.getAccountInfoResult();
        if ((accountInfoResult != null) && (accountInfoResult.getAccountInfo() != null)) {
            qpApp.setAccountInfo(accountInfoResult.getAccountInfo());
        }

        // get managed sessions
        WebServices.GetSessionsResult sessionsResult = loginSequenceResult.getSessionsResult();
        if ((sessionsResult != null) && (sessionsResult.getSessions() != null)) {
            mySessionsAdapter.setSessions(sessionsResult.getSessions());
            Intent intent = new Intent(ServiceConfiguration.ACTION_PUT_SESSIONS);
            intent.setPackage(getPackageName());
            intent.putExtra(SessionsService.EXTRA_RESULT_CODE, sessionsResult.getHttpStatus());
            intent.putParcelableArrayListExtra(SessionsService.EXTRA_SESSIONS, sessionsResult.getSessions());
            startService(intent);
        }
    }

    /**
     * Success needs a login result, a 200 sequence status and a successful login flag. Any failure
     * clears the HTTP session through HttpHelper.logout, so isLoggedIn stays false.
     */
    public boolean onLoginResult(WebServices.LoginSequenceResult loginSequenceResult) {
        if (Debug.isDebugBuild()) Debug.Logd("MainActivity.onLoginResult");
        boolean succeeded = false;
        WebServices.LoginResult loginResult = loginSequenceResult.getLoginResult();
        if ((loginResult != null) && (loginSequenceResult.getHttpStatus() == HttpStatus.SC_OK)
            && loginResult.loginSucceeded()
            ) {
            processLoginResult(loginSequenceResult);
            loginSuccess();
            succeeded = true;
        }
        else {
            HttpHelper.logout();
        }
        return succeeded;
    }

    /**
     * Static so it can run with any Context. The user name is stored as is and the password only
     * in encrypted form under the newer key.
     */
    public static void saveCredentials(Context context) {
        SharedPreferences settings = context.getSharedPreferences(qpApp.PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(qpApp.LOGIN_ID, qpApp.UserName);
        // store the password encrypted rather than in plain text
        String encrypted = Crypt.encrypt(qpApp.Password);
        editor.putString(qpApp.LOGIN_PASSWORD2, encrypted);
        editor.commit();
    }

    /**
     * Start the login task if credentials are stored
     * @param handler receives the login sequence result
     * @param getSessions whether the sessions are fetched as part of the login
     * @return true if the login task was started
     */
    public boolean startLoginTask(WebServices.WebServicesTaskHandler handler, boolean getSessions) {
        // The task starts only when both the user name and the password are non-empty. Otherwise
        // this returns false and the handler is never called.
        boolean started = false;
        boolean autoLogin = false;

        if (qpApp.UserName.length() > 0 && qpApp.Password.length() > 0) {
            autoLogin = true;
        }

        if (Debug.isDebugBuild()) Debug.Logd("MainActivity.startLoginTask autoLogin=" + String.valueOf(autoLogin));
        
        if (autoLogin) {
            new WebServices.LoginSequenceTask(this, this, handler, autoLogin, getSessions, autoLogin).execute();
            started = true;
        }
        return started;
    }
    
    /**
     * Runs only after onLoginResult's checks pass. It saves the credentials, marks the service as
     * logged in and sets the analytics identity and properties before loginChanged rebuilds the
     * UI.
     */
    public void loginSuccess() {
        if (Debug.isDebugBuild()) Debug.Logd("MainActivity.loginSuccess");
        saveCredentials(this);
        SessionsService.setLoggedIn(true);
        MixpanelHelper.postEventCredentialsStored(mMixpanel, qpApp.UserName);
        MixpanelHelper.setConstantProperties(mMixpanel, "QP", qpApp.getServerName(), this.getString(R.string.qp_app_name));
        MixpanelHelper.postEventLogin(mMixpanel);
        loginChanged();
    }

    @Override
    public void onNewIntent(Intent intent) {
        /* We use onNewIntent in this case so that if the app is
         * already running, we don't create a new activity to handle
         * the NFC intent.
         */
        setIntent(intent);
        ParsedLocation nfcLocation = intent.getParcelableExtra("nfcLocation");
        if (nfcLocation != null) {
            // The map screen may be visible now
            startMapForNfc(nfcLocation);
        }

        if (intent.getBooleanExtra(MainActivity.EXTRA_SHOW_LOGIN, false)) {
            // Goes through the pause handler so the fragment transaction waits until the activity
            // is resumed.
            Message m = Message.obtain(myPauseHandler, MSG_SET_SCREEN_TO_WELCOME);
            myPauseHandler.sendMessage(m);
        }

        if (Debug.isDebugBuild()) Debug.Logd("MainActivity.onNewIntent " + (nfcLocation == null ? "" : " NFC=" + nfcLocation.getUrl()));
    }

    private void startMapForNfc(ParsedLocation nfcLocation) {
        // NFC navigation happens only when the user is logged in and locations are loaded.
        // Otherwise the tag is ignored.
        if (isLoggedIn() && qpApp.getLocations().size() > 0 && (nfcLocation != null)) {
            if (Debug.isDebugBuild()) Debug.Logd("MainActivity.startMapForNfc " + nfcLocation.getLocationId());
            FragmentManager mgr = getSupportFragmentManager();
            Fragment mapFragment = mgr.findFragmentByTag(Screen.SCREEN_MAP.toString());
            // With no map fragment, a new one is built as the root screen with the location as its
            // argument. An existing map fragment is told about the location directly.
            if (mapFragment == null) {
                // replace the map fragment
                Bundle args = new Bundle();
                args.putParcelable("nfcLocation", nfcLocation);
                setScreen(Screen.SCREEN_MAP, false, args);
            }
            else {
                // update the map fragment
                PayMapFragment payMapFragment = (PayMapFragment) mapFragment;
                payMapFragment.handleNfcLocation(nfcLocation);
            }
        }
    }

    /**
     * Clears mLaunching before a child activity starts.
     */
    public void startingActivityForResult() {
        mLaunching = false;
    }
    
    /**
     * Payload of an MSG_SHOW_ERROR_DIALOG message.
     */
    static class ErrorDialogArgs {
        String dialogId;
        String message;
    };

    /**
     * A static nested class, so the handler does not hold the activity implicitly. It works on the
     * activity set through setActivity, does nothing while that is null, and ignores unknown
     * message codes.
     */
    static class MainPauseHandler extends PauseHandler {
        @Override
        final protected void processMessage(Message msg) {
            if (activity != null) {
                switch (msg.what) {
                case MSG_SHOW_ERROR_DIALOG:
                    // show error dialog
                    FragmentManager fm = activity.getSupportFragmentManager();
                    ErrorDialogArgs args = (ErrorDialogArgs) msg.obj;
                    // The shown dialog has a fixed title and OK button and uses the posted id as
                    // its fragment tag.
                    AlertDialogFragment.showFragmentDialog(fm, args.dialogId, R.string.sorry_problem_title, args.message, R.string.ok, null, -1, null, true);
                    break;
                case MSG_SET_SCREEN_TO_WELCOME:
                    MainActivity main = (MainActivity) getActivity();
                    main.setScreen(Screen.SCREEN_WELCOME, true, null);
                    break;
                }
            }
        }
    }
	
    /**
     * A logout request that names the account by the email captured before the credentials were
     * cleared.
     */
    private class LogoutTask extends WebServices.WebServicesAsyncTask {
        private String email;

        LogoutTask(Activity activity, IProgressActivity progressActivity, WebServices.WebServicesTaskHandler handler, String email) {
            super(activity, progressActivity, handler);
            this.email = email;
        }

        protected int getProgressMessage() {
            return R.string.logging_out;
        }

        protected WebServices.HttpResult doInBackground(Void... arg) {
            // Takes its own analytics instance from the task's activity and passes it to
            // WebServices.logout together with the email.
            MixpanelAPI mp = MixpanelAPI.getInstance(myActivity, "YOUR_MIXPANEL_TOKEN");
            return WebServices.logout(mp, email);
        }

    }

    @Override
    public void onBackPressed() {
        // first try the sliding menu
        boolean handled = false;
        // Back first closes an open left or right menu. Only when no menu is open can the top
        // fragment or the system handle it.
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.toggle();
        }
        else if (mSlidingMenu.isSecondaryMenuShowing()) {
            mSlidingMenu.showContent();
        }
        else {
            // see if the last pushed fragment can handle back
            int count = getSupportFragmentManager().getBackStackEntryCount();
            if (count > 0) {
                FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(count-1);
                // The back stack entry name equals the fragment tag, because setScreen uses the
                // screen name for both.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(entry.getName());
                if ((fragment != null)
                    && (fragment instanceof BackPressedHandler)) {
                    BackPressedHandler handler = (BackPressedHandler) fragment;
                    handled = handler.onBackPressed();
                }
            }
            // default system behavior
            if (!handled) {
                // if no fragments popped, then this is the root activity
                super.onBackPressed();
            }
        }
    }

    @Override
    public ProgressDialog getProgressDialog() {
        // The progress dialog methods hand the work to myProgressHandler, which onDestroy also
        // shuts down.
        return myProgressHandler.getProgressDialog();
    }

    @Override
    public void showProgressDialog(String message) {
        myProgressHandler.showProgressDialog(message);
    }

    @Override
    public void updateProgressMessage(String message) {
        myProgressHandler.updateProgressMessage(message);
    }

    @Override
    public void hideProgressDialog() {
        myProgressHandler.hideProgressDialog();
    }

    @Override
    public void onTrimMemory(int level) {
        Debug.Logd("MainActivity.onTrimMemory level=" + String.valueOf(level));
        // The image loader's memory cache is cleared for the listed running-low, moderate and
        // complete levels. The other levels, such as UI_HIDDEN and BACKGROUND, leave it intact.
        switch (level) {
        case TRIM_MEMORY_RUNNING_LOW:
        case TRIM_MEMORY_RUNNING_CRITICAL:
        case TRIM_MEMORY_RUNNING_MODERATE:
        case TRIM_MEMORY_COMPLETE:
        case TRIM_MEMORY_MODERATE:
            ImageLoader.getInstance().clearMemoryCache();
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onLowMemory() {
        // Clears the image loader's memory cache, as the trim levels above do.
        ImageLoader.getInstance().clearMemoryCache();
    }

}
