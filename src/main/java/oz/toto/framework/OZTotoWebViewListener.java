/*
 * Declares callbacks for page load, page unload, page load failure and menu button selection.
 */
package oz.toto.framework;

public interface OZTotoWebViewListener 
{
    public void onPageLoad(OZTotoRuntime runtime);

    public void onPageUnload(OZTotoRuntime runtime);    

    public void onSelectedMenuButton();    

    public void onPageLoadFailure(OZTotoError err);
}
