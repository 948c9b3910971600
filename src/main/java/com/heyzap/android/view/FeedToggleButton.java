/*
 * Draws a segmented-tab radio button. On each draw it picks a left, middle or right background
 * from its position in the parent RadioGroup and from its checked state, then paints its label
 * centered by hand. onSizeChanged stores the horizontal center that onDraw uses. The parent must
 * be a RadioGroup for the cast to succeed.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.heyzap.android.R;

public class FeedToggleButton extends RadioButton {
    
    private static final float TEXT_SIZE = 14; // sp
    
    private float centerX;
    
    public FeedToggleButton(Context context) {
        super(context);
    }
    
    public FeedToggleButton(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public FeedToggleButton(
            Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }
    
    /**
     * super.onDraw is not called, so the stock radio drawing is replaced entirely by the
     * background resource and the text drawn here.
     */
    @Override
    public void onDraw(Canvas canvas){
        float density = getContext().getResources().getDisplayMetrics().density;
        
        String text = getText().toString();
        
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        
        // This is measured before the text size is set, so it is the width of "x" at the paint's
        // default size; it shifts the baseline below the vertical middle.
        float width = paint.measureText("x");
        // Converts sp to pixels with rounding: at density 1.5, 14 gives 21.5, cast to 21.
        paint.setTextSize((int)(TEXT_SIZE * density + 0.5f));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        
        RadioGroup parent = (RadioGroup)getParent();
        int childCount = parent.getChildCount();
        int index = parent.indexOfChild(this);
        
        int rId = 0;
        if(isChecked()){
            paint.setColor(Color.WHITE);
            paint.setShadowLayer(1, 0, -1, 0xff091a26); // Active glow.
            // The first child gets the left cap, the last gets the right cap and the rest get the
            // middle; a lone button counts as first.
            if(index == 0){
                rId = R.drawable.subnav_left_bg_sel;
            }else if(index == childCount - 1){
                rId = R.drawable.subnav_right_bg_sel;
            }else{
                rId = R.drawable.subnav_mid_bg_sel;
            }
        }else{
            paint.setColor(Color.WHITE);
            paint.setShadowLayer(1, 0, -1, 0xbd000000); // Inactive dark shadow.
            
            if(index == 0){
                rId = R.drawable.subnav_left_bg;
            }else if(index == childCount - 1){
                rId = R.drawable.subnav_right_bg;
            }else{
                rId = R.drawable.subnav_mid_bg;
            }
        }
        setBackgroundResource(rId);
        
        canvas.drawText(text, centerX, (getHeight()/2 + width * (density/1.5f)) + 1, paint);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stays 0 until the first size change, which would put the text's center on the left edge.
        centerX = .5f * w;
    }
}
