package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

/**
 * A view binding type which allows you to reference the inflated contents of the
 * <pre>R.layout.textcontrol_view</pre> XML file.
 * <p>
 * To get an instance of this class, call {@link TextcontrolViewBinding#inflate(LayoutInflater)}, or
 * {@link TextcontrolViewBinding#inflate(LayoutInflater, ViewGroup, boolean)}, or
 * {@link TextcontrolViewBinding#bind(View)}.
 * <p>
 * While this class implements {@link ViewBinding}, the {@link ViewBinding#getRoot()} method
 * returns the root element of the corresponding layout file (which may be any
 * {@link android.view.ViewGroup} subclass, rather than a {@link ConstraintLayout}.
 */
public final class TextcontrolViewBinding implements ViewBinding {
  /**
   * Holds the root ConstraintLayout of textcontrol_view and its seven named children. Each field
   * is set once in bind and is never null.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton butto1;

  @NonNull
  public final ImageButton button2;

  @NonNull
  public final ImageButton buttonBin;

  @NonNull
  public final ImageButton buttonHelp;

  @NonNull
  public final EditText editText;

  @NonNull
  public final LinearLayout leftPanel;

  @NonNull
  public final RelativeLayout rightPanel;

  private TextcontrolViewBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton butto1,
      @NonNull ImageButton button2, @NonNull ImageButton buttonBin, @NonNull ImageButton buttonHelp,
      @NonNull EditText editText, @NonNull LinearLayout leftPanel,
      @NonNull RelativeLayout rightPanel) {
    this.rootView = rootView;
    this.butto1 = butto1;
    this.button2 = button2;
    this.buttonBin = buttonBin;
    this.buttonHelp = buttonHelp;
    this.editText = editText;
    this.leftPanel = leftPanel;
    this.rightPanel = rightPanel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TextcontrolViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Layout params come from parent when one is given. If attachToParent is true and parent is
   * null, addView fails.
   */
  @NonNull
  public static TextcontrolViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.textcontrol_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each child by id in a fixed order and stops at the first one not found. If several
   * are missing, only the earliest in this order is reported.
   */
  @NonNull
  public static TextcontrolViewBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.butto1;
      ImageButton butto1 = ViewBindings.findChildViewById(rootView, id);
      if (butto1 == null) {
        break missingId;
      }

      id = R.id.button2;
      ImageButton button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = R.id.buttonBin;
      ImageButton buttonBin = ViewBindings.findChildViewById(rootView, id);
      if (buttonBin == null) {
        break missingId;
      }

      id = R.id.buttonHelp;
      ImageButton buttonHelp = ViewBindings.findChildViewById(rootView, id);
      if (buttonHelp == null) {
        break missingId;
      }

      id = R.id.editText;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.leftPanel;
      LinearLayout leftPanel = ViewBindings.findChildViewById(rootView, id);
      if (leftPanel == null) {
        break missingId;
      }

      id = R.id.rightPanel;
      RelativeLayout rightPanel = ViewBindings.findChildViewById(rootView, id);
      if (rightPanel == null) {
        break missingId;
      }

      // All children have been found by now. The cast throws ClassCastException if the layout root
      // is not a ConstraintLayout.
      return new TextcontrolViewBinding((ConstraintLayout) rootView, butto1, button2, buttonBin,
          buttonHelp, editText, leftPanel, rightPanel);
    }
    // id still holds the last lookup tried, which is the missing one. For example, a layout
    // without editText reports the resource name of R.id.editText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
