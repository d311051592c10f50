/*
 * Runs a six-page image walkthrough. The image ids go to a pager adapter, a circle indicator
 * follows the pager, and a page listener shows the start button only on the final page. Tapping
 * that button opens the M-Pin screen with a "login" extra of "pin" and closes the walkthrough.
 */
package prirario.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import prirario.main.R;
import prirario.main.adapter.SlederAdapter;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class AppInfomation extends AppCompatActivity {
    ViewPager viewPager;
    CirclePageIndicator indicator;
    SlederAdapter welcomeScreenAdapter;
    PageIndicator mIndicator;


    Button btn_start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_infomation);
        viewPager = (ViewPager) findViewById(R.id.pager);
        indicator = (CirclePageIndicator) findViewById(R.id.circle_indicator);
        btn_start = (Button) findViewById(R.id.btn_start);
        // The order of this array sets the page order. The page listener below assumes exactly six
        // entries, so page index 5 is the last page.
        Integer[] imageId = {R.mipmap.ic_screen_1, R.mipmap.ic_screen_2, R.mipmap.ic_screen_3, R.mipmap.ic_screen_4,
                R.mipmap.ic_screen_5, R.mipmap.ic_screen_6};
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // Show the start button only on the last page
                    if (position == 5) {
                        btn_start.setVisibility(View.VISIBLE);
                    } else
                        btn_start.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        /*Passing context,images id passing to adapter*/
        try {
            welcomeScreenAdapter = new SlederAdapter(this, imageId);
            viewPager.setAdapter(welcomeScreenAdapter);
            mIndicator = indicator;
            // The indicator draws its dots from the pager's adapter, so it is attached only after
            // setAdapter has run. mIndicator holds the same indicator under its interface type.
            indicator.setViewPager(viewPager);
        } catch (Exception e) {
        }
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AppInfomation.this, MPin.class).putExtra("login", "pin"));
                // Finishing here takes the walkthrough off the back stack, so Back from the M-Pin
                // screen does not bring it back.
                finish();
            }
        });

    }
}
