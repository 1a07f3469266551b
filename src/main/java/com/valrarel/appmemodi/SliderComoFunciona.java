/*
 * Hosts the onboarding pager backed by SliderAdapter and draws a row of dot indicators for it. The
 * dots are rebuilt whenever a page is selected, with the current page's dot in purple and the rest
 * in translucent white. The continue handler opens ComienzaAhoraContentActivity and closes this
 * screen, while Back sends the whole task to the background instead of leaving it.
 */
package com.valrarel.appmemodi;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

public class SliderComoFunciona extends AppCompatActivity {

    private ViewPager mSlidePager;
    private LinearLayout mDotLayout;

    private TextView[] mDots;
    private  SliderAdapter sliderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_como_funciona);
        mSlidePager = findViewById(R.id.slideViewPager);
        mDotLayout = findViewById(R.id.dotsLayout);
        sliderAdapter = new SliderAdapter(this);
        mSlidePager.setAdapter(sliderAdapter);
        // The first page is highlighted by hand, because onPageSelected does not fire for the page
        // shown at start.
        addDotsIndicator(0);
        mSlidePager.addOnPageChangeListener(viewListener);
    }

    public void addDotsIndicator(int position){
        // The count of 7 is fixed and must match SliderAdapter's getCount; a selected position of
        // 7 or more would throw when indexing mDots.
        mDots = new TextView[7];
        // All dots are removed and recreated on each call, so the row never grows past seven.
        mDotLayout.removeAllViews();

        for (int i=0; i<mDots.length; i++){
            mDots[i] = new TextView(this);
            // &#8226; is the HTML entity for a bullet character, so each dot is a text bullet
            // rather than a drawable.
            mDots[i].setText(Html.fromHtml("&#8226;"));
            mDots[i].setTextSize(35);
            mDots[i].setTextColor(getResources().getColor(R.color.colorTransparentWhite));
            mDotLayout.addView(mDots[i]);
        }
        if (mDots.length > 0){
            mDots[position].setTextColor(getResources().getColor(R.color.purple));
        }
    }

    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            addDotsIndicator(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public void abrirInicio(View v){
        final Button btn = findViewById(R.id.btnContinuar);
        btn.setEnabled(false);
        Intent sliderIntent = new Intent(this, ComienzaAhoraContentActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing ComienzaAhoraContentActivity in the task has
        // the activities above it cleared and receives the intent instead of being recreated.
        sliderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(sliderIntent);
        btn.setEnabled(true);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Moves the whole task to the background instead of finishing this activity, so Back never
        // returns to an earlier screen from the slides.
        moveTaskToBack(true);
    }
}
