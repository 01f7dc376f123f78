/*
 * Builds a readable device name from the build manufacturer and model, and logs a block of build
 * fields at debug level.
 */
package com.beldetix.unity.Utils;

import android.os.Build;
import android.util.Log;

public class DeviceHelper {
    /**
     * Returns the consumer friendly device name
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-insensitive prefix check avoids repeating the maker: manufacturer "acme" with
        // model "acme X1" gives "Acme X1", and with model "X1" it also gives "Acme X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static void PrintDeviceInfo(){
        // Each field ends with a newline, so the log shows one value per line after the header.
        String nl = "\n";
        String BRAND = Build.BRAND + nl;
        String DEVICE = Build.DEVICE + nl;
        String DISPLAY = Build.DISPLAY + nl;
        String HARDWARE = Build.HARDWARE + nl;
        String MANUFACTURER = Build.MANUFACTURER + nl;
        String MODEL = Build.MODEL + nl;
        String PRODUCT = Build.PRODUCT + nl;
        String TAGS = Build.TAGS + nl;

        String info = "PrintDeviceInfo: \n"
                + BRAND
                + DEVICE
                + DISPLAY
                + HARDWARE
                + MANUFACTURER
                + MODEL
                + PRODUCT
                + TAGS;
        Log.d(ConstHelper.TAG, info);
    }

    /**
     * Uppercases only the first character and leaves the rest as is; null or empty input yields an
     * empty string.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
