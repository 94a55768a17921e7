/*
 * Stand-in for the e-form SDK's component factory. Its component is a plain view that renders no
 * form; "openseal" answers later through the callback with a JSONObject, other scripts answer "".
 */
package oz.client.shape.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class EFormComponentManager {
	public static EFormComponent getEFormComponent(Context context, final String name, Object arg) {
		final TextView view = new TextView(context);
		view.setText(name);
		view.setBackgroundColor(Color.LTGRAY);
		view.setTextColor(Color.BLACK);
		return new EFormComponent2() {
			private EFormComponent2Callback callback;

			public View getComponentView(int width, int height) {
				return view;
			}

			public String script(String script) {
				if ("openseal".equalsIgnoreCase(script)) {
					final EFormComponent2 component = this;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							try {
								JSONObject result = new JSONObject();
								result.put("name", name);
								result.put("script", "openseal");
								if (callback != null)
									callback.OnEvent(component, 1, result);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
				return "";
			}

			public void dispose() {
				callback = null;
			}

			public void updateLayout(int width, int height) {
				view.setMinimumWidth(width);
				view.setMinimumHeight(height);
			}

			public void setCallback(EFormComponent2Callback callback) {
				this.callback = callback;
			}
		};
	}
}
