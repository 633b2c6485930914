package com.huawei.hms.nearby.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for HMS Nearby's {@code MessageEngine}. Beacon scanning is the phone's Bluetooth, which
 * is not rebuilt here: registering and removing succeed and nothing is scanned. The phone's
 * registrations (PendingIntent and the UUIDs picked) are kept; a run reports a beacon seen or lost
 * with {@link #report}, which sends each registration picking its UUID its PendingIntent with found
 * or lost iBeacons as string list extras, one {@code uuid/major/minor} each, which
 * {@link #handleIntent} hands to the handler.
 */
public class MessageEngine {
    public static final String EXTRA_FOUND = "com.huawei.hms.nearby.message.EXTRA_FOUND";
    public static final String EXTRA_LOST = "com.huawei.hms.nearby.message.EXTRA_LOST";

    /** The registrations on this phone, shared by all engines as HMS Core shares them. */
    private static final Map<PendingIntent, List<UUID>> registrations = new LinkedHashMap<>();

    public MessageEngine(Context context) {
    }

    public Task<Void> get(PendingIntent pendingIntent, GetOption option) {
        synchronized (registrations) {
            registrations.put(pendingIntent, option.picker.uuids);
        }
        return Tasks.fromResult(null);
    }

    public Task<Void> unget(PendingIntent pendingIntent) {
        synchronized (registrations) {
            registrations.remove(pendingIntent);
        }
        return Tasks.fromResult(null);
    }

    /**
     * What a scan would report: the iBeacon ({@code uuid/major/minor}) found or lost goes to every
     * registration picking its UUID. Returns the number of registrations sent to.
     */
    public static int report(Context context, String beacon, boolean found) throws PendingIntent.CanceledException {
        List<PendingIntent> targets = new ArrayList<>();
        synchronized (registrations) {
            for (Map.Entry<PendingIntent, List<UUID>> registration : registrations.entrySet()) {
                if (registration.getValue().contains(parse(beacon).uuid)) {
                    targets.add(registration.getKey());
                }
            }
        }
        ArrayList<String> beacons = new ArrayList<>(Collections.singletonList(beacon));
        ArrayList<String> none = new ArrayList<>();
        for (PendingIntent target : targets) {
            // Both lists go in, so that nothing of an earlier report is sent again.
            target.send(context, 0, new Intent().putStringArrayListExtra(EXTRA_FOUND, found ? beacons : none)
                    .putStringArrayListExtra(EXTRA_LOST, found ? none : beacons));
        }
        return targets.size();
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
