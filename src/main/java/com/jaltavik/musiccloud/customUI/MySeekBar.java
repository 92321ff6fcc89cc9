/*
 * A SeekBar that keeps the last drawable passed to setThumb so callers can read it back through
 * getSeekBarThumb. The three constructors only forward to SeekBar.
 */
package com.jaltavik.musiccloud.customUI;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar {

    /**
     * This field has no initializer. If a SeekBar constructor calls the overridden setThumb, the
     * value stored then is kept after construction.
     */
    private Drawable thumb;

    public MySeekBar(Context context) {
        super(context);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Drawable getSeekBarThumb() {
        return thumb;
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumb = thumb;
    }
}
