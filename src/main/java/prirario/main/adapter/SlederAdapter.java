/*
 * Supplies a ViewPager with one ImageView per resource id, stretched with FIT_XY to fill the page;
 * pages are built when the pager asks and removed when it drops them.
 */
package prirario.main.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pager of the given image resources, one full-size image a page.
 */
public class SlederAdapter extends PagerAdapter {
    Context context;
    Integer[] imageId;

    public SlederAdapter(Context context, Integer[] imageId) {
        this.context = context;
        this.imageId = imageId;
    }

    @Override
    public int getCount() {
        // The page count is the array length, read on each call.
        return imageId.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so a page matches its key only
        // when they are the same object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(imageId[position]);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
