/*
 * Declares the site's WordPress REST endpoints as a typed Retrofit interface and hands out one
 * shared implementation of it. getWordPressRESTInstance builds that implementation on first use,
 * with an OkHttp client carrying a logging interceptor and a Gson converter, and returns the same
 * object afterwards. Each interface method only describes a request. Nothing reaches the network
 * until the returned Call is executed or enqueued, and Gson then turns the JSON body into the
 * declared model type.
 */
package com.welnotec.app1100.api;

import com.welnotec.app1100.api.wpapiapp.AdvertisingResponse;
import com.welnotec.app1100.api.wpapiapp.Advertisment;
import com.welnotec.app1100.api.wpapiapp.FavResponse;
import com.welnotec.app1100.api.wpapiapp.User;
import com.welnotec.app1100.api.wprestapi.Filter;
import com.welnotec.app1100.api.wprestapi.Post;
import com.welnotec.app1100.api.wprestapi.weather.Underground;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public final class RestClient {

    private final String TAG = RestClient.class.getSimpleName();
    /**
     * Read once when the class loads, so the api.url system property has to be set before then to
     * take effect; every relative path in the interface is resolved against this value.
     */
    public final static String API_URL = System.getProperty("api.url", "https://www.farm-news.example");
    /**
     * Null until the first call to getWordPressRESTInstance, which then caches the Retrofit proxy
     * here.
     */
    private static WordPressRESTInterface mInstance = null;

    private RestClient() {

    }

    /**
     * Builds the client, converter and proxy only on the first call and afterwards returns the
     * cached proxy, so all callers share one OkHttp client.
     */
    public static WordPressRESTInterface getWordPressRESTInstance() {
        if (mInstance == null) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new RESTLoggingInterceptor()).build();
            GsonConverterFactory converter = GsonConverterFactory.create();

            Retrofit retrofit = new Retrofit.Builder().baseUrl(API_URL).client(client).addConverterFactory(converter).build();
            mInstance = retrofit.create(WordPressRESTInterface.class);
        }
        return mInstance;
    }

    public interface WordPressRESTInterface {

        @GET("wp-json/wp-api-app/v2/trending/0,0/?_embed&_envelope&_rablog")
        Call<List<Post>> trending(@Query("email") String email);

        @GET("wp-json/wp-api-app/v2/advertising/0,0/{slots}")
        Call<AdvertisingResponse> advertising(@Path("slots") Integer slots);

        /**
         * Looks a post up by slug; the result is a list even when only one post matches.
         */
        @GET("wp-json/wp/v2/posts/?_embed&_envelope&_rablog")
        Call<List<Post>> post(@Query("filter[name]") String slug, @Query("email") String email);

        /**
         * Overload that fetches a single post by its numeric id instead of by slug.
         */
        @GET("wp-json/wp/v2/posts/{id}/?_embed&_envelope&_rablog")
        Call<Post> post(@Path("id") int id, @Query("email") String email);

        @GET("wp-json/wp/v2/posts?_embed&_envelope&_rablog")
        Call<List<Post>> posts(@Query("per_page") int perpage, @Query("page") int page);

        @GET("wp-json/wp/v2/posts?_embed&_envelope&_rablog")
        Call<List<Post>> search(@Query("per_page") int perpage, @Query("page") int page, @Query("filter[s]") String query);

        @GET("wp-json/wp/v2/posts?_embed&_envelope&_rablog&filter[cat]=891")
        Call<List<Post>> news(@Query("per_page") int perpage, @Query("page") int page);

        /**
         * filters is sent as one filter[cat] value, so several categories must already be joined
         * into that string by the caller.
         */
        @GET("wp-json/wp/v2/posts?_embed&_envelope&_rablog")
        Call<List<Post>> postsFiltered(@Query("per_page") int perpage, @Query("page") int page, @Query("filter[cat]") String filters);

        @FormUrlEncoded
        @POST("wp-json/wp-api-app/v2/register")
        Call<User> register(@Field("email") String email, @Field("password") String password);

        @FormUrlEncoded
        @POST("wp-json/wp-api-app/v2/validate")
        Call<User> validate(@Field("username") String email, @Field("password") String password);

        @FormUrlEncoded
        @POST("wp-json/wp-api-app/v2/remind")
        Call<User> remind(@Field("email") String email);

        @FormUrlEncoded
        @POST("wp-json/wp-api-app/v2/updateemail")
        Call<User> updateemail(@Field("email") String email, @Field("new_email") String newEmail);

        @GET("wp-json/wp-api-app/v2/filters")
        Call<Filter> filters(@Query("email") String email);

        /**
         * POST overload of filters: each element of values becomes its own selected[] form field,
         * sent along with the email, device token and OS name.
         */
        @FormUrlEncoded
        @POST("wp-json/wp-api-app/v2/filters")
        Call<Filter> filters(@Field("email") String email, @Field("token") String token, @Field("os") String os, @Field("selected[]") List<Integer> values);

        @GET("wp-json/wp-api-app/v2/favourites?_embed&_envelope&_rablog")
        Call<List<Post>> favourites(@Query("email") String email);

        @GET("wp-json/wp-api-app/v2/view/{id}")
        Call<Void> view(@Path("id") Integer postId, @Query("email") String email);

        /**
         * Both coordinates fill one path segment, so lat 1.5 and lng 2.5 give the path
         * weather/1.5,2.5.
         */
        @GET("wp-json/wp-api-app/v2/weather/{lat},{lng}")
        Call<List<Underground>> weather(@Path("lat") Double lat, @Path("lng") Double lng, @Query("email") String email);

        /**
         * Adding and removing a favourite use the same route and differ only in the trailing 1 or
         * 0 of the path.
         */
        @FormUrlEncoded
        @POST("wp-json/wp-api-app/v2/favourite/{id}/1")
        Call<FavResponse> addFavourite(@Path("id") Integer postId, @Field("email") String email);

        @FormUrlEncoded
        @POST("wp-json/wp-api-app/v2/favourite/{id}/0")
        Call<FavResponse> removeFavourite(@Path("id") Integer postId, @Field("email") String email);

        @FormUrlEncoded
        @POST("pnfw/register")
        Call<User> push(@Field("email") String email, @Field("token") String token, @Field("os") String os);

        /**
         * The whole request URL is given at call time; a relative value is resolved against
         * API_URL and an absolute one replaces it.
         */
        @GET
        Call<List<Advertisment>> getAds(@Url String baseUrl);

    }
}
