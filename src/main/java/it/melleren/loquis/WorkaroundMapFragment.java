/*
 * A map fragment that reports touch-down and touch-up on the map to a registered listener. It lays
 * a transparent, full-size TouchableWrapper over the map view. The wrapper sees each touch in
 * dispatchTouchEvent, calls the listener, and then passes the event on so the map still handles
 * gestures. A listener must be set through setListener before the user touches the map, because
 * the wrapper calls it on every down and up.
 */
package it.melleren.loquis;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class WorkaroundMapFragment extends SupportMapFragment
{
    private OnTouchListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View layout = super.onCreateView(inflater, parent, savedInstanceState);

        // Added last, the wrapper sits above the map's own views and so receives touches first.
        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());  
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));  
        ((ViewGroup) layout).addView(frameLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return layout;
    }

    public void setListener(OnTouchListener listener)
    {
        mListener=listener;
    }

    public interface OnTouchListener
    {
        void onTouchDown();
        void onTouchUp();
    }

    public class TouchableWrapper extends FrameLayout
    {
        public TouchableWrapper(Context context)
        {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event)
        {
            switch (event.getAction()) 
            {
                case MotionEvent.ACTION_DOWN:
                    mListener.onTouchDown(); 
                    break; 

                case MotionEvent.ACTION_UP:
                    mListener.onTouchUp();
                    break; 
            }
            // This empty layer does not consume the event, so the map views underneath still
            // receive the gesture.
            return super.dispatchTouchEvent(event);
        }
    }
}
