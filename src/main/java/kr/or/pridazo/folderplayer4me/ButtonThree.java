/*
 * A three-state image button that cycles OFF, ONE and ALL on each click, shows the image for the
 * current state and then tells a listener which state was reached. The constructor installs the
 * click handler and sets OFF, so mState is never null once a click can arrive. setState changes
 * the state and image without calling the listener, while a click changes the state first and only
 * then fires the callback.
 */
package kr.or.pridazo.folderplayer4me;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public class ButtonThree extends ImageButton {
    private Context mContext;
    
    public enum ButtonEnum {
        OFF, ONE, ALL
    }
    
    private ButtonEnum mState;
    private ButtonListener mButtonListener;

    public ButtonThree(Context context, AttributeSet attrs) {
        super (context, attrs);
        mContext = context;

        // each click advances to the next state, wrapping around
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps around through the enum order: from ALL (ordinal 2), 2 + 1 = 3 and 3 % 3 =
                // 0, which gives OFF.
                int newState = (mState.ordinal() + 1) % ButtonEnum.values().length;
                // The state is set before the callback so a listener calling getState already sees
                // the new value.
                setState(ButtonEnum.values()[newState]);
                performButtonClick();
            }
        });
        // Gives mState a value before the first click, since the click handler reads its ordinal.
        setState(ButtonEnum.OFF);
    }
    
    private void performButtonClick() {
        // With no listener set, a click still cycles the state and image but notifies no one.
        if (mButtonListener != null) {
            switch (mState) {
            case OFF:
                mButtonListener.onOff();
                break;
            case ONE:
                mButtonListener.onOne();
                break;
            case ALL:
                mButtonListener.onAll();
                break;
            }
        }
    }
    
    /**
     * Each state gets its own image, but the same FIT_CENTER scaling and 1-pixel padding on every
     * side.
     */
    private void createDrawableState() {
        switch(mState) {
        case OFF:
            setImageResource(R.drawable.repeat_100_off);
            setScaleType(ScaleType.FIT_CENTER);
            setPadding(1, 1, 1, 1);
            break;
        case ONE:
            setImageResource(R.drawable.repeat_100_one);
            setScaleType(ImageView.ScaleType.FIT_CENTER);
            setPadding(1, 1, 1, 1);
            break;
        case ALL:
            setImageResource(R.drawable.repeat_100_all);
            setScaleType(ImageView.ScaleType.FIT_CENTER);
            setPadding(1, 1, 1, 1);
            break;
        }
    }
    
    public ButtonEnum getState() {
        return mState;
    }


    /**
     * A null argument is ignored, so the state and image stay as they were.
     */
    public void setState(ButtonEnum state) {
        if (state != null) {
            mState = state;
            createDrawableState();
        }
    }
    

    /**
     * Exactly one method runs per click, matching the state the button has just moved to.
     */
    public static interface ButtonListener {
        public void onOff();
        public void onOne();
        public void onAll();
    }
    
    public ButtonListener getButtonListener() {
        return mButtonListener;
    }


    public void setButtonListener(ButtonListener buttonListener) {
        mButtonListener = buttonListener;
    }
}
