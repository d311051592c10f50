/*
 * Shows a two-page swipe pager whose tab labels and page fragments are both chosen by a title
 * string kept in the fragment's arguments. onCreateView reads that title, adds two labelled tabs
 * for each known title, restyles the tab labels with a font from assets, and then sizes the inner
 * PagerAdapter from the number of tabs. The pager and tab strip are linked both ways: swiping
 * selects the matching tab, and tapping a tab moves the pager. PagerAdapter reads the same title
 * field to pick each page's fragment, so title must be set before the pager asks for pages.
 */
package prirario.main.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.network.CommanClass;

public class TABFragment extends Fragment {

    String title;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    CommanClass cc;

    /** The system recreates the fragment with this one; the title comes back in its arguments. */
    public TABFragment()
    {
    }

    /**
     * The title goes into the argument bundle as well as the field, because the bundle is what
     * comes back when the fragment is rebuilt through the empty constructor.
     */
    public TABFragment(String title)
    {
        this.title = title;
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_couple,container,false);
        // The title is read back from the arguments rather than the field, so a rebuilt instance
        // gets it too; this needs a bundle with a "title" entry, as the one-argument constructor
        // sets.
        title = getArguments().getString("title");
        cc = new CommanClass(getActivity());
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

        // Each known title adds exactly two tabs, and "liked" uses the same labels as "like"; an
        // unknown title adds none, so the adapter below gets a count of zero.
        if (title.equals("chat"))
        {
            // Set the text for each tab
            tabLayout.addTab(tabLayout.newTab().setText("RECENT CHATS"));
            tabLayout.addTab(tabLayout.newTab().setText("ALL MEMBERS"));
        }
        else if (title.equals("wave"))
        {
            // Set the text for each tab
            tabLayout.addTab(tabLayout.newTab().setText("BUZZ IN"));
            tabLayout.addTab(tabLayout.newTab().setText("BUZZ OUT"));
        }
        else if (title.equals("like"))
        {
            // Set the text for each tab
            tabLayout.addTab(tabLayout.newTab().setText("YOUR LIKES"));
            tabLayout.addTab(tabLayout.newTab().setText("LIKED YOU"));
        }
        else if (title.equals("peoples"))
        {
            // Set the text for each tab
            tabLayout.addTab(tabLayout.newTab().setText("NEW MEMBERS"));
            tabLayout.addTab(tabLayout.newTab().setText("TOP MEMBERS"));
        }
        else if (title.equals("liked"))
        {
            // Set the text for each tab
            tabLayout.addTab(tabLayout.newTab().setText("YOUR LIKES"));
            tabLayout.addTab(tabLayout.newTab().setText("LIKED YOU"));
        }


        // Apply the custom font to every tab label
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf"));
                }
            }
        }


        // The page count is the tab count from above, two for every known title; the child
        // fragment manager keeps the pages owned by this fragment.
        final PagerAdapter adapter = new PagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // "liked" opens on its second page, LIKED YOU, while "like" shares the same tabs but opens
        // on the first; through the listener added above, the tab strip follows.
        if (title.equals("liked"))
        {
            viewPager.setCurrentItem(1);
        }
        // Tab taps move the pager; together with the page change listener this keeps tab and page
        // in step in both directions.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        return rootView;
    }
    /**
     * Builds each page from its position and the enclosing fragment's title; the state adapter may
     * destroy pages and ask again, so getItem returns a new instance on every call.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        int mNumOfTabs;

        public PagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            // Example: title "wave" gives WebIn("webin") at position 0 and WebIn("webout") at
            // position 1; "chat" pairs RecentChat with Peoples("new people").
            switch (position) {
                case 0:
                    if (title.equals("chat"))
                    {
                        return new RecentChat();
                    }
                    else if (title.equals("wave"))
                    {
                        return new WebIn("webin");
                    }
                    else if (title.equals("like"))
                    {
                        return new LikeTool("likes");
                    }
                    else if (title.equals("peoples"))
                    {
                        return new Peoples("new people");
                    }
                    else if (title.equals("liked"))
                    {
                        return new LikeTool("likes");
                    }
                case 1:
                    if (title.equals("chat"))
                    {
                        return new Peoples("new people");
                    }
                    else if (title.equals("wave"))
                    {
                        return new WebIn("webout");
                    }
                    else if (title.equals("like"))
                    {
                        return new LikeTool("liked");
                    }
                    else if (title.equals("peoples"))
                    {
                        return new Peoples("top people");
                    }
                    else if (title.equals("liked"))
                    {
                        return new LikeTool("liked");
                    }
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Fixed when the adapter is built, so it must match the tabs added before then.
            return mNumOfTabs;
        }
    }
}
