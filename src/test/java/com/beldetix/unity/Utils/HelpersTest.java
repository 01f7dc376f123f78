/*
 * Checks DeviceHelper's device name and logged device summary against values set through
 * ShadowBuild. It also checks PermissionsHelper's permission check and request against an activity
 * that Robolectric built.
 */
package com.beldetix.unity.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void deviceNameAndInfo() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("ACME Rocket");
        // A model that already starts with the manufacturer, ignoring case, is returned unchanged.
        // Otherwise the manufacturer is capitalised and put in front: acme with rocket 2 gives
        // Acme rocket 2.
        assertEquals("ACME Rocket", DeviceHelper.getDeviceName());
        ShadowBuild.setModel("rocket 2");
        assertEquals("Acme rocket 2", DeviceHelper.getDeviceName());

        ShadowBuild.setBrand("acmebrand");
        ShadowBuild.setDevice("roadrunner");
        // Logs one line under tag [unitywebview][a], each field followed by a newline: brand,
        // device, display, hardware, manufacturer, model, product, tags. Fields not set here take
        // Robolectric's Build values.
        DeviceHelper.PrintDeviceInfo();
        String info = ShadowLog.getLogsForTag("[unitywebview][a]").get(0).msg;
        assertEquals("PrintDeviceInfo: \nacmebrand\nroadrunner\n" + Build.DISPLAY + "\n" + Build.HARDWARE
                + "\nacme\nrocket 2\n" + Build.PRODUCT + "\n" + Build.TAGS + "\n", info);
    }

    @Test
    public void checkAndRequestPermission() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionsHelper permissions = new PermissionsHelper(activity);
        // Denied until the shadow grants it.
        assertFalse(permissions.CheckForPermission(Manifest.permission.CAMERA));
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(permissions.CheckForPermission(Manifest.permission.CAMERA));

        permissions.RequestPermission(Manifest.permission.RECORD_AUDIO);
        // The request uses code 1024 and asks only for the permission passed.
        assertEquals(1024, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
