package oz.toto.framework.js;

import oz.toto.framework.OZTotoObject;

/**
 * The page's OZTotoFramework.navigator, which carries the navigator bar's "action" event.
 */
public class OZTotoNavigator extends OZTotoObject {
}
