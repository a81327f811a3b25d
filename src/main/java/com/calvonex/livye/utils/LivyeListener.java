/*
 * Callbacks for sales expiry, notices, adverts, channel responses and feed failures; every method
 * defaults to doing nothing.
 */
package com.calvonex.livye.utils;

public interface LivyeListener {

    default void onSalesExpired(){}

    default void onNocMessage(String msg){}

    default void onAdvertisement(String content, String img , long duration){}

    default void onChannelResponse(String json){}

    default void onFeedFailed(String reason){}
}
