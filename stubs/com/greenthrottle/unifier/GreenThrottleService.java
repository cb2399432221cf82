// Stand-in for the Green Throttle gamepad SDK's service client. The controller hub is replaced by
// broadcasts of ACTION_INPUT on the bound context: with EXTRA_CONNECTED it is a connect/disconnect,
// with EXTRA_PRESSED a button, otherwise an analog move (EXTRA_X, EXTRA_Y).
package com.greenthrottle.unifier;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.greenthrottle.gcs.api.ControllerEvent.CommonCodes;

import java.util.HashSet;
import java.util.Set;

public class GreenThrottleService {
    public static final String ACTION_INPUT = "com.greenthrottle.unifier.INPUT";
    public static final String EXTRA_PLAYER = "player";       // int
    public static final String EXTRA_CODE = "code";           // CommonCodes name
    public static final String EXTRA_PRESSED = "pressed";     // boolean
    public static final String EXTRA_X = "x";                 // float
    public static final String EXTRA_Y = "y";                 // float, negative is up
    public static final String EXTRA_CONNECTED = "connected"; // boolean

    private static final String[] DIRECTIONS = { "UP", "RIGHT", "DOWN", "LEFT" };

    private Context context;
    private boolean leftRemap, rightRemap;
    // Analog-as-dpad codes currently held, keyed by player number and code.
    private final Set<String> held = new HashSet<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            ControllerPlayer player = new ControllerPlayer(intent.getIntExtra(EXTRA_PLAYER, 1));
            if (intent.hasExtra(EXTRA_CONNECTED)) {
                ControllerAction(player, intent.getBooleanExtra(EXTRA_CONNECTED, false));
                return;
            }
            CommonCodes code = CommonCodes.valueOf(intent.getStringExtra(EXTRA_CODE));
            if (intent.hasExtra(EXTRA_PRESSED)) {
                ButtonAction(player, code, intent.getBooleanExtra(EXTRA_PRESSED, false));
            } else {
                analog(player, code, intent.getFloatExtra(EXTRA_X, 0), intent.getFloatExtra(EXTRA_Y, 0));
            }
        }
    };

    public void BindService(Activity activity, Context context) {
        this.context = context;
        context.registerReceiver(receiver, new IntentFilter(ACTION_INPUT));
        ServiceStatus(true);
    }

    public void UnbindService(Activity activity) {
        if (context != null) {
            context.unregisterReceiver(receiver);
            context = null;
            ServiceStatus(false);
        }
    }

    public void addLeftRemap() { leftRemap = true; }
    public void removeLeftRemap() { leftRemap = false; }
    public void addRightRemap() { rightRemap = true; }
    public void removeRightRemap() { rightRemap = false; }

    private void analog(ControllerPlayer player, CommonCodes code, float x, float y) {
        AnalogEvent(player, code, x, y);
        String side = code == CommonCodes.LEFT_ANALOG && leftRemap ? "LEFT"
                : code == CommonCodes.RIGHT_ANALOG && rightRemap ? "RIGHT" : null;
        if (side == null) {
            return;
        }
        boolean[] on = { y < -0.5f, x > 0.5f, y > 0.5f, x < -0.5f };
        for (int i = 0; i < 4; i++) {
            CommonCodes dpad = CommonCodes.valueOf(side + "_ANALOG_AS_DPAD_" + DIRECTIONS[i]);
            String key = player.getPlayerNumber() + dpad.name();
            if (on[i] != held.contains(key)) {
                if (on[i]) held.add(key); else held.remove(key);
                ButtonAction(player, dpad, on[i]);
            }
        }
    }

    protected void ButtonAction(ControllerPlayer player, CommonCodes code, boolean check) {
    }

    protected void AnalogEvent(ControllerPlayer player, CommonCodes code, float x, float y) {
    }

    protected void ControllerAction(ControllerPlayer player, boolean isConnecting) {
    }

    protected void ServiceStatus(boolean isConnected) {
    }
}
