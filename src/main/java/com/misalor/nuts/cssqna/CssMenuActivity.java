package com.misalor.nuts.cssqna;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;

import androidx.appcompat.app.AlertDialog;

import com.misalor.nuts.R;
import com.misalor.nuts.model.css.Items;
import com.misalor.nuts.model.css.QnaItemRequest;
import com.misalor.nuts.network.NetworkError;
import com.misalor.nuts.repository.CssQnaRepository;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Customer service Q&A: the user's questions, a form to ask a new one, and each question's
 * thread (answers and follow-ups), where the user can add a follow-up or delete the question.
 */
public class CssMenuActivity extends LocaleChangableActivity {
    private CssQnaRepository repository;
    private final List<Items> questions = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /** The repositories hand out android.arch LiveData: observed until this screen ends. */
    private final List<Runnable> stopObserving = new ArrayList<>();

    /**
     * observeForever has no lifecycle owner. Each observer is recorded here and removed in
     * onDestroy; without that, the repository would keep calling into a finished activity.
     */
    private <T> void observe(LiveData<T> data, Observer<T> observer) {
        data.observeForever(observer);
        stopObserving.add(() -> data.removeObserver(observer));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_css_menu);
        repository = CssQnaRepository.getInstance(this);

        ListView list = findViewById(R.id.css_qna_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // questions and the adapter hold the same order, so the position indexes questions.
        list.setOnItemClickListener((parent, view, position, id) -> showThread(questions.get(position)));

        observe(repository.getList(), this::showQuestions);
        observe(repository.getNetworkStatusData(), status -> {
            if (status == NetworkError.CODE_FAIL) {
                Toast.makeText(this, R.string.CP_UX30_POPUP_CANNOT_CONNECT_NETWORK, Toast.LENGTH_SHORT).show();
            }
        });
        // The repository is a shared instance, so the list may already hold a value;
        // observeForever delivers it at once, before this update returns.
        repository.updateList(true);

        findViewById(R.id.css_qna_send).setOnClickListener(v -> ask());
    }

    private void showQuestions(List<Items> items) {
        questions.clear();
        adapter.clear();
        if (items != null) {
            questions.addAll(items);
            for (Items item : items) {
                adapter.add(item.title);
            }
        }
    }

    private void ask() {
        EditText title = findViewById(R.id.css_qna_title);
        EditText content = findViewById(R.id.css_qna_content);
        // Both title and content are required; with either empty nothing is sent.
        if (TextUtils.isEmpty(title.getText()) || TextUtils.isEmpty(content.getText())) {
            return;
        }
        QnaItemRequest request = new QnaItemRequest();
        request.setTitle(title.getText().toString());
        request.setContent(content.getText().toString());
        // The callback moves to the UI thread because it touches views. On success the form is
        // cleared and the list fetched again.
        repository.postItem(request, status -> runOnUiThread(() -> {
            if (status == NetworkError.CODE_SUCCESS) {
                title.setText(null);
                content.setText(null);
                repository.updateList(true);
            } else {
                Toast.makeText(this, R.string.CP_UX30_POPUP_CANNOT_CONNECT_NETWORK, Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /** The question's thread, with a follow-up field; the question can be deleted from here. */
    private void showThread(Items question) {
        // A new detail view model is made each time a thread is opened.
        CssQnaDetailViewModel detail = new CssQnaDetailViewModel(this, question.getId());
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView thread = new TextView(this);
        thread.setText(question.content);
        EditText followUp = new EditText(this);
        followUp.setHint(R.string.CP_CSS_QNA_FOLLOW_UP);
        body.addView(thread);
        body.addView(followUp);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(question.title)
                .setView(body)
                .setPositiveButton(R.string.CP_CSS_QNA_SEND, (d, which) -> {
                    // A follow-up is sent only when the field has text; whatever its status, the
                    // thread is fetched again.
                    if (!TextUtils.isEmpty(followUp.getText())) {
                        observe(detail.postChildItem(followUp.getText().toString()), status -> detail.updateList(true));
                    }
                })
                .setNegativeButton(R.string.CP_CSS_QNA_DELETE, (d, which) ->
                        observe(detail.deleteItem(), status -> {
                            // The question list is reloaded only after a successful delete.
                            if (status == NetworkError.CODE_SUCCESS) {
                                repository.updateList(true);
                            }
                        }))
                .create();
        // The thread text is rebuilt from the question plus each entry, separated by blank lines.
        // A response without data leaves the text as it was.
        observe(detail.getListWithNetworkStatus(), response -> {
            if (response.getData() == null) {
                return;
            }
            // A null question content starts the text empty instead of with "null".
            StringBuilder text = new StringBuilder(question.content == null ? "" : question.content);
            for (Items entry : response.getData().items) {
                text.append("\n\n").append(entry.content);
            }
            thread.setText(text);
        });
        // The fetch starts before the dialog shows; the observer fills in the thread when the
        // result arrives.
        detail.updateList(true);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Observers are removed before super.onDestroy, while this activity is still whole.
        for (Runnable stop : stopObserving) {
            stop.run();
        }
        super.onDestroy();
    }
}
