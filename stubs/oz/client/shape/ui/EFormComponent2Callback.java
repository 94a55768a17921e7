/*
 * Stand-in for the e-form SDK's component event callback.
 */
package oz.client.shape.ui;

public interface EFormComponent2Callback {
	void OnEvent(EFormComponent2 component, int id, Object param);
}
