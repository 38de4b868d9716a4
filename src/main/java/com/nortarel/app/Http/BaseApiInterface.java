/*
 * Declares the server endpoints as Retrofit calls, each naming a PHP script relative to the
 * client's base URL. Every method returns Call<ResponseBody>, so callers read and parse the raw
 * body themselves, as Store does with JSON. A @Body RequestBody carries a payload that the caller
 * builds, @Query values are appended to the URL, and @Header values travel as HTTP headers.
 * Methods are grouped into user, cart and product calls, and Store uses allProducts with a sort
 * key and page number.
 */
package com.nortarel.app.Http;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface BaseApiInterface {

    //============================================ User API ==========================================

    @POST("registration.php")
    Call<ResponseBody> makeRegistration(@Header("token") String token, @Body RequestBody params, @Query("deviceId") String deviceId,
                                        @Query("deviceModel") String deviceModel, @Query("deviceLocation") String deviceLocation, @Query("devicePlatform") String devicePlatform);

    /**
     * The session token travels in an HTTP header named "token", while the customer and device ids
     * go in the query string.
     */
    @GET("getCustomerDetails.php")
    Call<ResponseBody> getUserInfo(@Header("token") String token, @Query("custId") String custId, @Query("deviceId") String deviceId);

    @POST("login.php")
    Call<ResponseBody> login(@Body RequestBody params, @Query("deviceId") String deviceId,
                             @Query("deviceModel") String deviceModel, @Query("deviceLocation") String deviceLocation, @Query("devicePlatform") String devicePlatform);

    @GET("customMsgAfterLogin.php")
    Call<ResponseBody> customMsgAfterLogin(@Query("custId") String custId, @Query("deviceId") String deviceId);

    /**
     * Sends no header, body or query parameters at all.
     */
    @GET("authGuest.php")
    Call<ResponseBody> getAccessToken();

    @POST("versionCheckAndroid.php")
    Call<ResponseBody> checkVersion();

    @Multipart
    @POST("uploadProfileImage.php")
    Call<ResponseBody> uploadProfileImage(@Header("token") String token, @Part MultipartBody.Part file, @Query("custId") String custId, @Query("deviceId") String deviceId);

    @POST("updateCustomerDetails.php")
    Call<ResponseBody> updateUser(@Header("token") String token, @Body RequestBody params, @Query("custId") String custId, @Query("deviceId") String deviceId);

    /**
     * Every form field goes into the URL of a GET, and Retrofit URL-encodes each value.
     */
    @GET("contactUs.php")
    Call<ResponseBody> contactUs(@Query("name") String name, @Query("email") String email,
                                 @Query("telephone") String telephone, @Query("comment") String comment);

    /**
     * The path comes entirely from the caller: a relative value resolves against the base URL, and
     * an absolute one replaces it.
     */
    @GET
    Call<ResponseBody> getCountry(@Url String url);

    /**
     * PUT with no body; the email and ids are sent only as query values.
     */
    @PUT("forgotPassword.php")
    Call<ResponseBody> forgotPassword(@Query("email") String email, @Query("custId") String custId, @Query("deviceId") String deviceId);

    /**
     * Here the token is a query parameter rather than the "token" header used by getUserInfo and
     * updateUser.
     */
    @GET("updatePassword.php")
    Call<ResponseBody> updatePassword(@Query("token") String token, @Query("oldpass") String oldPassword, @Query("newpass") String newPassword,
                                      @Query("custId") String custId, @Query("deviceId") String deviceId);

    @POST("orderHistory.php")
    Call<ResponseBody> orderHistory(@Header("token") String token, @Body RequestBody params, @Query("custId") String custId, @Query("deviceId") String deviceId);

    @GET("getPushNotification.php")
    Call<ResponseBody> getPushNotification(@Query("custId") String custId, @Query("deviceId") String deviceId);

    /**
     * Query keys are sent exactly as spelled, so renaming "notificaitonId" changes the parameter
     * name the request carries.
     */
    @GET("seenPushNotification.php")
    Call<ResponseBody> seenPushNotification(@Query("custId") String custId, @Query("deviceId") String deviceId, @Query("notificaitonId") String notificationId);

    @GET("deletePushNotification.php")
    Call<ResponseBody> deletePushNotification(@Query("custId") String custId, @Query("deviceId") String deviceId, @Query("notificaitonId") String notificationId);

    @POST("getMovies.php")
    Call<ResponseBody> getMovieList(@Body RequestBody params, @Query("custId") String custId, @Query("deviceId") String deviceId, @Query("searchName") String searchName);

    @POST("purchasedProduct.php")
    Call<ResponseBody> purchasedProduct(@Body RequestBody params, @Query("custId") String custId, @Query("deviceId") String deviceId, @Query("searchName") String searchName);

    @POST("purchasedProductById.php")
    Call<ResponseBody> purchasedProductById(@Body RequestBody params, @Query("custId") String custId, @Query("deviceId") String deviceId);

    @POST("deleteAccount.php")
    Call<ResponseBody> deleteAccount(@Body RequestBody params, @Query("custId") String custId, @Query("deviceId") String deviceId);

    /**
     * A POST whose only inputs are query values, so it sends an empty body.
     */
    @POST("getNewsfeed.php")
    Call<ResponseBody> getNewsfeed(@Query("page") String page, @Query("custId") String custId);

    @POST("getNewsfeedById.php")
    Call<ResponseBody> getNewsfeedById(@Body RequestBody params, @Query("page") String page);

    @POST("addNewsfeedReport.php")
    Call<ResponseBody> addNewsfeedReport(@Body RequestBody params, @Query("custId") String custId, @Query("deviceId") String deviceId);

    @POST("addNewsfeedComment.php")
    Call<ResponseBody> addNewsfeedComment(@Body RequestBody params, @Query("custId") String custId, @Query("deviceId") String deviceId);

    @POST("addNewsfeedLike.php")
    Call<ResponseBody> addNewsfeedLike(@Body RequestBody params, @Query("custId") String custId, @Query("deviceId") String deviceId);

    @GET("countryList.php")
    Call<ResponseBody> getCountryList();

    @GET("geoLocation.php")
    Call<ResponseBody> getGeoLocation();

    /**
     * All five device fields go in the query string; there is no body.
     */
    @POST("deviceTag.php")
    Call<ResponseBody> addDeviceTag(@Query("custId") String custId,@Query("deviceId") String deviceId,@Query("deviceModel") String deviceModel,@Query("deviceLocation") String deviceLocation,@Query("devicePlatform") String devicePlatform);

    @GET("deviceTaggedInfo.php")
    Call<ResponseBody> getTaggedDeviceList(@Query("custId") String custId, @Query("deviceId") String deviceId);

    @POST("deviceTagRemove.php")
    Call<ResponseBody> deviceTagRemove(@Query("custId") String custId, @Query("itemId") String itemId, @Query("deviceId") String deviceId);

    /**
     * Takes only a body, so any ids must be inside the JSON payload, unlike changeSendSMS, which
     * also adds them as query values.
     */
    @POST("changeVerifySMS.php")
    Call<ResponseBody> changeVerifySMS(@Body RequestBody params);

    @POST("changeSendSMS.php")
    Call<ResponseBody> changeSendSMS(@Body RequestBody params, @Query("custId") String custId, @Query("deviceId") String deviceId);

    @POST("verifySMS.php")
    Call<ResponseBody> verifySMS(@Body RequestBody params);

    @POST("sendSMS.php")
    Call<ResponseBody> sendSMS(@Body RequestBody params);

    //============================================== Cart API ========================================

    @POST("getCart.php")
    Call<ResponseBody> getCart(@Body RequestBody params);

    /**
     * Cart calls have no query or header, so anything identifying the customer has to travel
     * inside the JSON body.
     */
    @POST("getCartCount.php")
    Call<ResponseBody> getCartCount(@Body RequestBody params);

    @PUT("updateCart.php")
    Call<ResponseBody> updateCart(@Body RequestBody params);

    /**
     * Same body-only shape as updateCart, sent to a separate script.
     */
    @PUT("updateCartBatch.php")
    Call<ResponseBody> updateCartBatch(@Body RequestBody params);

    @POST("deleteItemFromCart.php")
    Call<ResponseBody> deleteItemFromCart(@Body RequestBody params);

    @POST("addToCart.php")
    Call<ResponseBody> addToCart(@Body RequestBody params);

    //============================================ Product API =======================================

    @POST("getAdvBanner.php")
    Call<ResponseBody> getAdvBanner();

    /**
     * The product id goes in the body and the device id in the query string.
     */
    @POST("productbyId.php")
    Call<ResponseBody> productbyId(@Body RequestBody params, @Query("deviceId") String deviceId);

    /**
     * sortBy and page are plain strings; the page is sent as text, such as "1".
     */
    @POST("bestSellingProduct.php")
    Call<ResponseBody> bestSellingProduct(@Body RequestBody params, @Query("sortBy") String sortBy,@Query("page") String page);


    /**
     * Retrofit leaves out a query parameter whose value is null, so unused filters can be passed
     * as null.
     */
    @GET("searchProducts.php")
    Call<ResponseBody> searchProducts(@Query("name") String name, @Query("cat") String cat, @Query("sku") String sku,
                                      @Query("pricefrom") String pricefrom, @Query("priceto") String priceto);

    @POST("latestProduct.php")
    Call<ResponseBody> getLatestProduct(@Body RequestBody params, @Query("sortBy") String sortBy,@Query("page") String page);

    @POST("featuredProducts.php")
    Call<ResponseBody> featuredProducts(@Body RequestBody params, @Query("sortBy") String sortBy,@Query("page") String page);

    /**
     * The call Store makes, with a {"custId": ...} body, the LATEST sort key and page "1".
     */
    @POST("products.php")
    Call<ResponseBody> allProducts(@Body RequestBody params, @Query("sortBy") String sortBy, @Query("page") String page);

    @POST("addToWishlist.php")
    Call<ResponseBody> addToWishlist(@Body RequestBody params, @Query("custId") String custId, @Query("deviceId") String deviceId);

    @POST("deleteWishlist.php")
    Call<ResponseBody> deleteWishlist(@Body RequestBody params, @Query("custId") String custId, @Query("deviceId") String deviceId);

    @POST("getWishlist.php")
    Call<ResponseBody> getWishlist(@Body RequestBody params, @Query("custId") String custId, @Query("deviceId") String deviceId);

    @POST("addReviewRating.php")
    Call<ResponseBody> addReviewRating(@Body RequestBody params, @Query("deviceId") String deviceId);

    /**
     * The customer and device ids go in the query, and the order details go in the body.
     */
    @POST("webCheckout.php")
    Call<ResponseBody> webCheckout(@Body RequestBody params, @Query("custId") String custId, @Query("deviceId") String deviceId);

    /**
     * The refresh token travels in a header named "refresh_token", separate from the "token"
     * header used by the other calls.
     */
    @GET("refreshToken.php")
    Call<ResponseBody> refreshToken(@Header("refresh_token") String refreshToken, @Query("custId") String custId, @Query("deviceId") String deviceId);
}
