/*
 * Manages native views placed over or beside a web view, one per numbered slot, and keeps them
 * sized to match elements in the loaded page. Each HostSlot records a client, a parsed target
 * kind, a visible flag and viewer data. connect turns the target kind into a ViewSlot subclass,
 * attaches that subclass's white content layout, and returns the layout to the caller. Layout runs
 * on the main thread through LayoutHandler: a per-slot request injects a script that measures the
 * target and reports a rect through _toto_interface_, and postRectLayout and postBottomLayout
 * queue such rects as messages that size the views and then notify the client. The overloads
 * without an index act on slot 0.
 */
package oz.toto.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import oz.toto.framework.util.FrameworkUtil;

public class OZTotoWebViewHost
{
    public static final String TAG = OZTotoWebViewHost.class.getSimpleName();
    
    /**
     * Kind of viewer held in a slot's ViewerContainer; setVisible does nothing for a slot whose
     * viewer type is still VIEW_TYPE_NONE.
     */
    public static final int VIEW_TYPE_NONE          = 0;
    public static final int VIEW_TYPE_REPORT        = 1;
    public static final int VIEW_TYPE_PDF           = 2;
    public static final int VIEW_TYPE_EFORM_SIGNPAD = 3;

    /**
     * Parsed target kinds: TARGET_NONE marks an empty or reset slot, TARGET_BOTTOM places the view
     * below the page content, TARGET_FULLSCREEN gives it the web layout, and TARGET_DIV tracks a
     * page element.
     */
    public static final int TARGET_NONE       = -1;
    public static final int TARGET_BOTTOM     = 0;
    public static final int TARGET_FULLSCREEN = 1;
    public static final int TARGET_DIV        = 2;

    private OZTotoWebView     webView;
    private LayoutHandler     layoutHandler;
    /**
     * The slot table has a fixed size set in initSlots; views holds the ViewSlot objects that
     * connect creates, matched to slots by their index field.
     */
    private HostSlot[]        slots;
    private ArrayList         views;
    
    OZTotoWebViewHost(OZTotoWebView web, int maxViewSlotCount)
    {
        webView = web;
        layoutHandler = new LayoutHandler();
        initSlots(maxViewSlotCount);
    }

    private void initSlots(int maxViewSlotCount)
    {
        // The count is clamped so there is always at least one slot: a count of 0 or -3 still
        // gives one, so slot 0, used by the overloads without an index, is always valid.
        maxViewSlotCount = Math.max(1, maxViewSlotCount);
        
        slots = new HostSlot[maxViewSlotCount];
        for ( int index = 0; index < slots.length; index++ )
            slots[index] = new HostSlot();
        
        views = new ArrayList();
    }

    public boolean isValidIndex(int infoIndex)
    {
        return (infoIndex < slots.length && infoIndex >= 0);
    }
    
    /**
     * An out-of-range index yields a new, unattached HostSlot instead of null, so getters return
     * reset values (null client, not visible, null description) and setters change nothing that is
     * stored.
     */
    HostSlot getSlot(int infoIndex)
    {
        if ( isValidIndex(infoIndex) )
            return slots[infoIndex];
        return new HostSlot();
    }
    
    /**
     * Returns the first view whose index matches, or null for an invalid index or a slot that has
     * no connected view.
     */
    ViewSlot findViewSlot(int infoIndex)
    {
        if ( isValidIndex(infoIndex) )
        {
            // find view slot
            for ( int index = 0; index < views.size(); index++ )
            {
                ViewSlot f = (ViewSlot) views.get(index);                
                if ( f != null && f.index == infoIndex )
                    return f;
            }
        }

        return null;
    }
    
    public IOZTotoWebViewHostClient getClient()
    {
        return getClient(0);
    }

    public IOZTotoWebViewHostClient getClient(int infoIndex)
    {
        return getSlot(infoIndex).client;
    }
    
    public void disconnect()
    {
        disconnect(0);
    }
    
    /**
     * The slot is hidden while its client is still set, so setVisible can still notify it. The
     * client then gets the disconnect callback, and only after that is the slot cleared.
     */
    public void disconnect(int infoIndex)
    {
        setVisible(false, infoIndex);

        if ( isValidIndex(infoIndex) )
        {
            HostSlot info = getSlot(infoIndex);
            
            if ( info.client != null )
                info.client.onWebViewHostDisconnected(OZTotoWebViewHost.this);

            // remove view
            for ( int index = views.size()-1; index >= 0; index-- )
            {
                ViewSlot f = (ViewSlot) views.get(index);
                if ( f.index == infoIndex )
                {
                    f.hideContent();
                    f.detachContent();
                    views.remove(index);
                }
            }            
            
            // reset also clears the viewer container, so after a reconnect setVisible has no
            // effect until a viewer type is set again.
            info.reset();
        }
    }
    
    public ViewGroup connect(IOZTotoWebViewHostClient hostClient, String target)
    {
        return connect(hostClient, target, 0);
    }
    
    /**
     * Returns null for an invalid index. If the slot already has a client, it is disconnected
     * first, so the previous client's views are removed before the new view is added.
     */
    public ViewGroup connect(IOZTotoWebViewHostClient hostClient, String target, int infoIndex)
    {
        if ( isValidIndex(infoIndex) )  
        {
            HostSlot info = getSlot(infoIndex);
            
            if ( info.client != null )
                disconnect(infoIndex);

            info.client = hostClient;
            
            info.parseTarget(target);            

            ViewSlot f = null; 
            
            // TARGET_NONE, parsed from the string None, also gets a DivSlot; its host layout stays
            // at zero size, because requestLayoutRect sends no measuring script for that kind.
            switch(info.type)    
            {
                case TARGET_NONE:
                    f = new DivSlot();
                    break;
                case TARGET_FULLSCREEN: 
                    f = new BlankSlot(); 
                    break;
                case TARGET_BOTTOM: 
                    f = new WebViewSlot();
                    break;
                case TARGET_DIV: 
                    f = new DivSlot();
                    break;
                default:
                    break;
            }
            
            if ( f != null )
            {
                f.index = infoIndex;            
                views.add(f);

                f.attachContent();
                // The view starts with the slot's visible flag, which is false after reset, so a
                // fresh connection stays hidden until setVisible(true).
                f.setContentVisible(info.visible);
                
                // Schedules an immediate layout for every slot; the handler skips slots without a
                // client.
                updateLayoutAll(0);

                // The caller puts its own view inside this white content layout; disconnect
                // empties it again.
                return f.contentView;
            }
        }

        return null;
    }

    public String getTarget()
    {
        return getTarget(0);
    }
    
    public String getTarget(int infoIndex)
    {
        // Gives the normalized string form: a div slot with id chart gives target=chart, and an
        // out-of-range index gives null.
        return getSlot(infoIndex).describeTarget();
    }

    /**
     * Raw element id for a div target; null for every other kind.
     */
    public String getTargetID(int infoIndex)
    {
        return getSlot(infoIndex).target;
    }
    
    public void setTarget(String target)
    {
        setTarget(target, 0);
    }
    /**
     * Only re-parses the kind and id. The view made by connect keeps its class, so a new kind
     * needs a new connect, while the next layout pass already measures the new id.
     */
    public void setTarget(String target, int infoIndex)
    {
        getSlot(infoIndex).parseTarget(target);
    }
    
    public boolean isVisible()
    {
        return isVisible(0);
    }
    
    public boolean isVisible(int infoIndex)
    {
        return getSlot(infoIndex).visible;
    }
    
    public void setVisible(boolean visible)
    {
        setVisible(visible, 0);
    }
    
    /**
     * The flag changes only when the slot's viewer type is not VIEW_TYPE_NONE, and clients and
     * views are touched only when a client is set. Layout is scheduled before a view is shown so
     * it gets its rect. A bottom slot also schedules layout when hiding, because its layout
     * request then gives the web view back the full layout height.
     */
    public void setVisible(boolean visible, int infoIndex)
    {
        if ( isValidIndex(infoIndex) )
        {            
            HostSlot info = getSlot(infoIndex);
    
            if ( info.viewer.viewerType != OZTotoWebViewHost.VIEW_TYPE_NONE )
            {
                if ( info.visible != visible )     
                    info.visible = visible;
                
                if ( info.client != null )
                {
                    info.client.onWebViewHostVisibleChanged(this, info.visible);
                    
                    for ( int index = 0; index < views.size(); index++ )
                    {
                        ViewSlot f = (ViewSlot) views.get(index);
                        
                        if ( f.index == infoIndex )
                        {
                            boolean singleView = (info.type == TARGET_BOTTOM);
                            
                            if ( visible || singleView  )
                                updateLayout(info.client, 0);

                            f.setContentVisible(visible);
                        }
                    }
                }
            }
        }
    }
    
    public ViewerContainer getViewerContainer()
    {
        return getViewerContainer(0);
    }

    public ViewerContainer getViewerContainer(int infoIndex)
    {
        return getSlot(infoIndex).viewer;
    }
    
    /**
     * True when any slot has a parsed kind other than TARGET_NONE, whether or not a client is
     * connected.
     */
    public boolean isShowing()
    {        
        for ( int i = 0; i < slots.length; i++ )
            if ( slots[i].type != TARGET_NONE )
                return true;
        
        return false;
    }
    
    public boolean isShowFullScreen()
    {
        for ( int i = 0; i < slots.length; i++ )
            if ( slots[i].type == TARGET_FULLSCREEN )
                return true;
        
        return false;
    }
    
    /**
     * Resolves the client to its slot; an unregistered client gives -1, which scheduleLayoutIndex
     * ignores.
     */
    public void updateLayout(IOZTotoWebViewHostClient client, long delayMillis)
    {
        layoutHandler.scheduleLayoutFor(client, delayMillis);
    }
    
    public void updateLayoutAll(long delayMillis)
    {
        layoutHandler.scheduleLayoutAll(delayMillis);
    }
    
    /**
     * Queues a rect for the main thread, turning width and height into the far corner: left 10,
     * top 20, width 100, height 50 gives Rect(10, 20, 110, 70). force is carried as the clear
     * flag, which makes the handler request the rect again instead of applying it.
     */
    void postRectLayout(int infoIndex, int left, int top, int width, int height, boolean force, boolean bottom)
    {
        LayoutRequest re = new LayoutRequest();
        re.slotIndex = infoIndex;
        re.rect = new Rect(left, top, left+width, top+height);
        re.clear = force;
        re.bottom = bottom;
        layoutHandler.sendMessage(layoutHandler.obtainMessage(LayoutHandler.MSG_REQUEST_LAYOUT_RECT, re));        
    }

    /**
     * requestLayoutRect uses this for a hidden bottom slot; the handler then reads only the slot's
     * visible flag and the layout height, so the empty rect's values go unused.
     */
    void postBottomLayout(int infoIndex, boolean bottom)
    {
        LayoutRequest re = new LayoutRequest();
        re.slotIndex = infoIndex;
        re.rect = new Rect();
        re.clear = false;
        re.bottom = bottom;
        layoutHandler.sendMessage(layoutHandler.obtainMessage(LayoutHandler.MSG_REQUEST_LAYOUT_RECT, re));        
    }    
    
    /**
     * Compares by identity and returns the first match, or -1. Passing null finds the first slot
     * that has no client.
     */
    public int findInfoIndex(IOZTotoWebViewHostClient client)
    {
        for ( int index = 0; index < slots.length; index++ )
        {
            HostSlot f = getSlot(index);
            
            if ( f.client == client )
                return index;
        }
        
        return -1;
    }

    public OZTotoWebView getWebView()
    {
        return webView;
    }
    
    private Context getContext()
    {
        return webView.getContext(); 
    }

    /**
     * Holds per-slot state shared by the public accessors and by the layout handler, which starts
     * each pass from a clone of it.
     */
    public static class HostSlot
    {
        public IOZTotoWebViewHostClient client;
        public String target;
        public int type;
        public boolean visible;
        public ViewerContainer viewer;
        
        public HostSlot()
        {
            viewer = new ViewerContainer();
            reset();
        }
        
        /**
         * Copies the fields into a fresh HostSlot with its own ViewerContainer, so a layout pass
         * works from a snapshot that stays unchanged if the live slot is reset or retargeted
         * meanwhile; the viewer objects themselves are shared, not copied.
         */
        @Override
        protected Object clone() {
            HostSlot r = new HostSlot();
            
            r.client = client;
            r.visible = visible;
            r.type = type;
            r.target = target;
            r.viewer.viewerObject = viewer.viewerObject;
            r.viewer.viewerType = viewer.viewerType;
            r.viewer.viewer = viewer.viewer;

            return r;
        }
        
        public void reset()
        {
           client = null;
           visible = false;
           type = TARGET_NONE;
           target = null;
           viewer.reset();
        }
        
        /**
         * A div target whose extracted id is null or empty falls back to TARGET_BOTTOM; every
         * other kind sets target to null.
         */
        public void parseTarget(String targetStr)
        {
            type = detectTargetType(targetStr);
            
            if ( type == OZTotoWebViewHost.TARGET_DIV )
            {
                target = FrameworkUtil.extractTarget(targetStr);
                if ( target == null || target.isEmpty() )
                    type = OZTotoWebViewHost.TARGET_BOTTOM;
            }
            else
                target = null;
        }

        /**
         * The checks run in order, so a string that counts as blank is full screen even if it also
         * names a target. None matches in any letter case, and any string that no check recognizes
         * means bottom.
         */
        private int detectTargetType(String targetStr)
        {
            if ( FrameworkUtil.isBlankTarget(targetStr) )                      
                return OZTotoWebViewHost.TARGET_FULLSCREEN;
            else if ( FrameworkUtil.hasTarget(targetStr) )
                return OZTotoWebViewHost.TARGET_DIV;
            else if ( "None".equalsIgnoreCase(targetStr) )
                return OZTotoWebViewHost.TARGET_NONE;
            return OZTotoWebViewHost.TARGET_BOTTOM;
        }
        
        /**
         * Maps the kinds back to strings: none gives null, bottom gives bottom, and full screen
         * gives blank. A div without an id, or an unknown type, gives bottom.
         */
        public String describeTarget()
        {
            String targetStr = null;
            
            switch(type)
            {
                case TARGET_NONE:       targetStr = null; break;
                case TARGET_BOTTOM:     targetStr = "bottom"; break;
                case TARGET_FULLSCREEN: targetStr = "blank"; break;
                case TARGET_DIV:
                {
                    if ( target != null && !target.isEmpty() )
                        targetStr = String.format("target=%s", target);
                    else
                        targetStr = "bottom";
                }
                break;
                default:
                    targetStr = "bottom";
            }
            return targetStr;
        }
    }
        
    /**
     * Adds the content layout straight into the web view's own layout; for a bottom target, the
     * bottom layout pass later sets both the web view's height and the content's height.
     */
    public class WebViewSlot extends WrapperSlot
    {
        @Override
        protected LayoutParams createLayoutParams()
        {
            return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }        
        
        @Override
        protected ViewGroup createHostLayout()
        {
            return OZTotoWebViewHost.this.webView.getWebLayout();
        }
        
        @Override
        protected void detachContent()
        {
            // Detaching also makes the web view fill its layout again, undoing the height set by
            // the bottom pass or by BlankSlot.
            super.detachContent();
            
            OZTotoWebViewHost.this.webView.getWebView().setLayoutParams(
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
    
    /**
     * Full-screen variant: after the content is added, the web view is cut to one pixel high and
     * hideNavigator is called, which leaves the rest of the web layout to the content; the
     * inherited detach restores the web view's height.
     */
    public class BlankSlot extends WebViewSlot
    {        
        @Override
        protected void attachContent()
        {
            super.attachContent();
            
            OZTotoWebViewHost.this.webView.getWebView().setLayoutParams(
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
            OZTotoWebViewHost.this.webView.hideNavigator();
        }
    }
    
    /**
     * Puts the content in its own FrameLayout on the web view's divLayout. That layout starts at
     * zero size, and the div branch of the layout handler sets its size and margins from the
     * measured element rect.
     */
    public class DivSlot extends WrapperSlot
    {
        @Override
        protected ViewGroup createHostLayout()
        {
            FrameLayout ll = new FrameLayout(getContext());                
            ll.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
            return ll;
        }        

        @Override
        protected LayoutParams createLayoutParams()
        {
            return new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        
        @Override
        protected void attachContent()
        {   
            super.attachContent();
            
            OZTotoWebViewHost.this.webView.divLayout.addView(hostLayout);
        }
        
        @Override
        protected void detachContent()
        {
            super.detachContent();
            
            // Removes the host layout from whatever parent holds it; a second detach finds no
            // parent and does nothing.
            if ( hostLayout != null && hostLayout.getParent() != null)
                ((ViewGroup) hostLayout.getParent()).removeView(hostLayout);
        }
        
        @Override
        protected void showContent()
        {   
            super.showContent();
            
            // The host layout's visibility follows the content, so a hidden div slot takes no
            // space in the div layer.
            hostLayout.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected void hideContent()
        {
            super.hideContent();
            
            hostLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shared behaviour for the shown slots: a white FrameLayout as content, added to the host
     * layout each subclass builds, with optional layout params.
     */
    public abstract class WrapperSlot extends ViewSlot
    {
        @Override
        protected ViewGroup createContentView()
        {
            FrameLayout gv = new FrameLayout(OZTotoWebViewHost.this.getContext());
            gv.setBackgroundColor(Color.WHITE);
            return gv;
        }        
        
        protected LayoutParams createLayoutParams() 
        { 
            return null; 
        }        
        
        @Override
        protected void attachContent()
        {
            if ( hostLayout != null && contentView != null )
            {   
                LayoutParams p = createLayoutParams();
                if ( p != null )
                    hostLayout.addView(contentView, p);
                else 
                    hostLayout.addView(contentView);
            }
        }
        
        @Override
        protected void detachContent()
        {   
            // Besides removing the content from its parent, this drops every child the client put
            // into it.
            if ( contentView != null && contentView.getParent() != null)
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            contentView.removeAllViews();
        }
        
        @Override
        protected void showContent()
        {
            contentView.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected void hideContent()
        {
            contentView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Viewer data kept per slot; in the shown code the host reads only viewerType, in setVisible,
     * and copies the fields in clone.
     */
    public static class ViewerContainer
    {
        public OZTotoObject viewerObject;
        public int viewerType;
        public Object viewer;
    
        public ViewerContainer()
        {
            reset();
        }
        
        public void reset()
        {
            viewer = null;
            viewerType = OZTotoWebViewHost.VIEW_TYPE_NONE;
            viewerObject = null;
        }
        
        /**
         * Asks the viewer object to close when it implements IOZTotoWebViewHostClient, then clears
         * the container; a container without a viewer object is left unchanged.
         */
        public void close()
        {
            if ( viewerObject != null )
            {
                if ( viewerObject instanceof IOZTotoWebViewHostClient )
                    ((IOZTotoWebViewHostClient)viewerObject).requestClose();
                reset();
            }
        }
    }
    
    /**
     * Pairs a host layout with a content layout for one slot; index stays -1 until connect sets
     * it.
     */
    public abstract class ViewSlot 
    {
        public ViewGroup hostLayout;
        public ViewGroup contentView;
        public int index;
        
        public ViewSlot()
        {
            // The abstract factories run inside this constructor, before any subclass field
            // initializers, so overrides must not rely on subclass fields.
            index = -1;
            hostLayout = createHostLayout();
            contentView = createContentView();
        }

        protected abstract ViewGroup createHostLayout();
        
        protected abstract ViewGroup createContentView();
        
        protected abstract void attachContent();
        
        protected abstract void detachContent();
        
        protected abstract void showContent();
        
        protected abstract void hideContent();
        
        public void setContentVisible(boolean visible)
        {
            if ( visible )
                showContent();
            else
                hideContent();
        }
    }

    /**
     * One rect report: the slot index, the rect in page units before scaling, clear for a forced
     * retry, and bottom for reports about a bottom target.
     */
    private static class LayoutRequest 
    {
        public int     slotIndex;
        public Rect    rect;
        public boolean clear;
        public boolean bottom;
    }

    /**
     * Bound to the main looper, so every message runs on the UI thread, whatever thread posted it,
     * and the view changes happen there.
     */
    private class LayoutHandler extends Handler
    {
        static final int MSG_REQUEST_LAYOUT_RECT_ALL = 1;
        static final int MSG_REQUEST_LAYOUT_RECT     = 2;
        static final int MSG_FINISH_LAYOUT           = 3;
        static final int MSG_FAIL_LAYOUT             = 4;
        
        public LayoutHandler()
        {
            super(Looper.getMainLooper());
        }

        /**
         * The rect is the element's bounding box plus the page scroll offsets, which gives
         * document coordinates; the handler scales them and subtracts the web view's scroll.
         */
        private String buildDivRectScript(int infoIndex, String divId, boolean force)
        {
            String script = "";
            
            script += " if ( document.getElementById('" + divId + "') != undefined && document.getElementById('" + divId + "') != null) { ";
            script += "     var __left__   = document.getElementById('" + divId + "').getBoundingClientRect().left + window.pageXOffset;";
            script += "     var __top__    = document.getElementById('" + divId + "').getBoundingClientRect().top + window.pageYOffset;";
            script += "     var __width__  = document.getElementById('" + divId + "').getBoundingClientRect().width;";
            script += "     var __height__ = document.getElementById('" + divId + "').getBoundingClientRect().height;";
            // The seven arguments follow the parameter order of postRectLayout: index, left, top,
            // width, height, force, bottom.
            script += "     _toto_interface_.setDivContentRect(" + infoIndex + ", __left__,__top__,__width__,__height__, false, false);";
            script += " } else { console.debug('invalid oztotoframework.js error. makeDIVRectScript()');";
            // With force, a missing element reports a zero rect with the clear flag, which makes
            // the handler re-issue the request for that slot once, without force.
            if ( force )
                script += "    _toto_interface_.setDivContentRect(" + infoIndex + ",0,0,0,0,true,false);}";
            else
                script += "}";
            
            return script;
        }

        /**
         * Creates a marker div at the end of the body if there isn't one, then reports its
         * viewport-relative top, which marks where the page content ends; width and height are
         * sent as zero and the bottom flag is set.
         */
        private String buildBottomRectScript(int infoIndex, boolean force)
        {
            String script = "";
            
            script += "if(document.getElementById('__oz__div__') == null){";
            script += "var elemDiv = document.createElement('div');";
            script += " elemDiv.id = '__oz__div__';";
            script += " document.body.appendChild(elemDiv);}";            
            
            script += " if ( document.getElementById('__oz__div__') != undefined && document.getElementById('__oz__div__') != null) { ";
            script += "    var __top__    = document.getElementById('__oz__div__').getBoundingClientRect().top;";
            script += "    _toto_interface_.setDivContentRect(" + infoIndex + ",0,__top__,0,0,false,true);";
            script += " } else { console.debug('invalid oztotoframework.js error. makeBottomRectScript()');";
            if ( force )
                script += "    _toto_interface_.setDivContentRect(" + infoIndex + ",0,0,0,0,true,true);}";
            else
                script += "}";
            
            return script;
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            switch ( msg.what )
            {
                // Starts a pass for one slot from a snapshot of its state. The rect request is
                // sent before onBeforeUpdateLayout, but any answer arrives as a later message, so
                // the client gets its before-callback ahead of its after-callback.
                case MSG_REQUEST_LAYOUT_RECT_ALL:
                {
                    int slotIndex = ((Integer)msg.obj).intValue();                                       
                    
                    HostSlot info = getSlot(slotIndex);
                    
                    if ( info != null )
                    {
                        HostSlot clonedInfo = (HostSlot) info.clone();
                        boolean isValidClient = (clonedInfo.client != null);
                        
                        if ( isValidClient )
                        {
                            requestLayoutRect(slotIndex, slotIndex, clonedInfo, true);
                            clonedInfo.client.onBeforeUpdateLayout();
                        }
                    }
                }
                break;

                case MSG_REQUEST_LAYOUT_RECT:
                {
                    LayoutRequest re = (LayoutRequest)msg.obj;
                    
                    int slotIndex = re.slotIndex;
                    
                    HostSlot info = getSlot(slotIndex);

                    // view slot
                    ViewSlot viewSlot = null;
                    
                    // The loop has no break, so when several views share the index, the last one
                    // is used.
                    for ( int index = 0; index < views.size(); index++ )
                        if ( ((ViewSlot) views.get(index)).index == slotIndex )                            
                            viewSlot = (ViewSlot) views.get(index);
                    
                    // webview 
                    final WebView webView = OZTotoWebViewHost.this.webView.getWebView();
                    
                    if ( re.clear )
                    {
                        // Uses the live slot, not a snapshot, so a target changed since the first
                        // request is measured this time.
                        requestLayoutRect(slotIndex, slotIndex, info, false);
                        // Cleared here so onAfterUpdateLayout is skipped; the re-issued request is
                        // not forced, so it produces it only if the element is there by then.
                        info = null;
                    }
                    else if ( re.bottom )
                    {
                        boolean isVisible = info.visible;                        
                        
                        if ( viewSlot != null )
                        {
                            // Converts the marker's top into layout pixels: top 400 at scale 1.5
                            // with scrollY 0 gives 600, and in a web layout 1000 high the content
                            // then gets 1000 - 600 = 400.
                            int webViewHeight  = (int) (re.rect.top * webView.getScale() + webView.getScrollY());
                            int layoutViewHeight = OZTotoWebViewHost.this.webView.getWebLayout().getHeight();                        
                            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) webView.getLayoutParams();
                                  
                            if ( isVisible )
                            {
                                // webview
                                if ( p == null || p.height != re.rect.top || layoutViewHeight != p.height )
                                {
                                    webView.setLayoutParams(new  LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, webViewHeight));

                                    // web container
                                    p = (LinearLayout.LayoutParams) viewSlot.contentView.getLayoutParams();
                                    if ( p == null || p.height != layoutViewHeight-webViewHeight )
                                        viewSlot.contentView.setLayoutParams(
                                                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, layoutViewHeight-webViewHeight));
                                }
                            }
                            else
                                webView.setLayoutParams(new  LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, layoutViewHeight));
                        }
                        
                        webView.requestLayout();
                        
                        OZTotoWebViewHost.this.webView.getWebLayout().requestLayout();
                    }
                    else
                    {
                        // Document coordinates times scale, minus scroll, give offsets within the
                        // div layer: rect (10, 20, 110, 70) at scale 2 with scrollX 0 and scrollY
                        // 30 gives left 20, top 10, width 200 and height 100.
                        int left   = (int) (re.rect.left*webView.getScale() -webView.getScrollX());
                        int top    = (int) (re.rect.top*webView.getScale()  -webView.getScrollY());
                        int width  = (int) (re.rect.width()*webView.getScale());
                        int height = (int) (re.rect.height()*webView.getScale());
                        
                        boolean isVisible = false;

                        if ( viewSlot != null && width > 0 && height > 0 )
                        {
                            // layout params                   
                            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);                        
                            param.setMargins(left, top, 0, 0);
                            viewSlot.hostLayout.setLayoutParams(param);
                            // The view counts as placed when the reported rect's right and bottom
                            // edges are not negative; a width or height that scales to zero leaves
                            // isVisible false.
                            isVisible = (re.rect.right >= 0 && re.rect.bottom >= 0);
                            viewSlot.hostLayout.requestLayout();
                        }
                        
                        // The view shows only when both the slot's flag and the rect check allow
                        // it, so a shown slot whose element has no size stays hidden.
                        if ( viewSlot != null )
                            viewSlot.setContentVisible(info.visible && isVisible);
                    }
                    
                    if ( info != null )
                    {
                        boolean isValidClient = (info.client != null);
                        
                        if ( isValidClient )
                            info.client.onAfterUpdateLayout();                    
                    }
                }
                break;
            
                case MSG_FINISH_LAYOUT:
                {
                    // Reached when requestLayoutRect needs no script, as for a full-screen slot,
                    // so the client still gets its after-layout callback.
                    int slotIndex = ((Integer)msg.obj).intValue();
                    
                    HostSlot info = getSlot(slotIndex);                                     
                    
                    if ( info != null )
                    {
                        boolean isValidClient = (info.client != null);
                        
                        if ( isValidClient )
                            info.client.onAfterUpdateLayout();                    
                    }
                }
                break;
            }
        }

        // Injects a script into the page that reports the target rect back through _toto_interface_
        private void requestLayoutRect(int rawInfoIndex, int finalInfoIndex, HostSlot info, boolean force)
        {
            if ( OZTotoWebView.getDebugMode() )
                Log.d(OZTotoWebViewHost.TAG, String.format("call requestLayoutRect(%d)", Integer.valueOf(finalInfoIndex)));
            
            if ( OZTotoWebViewHost.this.webView.getWebView() != null )
            {
                String script = null;
                boolean isFail = false;
                
                // Full-screen and none slots get no script. A hidden bottom slot skips the script
                // and queues an empty bottom report, which restores the web view height and then
                // calls onAfterUpdateLayout.
                switch ( info.type )
                {
                    case TARGET_BOTTOM:
                        if ( info.visible )
                            script = buildBottomRectScript(finalInfoIndex, force);
                        else 
                        {
                            isFail = true;
                            OZTotoWebViewHost.this.postBottomLayout(finalInfoIndex, true);
                        }
                    break;

                    case TARGET_DIV:
                        script = buildDivRectScript(finalInfoIndex, info.target, force);
                    break;
                }
                
                // isFail marks that a report has already been queued, so no finish message is
                // added. When there is no script, TARGET_NONE gets MSG_FAIL_LAYOUT and the other
                // kinds get MSG_FINISH_LAYOUT, both carrying rawInfoIndex.
                if ( !isFail )
                {
                    if ( script != null )
                        OZTotoWebViewHost.this.webView.getWebView().loadUrl("javascript:" + script);
                    else
                    {
                        if ( info.type == TARGET_NONE )
                            sendMessage(obtainMessage(MSG_FAIL_LAYOUT, Integer.valueOf(rawInfoIndex)));
                        else 
                            sendMessage(obtainMessage(MSG_FINISH_LAYOUT, Integer.valueOf(rawInfoIndex)));
                    }
                }
            }
            else
            {
                if ( OZTotoWebView.getDebugMode() )
                    Log.d(OZTotoWebViewHost.TAG, String.format("error requestLayoutRect(%d) : webview is null", Integer.valueOf(finalInfoIndex)));
            }
        }
        
        public void scheduleLayoutIndex(int infoIndex, long delayMillis)
        {
            if ( infoIndex >= 0 && isValidIndex(infoIndex) )
            {
                // An immediate request is dropped when one for the same slot is still pending, so
                // bursts of zero-delay calls collapse into one; a delayed request is always
                // queued.
                if ( !hasMessages(MSG_REQUEST_LAYOUT_RECT_ALL, Integer.valueOf(infoIndex)) || delayMillis > 0 )
                    sendMessageDelayed(obtainMessage(MSG_REQUEST_LAYOUT_RECT_ALL, Integer.valueOf(infoIndex)), delayMillis);
            }          
        }
        
        public void scheduleLayoutFor(IOZTotoWebViewHostClient client, long delayMillis)
        {
            scheduleLayoutIndex(findInfoIndex(client), delayMillis);            
        }
        
        public void scheduleLayoutAll(long delayMillis)
        {   
            // Covers every slot index, with or without a client; the handler skips slots that have
            // none.
            for ( int index = 0; index < slots.length; index++ )
                scheduleLayoutIndex(index, delayMillis);
        }
    }
}
