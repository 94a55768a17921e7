/*
 * Plays an animated GIF in an ImageView by decoding it as a Movie. While playing, each onDraw
 * draws the frame for the elapsed time, scaled to the canvas, then invalidates to ask for the next
 * frame. setGifData starts playback, and the three overridden image setters call reset to return
 * to normal drawing.
 */
package oz.toto.framework.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;

public class GifImageView extends ImageView {

	boolean playing = false;
	private InputStream inputStream = null;
	private Movie movie = null;
	private long startTime = 0;

	public GifImageView(Context context) {
		super(context);
	}
	
	public void setGifData(byte[] gif) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		playing = true;
		
		try { movie = Movie.decodeByteArray(gif, 0, gif.length); } catch(Exception ex) {}
		if(movie != null) {
			// Calls super directly so the overridden setImageDrawable does not reset the playing
			// state just set; the still first frame becomes the underlying drawable.
			try { super.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(gif, 0, gif.length))); } catch(Exception ex) {}
		} else {
			setImageBitmap(null);
		}
	}
	
	public void reset() {
		playing = false;
		inputStream = null;
		movie = null;
		startTime = 0;
	}
	
	@Override
	public void setImageResource(int resid) {
		reset();
		super.setImageResource(resid);
	}
	
	@Override
	public void setImageURI(Uri uri) {
		reset();
		super.setImageURI(uri);
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		reset();
		super.setImageDrawable(drawable);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(playing) {
			long now = SystemClock.uptimeMillis();
			 
			if (startTime == 0) {
				startTime = now;
			}
			 
			if (movie != null) {
				int duration = movie.duration();
				if (duration == 0) { 
					duration = 1000; 
				}
				
				// Elapsed time wraps around the duration: 2500 ms into a 1000 ms GIF draws time
				// 500.
				int relTime = (int)((now - startTime) % duration);
				movie.setTime(relTime);
				canvas.save();
				float w = (float)canvas.getWidth() / (float)movie.width();
				float h = (float)canvas.getHeight() / (float)movie.height();
				canvas.scale(w, h);
				movie.draw(canvas, 0, 0);
				canvas.restore();
			 
				invalidate();
			}
		} else {
			super.onDraw(canvas);
		}
	}
}
