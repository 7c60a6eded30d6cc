/*
 * Shows a message in a dialog, and when the message contains a link starting with "http", loads
 * that link full screen in a WebView instead. If loading reports an error, the plain text is shown
 * instead. The owning Handler gets MSG_LOADED once content is shown, either at once for text or
 * when the page finishes. It gets MSG_CLOSED when the close button is pressed, each time with the
 * dialog as the message object.
 */
package com.obreno.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.obreno.activity.R;

/**
 * Диалог для показа сообщения
 */

public class MessageDialog extends Dialog {

    /**
     * Values of Message.what the handler receives; obj always carries this dialog.
     */
    public static int MSG_LOADED = 0;
    public static int MSG_CLOSED = 1;

    private WebView webView;
    private TextView messageText;
    private Button closeButton;
    /**
     * Set by onReceivedError, so that onPageFinished, which still runs after an error, keeps the
     * text view instead of the failed page.
     */
    private boolean loadFailed = false;

    private String url;
    private String message;
    private Handler handler = null;

    public MessageDialog(Context context, Handler handler, String message)
    {
        super(context);
        this.handler = handler;
        this.message = message;
        url = extractUrl(message);
    }

    private String extractUrl(String message)
    {
        String url = null;
        if(message.lastIndexOf("http") != -1)
        {
            int i = message.lastIndexOf("http");
            int j = message.indexOf(' ',i);
            if(j != -1)
            {
                url = message.substring(i, j);
            }
            else
                url = message.substring(i);
        }
        return url;
    }

    private void notifyHandler(int messageType)
    {
        Message msg = new Message();
        msg.what = messageType;
        msg.obj = this;
        // Requires a non-null handler; the constructor does not check it.
        handler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);

        webView = (WebView)findViewById(R.id.messageWebView);
        messageText = (TextView)findViewById(R.id.messageTextView);
        closeButton = (Button)findViewById(R.id.closeMessageDialogButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyHandler(MSG_CLOSED);
                cancel();
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){

                if(!loadFailed)
                {
                    messageText.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
                // Replacing the client drops these callbacks, so pages opened later from this one
                // neither resend MSG_LOADED nor toggle the views.
                webView.setWebViewClient(new WebViewClient());

                notifyHandler(MSG_LOADED);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                messageText.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);

                loadFailed = true;
            }
        });

        messageText.setText(message);

        if(url != null) {
            // Pages get the whole screen; the plain-text case keeps the dialog's default size.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webView.loadUrl(url);
        }
        else {
            messageText.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

            notifyHandler(MSG_LOADED);
        }
    }
}
