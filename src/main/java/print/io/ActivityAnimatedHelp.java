/*
 * Plays the video whose URI arrives in the "video_to_play" extra and, when playback ends, returns
 * RESULT_OK and closes with a fade.
 */
package print.io;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import unnamed.AppResources;

public class ActivityAnimatedHelp extends SuperActivity
{
    private VideoView videoView;
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( AppResources.Layout.activity_animated_help );
        videoView = (VideoView) findViewById( AppResources.Id.animated_help );
        // A transparent background lets the layout behind show around the video.
        videoView.setBackgroundColor( Color.TRANSPARENT );
        Intent intent = getIntent();
        if ( intent != null )
        {
            String video = intent.getStringExtra( "video_to_play" );
            videoView.setVideoURI( Uri.parse( video ) );
            videoView.requestFocus();
            videoView.setOnCompletionListener( new OnCompletionListener()
            {
                @Override
                public void onCompletion( MediaPlayer mp )
                {
                    // The result is set only on completion, so leaving early reports no success.
                    setResult( RESULT_OK );
                    finish();
                    overridePendingTransition( AppResources.Anim.fade_in, AppResources.Anim.fade_out );
                }
            } );
            videoView.start();
        }
    }
    
}
