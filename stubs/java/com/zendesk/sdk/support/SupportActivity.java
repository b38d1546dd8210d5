// Stand-in for the Zendesk support SDK (not served by the registry). Its support screen is the vendor's UI and is
// not rebuilt: this one is a plain ticket form (subject, text, Send) that files the ticket through RequestProvider
// with the identity that was set; back leaves it.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

public class SupportActivity extends Activity {
    public static class Builder {
        public void show(Context context) {
            context.startActivity(new Intent(context, SupportActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText subject = new EditText(this);
        subject.setHint("subject");
        final EditText text = new EditText(this);
        text.setHint("text");
        final TextView status = new TextView(this);
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final CreateRequest request = new CreateRequest();
                request.setSubject(subject.getText().toString());
                request.setDescription(text.getText().toString());
                ZendeskConfig.INSTANCE.provider().requestProvider().createRequest(request, new ZendeskCallback<CreateRequest>() {
                    public void onSuccess(CreateRequest result) {
                        status.setText("Your request \"" + subject.getText() + "\" was sent.");
                        subject.setText("");
                        text.setText("");
                    }

                    public void onError(ErrorResponse error) {
                        status.setText("Not sent: " + error);
                    }
                });
            }
        });
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Contact us");
        form.addView(title);
        form.addView(subject);
        form.addView(text);
        form.addView(send);
        form.addView(status);
        setContentView(form);
    }
}
