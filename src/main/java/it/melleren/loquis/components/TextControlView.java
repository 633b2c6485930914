/*
 * Compound view wrapping one EditText between two side panels, inflated from textcontrol_view; the
 * bin button empties the text and hidePanels removes both panels from the layout.
 */
package it.melleren.loquis.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.melleren.loquis.R;

public class TextControlView extends LinearLayout {

    public ImageButton buttonHelp;
    public ImageButton buttonBin;
    public EditText editText;
    /**
     * Both panels have package access and are only ever hidden, never shown again, by this class.
     */
    LinearLayout leftPanel;
    RelativeLayout rightPanel;

    public TextControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.textcontrol_view, this);
        initComponents();
    }

    private void initComponents() {
        buttonHelp = findViewById(R.id.buttonHelp);
        buttonBin = findViewById(R.id.buttonBin);
        editText = findViewById(R.id.editText);
        leftPanel = findViewById(R.id.leftPanel);
        rightPanel = findViewById(R.id.rightPanel);
        // Starts empty regardless of any text set in the layout.
        editText.setText("");
        buttonBin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
            }
        });
        buttonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    public void hidePanels(){
        // GONE rather than INVISIBLE, so the panels take no space.
        leftPanel.setVisibility(GONE);
        rightPanel.setVisibility(GONE);
    }

    public void hideHelp(){

    }
}
