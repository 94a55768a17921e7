/*
 * Links an EFormComponent to an OZEFormComponent listener. When the component is an
 * EFormComponent2, it installs a callback that passes every OnEvent (component, id, param) on to
 * the listener. Any Throwable while binding turns off the shared static switch, so every later
 * bindCallback call does nothing.
 */
package oz.toto.framework.util;

import oz.client.shape.ui.EFormComponent;
import oz.client.shape.ui.EFormComponent2;
import oz.client.shape.ui.EFormComponent2Callback;
import oz.toto.framework.js.OZEFormComponent;

public class EventBridge
{
    private static boolean enabled = true;

    public static void bindCallback( final EFormComponent component, final OZEFormComponent listener )
    {
        if( enabled )
        {
        	try
            {
        		if( component instanceof EFormComponent2 )
        		{
	        		EFormComponent2 c2 = (EFormComponent2)component;
					
	        		EFormComponent2Callback callback = new EFormComponent2Callback()
	        		{	
						@Override
						public void OnEvent(EFormComponent2 component, int id, Object param)
						{
							listener.OnEvent(component, id, param);	
						}	
	        		};
				
	        		c2.setCallback(callback);
        		}
            }
            catch( Throwable thrown )
            {
                enabled = false;
            }
        }
    }
}
