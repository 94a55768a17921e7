/*
 * Hosts a web app inside an Android layout: a WebView with a bottom navigator bar, plus a
 * full-screen loading indicator overlay. run() records the data path and creates a ManifestLoader.
 * onSessionReady() stores its manifest in DisplayInfo.settings, builds the WebView on the first
 * call only, and then loads the page chosen by the manifest's schema. Request interception serves
 * the framework script, cached files and OZStorage paths from local files. Page-finish events
 * rebuild the navigator bar and clear history after a re-run. The indicator methods post their
 * view work to the UI thread, and remote indicator images are fetched on a background
 * IndicatorLoader thread that refreshes the overlay when they arrive.
 */
package oz.toto.framework;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import oz.api.OZReportCommandListener;
import oz.main.OZStorage;
import oz.toto.framework.OZTotoIndicatorManager.IndicatorOption;
import oz.toto.framework.util.FrameworkUtil;
import oz.toto.framework.util.GifImageView;
import oz.toto.framework.util.TintButton;
import oz.toto.framework.js.OZPDFViewer;
import oz.toto.framework.js.OZTotoStorage;
import oz.toto.framework.js.OZViewer;

/**
 * Everything a page needs is looked up in DisplayInfo under the current data path, so most methods
 * behave differently before and after run() and onSessionReady() have filled it in.
 */
public final class OZTotoWebView extends LinearLayout {

    /**
     * navigatorMode values: DEFAULT defers to the manifest's visible flag, while VISIBLE and
     * INVISIBLE override it (see isNavigatorVisible).
     */
    public static final int NAVIGATOR_DEFAULT = 1;
    public static final int NAVIGATOR_VISIBLE = 2;
    public static final int NAVIGATOR_INVISIBLE = 3;
    private int navigatorMode = NAVIGATOR_DEFAULT;

    /**
     * debug is static, so setDebugMode switches verbose console output for every instance at once.
     */
    static String TAG = "OZToto"; private static boolean debug = false;
    static { try { System.loadLibrary("skia_android"); } catch (Throwable th) { Log.e("lib skia_android", th.getLocalizedMessage(), th); } }
    static { try { System.loadLibrary("ozrv"); } catch (Throwable th) { Log.e("lib ozrv", th.getLocalizedMessage(), th); } }

    private OZTotoWebViewHost host;
    /**
     * Set by run() when it is not the first load. onPageFinished then clears WebView history, so
     * Back cannot return to the previously run app.
     */
    private boolean clearHistoryPending = false;
    public OZTotoWebViewHost getViewHost() { return this.host; }

    Activity activity = null;
    boolean firstLoad = true;
    WebView webView = null;
    public OZTotoInterface _totoInterface = null;
    private OZTotoWebViewClient webChromeClient;
    private boolean runtimeActive = false;
    private OZTotoRuntime runtime = null;
    private OZTotoWebViewListener listener = null;
    private String engineVersion;
    private String productVersion;
    public PdfDialog pdfDialog;

    String path;
    String query;
    /**
     * -1 means never set; setNavigatorMenuButtonVisible stores 1 for visible and 0 for hidden.
     * createNavigatorBar reads this when deciding the menu button's visibility.
     */
    int navigatorMenuState = -1;
    int extraFlag = -1;

    ManifestLoader session = null;
    private String baseUrl = null;

    ProgressBar progressBar = null;
    FrameLayout contentFrame = null;
    LinearLayout mainLayout = null;
    FrameLayout indicatorLayout = null;
    LinearLayout indicatorContainer = null;
    GifImageView indicatorImage = null;
    ProgressBar indicatorProgress = null;
    FrameLayout indicatorHolder = null;
    IndicatorLoader indicatorLoader = null;
    TextView indicatorText = null;
    IndicatorOption lastIndicatorOption = null;
    /**
     * Integer.MIN_VALUE is the "nothing saved" sentinel used by lockOrientation and
     * unlockOrientation.
     */
    int savedOrientation = Integer.MIN_VALUE;

    FrameLayout webContainer = null;
    LinearLayout navigatorView = null;
    LinearLayout webLayout = null;

    public FrameLayout divLayout = null;

    boolean loading = false;
    public LinearLayout settingLayout;
    Object extra;
    OZReportCommandListener textRecognizerListener;

    public interface ReportViewer { }

    public class DefaultReportViewer implements ReportViewer {
        OZTotoWebViewHost host;

        public DefaultReportViewer (OZTotoWebViewHost host) {
            super();
            this.host = host;
        }
    }

    private ReportViewer reportViewer;

    /**
     * Wraps a full-screen, action-bar-less Dialog around a PdfView. It can only be closed through
     * dismissDialog().
     */
    public static class PdfDialog {
        private Dialog dialog;
        private PdfView content;
        private OZPDFViewer pdfViewer;

        public PdfDialog(Context context, PdfView content, OZPDFViewer pdfViewer) {
            this.content = content;
            this.pdfViewer = pdfViewer;
            dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar);
            // Returning true consumes every key, including Back, so key presses never dismiss or
            // otherwise reach the dialog.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(content);
        }

        public PdfView getContent() {
            return content;
        }

        public OZPDFViewer getPdfViewer() {
            return pdfViewer;
        }

        public void showDialog() {
            dialog.show();
        }

        public void dismissDialog() {
            dialog.dismiss();
        }
    }

    public OZTotoWebView(Activity act) {
        super(act);

        // CookieSyncManager is only needed on platform versions below Lollipop. Failures there are
        // ignored so construction continues.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                CookieSyncManager.createInstance(act);
                CookieSyncManager.getInstance().sync();
            } catch (Exception e) {
            }
        }

        contentFrame = new FrameLayout(getContext());
        mainLayout = new LinearLayout(getContext());
        divLayout = new FrameLayout(getContext());
        indicatorLayout = new FrameLayout(getContext());
        indicatorLayout.setVisibility(GONE);
        // Consumes every touch while the overlay is visible, so taps cannot reach the web content
        // underneath.
        indicatorLayout.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        indicatorContainer = new LinearLayout(getContext());
        indicatorContainer.setOrientation(LinearLayout.VERTICAL);
        indicatorImage = new GifImageView(getContext());
        indicatorImage.setVisibility(GONE);
        indicatorImage.setScaleType(ImageView.ScaleType.FIT_XY);
        indicatorText = new TextView(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        indicatorText.setLayoutParams(lp);
        indicatorText.setPadding(0, 0, 0, 0);
        indicatorProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
        indicatorHolder = new FrameLayout(getContext());
        indicatorHolder.addView(indicatorProgress);
        indicatorHolder.addView(indicatorImage);
        indicatorContainer.addView(indicatorHolder, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        indicatorContainer.setGravity(Gravity.CENTER);
        indicatorLayout.addView(indicatorContainer, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        indicatorLoader = new IndicatorLoader();

        // mainLayout is added before indicatorLayout, so the overlay is drawn on top of the web
        // content inside contentFrame.
        contentFrame.addView(mainLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentFrame.addView(indicatorLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        activity = act;
        DisplayInfo.activity = act;
        if (activity == null) {
            Log.e(TAG, "Activity is null error.");
        }

        System.setProperty("USER_REQUEST", "oz.toto.framework.HttpTotoRequestPoster");
        System.setProperty("USER_HTTP_CLIENT", "oz.toto.framework.HttpTotoClient");

        FrameworkUtil.initBasePath(this);
        FrameworkUtil.initPackageName(this);
        // The host and the WebView are created here, but the WebView is only configured and
        // attached later, in setupWebView on the first onSessionReady.
        host = new OZTotoWebViewHost(this, 3);
        webView = new KeyDispatchWebView(this, activity);
        this.reportViewer = new DefaultReportViewer(host);
    }

    LinearLayout getWebLayout() {
        return this.webLayout;
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved before the prefix test. The
     * trailing separator stops a sibling from matching: a base of /x/Download does not accept
     * /x/Downloads2/a.pdf.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    public void run(String domainOrPathname) {
        run(domainOrPathname, "", "");
    }

    public void run(String domainOrPathname, String path) {
        run(domainOrPathname, path, "");
    }

    /**
     * The do/while(false) gives a block that break can leave early. An invalid data path reports
     * error 1001 and skips creating the ManifestLoader.
     */
    public void run(String domainOrPathname, String path, String query) {
        // A leading slash is dropped so the path can be appended after baseUrl's own slash;
        // "/index.html" becomes "index.html".
        if (path != null && path.startsWith("/"))
            path = path.substring(1, path.length());
        this.path = path;
        this.query = query;
        do {
            try {
                if (!firstLoad) {
                    clearHistoryPending = true;
                }
                // Only one trailing slash is removed: "D/" becomes "D", and baseUrl then gets
                // exactly one slash back as "D/".
                int lastSlash = domainOrPathname.lastIndexOf("/");
                if (lastSlash >= 0 && lastSlash == domainOrPathname.length() - 1) {
                    domainOrPathname = domainOrPathname.substring(0, lastSlash);
                }
                DisplayInfo.dataPath = domainOrPathname;
                baseUrl = DisplayInfo.getDataPath() + "/";
                if (debug) { System.out.println("URLEncoder.encode(currentDomain)==" + URLEncoder.encode(DisplayInfo.getDataPath(), "UTF-8")); }
                // Encoding or other exceptions are swallowed. The emptiness check that follows is
                // what decides whether loading goes on.
                DisplayInfo.registry.put(DisplayInfo.getDataPath(), URLEncoder.encode(DisplayInfo.getDataPath(), "UTF-8")); // Add domain to registry.
            } catch (Throwable e) {
            }
            // check if currentDomain is empty or invalid
            if (FrameworkUtil.isEmpty(DisplayInfo.getDataPath())) {
                reportError(buildUrl(), "1001");
                break;
            }
            // onSessionReady reads session.getManifest(), so session has to be assigned here
            // before that callback runs.
            session = new ManifestLoader(this);
            if (debug) {
                final String packagename = activity.getApplicationContext().getPackageName();
                System.out.println("APP-ID = " + packagename);
                break;
            }
        } while (false);
    }

    /**
     * The manifest is stored under the current data path even when it is null. PageLoadTask treats
     * a null entry as a failure and reports the loader's status code.
     */
    final void onSessionReady(boolean isSuccess) {

        DisplayInfo.settings.put(DisplayInfo.getDataPath(), session.getManifest());

        // WebView setup happens only on the first session. Later run() calls reuse the configured
        // WebView and only load a new page.
        if (firstLoad) {
            DisplayInfo.rootPath = DisplayInfo.getDataPath();

            DisplayInfo.updateDisplayMetrics(activity);

            // Must come before loadPage: the task's onPostExecute loads into webView, and the
            // WebViewClient installed here is what clears history and refreshes the navigator.
            setupWebView();
        }

        loadPage(true);

        if (firstLoad) firstLoad = false;
    }

    /**
     * The containers are created lazily, so a second call would not rebuild them. It does re-add
     * webContainer and divLayout, which would fail once they already have a parent, so this runs
     * only from the first onSessionReady.
     */
    private void setupWebView() {
        if (webContainer == null) {
            webContainer = new FrameLayout(activity);
            webContainer.setBackgroundColor(Color.WHITE);
        }
        if (webLayout == null) {
            webLayout = new LinearLayout(activity);
            webLayout.setOrientation(LinearLayout.VERTICAL);
            webLayout.setBackgroundColor(Color.WHITE);
            webContainer.addView(webLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 lets the web area take all height left over after the navigator bar, which
        // refreshNavigator appends below it in mainLayout.
        mainLayout.addView(webContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

        webContainer.addView(divLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        webView.setBackgroundColor(Color.WHITE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);

        setUserAgent();

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        _totoInterface = new OZTotoInterface(this);
        Log.e("toto", OZTotoInterface.interfaceName);
        // Exposes _totoInterface to page JavaScript under OZTotoInterface.interfaceName. It must
        // be added before any page loads to be visible to that page's scripts.
        webView.addJavascriptInterface(_totoInterface, OZTotoInterface.interfaceName);

        //Progress bar
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        ShapeDrawable shapeDraw = new ShapeDrawable(new RectShape());
        shapeDraw.getPaint().setColor(Color.parseColor("#31b8e6"));
        // A ClipDrawable reveals its shape from the left in proportion to its level, giving a flat
        // coloured bar. Max 10000 matches the drawable level range, and onPageFinished sets 10000
        // for a full bar.
        ClipDrawable clip = new ClipDrawable(shapeDraw, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(clip);
        progressBar.setBackgroundDrawable(activity.getResources().getDrawable(android.R.drawable.progress_horizontal));
        progressBar.setMax(10000);
        webView.addView(progressBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 10, Gravity.TOP));
        progressBar.setVisibility(View.INVISIBLE);
        settingLayout = new LinearLayout(activity);

        this.webChromeClient = new OZTotoWebViewClient(this);
        webView.setWebChromeClient(webChromeClient);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                try {
                    DownloadManager dm = (DownloadManager) OZTotoWebView.this.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    // With no Content-Disposition the name is guessed from the URL and MIME type.
                    // Otherwise an "inline; filename=" prefix is cut off and quotes are removed,
                    // so inline; filename="a.pdf" gives a.pdf.
                    String fileName = contentDisposition == null ? URLUtil.guessFileName(url, null, mimeType) : contentDisposition.replace("inline; filename=","");
                    fileName = fileName.replaceAll("\"", "");
                    // OZStorage URLs point at local files, so they are copied directly into the
                    // Downloads folder and registered with DownloadManager. Any other URL is
                    // queued as a normal DownloadManager request.
                    if (OZTotoStorage.isOZStoragePath(url)) {
                        File inputFile = new File(OZTotoStorage.convertOZStoragePath(url));
                        byte[] data = FrameworkUtil.readAll(new FileInputStream(inputFile));
                        File outputPath = new File(OZStorage.getExternalStorageDirectoryPath(OZTotoWebView.this.getContext()) + "/" + Environment.DIRECTORY_DOWNLOADS);
                        if (!outputPath.isDirectory()) {
                            outputPath.mkdirs();
                        }
                        String[] decodeOZStoragePath = OZTotoStorage.getCategoryAndKeyFromOZStoragePath(url);
                        // The second element of the category/key pair is used as the file name
                        // under Downloads. It can contain path parts, which is why the directory
                        // check below follows.
                        String remotePath = decodeOZStoragePath[1];
                        File outputFile = new File(OZStorage.getExternalStorageDirectoryPath(OZTotoWebView.this.getContext()) + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + remotePath);
                        // Collisions get a numbered suffix before the extension: if report.pdf
                        // exists, report (1).pdf is tried, then report (2).pdf, until a free name
                        // is found. A name without a dot gets no extension, such as notes (1).
                        if (outputFile.exists()) {
                            String ext = "";
                            if (remotePath.contains(".")) {
                                int dotPos = remotePath.lastIndexOf(".");
                                ext = remotePath.substring(dotPos);
                                remotePath = remotePath.substring(0, dotPos);
                            }
                            String outputFormat = OZStorage.getExternalStorageDirectoryPath(OZTotoWebView.this.getContext()) + "/" + Environment.DIRECTORY_DOWNLOADS + ("/%s (%d)%s");
                            for (int i = 1; outputFile.exists(); i += 1) {
                                outputFile = new File(String.format(outputFormat, remotePath, i, ext));
                            }
                        }
                        // Rejects any name whose canonical path falls outside the Downloads
                        // directory; the IOException lands in the catch below and nothing is
                        // written.
                        if (!isInsideDirectory(outputPath, outputFile)) {
                            throw new IOException("Invalid download path: " + remotePath);
                        }
                        OutputStream output = new FileOutputStream(outputFile);
                        try {
                            output.write(data);
                        } finally {
                            output.close();
                        }
                        // Registers the already written file so it appears in the system downloads
                        // list with a completion notification, because DownloadManager did not
                        // fetch it itself.
                        dm.addCompletedDownload(outputFile.getName(), outputFile.getName(), true, mimeType, outputFile.getAbsolutePath(), outputFile.length(), true);
                    } else {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setMimeType(mimeType);
                        request.addRequestHeader("User-Agent", userAgent);
                        request.setDescription("Downloading file");
                        request.setTitle(fileName);
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                        dm.enqueue(request);
                    }
                } catch (Throwable th) {
                    if (OZTotoWebView.debug) { System.out.println(th.getMessage()); }
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only missing-file errors are reported to the listener, as code 2001. All other
                // errors just go through to the default handling.
                switch(errorCode){
                    case ERROR_FILE_NOT_FOUND:
                    case ERROR_FILE:
                        reportError(failingUrl, "2001");
                        break;
                    default:
                        break;
                }

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (OZTotoWebView.debug) { System.out.println("onPageStarted URL ="+url); }
                // The framework script is injected at every page start, before the page's own
                // scripts run to completion, so the page can use the framework API.
                injectFrameworkScript(view, "totoresource/oztotoframework.js");

                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
                super.onPageStarted(view, url, favicon);
            }

            /**
             * Insert frame work script into web page.
             */
            private void injectFrameworkScript(WebView view, String path) {
                InputStream inputStream;
                try {
                    inputStream = OZTotoWebView.this.getResources().getAssets().open(path);

                    // available() sizes the buffer for the whole asset, and a single read() fills
                    // it.
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    inputStream.close();

                    // Base64 lets the script travel inside a single-quoted javascript: URL without
                    // escaping quotes or newlines; the page decodes it with atob and evaluates it.
                    String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
                    view.loadUrl("javascript:console.log('try load oztotoframework.js...'); eval(window.atob('" + encoded + "')); ");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                // The query string is cut off only to test the file name, so
                // "D/oztotoframework.js?v=1" still matches.
                String apath = url;
                if (apath.indexOf('?') != -1) {
                    apath = apath.substring(0, apath.indexOf('?'));
                }
                // A request for oztotoframework.js under the data path is answered with the
                // bundled copy. When that copy cannot be opened, the request falls through to the
                // network.
                if (!FrameworkUtil.isEmpty(DisplayInfo.getDataPath()) && url.startsWith(DisplayInfo.getDataPath()) && apath.endsWith("oztotoframework.js")) {
                    InputStream is = FrameworkUtil.openFrameworkScript(OZTotoWebView.this.activity);
                    if (is != null) {
                        System.out.println("Local oztotoframework.js loading...");
                        try {
                            return new WebResourceResponse(null, "UTF-8", is);
                        } catch (Throwable th) {
                            return super.shouldInterceptRequest(view, url);
                        }
                    }
                } else if (url.startsWith(DisplayInfo.getDataPath() + "/")){
                    // Maps a data-path URL to a cached file. For url "D/js/main.js?v=2", relPath
                    // is "js/main.js" and queryString is "?v=2". The query only affects the MIME
                    // type lookup, not which file is read. A "?" at position 0 is not split off.
                    String relPath = url.substring((DisplayInfo.getDataPath() + "/").length());
                    String queryString = "";
                    int index = relPath.indexOf("?");
                    if (index > 0) {
                        queryString = relPath.substring(index);
                        relPath = relPath.substring(0, index);
                    }

                    // Returning null from this method means the WebView fetches the resource
                    // itself, which is what happens when no cached file exists or it cannot be
                    // opened.
                    String localUri = FrameworkUtil.findCachedFile(relPath);
                    if (!FrameworkUtil.isEmpty(localUri)) {
                        url = "file://" + localUri + queryString;

                        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                        if (OZTotoWebView.debug) { System.out.println("Local cache Loading..."); }
                        try {
                            FileInputStream fis = new FileInputStream(localUri);
                            return new WebResourceResponse(mimetype, "UTF-8", fis);
                        } catch (Throwable th) {
                            if (OZTotoWebView.debug) { System.out.println(th.getMessage()); }
                        }
                    }
                } else if (OZTotoStorage.isOZStoragePath(url)) {
                    String localUri = OZTotoStorage.convertOZStoragePath(url);
                    // If conversion returns the URL unchanged there is no local file to serve, so
                    // the request is left to the WebView.
                    if (!url.equalsIgnoreCase(localUri)) {
                        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                        if (OZTotoWebView.debug) { System.out.println("OZStorage Loading..."); }
                        try {
                            FileInputStream fis = new FileInputStream(localUri);
                            return new WebResourceResponse(mimetype, "UTF-8", fis);
                        } catch (Throwable th) {
                            if (OZTotoWebView.debug) { System.out.println(th.getMessage()); }
                        }
                    }
                }
                if (OZTotoWebView.debug) { System.out.println("shouldInterceptRequest Original URL ="+url); }
                return super.shouldInterceptRequest(view, url);
            }



            @Override
            public void onPageFinished(WebView view, String url) {
                if (OZTotoWebView.debug) { System.out.println("onPageFinished URL ="+url); }
                super.onPageFinished(view, url);
                progressBar.setProgress(10000);
                progressBar.setVisibility(View.INVISIBLE);

                // A re-run sets this flag. Clearing here rather than in run() means the new page
                // is already in history, so only earlier entries are dropped.
                if (clearHistoryPending) {
                    webView.clearHistory();
                    clearHistoryPending = false;
                }

                // The bar is rebuilt after every page so the back and forward buttons take their
                // enabled state from the new history.
                refreshNavigator();

                _totoInterface.releaseRuntimes();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (OZTotoWebView.debug) { System.out.println("shouldOverrideUrlLoading="+url); }
                // tel: links open the dialer. Returning true stops the WebView from trying to load
                // them.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    activity.startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });


        webLayout.addView(webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void updateNavigator() {
        refreshNavigator();
    }

    /**
     * Rebuilds rather than updates the bar: any existing navigatorView is removed and a fresh one
     * is created. Full-screen mode leaves the current bar untouched and skips the margin update.
     */
    private void refreshNavigator() {
        if (isNavigatorVisible()) {
            if (host.isShowFullScreen()) {
                return;
            }

            // Check navigatorView view has already been attached to mainLayout.
            if (navigatorView != null) {
                mainLayout.removeView(navigatorView);
                navigatorView = null;
            }

            // settingLayout is only created in setupWebView (or by setNavigatorMenuButtonVisible).
            // Without it createNavigatorBar cannot place the menu button, so no bar is built.
            if (settingLayout == null)
                return;

            // Create new and attach navigator view to mainLayout
            navigatorView = createNavigatorBar();
            navigatorView.setGravity(Gravity.BOTTOM);
            if (isNavigatorVisible()) {
                navigatorView.setVisibility(View.VISIBLE);
            } else {
                navigatorView.setVisibility(View.GONE);
            }
            mainLayout.addView(navigatorView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            if (navigatorView != null) {
                mainLayout.removeView(navigatorView);
                navigatorView = null;
            }
        }

        // The delay lets the new bar be laid out first, so its measured height is available when
        // the indicator margin is computed.
        updateNavigatorMargin(100);
    }

    final boolean isRuntimeActive() { return this.runtimeActive; }

    /**
     * Replacing a live runtime releases the old one, but only when the manifest targets angularjs
     * and the old runtime has a nonzero id. Setting the same runtime again releases nothing.
     */
    final void setRuntime(boolean isActive, OZTotoRuntime runtime) {
        if (this.runtime != null && this.runtime != runtime) {
            AppManifest config = (AppManifest) DisplayInfo.settings.get(DisplayInfo.getDataPath());
            if (FrameworkUtil.isTargetMatch(config, "angularjs")) {
                if (this.runtime.__id__() != 0L) this.runtime.release();
            }
        }
        this.runtimeActive = isActive;
        this.runtime = runtime;
    }

    public WebView getWebView() {
        return webView;
    }

    final OZTotoRuntime getRuntime() {
        return runtime;
    }

    private LinearLayout createNavigatorBar() {
        LinearLayout linearLayout = new LinearLayout(activity);
        // The bar height is taken from the intrinsic height of the platform default button
        // drawable.
        int imageHeight = activity.getResources().getDrawable(android.R.drawable.btn_default).getIntrinsicHeight();
        linearLayout.setBackgroundColor(Color.rgb(40, 40, 40));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout viewHolder = new LinearLayout(activity);
        viewHolder.setOrientation(LinearLayout.HORIZONTAL);
        viewHolder.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewHolder.setGravity(Gravity.CENTER);

        // Five buttons; each button's tint holds its index (0 home, 1 back, 2 forward, 3 refresh,
        // 4 menu), and the click handler switches on getTint() to choose the action.
        TintButton[] btns = new TintButton[5];
        for (int i = 0; i < btns.length; i++) {
            btns[i] = new TintButton(activity);
            btns[i].setTint(i);

            String imageFile = "";
            switch (i) {
                case 0:
                    imageFile = "totoresource/home@2x.png";
                    break;
                case 1:
                    imageFile = "totoresource/prev@2x.png";
                    // Back and forward are disabled when the history cannot move that way. The
                    // click handler checks again, since the bar is only rebuilt when a page
                    // finishes.
                    if (null != webView) {
                        btns[i].setEnabled(webView.canGoBack());
                    }
                    break;
                case 2:
                    imageFile = "totoresource/next@2x.png";
                    if (null != webView) {
                        btns[i].setEnabled(webView.canGoForward());
                    }
                    break;
                case 3:
                    imageFile = "totoresource/refresh@2x.png";
                    break;
                case 4:
                    imageFile = "totoresource/menu@2x.png";
                    break;
            }

            Bitmap decodeBitmap = null;
            InputStream inputStream;
            try {
                // Asset names are passed through FrameworkUtil.stripDensitySuffix before opening;
                // the bitmap decoded here also decides the button size further down.
                inputStream = activity.getResources().getAssets().open(FrameworkUtil.stripDensitySuffix(imageFile));
                Drawable drawable = OZStorage.getDrawable(inputStream);
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bd = (BitmapDrawable)drawable;
                    if(null != bd.getBitmap()){
                        decodeBitmap = bd.getBitmap();
                    }
                }
                btns[i].setBackgroundDrawable(drawable);
            } catch (IOException e) {
                e.printStackTrace();
            }

            final int index = i;
            btns[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A button can outlive its WebView reference, so clicks are ignored when
                    // webView is null.
                    if (null == webView)
                        return;

                    switch (((TintButton) v).getTint()) {
                        case 0:
                            sendNavigatorAction("home", "goHome");
                            break;
                        case 1:
                            if (webView.canGoBack()) {
                                sendNavigatorAction("back", "javascript:history.back();");
                            }
                            break;
                        case 2:
                            if (webView.canGoForward()) {
                                sendNavigatorAction("forward", "javascript:history.forward();");
                            }
                            break;
                        case 3:
                            sendNavigatorAction("refresh", "javascript:location.reload(true);");
                            break;
                        case 4:
                            sendNavigatorAction("menu", "menu");
                            break;
                        default:
                            break;
                    }
                }
            });


            LinearLayout viewContainer = new LinearLayout(activity);
            // The menu button sits inside settingLayout so its visibility can be switched by
            // hiding that container. A view can have only one parent, so a fresh container is made
            // when the old one is still attached to an earlier bar.
            if (index == 4){
                if (settingLayout.getParent() != null)
                    settingLayout = new LinearLayout(activity);

                // navigatorMenuState, when set, is copied into the manifest's settingEnabled.
                // Without a manifest it sets visibility directly. The manifest check that follows
                // has the final say whenever a manifest exists.
                if (navigatorMenuState != -1) {
                    if (DisplayInfo.settings.get(DisplayInfo.getDataPath()) != null){
                        ((AppManifest) DisplayInfo.settings.get(DisplayInfo.getDataPath())).settingEnabled = navigatorMenuState == 1;
                    } else if (navigatorMenuState == 1) {
                        settingLayout.setVisibility(View.VISIBLE);
                    } else {
                        settingLayout.setVisibility(View.GONE);
                    }
                } else {
                    settingLayout.setVisibility(View.GONE);
                }

                if (DisplayInfo.settings.get(DisplayInfo.getDataPath()) != null && ((AppManifest) DisplayInfo.settings.get(DisplayInfo.getDataPath())).settingEnabled) {
                    settingLayout.setVisibility(View.VISIBLE);
                } else if (DisplayInfo.settings.get(DisplayInfo.getDataPath()) != null && ((AppManifest) DisplayInfo.settings.get(DisplayInfo.getDataPath())).settingEnabled == false) {
                    settingLayout.setVisibility(View.GONE);
                }
                viewContainer = settingLayout;
            }

            int w = LayoutParams.WRAP_CONTENT;
            int h = LayoutParams.WRAP_CONTENT;
            // On screens of 600 dpi or more the button is 1.5 times the bitmap size, so a 40x40
            // image becomes 60x60. Otherwise the bitmap's own size is used.
            if(DisplayInfo.densityDpi >= 600){
                h = (int)(decodeBitmap.getHeight()*1.5f);
                w = (int)(decodeBitmap.getWidth()*1.5f);
            }  else {
                w = decodeBitmap.getWidth();
                h = decodeBitmap.getHeight();
            }
            viewContainer.addView(btns[i], new LinearLayout.LayoutParams(w, h));
            viewContainer.setGravity(Gravity.CENTER);
            // Each container gets weight 1/5, so the five buttons share the bar's width equally.
            viewHolder.addView(viewContainer, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (float) 1/btns.length));

            btns[i].setGravity(Gravity.CENTER_VERTICAL);
        }
        linearLayout.addView(viewHolder, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, imageHeight));

        return linearLayout;
    }

    /**
     * The state is stored at once and used by the next createNavigatorBar. The visibility change
     * is posted to the UI thread, so this can be called from any thread.
     */
    public void setNavigatorMenuButtonVisible(final boolean visible) {
        if (visible)
            navigatorMenuState = 1;
        else
            navigatorMenuState = 0;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (null == settingLayout) {
                    settingLayout = new LinearLayout(activity);
                }
                if (visible)
                    settingLayout.setVisibility(View.VISIBLE);
                else
                    settingLayout.setVisibility(View.GONE);
            }
        });
    }

    public boolean isNavigatorMenuButtonVisible() {
        if (navigatorMenuState == 1)
            return true;
        return false;
    }

    final void sendNavigatorAction(String action, String invoke) {
        _totoInterface.navigatorAction(action, invoke);
    }

    /**
     * Loading goes through an AsyncTask whose background step just passes the flag through, so the
     * page load runs later in onPostExecute on the UI thread.
     */
    final void loadPage(boolean success) {
        new PageLoadTask().execute(new Boolean[]{success});
    }

    @SuppressWarnings("unchecked")
    class PageLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return ((Boolean[]) params)[0];
        }

        @Override
        protected void onPostExecute(Object result) {
            if (null == webView)
                return;

            AppManifest config = (AppManifest) DisplayInfo.settings.get(DisplayInfo.getDataPath());
            if (config == null) {
                // A null manifest means the session failed. The loader's status code is reported,
                // and an empty URL is loaded.
                reportError(buildUrl(), session.getStatusCode());
                webView.loadUrl("");
                return;
            }

            String targetUrl = null;
            // Schema version 1 uses onlineUrl, and every other version uses offlineUrl. A
            // non-empty path from run() overwrites that field in the stored manifest, so it
            // persists for later loads.
            if(config.schemaVersion == 1) {
                if (path != null && !path.equals("")) {
                    config.onlineUrl = path;
                }
                targetUrl = config.onlineUrl;
                // Only http and https (any case) count as absolute. Anything else is resolved
                // against baseUrl, so "index.html" becomes "D/index.html" and a null URL becomes
                // just "D/".
                if (targetUrl == null || (!targetUrl.toLowerCase().startsWith("http://") && !targetUrl.toLowerCase().startsWith("https://"))) {
                    targetUrl  = baseUrl + (targetUrl != null ? config.onlineUrl : "");
                }
                // The query is appended with one "?": "a=1" and "?a=1" both give "...?a=1".
                if (query != null && !query.equals("")) {
                    if (query.startsWith("?")) {
                        targetUrl += query;
                    } else {
                        targetUrl += "?" + query;
                    }
                }
                webView.loadUrl(targetUrl);
            } else {
                if (path != null && !path.equals("")) {
                    config.offlineUrl = path;
                }
                targetUrl = baseUrl + (config.offlineUrl != null ? config.offlineUrl : "");
                if (query != null && !query.equals("")) {
                    if (query.startsWith("?")) {
                        targetUrl += query;
                    } else {
                        targetUrl += "?" + query;
                    }
                }
                webView.loadUrl(targetUrl);
            }
        }
    }

    /**
     * An explicit mode wins. In DEFAULT mode the manifest's visible flag decides, and with no
     * manifest yet the bar counts as visible.
     */
    public final boolean isNavigatorVisible() {
        switch (navigatorMode) {
            case NAVIGATOR_VISIBLE:
                return true;
            case NAVIGATOR_INVISIBLE:
                return false;
            case NAVIGATOR_DEFAULT:
            default:
                break;
        }

        AppManifest config = (AppManifest) DisplayInfo.settings.get(DisplayInfo.getDataPath());
        if (config == null) {
            return true;
        }
        return config.visible;
    }

    public void setTotoWebViewListener(OZTotoWebViewListener listener) {
        this.listener = listener;
    }

    public OZTotoWebViewListener getOZTotoWebViewListener() {
        return listener;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The mode is set immediately, but the view work is posted to the UI thread. The bar is
     * created there lazily, because the navigator may never have been built.
     */
    public void setNavigatorVisibility(int visibility) {
        if (navigatorMode != visibility) {
            navigatorMode = visibility;
        }

        if (settingLayout == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // !!-- Keep ui operation on main thread
                if (settingLayout == null)
                    return;

                if (null == navigatorView) {
                    navigatorView = createNavigatorBar();
                    navigatorView.setGravity(Gravity.BOTTOM);
                    mainLayout.addView(navigatorView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
                if (isNavigatorVisible()) {
                    navigatorView.setVisibility(View.VISIBLE);
                } else {
                    navigatorView.setVisibility(View.GONE);
                }
            }
        });
    }

    public int getNavigatorVisibility() {
        return navigatorMode;
    }

    public boolean canGoBack() {
        if (webView != null)
            return webView.canGoBack();
        else
            return false;
    }

    /**
     * Unlike canGoBack, this does not guard against a null webView. Back and forward run as script
     * actions through sendNavigatorAction, not as direct WebView calls.
     */
    public void goBack() {
        if (webView.canGoBack()) {
            sendNavigatorAction("back", "javascript:history.back();");
        }
    }

    public boolean canGoForward() {
        if (webView != null)
            return webView.canGoForward();
        else
            return false;
    }

    public void goForward() {
        if (webView.canGoForward()) {
            sendNavigatorAction("forward", "javascript:history.forward();");
        }
    }

    public void refresh() {
        sendNavigatorAction("refresh", "javascript:location.reload(true);");
    }

    public void goHome() {
        sendNavigatorAction("home", "goHome");
    }
    public void menu() {
        sendNavigatorAction("menu", "menu");
    }

    public void setTextRecognizerListener(OZReportCommandListener lis) {
        this.textRecognizerListener = lis;
    }

    public OZReportCommandListener getTextRecognizerListener() {
        return textRecognizerListener;
    }

    /**
     * Results are forwarded to the host's client when it is an OZViewer, and to the chrome client,
     * so both can handle their own request codes.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (null != host.getClient() && host.getClient() instanceof OZViewer) {
            ((OZViewer) host.getClient()).onActivityResult(activity, requestCode, resultCode, data);
        }

        if (null != webChromeClient) {
            webChromeClient.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public static void setDebugMode(boolean isEnable) {
        debug = isEnable;
    }

    public static boolean getDebugMode() {
        return debug;
    }

    /**
     * The product version is appended to the platform's default agent string, giving "<default>
     * OZTotoFramework/<product>", or an empty product when it could not be read.
     */
    private void setUserAgent() {
        if (getEngineVersion() == null || getProductVersion() == null) {
            loadVersionInfo();
        }

        String productName = getProductVersion();
        if (productName == null) {
            productName = "";
        }
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " OZTotoFramework/" + productName);
    }

    /**
     * Expects JSON shaped like {"version":{"engine":...,"product":...}}. Read and parse failures
     * are printed and leave the fields as they were.
     */
    private void loadVersionInfo() {
        InputStream input = null;
        byte[] buffer;
        String json = null;
        try {
            input = FrameworkUtil.openVersionScript(getContext());
            buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            JSONObject rootObject = new JSONObject(json);
            JSONObject version = rootObject.getJSONObject("version");
            engineVersion = version.get("engine").toString();
            productVersion = version.get("product").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getEngineVersion() {
        return this.engineVersion;
    }

    String getProductVersion() {
        return this.productVersion;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // After a rotation, layout is refreshed once the WebView's next layout pass completes. The
        // listener removes itself so it fires only once per change.
        if (newConfig.orientation != Configuration.ORIENTATION_UNDEFINED) {
            if (host.isShowing()) {
                webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        host.updateLayoutAll(200);
                        webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Image dimensions are applied only when the option names an image; otherwise 0x0 is passed so
     * the spinner and image keep WRAP_CONTENT sizing. Showing also locks the screen orientation
     * until hideIndicator runs.
     */
    public void showIndicator(final int width, final int height, final IndicatorOption option) {
        FrameworkUtil.postOrRun(this, new Runnable() {
            @Override
            public void run() {
                int imageWidth = 0;
                int imageHeight = 0;
                if (option.image != null && !option.image.equalsIgnoreCase("")) {
                    imageWidth = width;
                    imageHeight = height;
                }
                applyIndicatorStyle(imageWidth, imageHeight, option);
                indicatorLayout.setVisibility(View.VISIBLE);
                lockOrientation();
            }
        }, 0);
    }

    public boolean isShowIndicator() {
        return indicatorLayout.getVisibility() == VISIBLE;
    }

    /**
     * Called from the IndicatorLoader thread after an image downloads. The work is posted to the
     * UI thread, and force=true makes applyIndicator reload the image even though its URL has not
     * changed.
     */
    private void refreshIndicator(final boolean force) {
        if (null != lastIndicatorOption) {
            FrameworkUtil.postOrRun(OZTotoWebView.this, new Runnable() {
                @Override
                public void run() {
                    IndicatorOption option = lastIndicatorOption;
                    boolean shown = (indicatorProgress.getVisibility() == VISIBLE);
                    applyIndicator(option, shown, force);
                }
            }, 0);
        }
    }

    private void showIndicatorOption(IndicatorOption indicatorOption, boolean shown) {
        applyIndicator(indicatorOption, shown, false);
    }

    /**
     * Does nothing off the main thread. The image is reloaded when the spinner is still showing,
     * when its resolved URL differs from the last option's, or when force is set. With no image,
     * the spinner replaces the image unless one is already showing.
     */
    private void applyIndicator(IndicatorOption indicatorOption, boolean shown, boolean force) {
        if (FrameworkUtil.isMainThread()) {
            if (null != indicatorOption && null != indicatorOption.image && !indicatorOption.image.isEmpty()) {
                String imageUrl = resolveUrl(indicatorOption.image);
                boolean changed = !(this.lastIndicatorOption != null && imageUrl.equals(resolveUrl(lastIndicatorOption.image)));
                if (shown || changed || (force && !changed)) {
                    // GIFs go to the animated view as raw bytes, and other formats are decoded
                    // into a Drawable. A GIF that is not yet available clears the view while the
                    // background download runs.
                    if (imageUrl.toLowerCase().endsWith(".gif")) {
                        byte[] bytes = loadIndicatorImage(imageUrl);
                        if (null != bytes) {
                            indicatorImage.setGifData(bytes);
                            if (OZTotoIndicatorManager.getInstance().getCachedImage(imageUrl) == null)
                                OZTotoIndicatorManager.getInstance().putCachedImage(imageUrl, bytes);
                        } else {
                            indicatorImage.setImageDrawable(null);
                            indicatorImage.reset();
                        }
                        indicatorImage.setVisibility(View.VISIBLE);
                        indicatorProgress.setVisibility(View.GONE);
                    } else {
                        Drawable image = loadIndicatorDrawable(imageUrl);
                        indicatorImage.setImageDrawable(image);
                        indicatorImage.setVisibility(View.VISIBLE);
                        indicatorProgress.setVisibility(View.GONE);
                    }
                }
            } else if (!shown) {
                indicatorImage.setVisibility(View.GONE);
                indicatorProgress.setVisibility(VISIBLE);
            }
        }
    }

    private void applyIndicatorStyle(final int width, final int height, final IndicatorOption option) {
        FrameworkUtil.postOrRun(OZTotoWebView.this, new Runnable() {
            @Override
            public void run() {
                // Each style property is re-applied only when it differs from lastIndicatorOption,
                // so repeated shows with the same option avoid needless view updates.
                if (null == OZTotoWebView.this.lastIndicatorOption ||
                        OZTotoWebView.this.lastIndicatorOption.backgroundAlpha != option.backgroundAlpha ||
                        OZTotoWebView.this.lastIndicatorOption.backgroundColor != option.backgroundColor) {
                    // backgroundAlpha is a percentage scaled to 0..255 and clamped: 50 gives
                    // (int)127.5 = 127, and 100 gives 255. backgroundColor is split as 0xRRGGBB,
                    // so 0x336699 gives 0x33, 0x66, 0x99.
                    int alpha = Math.max(0, Math.min(0xff, (int)(option.backgroundAlpha * 2.55)));
                    int red = (option.backgroundColor & 0xff0000) >> 16;
                    int green = (option.backgroundColor & 0xff00) >> 8;
                    int blue = option.backgroundColor & 0xff;
                    indicatorLayout.setBackgroundColor(Color.argb(alpha, red, green, blue));
                }

                if (null != option.text && !option.text.isEmpty()) {
                    if (null == OZTotoWebView.this.lastIndicatorOption || null == OZTotoWebView.this.lastIndicatorOption.text ||
                            !OZTotoWebView.this.lastIndicatorOption.text.equals(option.text)) {
                        indicatorText.setText(option.text);
                    }
                } else {
                    indicatorText.setText("");
                }
                if (null == lastIndicatorOption || lastIndicatorOption.textSize != option.textSize) {
                    indicatorText.setTextSize(option.textSize);
                }

                if (null == lastIndicatorOption || lastIndicatorOption.textColor != option.textColor) {
                    // The top byte is forced to 0xff, so a plain RGB textColor always draws fully
                    // opaque.
                    indicatorText.setTextColor(0xff000000 | option.textColor);
                }

                boolean currentTop = false;
                boolean targetTop = false;
                if (indicatorText.getParent() != null && null != lastIndicatorOption && null != lastIndicatorOption.textAlignment && "top".equals(lastIndicatorOption.textAlignment))
                    currentTop = true;
                if (null != option.textAlignment && "top".equals(option.textAlignment))
                    targetTop = true;
                // The text view moves only when its alignment changes, or on the very first style.
                // "top" places it above the spinner holder, and any other value places it last,
                // below.
                if (null == OZTotoWebView.this.lastIndicatorOption || (targetTop && !currentTop) || (!targetTop && currentTop)) {
                    if (indicatorText.getParent() != null)
                        ((ViewGroup)indicatorText.getParent()).removeView(indicatorText);
                    if ("top".equals(option.textAlignment)) {
                        indicatorContainer.addView(indicatorText, 0);
                    } else { // "bottom"
                        indicatorContainer.addView(indicatorText, indicatorContainer.getChildCount());
                    }
                }

                // An empty text is hidden with GONE so it takes no space and does not shift the
                // spinner off centre.
                if (indicatorText.getVisibility() == VISIBLE) {
                    if (null == indicatorText.getText() || indicatorText.getText().toString().isEmpty())
                        indicatorText.setVisibility(GONE);
                } else if (indicatorText.getVisibility() == GONE) {
                    if (null != indicatorText.getText() && !indicatorText.getText().toString().isEmpty())
                        indicatorText.setVisibility(VISIBLE);
                }

                boolean visible = indicatorProgress.getVisibility() == VISIBLE;
                if (width > 0 && height > 0) {
                    ViewGroup.LayoutParams layoutParams = indicatorProgress.getLayoutParams();
                    if (null == layoutParams || layoutParams.width != width || layoutParams.height != height) {
                        indicatorProgress.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
                        // A non-square size is made by stretching the spinner along its longer
                        // side: 80x40 sets scaleX to 80/40 = 2. Equal sides reset both scales to
                        // 1.
                        if (width != height) {
                            if (width > height)
                                indicatorProgress.setScaleX((float) width / height);
                            else
                                indicatorProgress.setScaleY((float) height / width);
                        } else {
                            indicatorProgress.setScaleX(1);
                            indicatorProgress.setScaleY(1);
                        }
                    }
                    layoutParams = indicatorImage.getLayoutParams();
                    if (null == layoutParams || layoutParams.width != width || layoutParams.height != height) {
                        indicatorImage.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
                    }
                } else {
                    ViewGroup.LayoutParams layoutParams = indicatorProgress.getLayoutParams();
                    if (null == layoutParams || layoutParams.width != LayoutParams.WRAP_CONTENT || layoutParams.height != LayoutParams.WRAP_CONTENT) {
                        indicatorProgress.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                        indicatorProgress.setScaleX(1);
                        indicatorProgress.setScaleY(1);
                    }
                    layoutParams = indicatorImage.getLayoutParams();
                    if (null == layoutParams || layoutParams.width != LayoutParams.WRAP_CONTENT || layoutParams.height != LayoutParams.WRAP_CONTENT) {
                        indicatorImage.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    }
                }
                // visible is sampled before showIndicatorOption changes the views.
                // lastIndicatorOption is updated only afterwards, so applyIndicator still compares
                // against the previous option.
                showIndicatorOption(option, visible);
                lastIndicatorOption = option;
                updateNavigatorMargin(0);
                indicatorLayout.invalidate();
            }
        }, 0);
    }

    public void hideIndicator(long delay) {
        FrameworkUtil.postOrRun(OZTotoWebView.this, new Runnable() {
            @Override
            public void run() {
                indicatorLayout.setVisibility(GONE);
                unlockOrientation();
            }
        }, delay);
    }

    /**
     * Lifts the indicator by half the navigator bar's height while the bar is attached and
     * visible, so the indicator stays centred over the web area rather than over the whole frame.
     */
    private void updateNavigatorMargin(long delay) {
        FrameworkUtil.postOrRun(OZTotoWebView.this, new Runnable() {
            @Override
            public void run() {
                if (null != navigatorView && null != navigatorView.getParent() && navigatorView.getVisibility() == VISIBLE) {
                    ((FrameLayout.LayoutParams)indicatorContainer.getLayoutParams()).bottomMargin = navigatorView.getHeight()/2;
                } else {
                    ((FrameLayout.LayoutParams)indicatorContainer.getLayoutParams()).bottomMargin = 0;
                }
            }
        }, delay);
    }

    /**
     * Only the first lock saves the requested orientation; repeated shows keep the original value,
     * and unlockOrientation restores it and resets the sentinel.
     */
    private void lockOrientation() {
        if (savedOrientation == Integer.MIN_VALUE) {
            savedOrientation = getActivity().getRequestedOrientation();
            getActivity().setRequestedOrientation(FrameworkUtil.getScreenOrientation(getActivity()));
        }
    }

    private void unlockOrientation() {
        if (savedOrientation != Integer.MIN_VALUE) {
            getActivity().setRequestedOrientation(savedOrientation);
            savedOrientation = Integer.MIN_VALUE;
        }
    }

    private String resolveUrl(String url) {
        if (null != url && !url.isEmpty()) {
            String imageUrl = "";
            String lowerUrl = url.toLowerCase();
            if (lowerUrl.startsWith("res://")) {
                url = "res://" + url.substring("res://".length());
                imageUrl = url;
            } else if (lowerUrl.startsWith("http://")) {
                url = "http://" + url.substring("http://".length());
                imageUrl = url;
            } else if (lowerUrl.startsWith("https://")) {
                url = "https://" + url.substring("https://".length());
                imageUrl = url;
            } else {
                imageUrl = String.format("%s/%s", DisplayInfo.getDataPath(), url);
            }
            return imageUrl;
        }
        return null;
    }

    private byte[] getCachedBytes(String url) {
        byte[] bytes = null;
        try {
            // From cache.
            if (url.startsWith(DisplayInfo.getDataPath() + "/")) {
                String cacheKey = url.replaceFirst(DisplayInfo.getDataPath() + "/", "");
                File file = FrameworkUtil.getCacheFile(cacheKey);
                if (file.exists() && file.isFile()) {
                    bytes = FrameworkUtil.readAll(new FileInputStream(file));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On a cache miss this returns null at once and queues the URL for the background loader.
        // A thread can be started only once, so a finished loader is replaced with a new one
        // before the URL is queued again.
        if (null == bytes) {
            if (indicatorLoader.isFinished()) {
                indicatorLoader.setPending(url, url);
                indicatorLoader = new IndicatorLoader();
            }
            indicatorLoader.setPending(url, url);
            if (!indicatorLoader.isAlive())
                indicatorLoader.start();
        }
        return bytes;
    }

    private byte[] loadIndicatorImage(String url) {
        byte[] bytes = OZTotoIndicatorManager.getInstance().getCachedImage(url);
        if (null == bytes) {
            try {
                if (url.startsWith("res://")) {
                    // From assets.
                    bytes = FrameworkUtil.readAll(getResources().getAssets().open(url.substring("res://".length())));
                } else {
                    bytes = getCachedBytes(url);
                }
            } catch (Exception e) {
                if (debug) {
                    Log.e("OZToto", "getIndicatorImage Failed - " + e.getMessage());
                }
            }
            if (null != bytes) {
                OZTotoIndicatorManager.getInstance().putCachedImage(url, bytes);
            }
        }
        return bytes;
    }

    private Drawable loadIndicatorDrawable(String url) {
        byte[] bytes = OZTotoIndicatorManager.getInstance().getCachedImage(url);
        Drawable drawable = FrameworkUtil.decodeDrawable(getContext(), bytes);
        if (null == bytes) {
            try {
                if (url.startsWith("res://")) {
                    // From assets.
                    bytes = FrameworkUtil.readAll(getResources().getAssets().open(url.substring("res://".length())));
                } else {
                    bytes = getCachedBytes(url);
                }
            } catch (Exception e) {
                if (debug) {
                    Log.e("OZToto", "getIndicatorImage Failed - " + e.getMessage());
                }
            }
            if (null != bytes) {
                drawable = FrameworkUtil.decodeDrawable(getContext(), bytes);
                OZTotoIndicatorManager.getInstance().putCachedImage(url, bytes);
            }
        }

        return drawable;
    }

    /**
     * Rebuilds the requested URL for error reports: data path "D", path "a.html", query "x=1"
     * gives "D/a.html?x=1".
     */
    private String buildUrl() {
        String url = DisplayInfo.dataPath;
        if (!FrameworkUtil.isEmpty(path)) {
            if (!url.endsWith("/")) {
                url = url + "/";
            }
            url = url + path;
        }
        if (!FrameworkUtil.isEmpty(query)) {
            if (!url.endsWith("?")) {
                url = url + "?";
            }
            url = url + query;
        }
        return url;
    }

    private String getErrorMessage(String errorCode) {
        String errMsg = "Unknown error.";
        if ("1001".equals(errorCode)) {
            errMsg = "Cannot load the page. Please check your network connection and web server.";
        } else if ("1101".equals(errorCode)) {
            errMsg = "Cannot find toto.manifest.js file.";
        } else if ("1102".equals(errorCode)) {
            errMsg = "Cannot load toto.manifest.js file from a remote location.";
        } else if ("1103".equals(errorCode)) {
            errMsg = "Cannot load toto.manifest.js from the application.";
        } else if ("2001".equals(errorCode)) {
            errMsg = "404 error. Page not found";
        }
        return errMsg;
    }

    /**
     * Errors are delivered only through the listener; with no listener set they are dropped
     * silently.
     */
    private void reportError(String url, String errorCode) {
        notifyLoadFailure(url, errorCode, null);
    }

    /**
     * A caller-supplied message wins; otherwise the text is looked up from the code, and unknown
     * codes get "Unknown error.".
     */
    private void notifyLoadFailure(String url, String errorCode, String errorMessage) {
        if (null != listener) {
            OZTotoError error = new OZTotoError();
            error.url = url;
            error.errCode = errorCode;
            error.errMsg = errorMessage != null ? errorMessage : getErrorMessage(errorCode);
            listener.onPageLoadFailure(error);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        OZTotoRuntime.speachDispose();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change refreshes host layout with the same 200 delay used after rotation.
        host.updateLayoutAll(200);
    }

    /**
     * Removes the bar outright rather than hiding it, then recalculates the indicator margin so it
     * drops back to zero.
     */
    void hideNavigator() {
        mainLayout.removeView(navigatorView);
        navigatorView = null;
        updateNavigatorMargin(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (willNotDraw()) {
            return;
        }

        super.onDraw(canvas);
    }

    public ReportViewer getOZReportViewer() {
        return this.reportViewer;
    }

    /**
     * Downloads one pending indicator image at a time. setPending may replace the target while a
     * download runs; the loop then starts over with the new target.
     */
    private class IndicatorLoader extends Thread {
        private Object lock = new Object();
        private String url;
        private String path;
        private boolean finished;

        public IndicatorLoader() {
        }

        public boolean isFinished() {
            return finished;
        }

        /**
         * Called from the UI thread while run() reads on the loader thread. The lock keeps url and
         * path changing together.
         */
        public void setPending(String pendingUrl, String pendingPath) {
            synchronized (lock) {
                url = pendingUrl;
                path = pendingPath;
            }
        }

        @Override
        public void run() {
            while (true) {
                String currentUrl = null;
                String currentPath = null;
                synchronized (lock) {
                    currentUrl = url;
                    currentPath = path;
                }
                if (null != currentUrl && !currentUrl.isEmpty() && null != currentPath && !currentPath.isEmpty()) {
                    byte[] bytes = FrameworkUtil.downloadBytes(currentPath);
                    if (null != bytes && bytes.length != 0) {
                        OZTotoIndicatorManager.getInstance().putCachedImage(currentUrl, bytes);
                        synchronized (lock) {
                            // The indicator is refreshed and the pending entry cleared only if the
                            // target did not change during the download. Otherwise the loop
                            // fetches the newer target.
                            if (currentUrl.equals(url) && currentPath.equals(url)) {
                                refreshIndicator(true);
                                url = null;
                                path = null;
                            }
                        }
                    } else if (currentUrl.equals(url) && currentPath.equals(url)) {
                        break;
                    }
                } else
                    break;
            }
            // Marks the thread as used up; getCachedBytes checks this before queueing more work.
            finished = true;
        }
    }
}
