package com.huawei.hms.nearby.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for HMS Nearby's {@code MessageEngine}. Beacon scanning is the phone's Bluetooth, which
 * is not rebuilt here: registering and removing succeed and nothing is scanned. A run can send the
 * PendingIntent's broadcast with found or lost iBeacons as string list extras, one
 * {@code uuid/major/minor} each, which {@link #handleIntent} hands to the handler.
 */
public class MessageEngine {
    public static final String EXTRA_FOUND = "com.huawei.hms.nearby.message.EXTRA_FOUND";
    public static final String EXTRA_LOST = "com.huawei.hms.nearby.message.EXTRA_LOST";

    public MessageEngine(Context context) {
    }

    public Task<Void> get(PendingIntent pendingIntent, GetOption option) {
        return Tasks.fromResult(null);
    }

    public Task<Void> unget(PendingIntent pendingIntent) {
        return Tasks.fromResult(null);
    }

    public void handleIntent(Intent intent, MessageHandler handler) {
        ArrayList<String> found = intent.getStringArrayListExtra(EXTRA_FOUND);
        if (found != null) {
            for (String beacon : found) {
                handler.onFound(parse(beacon));
            }
        }
        ArrayList<String> lost = intent.getStringArrayListExtra(EXTRA_LOST);
        if (lost != null) {
            for (String beacon : lost) {
                handler.onLost(parse(beacon));
            }
        }
    }

    private static Message parse(String beacon) {
        String[] parts = beacon.split("/");
        return new Message(UUID.fromString(parts[0]), (short) Integer.parseInt(parts[1]), (short) Integer.parseInt(parts[2]));
    }
}
