/*
 * Stand-in for the e-form SDK's component: the calls this project makes on it.
 */
package oz.client.shape.ui;

import android.view.View;

public interface EFormComponent {
	View getComponentView(int width, int height);
	String script(String script);
	void dispose();
	void updateLayout(int width, int height);
}
