/*
 * Starts MainActivity under Robolectric and checks the action bar, both page titles, the Search
 * page's text field, and, after moving the pager to page 1, the downloads list.
 */
package mp3.downloader.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity opens with an action bar and both pages. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsSearchAndDownloadsPages() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(activity.getSupportActionBar());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Search", pager.getAdapter().getPageTitle(0));
        assertEquals("Downloads", pager.getAdapter().getPageTitle(1));
        assertNotNull(activity.findViewById(R.id.searchText));
        pager.setCurrentItem(1);
        assertNotNull(activity.findViewById(R.id.downloads_list_view));
    }
}
