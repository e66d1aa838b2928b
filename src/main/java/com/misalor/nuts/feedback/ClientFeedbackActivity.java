package com.misalor.nuts.feedback;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.misalor.nuts.R;
import com.misalor.nuts.model.css.QnaItemRequest;
import com.misalor.nuts.network.NetworkError;
import com.misalor.nuts.repository.CssQnaRepository;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

/**
 * The developer menu's client feedback: a text sent to customer service as a question titled
 * "Client feedback"; the screen closes once the server has it.
 */
public class ClientFeedbackActivity extends LocaleChangableActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_feedback);
        setTitle(R.string.CP_CLIENT_FEEDBACK);

        EditText content = findViewById(R.id.client_feedback_content);
        findViewById(R.id.client_feedback_send).setOnClickListener(v -> {
            // Empty text sends nothing and shows no message; text made only of spaces is still
            // sent.
            if (TextUtils.isEmpty(content.getText())) {
                return;
            }
            QnaItemRequest request = new QnaItemRequest();
            request.setTitle(getString(R.string.CP_CLIENT_FEEDBACK));
            request.setContent(content.getText().toString());
            // The status is acted on only inside runOnUiThread, so the callback may come from any
            // thread.
            CssQnaRepository.getInstance(this).postItem(request, status -> runOnUiThread(() -> {
                if (status == NetworkError.CODE_SUCCESS) {
                    finish();
                } else {
                    Toast.makeText(this, R.string.CP_UX30_POPUP_CANNOT_CONNECT_NETWORK, Toast.LENGTH_SHORT).show();
                }
            }));
        });
    }
}
