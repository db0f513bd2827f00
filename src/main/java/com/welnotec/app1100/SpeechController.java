/*
 * Keeps one TextToSpeech engine per process behind a lazily built singleton and reads a post's
 * body aloud. setContext must be called before speakPostBody, since it creates the engine; calling
 * it again replaces the engine. speakPostBody toggles: the same post while still speaking stops
 * speech, anything else starts reading. isPlaying reports speech only for the post that was last
 * started.
 */
package com.welnotec.app1100;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.Html;

import com.welnotec.app1100.api.wprestapi.Post;

import java.util.Locale;

public class SpeechController {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SpeechController mInstance = null;
    private TextToSpeech mTextToSpeech;
    /**
     * Post last passed to speakPostBody to start reading, compared with equals.
     */
    private Post mPost = null;
    private Context mContext;

    private SpeechController()
    {

    }

    public static SpeechController getInstance() {
        if (mInstance == null) {
            mInstance = new SpeechController();
        }

        return mInstance;
    }

    /**
     * Each call shuts the previous engine down and creates a new one, and it must run before
     * speakPostBody. The language is set only when init does not report an error.
     */
    public void setContext(Context context)
    {
        mContext = context;
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
        }
        // Engine start-up is asynchronous, so the language is set in the init listener rather than
        // right after construction.
        mTextToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                if (status != TextToSpeech.ERROR) {
                    mTextToSpeech.setLanguage(Locale.CANADA);
                }
            }
        });
    }

    public boolean speakPostBody(Post post)
    {
        boolean start = false;
        // Stops only when the same post is passed while still speaking; a different post, or the
        // same one after it finished, starts reading again.
        if (post.equals(mPost) && mTextToSpeech.isSpeaking()) {
            mTextToSpeech.stop();

        }
        else
        {
            mPost = post;
            String sentence = Html.fromHtml(post.getContent().getRendered()).toString();

            // QUEUE_FLUSH drops anything still queued or playing, so only the new post is read.
            mTextToSpeech.speak(sentence,TextToSpeech.QUEUE_FLUSH, null,null);
            // Each start is logged as a speech event carrying the post title.
            Analytics.Start(mContext);
            Analytics.trackEvent("ui_action", "speech", post.getTitle().getRendered());
            start = true;
        }

        // True when reading started, false when it was stopped.
        return start;
    }

    public boolean isPlaying(Post post)
    {
        boolean playing = false;

        // False when no engine exists yet, nothing has been started, or a different post was
        // started last.
        if ((mTextToSpeech != null) && (mPost !=null) && (mPost.equals(post)))
        {
            playing = mTextToSpeech.isSpeaking();
        }

        return playing;

    }
}
