package com.welredor.facility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.Display;

import com.google.zxing.BarcodeFormat;
import com.welredor.qp.ScanCodeActivity;

// Opens the built-in ZXing based ScanCodeActivity to scan QR codes.

public class OpenQRScanner {

    private static boolean useQrDroid = false;

    // QRDroid intent constants
    public final static String SCAN = "la.droid.qr.scan";
    public final static String COMPLETE = "la.droid.qr.complete";
    public final static String SIZE = "la.droid.qr.size";
    public final static String IMAGE = "la.droid.qr.image";
    public final static String RESULT = "la.droid.qr.result";
    public final static String DECODE = "la.droid.qr.decode";
    public final static String CODE = "la.droid.qr.code";
    public final static String ENCODE = "la.droid.qr.encode";

    // BARCODE SCAN

    /**
     * Open the QR scanner activity. The viewfinder is two thirds of the shorter display side.
     * @param activity The calling activity
     * @param requestCode The request code that will be set in onActivityResult
     */
    public static void openBarcodeScannerIntent(final Activity activity, final int requestCode) {
        if (useQrDroid && isPackageInstalled(activity, "la.droid.qr")) {
        }
        // The explicit class sends the intent to the in-app ScanCodeActivity. The action and
        // extras use the ZXing names that activity reads.
        Intent intent = new Intent(activity, ScanCodeActivity.class);
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        intent.putExtra("SCAN_FORMATS", String.valueOf(BarcodeFormat.QR_CODE));
        Display disp = activity.getWindowManager().getDefaultDisplay();
        // Integer division happens before the multiply, so both 1080 and 1081 give 360*2=720.
        // Using the shorter side keeps the square inside the screen in either orientation.
        int viewfinderWidth = Math.min(disp.getWidth(), disp.getHeight())/3 * 2;
        intent.putExtra("SCAN_WIDTH", viewfinderWidth);
        intent.putExtra("SCAN_HEIGHT", viewfinderWidth);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Open the QR scanner activity, delivering the result to the given fragment.
     * @param activity The activity used to build the intent and measure the display
     * @param fragment The calling fragment
     * @param requestCode The request code that will be set in onActivityResult
     */
    public static void openBarcodeScannerIntentForFragment(final Activity activity, final Fragment fragment, final int requestCode) {
        Intent intent = new Intent(activity, ScanCodeActivity.class);
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        intent.putExtra("SCAN_FORMATS", String.valueOf(BarcodeFormat.QR_CODE));
        Display disp = activity.getWindowManager().getDefaultDisplay();
        int viewfinderWidth = Math.min(disp.getWidth(), disp.getHeight())/3 * 2;
        intent.putExtra("SCAN_WIDTH", viewfinderWidth);
        intent.putExtra("SCAN_HEIGHT", viewfinderWidth);
        // Starting the activity from the fragment delivers the result to the fragment's
        // onActivityResult rather than the activity's.
        fragment.startActivityForResult(intent, requestCode);
    }

    //return true if package packageName is installed, false otherwise
    private static boolean isPackageInstalled(final Activity activity, final String packageName) {
        PackageManager pm = activity.getPackageManager();
        boolean app_installed = false;
        try {
            // NameNotFoundException is the only signal that the package is absent. The flag
            // affects only the returned info.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
    
}
