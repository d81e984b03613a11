package com.dravalin.recomp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import org.libsdl.app.SDLActivity;

/**
 * Device readings: thermal state, thermal headroom forecast and battery
 * temperature. Each returns an "unknown" sentinel when no reading is available.
 */
public final class DeviceStats {
    private DeviceStats() {}

    /** {@link BatteryManager#EXTRA_TEMPERATURE}, in tenths of a degree C.
     *  @return MIN_VALUE when unknown. */
    public static int batteryTempTenths() {
        try {
            Context context = SDLActivity.getContext();
            if (context == null) return Integer.MIN_VALUE;
            // A null receiver with the sticky ACTION_BATTERY_CHANGED broadcast just returns its
            // last Intent, so nothing stays registered and nothing needs unregistering.
            Intent battery = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) return Integer.MIN_VALUE;
            // MIN_VALUE is also the default, so a broadcast without the extra reads as unknown. A
            // real value of 315 means 31.5 °C.
            return battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,
                    Integer.MIN_VALUE);
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    /** Android {@code PowerManager.THERMAL_STATUS_*} level, or -1 when there is
     *  no power manager or the query failed. */
    public static int thermalStatus() {
        try {
            PowerManager pm = powerManager();
            // Thermal statuses start at 0, so -1 cannot be mistaken for a real level.
            return pm != null ? pm.getCurrentThermalStatus() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Estimated thermal headroom for a 10 second horizon, per
     *  {@code PowerManager#getThermalHeadroom}: 1.0 is severe throttling,
     *  NaN means unavailable. */
    public static float thermalHeadroom() {
        // getThermalHeadroom exists only from API 30 (R). This check keeps older systems from
        // calling it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return Float.NaN;
        try {
            PowerManager pm = powerManager();
            // The argument is the forecast horizon in seconds.
            return pm != null ? pm.getThermalHeadroom(10) : Float.NaN;
        } catch (Exception e) {
            return Float.NaN;
        }
    }

    private static PowerManager powerManager() {
        Context context = SDLActivity.getContext();
        return context != null
                ? (PowerManager) context.getSystemService(Context.POWER_SERVICE)
                : null;
    }
}
