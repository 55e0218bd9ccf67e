/*
 * Wraps a view supplied by the caller in a popup window. The popup spans the full width, sizes its
 * height to the content, takes focus, animates with the mystyle style and sits on a translucent
 * black background.
 */
package com.raltenex.ring.module;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.raltenex.ring.R;
import com.raltenex.ring.common.SourcePanel;

public class ButtomToWindow extends PopupWindow {
	private View mMenuView;  
    private Button btn_take_photo, btn_pick_photo, btn_cancel;  
    
    private Activity context;
    
    private SourcePanel sp;
    
    public ButtomToWindow(final Activity context,SourcePanel _sp,View _mMenuView) {  
        super(context);  
        this.context=context;
        sp=_sp;
        mMenuView=_mMenuView;  
        this.setContentView(mMenuView);  
        
        // This lowers the alpha of the default background, but the ColorDrawable set below
        // replaces that background. Its 0xb0 alpha byte, 176 of 255, is what actually shows.
        this.getBackground().setAlpha(100);

        //设置SelectPicPopupWindow弹出窗体的宽  
        this.setWidth(LayoutParams.MATCH_PARENT);  
        //设置SelectPicPopupWindow弹出窗体的高  
        this.setHeight(LayoutParams.WRAP_CONTENT);  
        //设置SelectPicPopupWindow弹出窗体可点击  
        this.setFocusable(true);  
        //设置SelectPicPopupWindow弹出窗体动画效果  
        this.setAnimationStyle(R.style.mystyle);  
        //实例化一个ColorDrawable颜色为半透明  
        ColorDrawable dw = new ColorDrawable(0xb0000000);  
        //设置SelectPicPopupWindow弹出窗体的背景  
        this.setBackgroundDrawable(dw);  
    }  
}
