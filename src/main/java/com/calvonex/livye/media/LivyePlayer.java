/*
 * Builds an ExoPlayer for one HLS stream whose HTTP requests carry the stored access token, device
 * MAC and device id from LivyePreference, plus the channel, customer and content values passed in.
 * InitPlayer first sets up the HTTP factory that sends these headers, then an optional bandwidth
 * listener that shows the measured bitrate, then the player, and finally an HLS source that it
 * prepares before returning the player. LivyePreference must already be constructed, because its
 * getters read a static preferences object.
 */
package com.calvonex.livye.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.calvonex.livye.R;
import com.calvonex.livye.preference.LivyePreference;

import java.text.DecimalFormat;

public class LivyePlayer {

    public static ExoPlayer InitPlayer(TextView sigQuality,LinearLayout sigLayout,Context context,String url,String channelid,String channelname,String customermail,String contentId){

        HttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(context,context.getString(R.string.app_name)));
        // Default request properties are copied onto every data source this factory creates, so
        // playlist and segment requests alike send these headers.
        dataSourceFactory.getDefaultRequestProperties().set("x-access-token", LivyePreference.getEncodedToken());
        dataSourceFactory.getDefaultRequestProperties().set("mac-address", LivyePreference.getDeviceMac());
        dataSourceFactory.getDefaultRequestProperties().set("stb-id", LivyePreference.getDeviceId());
        dataSourceFactory.getDefaultRequestProperties().set("channel-id", channelid);
        // Combines id and name, e.g. channelid "101" and channelname "News" give the header value
        // "101 - News".
        dataSourceFactory.getDefaultRequestProperties().set("channel-name", channelid + " - " + channelname);
        dataSourceFactory.getDefaultRequestProperties().set("customer-email", customermail);
        dataSourceFactory.getDefaultRequestProperties().set("content-id", contentId);

        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        if(sigQuality != null){
            // new Handler() binds to the calling thread's looper, so this callback, which touches
            // views, runs on that thread; InitPlayer therefore has to be called from the main
            // thread.
            bandwidthMeter.addEventListener(new Handler(), (elapsedMs, bytes, bitrate) -> {
                // Divides bits per second by 1048576 as a float, e.g. a bitrate of 3145728 gives
                // 3.0 and is shown as "3", while 6291456 gives 6.0 and hides the layout.
                float bitToMb = bitrate / (1024 * 1024f);
                // Only values strictly between 0 and 5 are shown; INVISIBLE hides the layout but
                // keeps its space, and only sigQuality is null-checked, not sigLayout.
                if(bitToMb >0 && bitToMb < 5){
                    sigQuality.setText(new DecimalFormat("##.##").format(bitToMb));
                    sigLayout.setVisibility(View.VISIBLE);
                }else{
                    sigLayout.setVisibility(View.INVISIBLE);
                }
            });
        }

        ExoPlayer exoPlayer = new SimpleExoPlayer.Builder(context.getApplicationContext(), new DefaultRenderersFactory(context, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER))
                .setBandwidthMeter(bandwidthMeter)
                .build();
        // Wraps the header-bearing HTTP factory so that non-HTTP URIs can also be opened, while
        // HTTP ones still go through it.
        DefaultDataSourceFactory mediaFactory = new DefaultDataSourceFactory(context, dataSourceFactory);
        HlsMediaSource.Factory mediaSourceFactory  = new HlsMediaSource.Factory(mediaFactory);
        MediaSource mediaSource = mediaSourceFactory.createMediaSource(Uri.parse(url));
        exoPlayer.prepare(mediaSource);

        return exoPlayer;

    }
}
