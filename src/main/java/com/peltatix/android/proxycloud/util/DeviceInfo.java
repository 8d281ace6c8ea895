package com.peltatix.android.proxycloud.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.model.CloudRecord;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DeviceInfo {
    /**
     * Converts a byte array to hex digits prefixed with "0x".
     * @param bytes raw byte array
     * @return a string containing the array represented in hex, or null for a null or empty array
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder("0x");
        if (bytes != null && bytes.length > 0) {
            char[] buffer = new char[2];
            for (byte b : bytes) {
                // Mask after the unsigned shift, because a negative byte widens with sign bits.
                // 0xAB gives "ab", and 0x05 keeps its leading zero as "05". Digits are lowercase.
                buffer[0] = Character.forDigit((b >>> 4) & 0x0F, 16);
                buffer[1] = Character.forDigit(b & 0x0F, 16);
                sb.append(buffer);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Prints a floating point value as a decimal string.
     * <p>
     *     This will print an integer value with no decimal point if the value contains no fractional part.
     *     Otherwise, it will print the value's default string form.
     * </p><pre>
     *     formatNumber(9.99) = "9.99"
     *     formatNumber(9.00) = "9"
     * </pre>
     * @param v A floating point value to print.
     * @return A string containing the value represented as an integer, or as a raw double.
     */
    public static String formatNumber(double v) {
        // NaN, infinities and values beyond the long range fail the equality, so they take the
        // second branch. For example, 1e20 prints "1.0E20".
        long wholePart =  (long) v;
        if (v == wholePart) {
            return String.format(Locale.US, "%d", wholePart);
        } else {
            // "%s" uses Double.toString, so the output has no locale separators and large values
            // use exponent form.
            return String.format("%s", v);
        }
    }

    /**
     * Retrieves the version name of the app.
     * @param context used to get the package manager
     * @return the version name, or "0" if the package is not found
     */
    public static String getVersionName(Context context) {
        String version = "0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null when the manifest sets none.
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
        return version;
    }

    /**
     * Gets the system startup time in milliseconds.
     *
     * @return current time (ms) minus the time since the system was started (ms)
     */
    public static long getBootTimeMillis() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // The result shifts if the wall clock is changed, and two calls can differ by a few ms.
        // Only elapsedRealtime is monotonic.
        long bootImplyingSetTimeMs = System.currentTimeMillis() - elapsedRealtime;
        return bootImplyingSetTimeMs;
    }

    public static String getVersionLabel(Context context) {
        // Empty when the package lookup fails. Otherwise "<app_name>:<versionCode>".
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = context.getString(R.string.app_name) + ":" + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
        return version;
    }

    /**
     * Parses a JSON array of CloudRecord. A parsed result is fixed-size because it comes from
     * Arrays.asList, so callers must not add or remove entries. Unparsable or empty input gives an
     * empty, mutable list.
     */
    public static List<CloudRecord> parseEntries(Context context,
                                                           String json,
                                                           boolean prependNothing) {
        Gson gson = new Gson();
        List<CloudRecord> result = new ArrayList<>();
        try {
            CloudRecord[] orig = gson.fromJson(json, CloudRecord[].class);
            if (orig == null) {
                // null, empty or "null" input gives an empty list too
                return result;
            }
            List<CloudRecord> entries;
            if (prependNothing) {
                String correct = context.getString(R.string.correct_default);
                CloudRecord nothing = new CloudRecord(0, correct);
                CloudRecord[] updated = Arrays.copyOf(orig, orig.length + 1);
                // The added entry is appended, but sorting decides its final position.
                updated[updated.length-1] = nothing;
                entries = Arrays.asList(updated);
            } else {
                entries = Arrays.asList(orig);
            }
            // CloudRecord must be Comparable. The sort works in place on the array-backed list.
            Collections.sort(entries);
            result = entries;
        } catch (JsonSyntaxException e) {
            // unparsable input gives an empty list
        }
        return result;
    }

    public static boolean isWakeLockSupported(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = powerManager.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK);
        } else {
            // Older releases may lack this method. NoSuchMethodError then gives false.
            try {
                result = powerManager.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK);
            } catch (NoSuchMethodError e) {
                result = false;
            }
        }
        return result;
    }

    public static void showBatteryOptimizationWarning(Context context) {
        // Below M there are no battery optimizations, so nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                // The resource must contain styling, so that getText returns a SpannedString
                // rather than a String.
                SpannedString message = (SpannedString) context.getText(R.string.battery_optimization_message);
                Spanned span;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Round-trips through HTML to rebuild the styled text. The N flags keep
                    // consecutive lines as separate paragraphs with compact spacing.
                    span = Html.fromHtml(Html.toHtml(message, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE), Html.FROM_HTML_MODE_COMPACT);
                } else {
                    span = Html.fromHtml(Html.toHtml(message));
                }

                // context must be an Activity, for both the dialog and startActivity without a
                // new-task flag.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.warning));
                builder.setMessage(span);
                builder.setPositiveButton(context.getString(R.string.ok), (dialog, whichButton) -> {
                    dialog.dismiss();

                    Intent batteryIntent = new Intent();
                    // Opens the list of battery optimization settings, not a request for this app
                    // only.
                    batteryIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    context.startActivity(batteryIntent);
                });
                builder.create().show();
            }
        }
    }

    /**
     * Display a blue toast
     */
    public static void showBlueToast(Context context, int stringId) {
        Toast toast = Toast.makeText(context, context.getResources().getString(stringId), Toast.LENGTH_LONG);
        final View toastView = toast.getView();
        // getView can return null on recent releases. The toast is then not shown at all.
        if (toastView != null) {
            toastView.setBackgroundResource(R.drawable.blue_toast);

            // Add the padding to the toast
            int horizontalPadding = 48;
            int verticalPadding = 24;
            toastView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

            toast.setView(toastView);
            toast.show();
        }
    }

    /**
     * Display a red toast
     */
    public static void showRedToast(Context context, int stringId) {
        // Same as showBlueToast, apart from the background.
        Toast toast = Toast.makeText(context, context.getResources().getString(stringId), Toast.LENGTH_LONG);
        final View toastView = toast.getView();
        if (toastView != null) {
            toastView.setBackgroundResource(R.drawable.red_toast);

            // Add the padding to the toast
            int horizontalPadding = 48;
            int verticalPadding = 24;
            toastView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

            toast.setView(toastView);
            toast.show();
        }
    }
}
