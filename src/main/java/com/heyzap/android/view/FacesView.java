/*
 * Builds a horizontal row of square face images from a list of URLs, replacing whatever row was
 * there before. All three setFaceUrls overloads end in the five-argument one, which takes false
 * for the highlight flag and -1 for the placeholder image when they are not given. Size and
 * padding are kept in dp and read only when the row is rebuilt, so setImageSize and
 * setImagePadding must come before setFaceUrls to take effect.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;

import java.util.List;

public class FacesView extends LinearLayout {
    
    private int dpPadding = 2;
    private int dpSize = 26;
    
    
    public FacesView(Context context) {
        super(context);
        init(context);
    }
    
    public FacesView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context){
    }
    
    public int setFaceUrls(List<String> faceUrls, int maxToShow, int rightMargin){
        return setFaceUrls(faceUrls, false, maxToShow, rightMargin);
    }
    
    public int setFaceUrls(List<String> faceUrls, boolean bossFirstFace, int maxToShow, int rightMargin){
        return setFaceUrls(faceUrls, bossFirstFace, maxToShow, rightMargin, -1);
    }
    
    public int setFaceUrls(List<String> faceUrls, boolean bossFirstFace, int maxToShow, int rightMargin, int defaultResource){
        
        // Clearing first makes each call rebuild the row rather than append to it, and a null list
        // leaves the row empty.
        removeAllViews();
        if(faceUrls != null){
            
            // Sizes are scaled from dp to pixels: at density 2 the defaults give 4 px padding and
            // 52 px squares, and a rightMargin of 3 becomes 6 px.
            float density = getContext().getResources().getDisplayMetrics().density;
            int padding = (int)(dpPadding * density);
            int size = (int)(dpSize * density);
            
            LinearLayout.LayoutParams smartImageParams = new LinearLayout.LayoutParams(size, size);
            smartImageParams.setMargins(0, 0, (int) (rightMargin * density), 0);
            
            // Shows at most maxToShow faces; a zero or negative maxToShow shows none.
            for(int i = 0; i < Math.min(faceUrls.size(), maxToShow); i++){
                String friendFaceUrl = faceUrls.get(i);
                
                SmartImageView friendIv = new SmartImageView(getContext());
                // -1 means no placeholder was given, so the stock user photo is used instead.
                if (defaultResource != -1)
                    friendIv.setImageUrl(friendFaceUrl, defaultResource);
                else
                    friendIv.setImageUrl(friendFaceUrl, R.drawable.default_user_photo);
                    
                friendIv.setBackgroundColor(Color.WHITE);
                friendIv.setPadding(padding, padding, padding, padding);
                addView(friendIv, smartImageParams);
                // The first face gets an orange background in place of white, which shows through
                // its padding as a border.
                if (bossFirstFace && i == 0)
                    friendIv.setBackgroundColor(0xffffa500);
    
            }
            // Returns the full list size, not the number shown: 10 URLs with maxToShow 3 returns
            // 10.
            return faceUrls.size();
        }else{
            return 0;
        }
    }

    public void setImagePadding(int dpPadding){
        this.dpPadding = dpPadding;
    }

    public void setImageSize(int dpSize){
        this.dpSize = dpSize;
    }
    
}
