/*
 * Shows subtitle text as a layout view: the constructor inflates the subtitle layout into this
 * view and styles its text view with a bold font loaded from the app's assets.
 */
package com.bridalio.subtitle;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.library.R;

public class SubtitleView extends RelativeLayout {

    String tag = SubtitleView.class.getSimpleName();
    Context context;
    TextView tvSubtitle;

    public SubtitleView(Context context) {
        super(context);
        this.context = context;
        View.inflate(context, R.layout.layout_sub, this);
        tvSubtitle = (TextView) findViewById(R.id.tv_subtitle);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_bold.ttf");
        tvSubtitle.setTypeface(tf);
    }


}
