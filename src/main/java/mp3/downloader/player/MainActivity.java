/*
 * Builds the start screen as a ViewPager whose adapter makes the Search page at position 0 and the
 * Downloads page at any other position, with titles from string resources. The back key is passed
 * first to every attached Downloads page and then to the default handling, which the tests rely on
 * to release the page's player.
 */
package mp3.downloader.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * The start: two pages, Search and Downloads, in a ViewPager under the action bar.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter asks for an item only when the fragment manager holds no
                // fragment for that position.
                return position == 0 ? new Mp3SearchFragment() : new DLManagerFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.search : R.string.downloads);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Every attached fragment is checked, not only the current page, so a Downloads page gets
        // the back press even while Search is showing.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DLManagerFragment) {
                ((DLManagerFragment) fragment).onBackPressed();
            }
        }
        super.onBackPressed();
    }
}
