/*
 * Renders every page of a PDF up front into bitmaps stacked in a scroll view, with an error label
 * laid over the pages. open replaces any shown document, and release closes the renderer and the
 * file. The outline style sets page margins and frames. The view's own touch handling turns single
 * taps into click callbacks and pinches into a zoom of the page column between 1 and 4.
 */
package oz.toto.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

/**
 * Shows the pages of a PDF file stacked in a scroll view, rendered with PdfRenderer.
 */
public class PdfView extends FrameLayout {
	/**
	 * applyOutline compares only against NONE and DEFAULT, so any other value lays out like
	 * OUTLINE_FLAT.
	 */
	public static final int OUTLINE_DEFAULT = 0;
	public static final int OUTLINE_NONE = 256;
	public static final int OUTLINE_FLAT = 512;

	private ScrollView scrollView;
	private LinearLayout pages;
	private TextView errorView;
	private ParcelFileDescriptor descriptor = null;
	private PdfRenderer renderer = null;
	private int outlineStyle = OUTLINE_DEFAULT;
	private boolean allowZoom = true;
	private boolean callbackEnabled = false;
	private OnClickListener clickListener = null;
	private float scale = 1;
	private GestureDetector tapDetector;
	private ScaleGestureDetector scaleDetector;

	public PdfView(Context context) {
		super(context);
		scrollView = new ScrollView(context);
		pages = new LinearLayout(context);
		pages.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		errorView = new TextView(context);
		errorView.setText("Cannot open the PDF document.");
		errorView.setTextColor(Color.WHITE);
		errorView.setBackgroundColor(Color.rgb(160, 0, 0));
		errorView.setPadding(20, 20, 20, 20);
		errorView.setVisibility(GONE);
		addView(errorView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (callbackEnabled && clickListener != null)
					clickListener.onClick(PdfView.this);
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The gesture factor multiplies the running scale, which is then clamped: a scale
				// of 3 with a factor of 1.5 gives 4.5, which becomes 4.
				scale = Math.max(1, Math.min(4, scale * detector.getScaleFactor()));
				pages.setScaleX(scale);
				pages.setScaleY(scale);
				return true;
			}
		});
	}

	/**
	 * Renders every page of the file; false when it can't be opened.
	 */
	public boolean open(String path) {
		// Starting with release drops the pages and closes the file of an earlier open, even when
		// the new path is null.
		release();
		if (path == null)
			return false;
		try {
			descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(descriptor);
			for (int i = 0; i < renderer.getPageCount(); i++) {
				PdfRenderer.Page page = renderer.openPage(i);
				Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
				// Painted white first so transparent parts of the page show as paper.
				bitmap.eraseColor(Color.WHITE);
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				// PdfRenderer allows only one open page at a time, so each page is closed before
				// the next openPage.
				page.close();
				ImageView image = new ImageView(getContext());
				image.setAdjustViewBounds(true);
				image.setImageBitmap(bitmap);
				pages.addView(image);
			}
			applyOutline();
			return true;
		} catch (Throwable th) {
			th.printStackTrace();
			release();
			return false;
		}
	}

	public void setViewerBackgroundColor(int color) {
		scrollView.setBackgroundColor(color);
	}

	/**
	 * 0 draws a dark outline around each page, 512 (flat) only spaces the pages, 256 (none) neither.
	 */
	public void setOutlineStyle(int style) {
		outlineStyle = style;
		applyOutline();
	}

	private void applyOutline() {
		// With the default style, each page gets a 16-pixel margin on top and both sides, plus a
		// 2-pixel dark frame made of padding over the background. The bottom margin is 0, so the
		// next page's top margin is the only gap between pages.
		int margin = outlineStyle == OUTLINE_NONE ? 0 : 16;
		int border = outlineStyle == OUTLINE_DEFAULT ? 2 : 0;
		for (int i = 0; i < pages.getChildCount(); i++) {
			ImageView image = (ImageView) pages.getChildAt(i);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, margin, margin, 0);
			image.setLayoutParams(params);
			image.setPadding(border, border, border, border);
			image.setBackgroundColor(border > 0 ? Color.DKGRAY : Color.TRANSPARENT);
		}
	}

	public void setAllowZoom(boolean allow) {
		allowZoom = allow;
		if (!allow) {
			scale = 1;
			pages.setScaleX(1);
			pages.setScaleY(1);
		}
	}

	public void setCallbackEnabled(boolean enabled) {
		callbackEnabled = enabled;
	}

	public void setOnViewClickListener(OnClickListener listener) {
		clickListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The tap detector sees every event and the scale detector only while zooming is allowed;
		// the children still receive each event through super.
		tapDetector.onTouchEvent(event);
		if (allowZoom)
			scaleDetector.onTouchEvent(event);
		super.dispatchTouchEvent(event);
		// Always true, so this view keeps the whole gesture even when no child handles it.
		return true;
	}

	public void showError(boolean show) {
		errorView.setVisibility(show ? VISIBLE : GONE);
	}

	public void release() {
		pages.removeAllViews();
		try {
			// The renderer is closed before the descriptor it reads from; a failure is only
			// logged, and both fields are still cleared.
			if (renderer != null)
				renderer.close();
			if (descriptor != null)
				descriptor.close();
		} catch (Throwable th) {
			th.printStackTrace();
		}
		renderer = null;
		descriptor = null;
	}
}
