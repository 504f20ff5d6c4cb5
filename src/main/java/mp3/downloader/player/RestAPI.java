/*
 * Describes the track search as a Retrofit GET with fixed client, format and grouping parameters
 * plus offset, limit and search text; the result is delivered to the callback.
 */
package mp3.downloader.player;

import mp3.downloader.model.TrackQueryResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Query;

public interface RestAPI {
    @Headers("Accept: application/json")
    @GET("/tracks/?client_id=YOUR_CLIENT_ID&format=json&groupby=artist_id")
    void searchTrack(@Query("offset") int offset, @Query("limit") int limit,  @Query("search") String search, Callback<TrackQueryResponse> responseCallback);
}
