/*
 * Stand-in for the e-form SDK's component that reports events through a callback.
 */
package oz.client.shape.ui;

public interface EFormComponent2 extends EFormComponent {
	void setCallback(EFormComponent2Callback callback);
}
