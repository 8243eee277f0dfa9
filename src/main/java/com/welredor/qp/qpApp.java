package com.welredor.qp;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.welredor.facility.CrossFadeBitmapDisplayer;
import com.welredor.facility.Debug;
import com.welredor.qp.payment.PaymentMethodManager;
import com.welredor.qp.remote.HttpHelper;
import com.welredor.qp.transport.AccountInfoResponse;
import com.welredor.qp.transport.LocationList;
import com.welredor.qp.transport.LocationResponse;
import com.welredor.qp.vehicle.Vehicles;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds process-wide state in static fields: the server name, login fields, locations and account
 * info. These start over whenever the process starts again.
 */
public class qpApp extends Application {
	public static final boolean DEBUG = false;
    // User preferences that are persisted across program invocations
    public static final String SERVER_PREF = "server";
    
    /**
     * Used until onCreate reads the server saved by setServerName.
     */
    private static String SERVER = Configuration.SERVER;
    private static final String HTTPS_PREFIX = "https://";

    // Login credentials. These are set and are persistent once someone has successfully logged in
    public static String UserName = "";
    public static String Password = "";
	public static final String PREFERENCES = "Preferences";
    public static final String LOGIN_ID = "LoginId";
    public static final String LOGIN_PASSWORD = "LoginPassword";
	public static final String LOGIN_PASSWORD2 = "LoginPassword2";

    // The account information used around the app
	private static AccountInfoResponse accountInfo;
	private static LocationList locationList = new LocationList();
	
	/**
	 * Get the locations known to the app.
	 * 
	 * @return The list of known locations.
	 */
    public static ArrayList<LocationResponse> getLocations() {
		return locationList.getLocations();
	}
    
    /**
     * Get the location for a specified location sequential record id.
     * 
     * @param locationId The location number to find.
     * 
     * @return The descriptor for the specified location number, or null if it is not found.
     */
    public static LocationResponse getLocation(final String locationId) {
    	// A linear scan where the first record with an equal id wins. A null locationId matches
    	// nothing and gives null.
    	for(LocationResponse lr : locationList.getLocations()) {
    		if(lr.getRecordId().equals(locationId)) {
    			return lr;
    		}
    	}

    	return null;
    }

    /**
     * Save the set of valid locations to used by this application.
     * 
     * @param locationList The locations that represent valid locations to be displayed 
     * and selected by the user.
     */
	public static void setLocationList(final LocationList locationList) {
		// Keeps the reference it is given. It must not be null, because getLocations and
		// getLocation dereference it.
		qpApp.locationList = locationList;
	}
    
    /**
     * Display a message box telling the user they need to login again. 
     * If they hit OK the user is logged out and the main activity is
     * started showing the login.
     * @param context The context used to show the message and start the activity.
     * @param fragmentManager The fragment manager hosting the dialog.
     */
	public static void showFragmentLogoutMessage(final Context context, FragmentManager fragmentManager) {
		AlertDialogFragment.showFragmentDialog(fragmentManager, "Logout", R.string.session_expired, 
				context.getString(R.string.user_relogin), R.string.ok, 
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Logging out first drops the cookie store and shuts down the HTTP client.
						// The login screen then starts with no session cookie, and the next
						// request builds a fresh client.
						HttpHelper.logout();
		                
						Intent toStartLogin = new Intent(context, MainActivity.class);
						toStartLogin.putExtra(MainActivity.EXTRA_SHOW_LOGIN, true);
		                context.startActivity(toStartLogin);						
					}
				}, -1, null, true);
	}
	
	/**
	 * Display a message box telling the user they need to login again. 
	 * If they hit OK the user is logged out and the main activity is
	 * started showing the login.
	 * @param context The context used to show the message and start the activity.
	 */
		public static void showLogoutMessage(final Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The dialog is not cancelable, so OK is the only way out, and OK always logs out.
			builder.setTitle(R.string.session_expired).setCancelable(false)
				.setMessage(context.getString(R.string.user_relogin))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						HttpHelper.logout();
		                
						Intent toStartLogin = new Intent(context, MainActivity.class);
						toStartLogin.putExtra(MainActivity.EXTRA_SHOW_LOGIN, true);
		                context.startActivity(toStartLogin);						
					}
				});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		// This only clears the permanent password.
		public static void clearPreferences(final Context context) {
		    // Mode 0 is MODE_PRIVATE. Putting null removes the LOGIN_PASSWORD2 key, while LOGIN_ID
		    // and LOGIN_PASSWORD stay stored. commit writes synchronously on the calling thread.
		    final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
		    final SharedPreferences.Editor editor = prefs.edit();
		    editor.putString(qpApp.LOGIN_PASSWORD2, null);
		    editor.commit();
		}
		
		/*
		 * Server naming functions
		 */
		public static String getFQServerName() {
			return HTTPS_PREFIX + SERVER;		
		}
		
		public static String getServerName() {
			return SERVER;
		}
		
		/**
		 * Takes effect in memory at once, and is persisted so that onCreate restores it on the
		 * next launch.
		 */
		public static void setServerName(final Context context, final String server) {
			SERVER = server;
		    final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
		    final SharedPreferences.Editor editor = prefs.edit();    
		    editor.putString(SERVER_PREF, server);
		    editor.commit();
		}

	/**
	 * Gets the account information cached from the server.
	 * 
	 * @return The account information that is currently cached.
	 */
	public static AccountInfoResponse getAccountInfo() {
		return qpApp.accountInfo;
	}

	/**
	 * Caches the account information from the server in local memory.
	 * 
	 * @param accountInfo The account information, or null to clear it.
	 */
	public static void setAccountInfo(final AccountInfoResponse accountInfo) {
		// A null argument empties both the vehicle and payment lists, so nothing from the previous
		// account remains. Otherwise vehicles and cards are handed off before compact() is called
		// on the response.
		qpApp.accountInfo = accountInfo;
		if (accountInfo == null) {
			Vehicles.setVehicleList(null);
			PaymentMethodManager.setPaymentMethods(null);
		}
		else {
			Vehicles.setVehicleList(accountInfo.getVehicles());
			PaymentMethodManager.setPaymentMethods(accountInfo.getCards());
			accountInfo.compact();
		}
	}
	
	@Override  
	public void onCreate() {  
	    Debug.Logd("onCreate");
		Debug.initialize(this);
	    
	    super.onCreate(); 
	    // Restores the saved server, falling back to Configuration.SERVER when none was saved.
	    SERVER = getSharedPreferences(PREFERENCES, 0).getString(SERVER_PREF, Configuration.SERVER);
	    
	    final DisplayImageOptions options = getDisplayImageOptions(); 
        // 5242880 bytes is 5 * 1024 * 1024, a 5 MiB disc cache. The same limit is given to the
        // cache and to discCacheSize.
        File cacheDir = StorageUtils.getCacheDirectory(this); 
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext())
	        .discCache(new TotalSizeLimitedDiscCache(cacheDir, 5242880))
	        .discCacheSize(5242880)
	        .defaultDisplayImageOptions(options);

	    if (Debug.isDebugBuild())  
	        builder.writeDebugLogs();  

        // ImageLoader must be initialized before any image is displayed. Application.onCreate runs
        // before any activity is created.
        ImageLoader.getInstance().init(builder.build());  
	}
	
	public static DisplayImageOptions getDisplayImageOptions() {
		// RGB_565 uses 2 bytes per pixel instead of 4. A 1000x1000 image therefore takes about 2
		// MB rather than 4 MB.
		DisplayImageOptions options = new DisplayImageOptions.Builder()  
	        .cacheInMemory(true)  
	        .cacheOnDisc(true)  
	        .displayer( new CrossFadeBitmapDisplayer(250, true, true, false))
	        .bitmapConfig(Bitmap.Config.RGB_565)  
	        .build();

		return options;
	}	
}
