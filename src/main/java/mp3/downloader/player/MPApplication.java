package mp3.downloader.player;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import mp3.downloader.model.DaoMaster;
import mp3.downloader.model.DaoSession;

import retrofit.RestAdapter;

/**
 * Holds what the pages share: the song database session, the track API and the image loader.
 */
public class MPApplication extends Application {

    public RestAPI restService;
    private DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "songs-db", null);
        daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();

        // The system property api.endpoint points the app at another server, e.g. one on this machine.
        String endpoint = System.getProperty("api.endpoint", getString(R.string.api_endpoint));
        restService = new RestAdapter.Builder().setEndpoint(endpoint).build().create(RestAPI.class);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
