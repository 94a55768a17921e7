/*
 * Shows a PDF from a path, either inside the web view host's wrapper or in a dialog when the
 * target is a blank or self variant. createViewer runs on the UI thread: it disposes the earlier
 * viewer, builds a PdfView on API 21 or later, and resolves the path. Storage paths are converted;
 * anything else is fetched into a timestamped file in a cache subdirectory by a worker thread that
 * the UI thread waits for. That file's path is kept in tmpFilePath and deleted when the viewer is
 * replaced, disposed or fails to open. Display options come from a JSON object through
 * PDFViewerOption.
 */
package oz.toto.framework.js;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import oz.toto.framework.OZTotoWebView;
import oz.toto.framework.OZTotoWebViewHost;
import oz.toto.framework.PdfView;
import oz.toto.framework.WebViewHostedViewer;
import oz.toto.framework.util.FrameworkUtil;

public class OZPDFViewer extends WebViewHostedViewer {

	/**
	 * Path of the temp file currently owned by this viewer; null when none exists.
	 */
	private String tmpFilePath = null;
	private Object tmpFileLock = new Object();// lock for createTmpFile
	/**
	 * Result handed from the download thread to the UI thread; read and written only under
	 * tmpFileLock.
	 */
	private String createdTmpPath = null;// 임시로 사용하는 생성된 임시파일 경로
	private PdfView viewer = null;

	public OZPDFViewer() {
	}

	/**
	 * 데이터를 읽어서 캐시 폴더에 임시 파일로 저장합니다.
	 * @param url
	 * @return 저장된 임시 파일 경로
	 */
	private String saveToTempFile(String url) {
		clearTmpFiles();

		String tmpFile = null;
		FrameworkUtil.FetchResult result = new FrameworkUtil.FetchResult();
		byte[] data = FrameworkUtil.fetchUrl(url, result);
		
		if(data == null || result.hasError) return tmpFile; 	// 수신 실패시 null 리턴
		
		// 캐시(임시) 디렉토리가 없으면 생성
		File cacheDir = getHostActivity().getCacheDir();
		File newCacheDir = new File(cacheDir.getAbsolutePath() + "/ozpdfviewer_tmp");
		// A non-directory entry with the folder's name is deleted so that mkdirs can create the
		// directory.
		if(!newCacheDir.isDirectory()) {
			newCacheDir.delete();
			newCacheDir.mkdirs();
		}
		if(!newCacheDir.exists() || !newCacheDir.isDirectory()) 	// 디렉토리 생성이 실패하면 null 리턴
			return tmpFile;
		
		// 임시 파일 생성 후 데이터 입력
		File tmpCacheFile = new File(newCacheDir.getAbsolutePath() + "/tmp_" + System.currentTimeMillis());

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		FileOutputStream fos = null;

		if(tmpCacheFile.exists()) tmpCacheFile.delete();
		
		try {
			tmpCacheFile.createNewFile();
			fos = new FileOutputStream(tmpCacheFile);
		
			byte[] buf = new byte[4096];
			int read;
			while((read = bais.read(buf)) > 0){
				fos.write(buf, 0, read);
			}
			tmpFile = tmpCacheFile.getAbsolutePath();
			tmpCacheFile.deleteOnExit();

			// Recording the path lets later dispose and failure paths delete this file.
			setTmpFilePath(tmpFile);

		} catch (IOException e) {
			e.printStackTrace();
			
		} finally {	
			if(fos != null) {
				try { fos.close(); } catch(IOException e) { e.printStackTrace(); } 
			}
		}
		
		if(bais != null){
			try {
				bais.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return tmpFile;
	}

	/**
	 * Any earlier file is deleted before the path is replaced, so a path is never silently
	 * forgotten.
	 */
	private void setTmpFilePath(String path) {
		if (tmpFilePath != null) {
			deleteTmpFile();
		}
		tmpFilePath = path;
		
		if (OZTotoWebView.getDebugMode() && tmpFilePath != null) {
			System.out.println(String.format("set tmp file - %s", path));
		}
	}

	private void deleteTmpFile() {
		if (tmpFilePath != null) {
			if(new File(tmpFilePath).delete()){
				if(OZTotoWebView.getDebugMode()) {
					System.out.println(String.format("PDFViewer deleteTmpFile.(%s)", tmpFilePath));
				}
			}
		}
		
		// The field is cleared even when the delete fails.
		tmpFilePath = null;
	}
	
	/**
	 * Removes the tracked file and then every entry in the cache folder, including files that
	 * other runs left behind.
	 */
	private void clearTmpFiles(){
		// 지워지지 않은 임시파일이 있으면 삭제
		deleteTmpFile();
		
		File cacheDir = getHostActivity().getCacheDir();
		File newCacheDir = new File(cacheDir.getAbsolutePath() + "/ozpdfviewer_tmp");
		if(newCacheDir.isDirectory()) {
			File[] trashes = newCacheDir.listFiles();
			for(int i=0;i<trashes.length;i++) {
				if(OZTotoWebView.getDebugMode()) {
					System.out.println(String.format("clear tmp file - delete %s", trashes[i].getAbsolutePath()));
				}
				trashes[i].delete(); 
			}
		}
	}
	
	// 타겟이 blank 또는 self 계열인 경우
	private boolean isSelfTarget(String target) {
		return "blank".equalsIgnoreCase(target) || "_blank".equalsIgnoreCase(target) ||
				"self".equalsIgnoreCase(target) || "_self".equalsIgnoreCase(target);
	}
	
	public void createViewer(final String viewerId, final String target, final String path, final Object options, final boolean hasCallback) {
		getHostActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final boolean selfTarget = isSelfTarget(target);
				// Other viewers are closed only for non-self targets; a dialog owned by this
				// object is always dismissed.
				pdfViewerDispose(selfTarget == false, true);
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					final PdfView pdfViewer = new PdfView(getHostActivity());
					PDFViewerOption option = PDFViewerOption.getOptionFromObject(options);
					String src = null; 
					
					// 오씨 스토리지 경로 처리
					if(OZTotoStorage.isOZStoragePath(path)) {
						src = OZTotoStorage.convertOZStoragePath(path);
						if(src.equals(path)) src = null; 	// 같음 == 오씨 스토리지 아님.
					}
					
					// 오씨 스토리지가 아닐 경우
					if(src == null) {
						// The fetch runs on a worker thread while the UI thread waits for it; if
						// the wait is interrupted, src becomes whatever createdTmpPath holds at
						// that moment.
						Thread t = new Thread(new Runnable(){
							@Override
							public void run() {
								synchronized (tmpFileLock) {
									createdTmpPath = saveToTempFile(path);
								}			
							}
						});
						t.start();
						// Waits for the download to end, so the path read below is this one's.
						try {
							t.join();
						} catch (InterruptedException e) {}

						synchronized (tmpFileLock) {
							src = createdTmpPath;	// 임시 파일 설정
						}
						if(OZTotoWebView.getDebugMode() && src != null) {
							System.out.println(String.format("PDFViewer createTmpFile.(%s from %s)", src, path));
						}
					}
					
					// On failure the temp file is deleted at once; with a callback, the viewer
					// also shows its error state.
					boolean isSuccess = pdfViewer.open(src);
					
					if(!isSuccess){
						if(OZTotoWebView.getDebugMode()) {
							System.out.println(String.format("PDFViewer open failed(%s(%s), %s, %s)", path != null ? path : "null", src != null ? src : null, options != null ? options.toString() : "null", hasCallback ? "has callback" : ""));
						}
						deleteTmpFile();
					} else {
						if(OZTotoWebView.getDebugMode()) {
							System.out.println(String.format("PDFViewer open success(%s(%s), %s, %s)", path != null ? path : "null", src != null ? src : null, options != null ? options.toString() : "null", hasCallback ? "has callback" : ""));
						}
					}
					
					// viewer에 속성 설정.
					pdfViewer.setViewerBackgroundColor(option.backgroundColor);
					pdfViewer.setOutlineStyle(option.outlineStyle);
					pdfViewer.setAllowZoom(option.allowZoom);
					// viewer에 이벤트 핸들러 설정.
					pdfViewer.setCallbackEnabled(hasCallback);
					if(hasCallback) {
						pdfViewer.setOnViewClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Clicks are reported to script by evaluating the framework's
								// callback dispatcher with this callback id.
								__runtime__().eval("OZTotoFramework.prototype.__dispatchCallback__(\"OZPDFViewer.createViewer.callback\", {}, 2);");
							}
						});
						
						if(!isSuccess) pdfViewer.showError(true);
					}
					
					// Non-self targets connect to the host wrapper and register the viewer; self
					// targets instead become the web view's pdfDialog and never connect to the
					// host.
					if(!selfTarget) {
						setWebViewHost(__runtime__().getWebView().getViewHost());
						ViewGroup wrapperView = getWebViewHost().connect(OZPDFViewer.this, target);
						wrapperView.setBackgroundColor(Color.WHITE);
						wrapperView.addView(pdfViewer);
						attachViewer(pdfViewer);
					} else {
						__runtime__().getWebView().pdfDialog = new OZTotoWebView.PdfDialog(getHostActivity(), pdfViewer, OZPDFViewer.this);
					}
				} else {
					Log.e(this.getClass().getSimpleName(), "can't create. support Android 5.0 or above. check your Android version.");
				}
			}
		});
	}

	/**
	 * Releases any earlier view, deletes the tracked temp file and detaches it before taking the
	 * new one; a non-null viewer is then registered in the host's viewer container as a PDF
	 * viewer.
	 */
	private void attachViewer(PdfView pdfViewer) {
		if(viewer != null) {
			this.viewer.release();
			if(OZTotoWebView.getDebugMode()){
				System.out.println("PDFViewer Dispose.");
			}

			deleteTmpFile();
			
			ViewGroup parentContainer = (ViewGroup) viewer.getParent();
			if(parentContainer != null) {
				parentContainer.removeView(viewer);
			}
		}	
		
		viewer = pdfViewer;
		
		OZTotoWebViewHost viewHost = getWebViewHost();

		if(pdfViewer != null) {
			OZTotoWebViewHost.ViewerContainer container = viewHost.getViewerContainer();
			container.viewer = pdfViewer;
			container.viewerType = OZTotoWebViewHost.VIEW_TYPE_PDF;
			container.viewerObject = OZPDFViewer.this;
		}
	}
	
	/**
	 * Only one branch runs: when includeDialog is set and the web view's dialog belongs to this
	 * object, only that dialog is torn down; otherwise the hosted view is released, optionally
	 * after closing other viewers.
	 */
	public void pdfViewerDispose(boolean closeOthers, boolean includeDialog) {
		
		if(includeDialog && __runtime__().getWebView().pdfDialog != null && __runtime__().getWebView().pdfDialog.getPdfViewer() == this) {
			// 다이얼로그에 있는 pdf 뷰어만 dispose
			__runtime__().getWebView().pdfDialog.dismissDialog();
			__runtime__().getWebView().pdfDialog.getContent().release();
			__runtime__().getWebView().pdfDialog.getPdfViewer().deleteTmpFile();
			__runtime__().getWebView().pdfDialog = null;
			if(OZTotoWebView.getDebugMode()){
				System.out.println("PDFViewer Dispose.");
			}
		} else {
			// 다이얼로그가 아닌 경우 이 pdf 뷰어를 dispose
			if (closeOthers) closeOtherViewer();
			if(viewer != null) {
				viewer.release();
				deleteTmpFile();
				attachViewer(null);
				if(OZTotoWebView.getDebugMode()){
					System.out.println("PDFViewer Dispose.");
				}
			}
		}
	}
	
	/**
	 * When this object owns the dialog, visibility shows or dismisses it; otherwise it is passed
	 * to the host, and nothing happens if no host is set. visible is unboxed, so it must not be
	 * null.
	 */
	public void setVisible(final Boolean visible) {
		getHostActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(__runtime__().getWebView().pdfDialog != null && __runtime__().getWebView().pdfDialog.getPdfViewer() == OZPDFViewer.this) {
					if(visible) __runtime__().getWebView().pdfDialog.showDialog();
					else __runtime__().getWebView().pdfDialog.dismissDialog();
				} else {
					OZTotoWebViewHost viewHost = getWebViewHost();
					
					if(viewHost == null) return ;
					
					if(OZTotoWebView.getDebugMode() && viewer == null) {
						System.out.println("OZTotoPDFViewer is null.");
					}
					
					if(viewHost != null) {
						viewHost.setVisible(visible.booleanValue());
					}
				}
			}
		});
	}
	
	/**
	 * True only while the host's current client is this object and the host reports itself
	 * visible.
	 */
	public boolean isVisible() {
	
		if (getMyHost() != null) {
			return (getMyHost().getClient() == OZPDFViewer.this) ? getMyHost().isVisible() : false;
		}
		
		return false;
	}
	
	/**
	 * Tears down the viewer and dialog but keeps the host connection; __final__ also disconnects.
	 */
	public void Dispose() {
		
		if (getHostActivity() != null) {
			getHostActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					pdfViewerDispose(false, true);
				}
			});
		}
	}
	
	@Override
	public void __final__() {
		getHostActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pdfViewerDispose(false, true);
				
				if(getMyHost() != null) {
					getMyHost().disconnect();
				}
			}
		});
	}

	private Activity getHostActivity() {
		return __runtime__().getWebView().getActivity();
	}
	
	@Override
	public void onWebViewHostDisconnected(OZTotoWebViewHost host) {
		setWebViewHost(null);
	}

	@Override
	public void onWebViewHostVisibleChanged(OZTotoWebViewHost host, boolean visible) {
	}

	/**
	 * Leaves any dialog and other viewers alone and tears down only the hosted view.
	 */
	@Override
	public void requestClose() {
		pdfViewerDispose(false, false);
	}

	@Override
	public void onBeforeUpdateLayout() {
	}
	
	@Override
	public void onAfterUpdateLayout() {
	}
	
	/**
	 * JSON 옵션 객체를 PDF 뷰어 옵션으로 변환한다.
	 */
	public static class PDFViewerOption {
		
		public static final String KEY_BACKGROUNDCOLOR = "backgroundColor";
		public static final String KEY_OUTLINESTYLE = "outlineStyle";
		public static final String KEY_ALLOWZOOM = "allowZoom";
		
		public int backgroundColor = 0xFFAAAAAA;
		public int outlineStyle = PdfView.OUTLINE_DEFAULT;
		public boolean allowZoom = true;
		
		public static PDFViewerOption getOptionFromObject(Object option) {
			if (option instanceof JSONObject) {
				return getOptionFromJSONObject((JSONObject)option);
			}
			return getOptionFromJSONObject(null);
		}
	
		public static PDFViewerOption getOptionFromJSONObject(JSONObject json) {
			PDFViewerOption option = new PDFViewerOption();
			
			if(json != null){
				if (json.has(KEY_BACKGROUNDCOLOR)) {
					try {
						String sColor = json.getString(KEY_BACKGROUNDCOLOR);
						if (sColor != null) {
							// The alpha byte is forced to opaque, so "#80FF0000" becomes
							// 0xFFFF0000; a string that Color.parseColor rejects keeps the
							// default.
							option.backgroundColor = Color.parseColor(sColor) | 0xFF000000;
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				
				if (json.has(KEY_OUTLINESTYLE)) {
					try {
						String sStyle = json.getString(KEY_OUTLINESTYLE);
						if (sStyle != null) {
							// Values other than "flat" and "none" keep the default outline style.
							if ("flat".equalsIgnoreCase(sStyle)) {
								option.outlineStyle = PdfView.OUTLINE_FLAT;
							}
							else if ("none".equalsIgnoreCase(sStyle)) {
								option.outlineStyle = PdfView.OUTLINE_NONE;
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				
				if (json.has(KEY_ALLOWZOOM)) {
					try {
						String sAllowzoom = json.getString(KEY_ALLOWZOOM);
						if (sAllowzoom != null) {
							// Boolean.valueOf is true only for "true" in any case; any other text,
							// such as "yes", turns zoom off.
							option.allowZoom = Boolean.valueOf(sAllowzoom);
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
			return option;
		}
	}
}
