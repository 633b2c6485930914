package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import java.util.ArrayList;

/**
 * Stand-in for the kristiyanpetrov colorpicker library's ColorPicker: a dialog with a grid of
 * colour swatches. Tapping a swatch calls back its position and colour and closes the dialog; the
 * Cancel button or backing out calls back a cancel.
 */
public class ColorPicker {
    /** Receives the chosen colour, or a cancel. */
    public interface OnChooseColorListener {
        void onChooseColor(int position, int color);

        void onCancel();
    }

    private final Activity activity;
    private int columns = 5;
    private String title;
    private ArrayList<String> colors = new ArrayList<>();
    private OnChooseColorListener listener;

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public ColorPicker setColumns(int columns) {
        this.columns = columns;
        return this;
    }

    public ColorPicker setTitle(String title) {
        this.title = title;
        return this;
    }

    /** The swatches, as colour strings that {@link Color#parseColor} reads, such as "#3F51B5". */
    public ColorPicker setColors(ArrayList<String> colors) {
        this.colors = colors;
        return this;
    }

    public ColorPicker setOnChooseColorListener(OnChooseColorListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(columns);
        int size = Math.round(48 * activity.getResources().getDisplayMetrics().density);
        final AlertDialog[] dialog = new AlertDialog[1];
        for (int i = 0; i < colors.size(); i++) {
            final int position = i;
            final int color = Color.parseColor(colors.get(i));
            Button swatch = new Button(activity);
            swatch.setBackgroundColor(color);
            swatch.setContentDescription(colors.get(i));
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismiss first, so that a listener that opens the picker again finds it closed.
                    dialog[0].dismiss();
                    if (listener != null) {
                        listener.onChooseColor(position, color);
                    }
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            grid.addView(swatch, params);
        }
        dialog[0] = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
                .setOnCancelListener(d -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                })
                .create();
        dialog[0].show();
    }
}
