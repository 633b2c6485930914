/*
 * Shows the SDK's latest match-run report as plain text in a TextView. Each onResume makes sure
 * the SDK's registry exists, then queues a MatchRunReporter on the SDK dispatcher. The reporter's
 * callback arrives on the worker thread and posts the formatted text to the main thread. The view
 * reference is cleared in onDestroyView, so a report that arrives after that is dropped.
 */
package com.calravik.retail.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calravik.retail.android.internal.background.MatchRunReporter;
import com.calravik.retail.android.internal.background.MatchRunState;
import com.calravik.retail.android.internal.broadcast.ComponentRegistry;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.report.MatchRunResult;

/**
 * A debug console the app can show: the latest match run's region statuses, or why there are
 * none, with when location, matching and data updates last happened.
 */
public class ConsoleFragment extends Fragment {
    private TextView console;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        console = new TextView(inflater.getContext());
        return console;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called for its effect: it builds the registry if needed, so ComponentRegistry.instance
        // is set before it is used below.
        ComponentRegistry.getPlotInstance(requireContext());
        final Handler main = new Handler(Looper.getMainLooper());
        // The report is read on the SDK's worker thread and shown on the main thread.
        NativeFragment.MatchRunCallback callback = result -> main.post(() -> {
            // The view may be destroyed between the request and the post; in that case the report
            // is not shown.
            if (console != null) {
                console.setText(NativeFragment.format(result));
            }
        });
        ComponentRegistry.instance.dispatcher.enqueue(
                new MatchRunReporter(ComponentRegistry.instance.getSettingsStore(), callback));
    }

    @Override
    public void onDestroyView() {
        // A late callback then sees null instead of writing to a detached view.
        console = null;
        super.onDestroyView();
    }

    /** The console's contract with the match-run reporter, and the text it shows. */
    public static final class NativeFragment {
        private NativeFragment() {
        }

        /** Receives one report per request, on the SDK's worker thread. */
        public interface MatchRunCallback extends MatchRunState.Listener {
            void onMatchRunResult(MatchRunResult result);
        }

        /**
         * Builds the text line by line: the reason if present, one line per region status, then
         * the six last-times. For example, a geofence with region id shop1, reason "in range",
         * distance 12.7 and no send time gives "geofence shop1: in range (12 m)".
         */
        static String format(MatchRunResult result) {
            StringBuilder text = new StringBuilder();
            if (!result.reason.isEmpty()) {
                text.append(result.reason.get()).append('\n');
            }
            if (!result.statuses.isEmpty()) {
                for (NotificationStatus status : result.statuses.get()) {
                    // Falls back to the status id when there is no region id. The distance is cut
                    // to whole metres, not rounded.
                    text.append(status.regionType).append(' ').append(status.regionId.getOrElse(status.id))
                            .append(": ").append(status.reason).append(" (").append((int) status.distance).append(" m")
                            .append(status.lastNotificationTime.isEmpty() ? "" : ", sent " + status.lastNotificationTime)
                            .append(")\n");
                }
            }
            // An absent time is passed as null, which StringBuilder appends as the text "null";
            // only the location uses "-" instead.
            text.append("Last location: ").append(result.lastLocation.isEmpty() ? "-" : result.lastLocation.get()).append('\n')
                    .append("Last geofence match run: ").append(result.lastGeofenceMatchRun.getOrElse(null)).append('\n')
                    .append("Last beacon match run: ").append(result.lastBeaconMatchRun.getOrElse(null)).append('\n')
                    .append("Last external match run: ").append(result.lastExternalMatchRun.getOrElse(null)).append('\n')
                    .append("Last full data update: ").append(result.lastFullDataUpdate.getOrElse(null)).append('\n')
                    .append("Last quick data update: ").append(result.lastQuickDataUpdate.getOrElse(null));
            return text.toString();
        }
    }
}
