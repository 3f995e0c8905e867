package com.elteza.muslim.others;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class MyMediaPlayer extends MediaPlayer{
	
	private static final String TAG = "MyMediaPlayer";

	/**
	 * Preparation runs asynchronously. Returns null if the data source is rejected, after
	 * releasing the player. Playback starts only through the wrapper in setOnPreparedListener.
	 */
	public static MyMediaPlayer create(Context context, Uri uri) {
        MyMediaPlayer mp = new MyMediaPlayer();
        try {
                mp.setDataSource(context, uri);
                mp.prepareAsync();
                return mp;
            } catch (IOException ex) {
                LOG.d(TAG, "create failed:", ex);
                // fall through
            } catch (IllegalArgumentException ex) {
                LOG.d(TAG, "create failed:", ex);
                // fall through
            } catch (SecurityException ex) {
                LOG.d(TAG, "create failed:", ex);
                // fall through
            }
            mp.release();
            return null;
    }
	
	private boolean started = false;
	private boolean canceled = false;
	private boolean listening = false;
	
	public MyMediaPlayer() {
		super();
		// A failed preparation ends it as well: a release waiting for it, or any later one, then
		// frees the player.
		super.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				started = true;
				if ( canceled ) {
					LOG.e( TAG , "release on error "+this );
					mp.release();
				}
				return false;
			}
		});
	}

	/**
	 * Before preparation finishes, release only marks the player canceled; the prepared callback
	 * (or the error one) then does the real release. Without a prepared listener nothing waits,
	 * so the release is done at once.
	 */
	public void release() {
		if ( started || !listening ){
			LOG.e( TAG , "release "+this );
			super.release();
		}else{
			LOG.e( TAG , "canceled "+this );
			canceled = true;
		}
	}

	@Override
	public void setOnPreparedListener(final OnPreparedListener listener) {
		listening = true;
		super.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// started is set first, so a release from inside the listener, or the canceled
				// branch below, releases at once.
				started = true;
				if ( canceled ) {
					LOG.e( TAG , "release in prep "+this );
					mp.release();
				} else {
					LOG.e( "ttt" , "execute listener "+this );
					listener.onPrepared(mp);
					mp.start();
				}
			}
		});
	}

	
	
}
