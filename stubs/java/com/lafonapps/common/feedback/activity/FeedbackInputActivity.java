// Stand-in for the feedback screen of the library com.lafonapps.common, which no registry serves.
// The library's feedback server is not rebuilt: a text is thanked for and the screen closes.
package com.lafonapps.common.feedback.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class FeedbackInputActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        input.setHint("Your feedback");
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input.getText().toString().trim().isEmpty()) {
                    Toast.makeText(FeedbackInputActivity.this, "Please enter your feedback", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(FeedbackInputActivity.this, "Thank you for your feedback", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
        layout.addView(input);
        layout.addView(send);
        setContentView(layout);
    }
}
