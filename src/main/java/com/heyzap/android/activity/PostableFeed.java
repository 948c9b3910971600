/*
 * Extends BasicFeed with a text-entry footer for posting messages. createPostForm builds the form;
 * a button click or the IME send action trims the text, validates it and posts getPostParams(text)
 * to postEndpoint. On success it reloads the feed, clears the field and hides the keyboard.
 * Subclasses override getPostParams to add fields and may change the endpoint or loading text.
 * hidePostForm, showPostForm and removePostForm rely on the form that onCreate creates.
 */
package com.heyzap.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import org.json.JSONObject;

public class PostableFeed extends BasicFeed {
    private ViewGroup form;
    private Button postButton;
    private EditText textField;
    /**
     * Defaults used unless a subclass or caller changes them through the setters below.
     */
    protected String postEndpoint = "send_message";
    private String sendingText = "Sending message...";

    public ViewGroup createPostForm(){
        this.form = (ViewGroup)this.getLayoutInflater().inflate(R.layout.text_form, null);
        this.textField = (EditText)this.form.findViewById(R.id.text_field);
        this.postButton = (Button)this.form.findViewById(R.id.post_button);
        
        this.postButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Trimming means input made only of whitespace becomes empty and fails validation.
                final String text = textField.getText().toString().trim();
                if (validateMessage(text) == false){
                    return;
                }
                
                // postEndpoint and sendingText are read at click time, so changing them after the
                // form is built affects later posts.
                HeyzapRestClient.post( PostableFeed.this, postEndpoint, getPostParams(text),
                    new HeyzapResponseHandler(){
                        @Override public void onSuccess(JSONObject data){
                            feed.reload();
                            // The field is cleared only after a successful post, so a failed send
                            // keeps the typed text.
                            textField.setText("");

                            // Force the keyboard to go away.
                            InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);

                        }
                    }.setLoadingText(PostableFeed.this, sendingText));			
            }
        });

        // Support the enter key on the message input box
        this.textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action posts, by reusing the button's click path and its
                // validation.
                if (actionId == EditorInfo.IME_ACTION_SEND){
                    postButton.performClick();
                }
                // Returns true for every action, so the listener consumes all editor actions,
                // including non-send ones.
                return true;
            }
        });

        return this.form;
    }

    public ViewGroup getPostForm(){
        return this.form;
    }

    public HeyzapRequestParams getPostParams(String text){
        HeyzapRequestParams postData = new HeyzapRequestParams();
        postData.put("message", text);
        return postData;
    }

    public void hidePostForm(){
        // form is null until createPostForm runs, which onCreate does.
        this.form.setVisibility(View.GONE);
    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The form is added only after super.onCreate, so BasicFeed has set up before the footer
        // is attached.
        this.addFooterView(this.createPostForm());
    }


    public void removePostForm(){
    	// Takes the form out of the footer container; afterwards, show and hide still change the
    	// detached view.
    	this.getFooterView().removeView(this.form);
    }
    

    public void setPostEndpoint(String endpoint){
        this.postEndpoint = endpoint;
    }


    public void setSendingText(String text){
        this.sendingText = text;
    }


    public void showPostForm(){
        this.form.setVisibility(View.VISIBLE);
    }

    public boolean validateMessage(String text){
        // An empty string shows a long toast and returns false, which stops the post.
        if (text.length() == 0){
            Toast.makeText(this, "You forgot to fill in a message", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
