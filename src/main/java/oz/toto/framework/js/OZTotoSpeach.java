/*
 * Bridges Android speech recognition and text-to-speech to the script runtime. Public calls on
 * OZTotoSpeach go to one RecognizerHandler bound to the main looper, which does dialog, recognizer
 * and TextToSpeech work through queued messages, or directly when already on the main thread.
 * Recognition results and failures go back to the script side as a __dispatchCallback__ call
 * string passed to __runtime__().eval. A static Option holds the locale and prompt texts shared by
 * every instance. Continuous mode shows a dialog with Record and Cancel buttons and keeps the
 * recognizer across utterances; otherwise one recognition runs without a dialog and everything is
 * torn down after its result or error.
 */
package oz.toto.framework.js;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

import oz.toto.framework.OZTotoObject;
import oz.toto.framework.util.FrameworkUtil;

public class OZTotoSpeach extends OZTotoObject{
    
    /**
     * Locale and prompt texts used for recognition and speech; a fresh Option starts from the
     * device default locale and the fixed "Ready" and "Listening..." prompts.
     */
    public static class Option{
        private static String keyLocale = "locale";
        private static String keyReadyMessage = "readyMessage";
        private static String keyRecordMessage = "recordMessage";
        public Locale locale;
        public String readyMessage;
        public String recordMessage;
        
        public Option(){
            init(null);
        }
        public Option(String localeSetting){
            init(localeSetting);
        }
        
        /**
         * Accepts only a "language-country" pair split on '-': "ko-KR" gives Locale("ko","KR"),
         * while "en" (one token) or "zh-Hant-TW" (three tokens) falls back to Locale.getDefault().
         * The prompts are reset to their defaults on every call.
         */
        private void init(String localeSetting){
            if( localeSetting != null && !localeSetting.isEmpty() ){
                StringTokenizer st = new StringTokenizer(localeSetting, "-");
                if( st.countTokens() == 2 ){
                    String language = st.nextToken();
                    String country = st.nextToken();
                    try{
                        locale = new Locale(language, country);
                    }catch(Exception ignore){}
                }
            }
            
            if( locale == null )
                locale = Locale.getDefault();
            
            readyMessage = "Ready";
            recordMessage = "Listening...";
        }
        
        /**
         * Copies fields into the shared static options instead of replacing the reference, so the
         * handler, which reads options when it needs them, sees the new values on its next prompt
         * or recognition; a null argument leaves the current settings untouched.
         */
        public static void apply(Option op){
            if( op != null ){
                options.locale = op.locale;
                options.readyMessage = op.readyMessage;
                options.recordMessage = op.recordMessage;
            }
        }
        
        /**
         * Malformed JSON is logged and treated as a null object, so the result is null for null,
         * empty or unparsable input.
         */
        public static Option parse(String json){
            Option o = null;
            if( json != null && !json.isEmpty() ){
                JSONObject jo = null;
                
                try {
                    jo = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                o = parse(jo);
            }
            return o;
        }
        
        /**
         * The "locale" key is required: without it no Option is built and setOption keeps the
         * previous settings, even if readyMessage or recordMessage are present. Each message key
         * is optional and falls back to the default prompt.
         */
        public static Option parse(JSONObject json){
            Option o = null;
            if( json != null && json.has(keyLocale) ){
                String localeSetting = null;
                try{
                    localeSetting = json.getString(keyLocale);
                }catch(Exception e){e.printStackTrace();}
                
                if( localeSetting != null ){
                    o = new Option(localeSetting);                    
                    if( json.has(keyReadyMessage) ){
                        try{
                            o.readyMessage = json.getString(keyReadyMessage);
                        }catch(JSONException e){e.printStackTrace();}
                    }                    
                    if( json.has(keyRecordMessage) ){
                        try{
                            o.recordMessage = json.getString(keyRecordMessage);
                        }catch(JSONException e){e.printStackTrace();}
                    }
                }
                
            }
            return o;
        }
    }
    
    /**
     * Static, so all OZTotoSpeach instances share one set of options, while each instance owns its
     * own handler.
     */
    private static Option options = new Option();
    /**
     * Created lazily by speak or startListening and null until then, which is why stop checks it.
     */
    private RecognizerHandler handler;
    
    public void setOption(JSONObject json){
        Option op = Option.parse(json);
        Option.apply(op);
    }
    
    public void speak(String message){
        if( handler == null )
            handler = new RecognizerHandler();
        
        // Any current speech is shut down first, so each call starts a fresh TextToSpeech engine;
        // a null or empty message therefore only silences ongoing speech.
        handler.stopSpeak();
        
        if( message != null && !message.isEmpty() )
            handler.speak(message);
    }
    
    public void startListening(boolean isContinuous, boolean forceRecord){
        if( handler == null )
            handler = new RecognizerHandler();
        
        // A continuous session counts as active while its dialog exists or its creation message is
        // still queued; such a call is ignored so repeated calls do not stack dialogs.
        // Non-continuous requests always restart.
        boolean alreadyListening = 
                handler.continuous && 
                (handler.dialog != null || handler.hasMessages(RecognizerHandler.MSG_CREATE_DIALOG) );
        
        if( !alreadyListening ){
            // Teardown is run inline on the main thread or posted before the create, text, show
            // and start messages, and the looper handles them in send order, so the dialog exists
            // by the time the text and visibility updates arrive.
            handler.stopRecognizer();
            handler.continuous = isContinuous;
            handler.create();
            handler.InitBtnDefault();
            handler.show();
            // Non-continuous mode starts listening at once; continuous mode waits for the Record
            // button unless forceRecord is set.
            if( !isContinuous || forceRecord )
                handler.requestStartRecognizer();
        }
    }
    
    public void stop(){
        if( handler != null ){
            handler.stopRecognizer();
            handler.stopSpeak();
        }
    }
    
    @Override
    public void __final__(){
        // Stops recognition and speech after the base cleanup so the recognizer, dialog and engine
        // are released.
        super.__final__();
        stop();
    }
    
    // Escapes text for use inside a double-quoted script string literal
    private static String escapeForScript(String text){
        if( text == null )
            return null;
        // Backslashes are doubled first; if quotes were escaped first, their added backslash would
        // be doubled too, turning a"b into a\\"b and ending the literal early.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
    
    /**
     * Releases the engine once an utterance finishes or fails, through the outer handler, which
     * already exists because this listener is only attached from the handler's onInit.
     */
    private class SpeakProgressListener extends UtteranceProgressListener{

        @Override
        public void onStart(String utteranceId) {
            // nothing to do            
        }

        @Override
        public void onDone(String utteranceId) {
            handler.stopSpeak();
        }

        @Override
        public void onError(String utteranceId) {
            handler.stopSpeak();
        }
        
    }
    
    /**
     * Bound to the main looper so each posted message runs on the UI thread. It is also the
     * listener for recognition, TTS initialization and the dialog's buttons, so all callbacks act
     * on the same recognizer, dialog and tts fields.
     */
    private class RecognizerHandler extends Handler implements 
    RecognitionListener
    , TextToSpeech.OnInitListener
    , View.OnClickListener
    {        
        /**
         * Message codes for handleMessage; public methods post these instead of touching views or
         * engines from the calling thread.
         */
        public static final int MSG_CREATE_DIALOG = 1;
        public static final int MSG_SHOW_DIALOG = 2;
        public static final int MSG_DISMISS_DIALOG = 3;
        public static final int MSG_CHANGE_TEXT = 4;
        public static final int MSG_CHANGE_BTN = 5;
        public static final int MSG_RECOGNIZER_START = 6;
        public static final int MSG_SPEAK = 7;
        public static final int MSG_STOP_SPEAK = 8;
        
        /**
         * True for the dialog-based session that keeps the recognizer for several utterances;
         * result and error callbacks read it to choose between teardown and a reset to idle.
         */
        private boolean continuous;
        private SpeechRecognizer recognizer;
        private Dialog dialog;
        private TextToSpeech tts;
        /**
         * Text waiting for the engine to finish initializing; spoken in onInit and cleared on
         * stop.
         */
        private String speechText;
        private SpeakProgressListener speakListener;
        
        public RecognizerHandler(){
            super(Looper.getMainLooper());
            speakListener = new SpeakProgressListener();
        }        
        
        /*
         * (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MSG_CREATE_DIALOG:
                    // create recognizer
                    try{
                        // A creation failure leaves recognizer null, which is reported below as a
                        // failed callback.
                        this.recognizer = SpeechRecognizer.createSpeechRecognizer(__runtime__().getWebView().getContext());
                        this.recognizer.setRecognitionListener(this);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    
                    // Only continuous mode builds the dialog; non-continuous mode uses the
                    // recognizer alone.
                    if( this.continuous && this.recognizer != null ){
                        // create layout
                        this.dialog = new Dialog(__runtime__().getWebView().getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
                        this.dialog.setCanceledOnTouchOutside(false);
                        this.dialog.setCancelable(false);
                        FrameLayout layout = new FrameLayout(__runtime__().getWebView().getContext());
                        DisplayMetrics dm = FrameworkUtil.getDisplayMetrics(layout.getContext());
                        // 10dp converted to pixels drives all sizes: the text area is 20 units
                        // (200dp) tall and the buttons are at least 10 by 5 units (100dp by 50dp).
                        int paddingTB = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
                        int paddingLR = paddingTB;
                        layout.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
                        LinearLayout container = new LinearLayout(layout.getContext());
                        container.setOrientation(LinearLayout.VERTICAL);
                        layout.addView(container);
                        
                        ScrollView scrollView = new ScrollView(layout.getContext());
                        TextView textView = new TextView(layout.getContext());                        
                        // Id that MSG_CHANGE_TEXT uses to find this view for the prompt and result
                        // text.
                        textView.setId(0xfff2);
                        textView.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, dm));
                        textView.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
                        scrollView.addView(textView);
                        container.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, paddingTB * 20));
                        
                        LinearLayout btnContainer = new LinearLayout(layout.getContext());
                        btnContainer.setOrientation(LinearLayout.HORIZONTAL);
                        Button btn = new Button(layout.getContext());
                        // Record button id; hidden while listening, and looked up by onClick and
                        // MSG_CHANGE_BTN.
                        btn.setId(0xfff1);
                        btn.setText("Record");
                        btn.setOnClickListener(this);
                        btn.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
                        btn.setMinimumWidth(paddingTB * 10);
                        btn.setMinimumHeight(paddingTB * 5);
                        
                        Button cancelBtn = new Button(layout.getContext());
                        cancelBtn.setId(0xfff0);
                        cancelBtn.setText(android.R.string.cancel);
                        cancelBtn.setOnClickListener(this);
                        cancelBtn.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
                        cancelBtn.setMinimumWidth(paddingTB * 10);
                        cancelBtn.setMinimumHeight(paddingTB * 5);
                        btnContainer.addView(btn);
                        btnContainer.addView(cancelBtn);
                        // Measuring with an unspecified size yields the buttons' natural width,
                        // which is widened by 4 units (40dp) for the row's layout width.
                        btnContainer.measure(0, 0);
                        btnContainer.setGravity(Gravity.CENTER);
                        
                        container.addView(btnContainer, new LinearLayout.LayoutParams(btnContainer.getMeasuredWidth() + paddingTB * 4, LinearLayout.LayoutParams.WRAP_CONTENT));
                        
                        this.dialog.setContentView(layout);
                    }else{
                        if( this.recognizer == null ){
                            dispatchFailure();
                        }
                    }
                    break;
                case MSG_SHOW_DIALOG:                    
                    if( this.dialog != null )
                        this.dialog.show();                    
                    break;
                case MSG_DISMISS_DIALOG:
                    // Clears the last result so a later OK state cannot show stale text; the
                    // recognizer is destroyed and dropped, so the next session must create a new
                    // one.
                    mResult = null;
                    if( this.dialog != null && this.dialog.isShowing() )
                        this.dialog.dismiss();
                    this.dialog = null;
                    if( this.recognizer != null ){
                        try {
                            this.recognizer.destroy();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    this.recognizer = null;                    
                    break;
                case MSG_CHANGE_TEXT:
                    if( this.dialog != null ){
                        TextView v = (TextView) this.dialog.findViewById(0xfff2);
                        if( v != null )
                            v.setText((String)msg.obj);
                    }
                    break;
                case MSG_CHANGE_BTN:
                    if( this.dialog != null ){
                        // arg1 carries the view id and arg2 a View visibility constant, as packed
                        // by setShowBtn.
                        View v = this.dialog.findViewById(msg.arg1);
                        if( v != null )
                            v.setVisibility(msg.arg2);
                    }
                    break;
                case MSG_RECOGNIZER_START:
                    startRecognizer();
                    break;
                case MSG_SPEAK:
                    // Speaking starts only in onInit; an existing engine would not call onInit
                    // again, which is why the outer speak shuts it down before posting this.
                    this.speechText = (String)msg.obj;
                    if( this.tts == null )
                        this.tts = new TextToSpeech(__runtime__().getWebView().getContext(), this);
                    break;
                case MSG_STOP_SPEAK:
                    if( this.tts != null ){
                        try{
                            this.tts.shutdown();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Both fields are cleared so the next MSG_SPEAK creates a new engine.
                    this.tts = null;
                    this.speechText = null;
                    break;
            }
        }
        
        public void create(){
            // Skips posting while a dialog exists; a queued create is replaced so only one runs.
            if( this.dialog == null ){
                removeMessages(MSG_CREATE_DIALOG);
                sendEmptyMessage(MSG_CREATE_DIALOG);
            }
        }
        
        public void show(){
            removeMessages(MSG_SHOW_DIALOG);
            sendEmptyMessage(MSG_SHOW_DIALOG);
        }
        
        public void stopRecognizer(){
            // Pending create, show and start messages are dropped so a stale session cannot
            // reappear; teardown runs at once on the main thread, otherwise it is queued behind
            // messages already sent.
            removeMessages(MSG_CREATE_DIALOG);
            removeMessages(MSG_SHOW_DIALOG);
            removeMessages(MSG_RECOGNIZER_START);
            if( FrameworkUtil.isMainThread() )
                handleMessage(obtainMessage(MSG_DISMISS_DIALOG));
            else
                sendEmptyMessage(MSG_DISMISS_DIALOG);
        }
        
        public void setText(String text){
            // Only the newest text change stays queued.
            removeMessages(MSG_CHANGE_TEXT);
            sendMessage(obtainMessage(MSG_CHANGE_TEXT, text));
        }
        
        public void setShowBtn(int id, int visibility){
            sendMessage(obtainMessage(MSG_CHANGE_BTN, id, visibility));
        }
        
        /**
         * Idle state: ready prompt with Record visible. InitBtnRecord shows the listening prompt
         * and hides Record, and InitBtnOK shows the last result with Record visible again; onClick
         * reads Record's visibility to tell listening from idle.
         */
        public void InitBtnDefault(){
            setText(options.readyMessage);
            setShowBtn(0xfff1, View.VISIBLE);
        }
        
        public void InitBtnRecord(){
            setText(options.recordMessage);
            setShowBtn(0xfff1, View.GONE);
        }
        
        public void InitBtnOK(){
            setText(mResult);
            setShowBtn(0xfff1, View.VISIBLE);
        }
        
        public void requestStartRecognizer(){
            removeMessages(MSG_RECOGNIZER_START);
            sendEmptyMessage(MSG_RECOGNIZER_START);
        }
        
        /**
         * Runs on the calling thread and does nothing before MSG_CREATE_DIALOG has created the
         * recognizer; the language extra is the locale's toString form, e.g. ko_KR.
         */
        public void startRecognizer(){
            if( this.recognizer != null ){
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, __runtime__().getWebView().getContext().getPackageName());                
                try{
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, options.locale.toString());
                }catch(Exception e){
                    e.printStackTrace();
                }
                this.recognizer.startListening(intent);
            }
        }
        
        /*
         * (non-Javadoc)
         * @see android.speech.RecognitionListener#onReadyForSpeech(android.os.Bundle)
         */
        @Override
        public void onReadyForSpeech(Bundle params) {
            // The recognizer accepts input now, so the dialog switches to the listening state.
            InitBtnRecord();
        }

        /*
         * (non-Javadoc)
         * @see android.speech.RecognitionListener#onBeginningOfSpeech()
         */
        @Override
        public void onBeginningOfSpeech() {
            
        }

        /*
         * (non-Javadoc)
         * @see android.speech.RecognitionListener#onRmsChanged(float)
         */
        @Override
        public void onRmsChanged(float rmsdB) {
            
        }

        /*
         * (non-Javadoc)
         * @see android.speech.RecognitionListener#onBufferReceived(byte[])
         */
        @Override
        public void onBufferReceived(byte[] buffer) {
            
        }

        /*
         * (non-Javadoc)
         * @see android.speech.RecognitionListener#onEndOfSpeech()
         */
        @Override
        public void onEndOfSpeech() {
            
        }

        /*
         * (non-Javadoc)
         * @see android.speech.RecognitionListener#onError(int)
         */
        @Override
        public void onError(int error) {
            // An error is reported through the same success-shaped callback with empty text;
            // continuous mode then returns to the idle prompt instead of tearing down.
            dispatchResult(null);
            if( !this.continuous )
                stopRecognizer();
            else{
                mResult = null;
                InitBtnDefault();
            }
        }

        /**
         * Last recognized text shown by InitBtnOK; cleared on dismiss, error and cancel.
         */
        public String mResult;
        /*
         * (non-Javadoc)
         * @see android.speech.RecognitionListener#onResults(android.os.Bundle)
         */
        @Override
        public void onResults(Bundle results) {
            String result = "";
            try{
                // Only the first candidate is used; a missing or empty list throws inside the try
                // and leaves the result empty.
                ArrayList<String> textList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                String [] t = new String[textList.size()];
                textList.toArray(t);
                result = t[0];
            }catch(Exception ignore){}
            
            dispatchResult(result);            
            
            if( !this.continuous )
                stopRecognizer(); 
            else{
                mResult = result;
                InitBtnOK();
            }
        }
        
        /*
         * (non-Javadoc)
         * @see android.speech.RecognitionListener#onPartialResults(android.os.Bundle)
         */
        @Override
        public void onPartialResults(Bundle partialResults) {
            
        }

        /*
         * (non-Javadoc)
         * @see android.speech.RecognitionListener#onEvent(int, android.os.Bundle)
         */
        @Override
        public void onEvent(int eventType, Bundle params) {
            
        }
        
        /*
         * (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            switch( v.getId() ){
                case 0xfff0:
                    View recordBtn = v.getRootView().findViewById(0xfff1);
                    // Record hidden means listening is in progress: Cancel then aborts only this
                    // utterance and keeps the dialog; otherwise it closes the whole session.
                    if( recordBtn.getVisibility() == View.GONE ){
                        try{
                            this.recognizer.cancel();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        mResult = null;
                        InitBtnDefault();
                    }
                    else
                        stopRecognizer();
                    break;
                case 0xfff1:
                    // Record restarts recognition with the same recognizer and dialog.
                    startRecognizer();
                    break;
            }
        }
        
        private void dispatchResult(String result){
            // The escaped text fills the %s inside the quoted text field, e.g. say "hi" becomes
            // say \"hi\", so the literal stays intact; null becomes an empty string.
            final String original = 
                    "OZTotoFramework.prototype.__dispatchCallback__(\"OZTotoSpeach.startListening.event\""
                    + ", {\"result\":\"success\", \"text\":\"%s\"}"
                    + ", 5"
                    + ", 0);";
            __runtime__().eval(String.format(original, (result != null ? escapeForScript(result) : "")));
        }
        
        private void dispatchFailure(){
            // Sent when the recognizer cannot be created; uses the same event name as results with
            // result set to failed.
            final String original = 
                    "OZTotoFramework.prototype.__dispatchCallback__(\"OZTotoSpeach.startListening.event\""
                    + ", {\"result\":\"failed\", \"text\":\"\"}"
                    + ", 5"
                    + ", 0);";
            __runtime__().eval(String.format(original));
        }
        
        public void speak(String text){
            // Only the newest pending text is kept.
            removeMessages(MSG_SPEAK);
            sendMessage(obtainMessage(MSG_SPEAK, text));
        }
        
        public void stopSpeak(){
            removeMessages(MSG_STOP_SPEAK);
            // Runs inline on the main thread, otherwise queued, so progress callbacks and other
            // threads can call it.
            if( FrameworkUtil.isMainThread() )
                handleMessage(obtainMessage(MSG_STOP_SPEAK));
            else
                sendEmptyMessage(MSG_STOP_SPEAK);
        }

        /*
         * (non-Javadoc)
         * @see android.speech.tts.TextToSpeech.OnInitListener#onInit(int)
         */
        @Override
        public void onInit(int status) {
            boolean isSpeaked = false;            
            if ( status == TextToSpeech.SUCCESS ){
                // The engine uses the shared locale; speech proceeds only for the three available
                // results, with speechText also serving as the utterance id.
                int result = tts.setLanguage(options.locale);
                
                switch(result){
                    case TextToSpeech.LANG_MISSING_DATA:
                        Log.e(this.getClass().getSimpleName(), String.format("Speak fail(code:%d) : Missing data", TextToSpeech.LANG_MISSING_DATA));
                        break;
                    case TextToSpeech.LANG_NOT_SUPPORTED:
                        Log.e(this.getClass().getSimpleName(), String.format("Speak fail(code:%d) : Not supported", TextToSpeech.LANG_NOT_SUPPORTED));
                        break;
                    case TextToSpeech.LANG_AVAILABLE:
                    case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                    case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                        tts.setOnUtteranceProgressListener(speakListener);
                        tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, null, speechText);
                        isSpeaked = true;
                        break;
                    default:
                        break;
                }                
            }else{
                Log.e(this.getClass().getSimpleName(), String.format("Speak init fail(code:%d)", status));
            }
            // Any path that did not start speaking releases the engine at once.
            if( !isSpeaked )
                stopSpeak();
        }
        
    }

}
