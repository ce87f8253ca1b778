/*
 * Provides a numeric field with minus and plus buttons for stepping an integer within optional
 * bounds. The text view holds the value, and every read parses it back, treating unparseable text
 * as 0. A tap steps once. A long press sets a held flag and starts a self-reposting runnable on
 * the Handler, and lifting or cancelling the touch clears the flag, which stops the repeat at its
 * next run. Enter in the field and setValue clamp to the bounds.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvaren.R;

public class ValueSelector extends RelativeLayout {
    /**
     * The bounds default to the int extremes, so the value is effectively unbounded until
     * setMinValue or setMaxValue is called.
     */
    private int minValue = Integer.MIN_VALUE;
    private int maxValue = Integer.MAX_VALUE;

    private boolean plusHeld = false;
    private boolean minusHeld = false;
    /**
     * Interval in milliseconds between repeated steps while a button is held.
     */
    private final long repeatDelay = 200;

    View container, minusButton, plusButton;
    TextView valueText;
    Handler handler;

    /**
     * Each run steps once and posts a fresh instance only while minusHeld is still true, so
     * clearing the flag ends the chain.
     */
    private class MinusRepeater implements Runnable {
        public void run() {
            if (minusHeld) {
                decrement();
                handler.postDelayed(new MinusRepeater(), repeatDelay);
            }
        }
    }

    private class PlusRepeater implements Runnable {
        public void run() {
            if (plusHeld) {
                increment();
                handler.postDelayed(new PlusRepeater(), repeatDelay);
            }
        }
    }

    public ValueSelector(Context context) {
        super(context);
        handler = new Handler();
        init(context);
    }

    /**
     * Steps only when strictly above minValue, so the value never goes below it through this path.
     * Empty text counts as 0, so with minValue 0 nothing changes.
     */
    private void decrement() {
        int v = 0;
        try {
            v = Integer.valueOf(valueText.getText().toString());
        } catch (Exception e) {
        }
        if (v > minValue) {
            v--;
            valueText.setText(String.valueOf(v));
        }
    }

    private void increment() {
        int v = 0;
        try {
            v = Integer.valueOf(valueText.getText().toString());
        } catch (Exception e) {
        }
        if (v < maxValue) {
            v++;
            valueText.setText(String.valueOf(v));
        }
    }

    /**
     * Inflates the layout into this view and attaches to each button a tap handler, a long-press
     * handler and a touch handler.
     */
    private void init(Context context) {
        container = RelativeLayout.inflate(context, R.layout.value_selector, this);
        valueText = container.findViewById(R.id.valueTextView);
        valueText.setInputType(InputType.TYPE_CLASS_NUMBER);
        valueText.setOnKeyListener(this::onEditorKey);
        // Below API 11 the text color is forced to white.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            valueText.setTextColor(Color.WHITE);
        }

        minusButton = container.findViewById(R.id.minusButton);
        plusButton = container.findViewById(R.id.plusButton);
        minusButton.setOnClickListener(this::onMinusClick);
        minusButton.setOnLongClickListener(this::onMinusLongClick);
        minusButton.setOnTouchListener(this::onMinusTouch);
        plusButton.setOnClickListener(this::onPlusClick);
        plusButton.setOnLongClickListener(this::onPlusLongClick);
        plusButton.setOnTouchListener(this::onPlusTouch);
    }

    /**
     * Only an Enter key-down is handled. Unparseable input becomes 0 before clamping, so "abc"
     * with minValue 5 shows 5.
     */
    private boolean onEditorKey(View v, int keyCode, KeyEvent keyEvent) {
        if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            int newValue = 0;
            try {
                newValue = Integer.valueOf(((EditText)v).getText().toString());
            } catch (Exception e) {
            }
            setValue(newValue);
            return true;
        }
        return false;
    }

    private void onMinusClick(View v) {
        decrement();
    }

    /**
     * Returns false, leaving the long click unconsumed. The first step happens immediately,
     * because the repeater is posted with no delay.
     */
    private boolean onMinusLongClick(View v) {
        minusHeld = true;
        handler.post(new MinusRepeater());
        return false;
    }

    /**
     * Clearing the flag here is the only thing that stops the repeat. The event is never consumed,
     * so normal click handling continues.
     */
    private boolean onMinusTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            minusHeld = false;
        }
        return false;
    }

    private void onPlusClick(View v) {
        increment();
    }

    private boolean onPlusLongClick(View v) {
        plusHeld = true;
        handler.post(new PlusRepeater());
        return false;
    }

    private boolean onPlusTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            plusHeld = false;
        }
        return false;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    /**
     * Parses the displayed text on each call, returning 0 for empty or non-numeric text.
     */
    public int getValue() {
        int v = 0;
        try {
            v = Integer.valueOf(valueText.getText().toString());
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * Changing a bound does not re-clamp the shown value. A value of 10 with max set to 5 stays
     * 10, and plus does nothing until the value drops below 5.
     */
    public void setMaxValue(int value) {
        maxValue = value;
    }

    public void setMinValue(int value) {
        minValue = value;
    }

    /**
     * Clamps into [minValue, maxValue] before displaying. When minValue exceeds maxValue, a low
     * value gets minValue.
     */
    public void setValue(int value) {
        if (value < minValue) {
            value = minValue;
        } else if (value > maxValue) {
            value = maxValue;
        }
        valueText.setText(String.valueOf(value));
    }
}
