package com.misalor.nuts.ui.dashboard.suggestion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.Suggestion;
import com.misalor.nuts.glide.GlideApp;
import com.misalor.nuts.repository.AppConfigurationRepository;
import com.misalor.nuts.repository.location.LocationLiveData;
import com.misalor.nuts.suggestion.SuggestionRepository;
import com.misalor.nuts.suggestion.TriggerManager;
import com.misalor.nuts.suggestion.action.RunAction;
import com.misalor.nuts.suggestion.action.RunActionManager;
import com.misalor.nuts.suggestion.data.SuggestionData;
import com.misalor.nuts.suggestion.data.SuggestionDataManager;
import com.misalor.nuts.suggestion.rule.model.SuggestionContent;
import com.misalor.nuts.suggestion.rule.model.SuggestionRule;
import com.misalor.nuts.suggestion.rule.model.SuggestionRuleAction;
import com.misalor.nuts.utils.FirebaseUtils;
import com.misalor.nuts.utils.ImageUtil;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.LanguagePackUtils;
import com.misalor.nuts.utils.functional.Consumer;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

import timber.log.Timber;

public class SuggestionLayout extends LinearLayout {

    private SuggestionRepository suggestionRepo;

    private CompositeDisposable subscription = new CompositeDisposable();

    private PublishSubject<Boolean> visibleState = PublishSubject.create();

    private TextView suggestion_maintext;
    private ImageView suggestion_profile;
    private Button suggestion_button0;
    private Button suggestion_button1;

    private AppConfigurationRepository appConfig;
    private RelativeLayout suggestion_body_profile;

    private static final String SHOW_SUGGESTION_EVENT_KEY = "Suggestion";
    private static final String SUGGESTION_VIEW_EVENT_KEY = "View";

    private static final String SUGGESTION_ACTION_EVENT_NAME = "suggestion_action";
    private static final String SUGGESTION_ACTION_EVENT_KEY = "Action";

    private TriggerManager triggerManager;

    private final Pattern keyPattern = Pattern.compile("\\{\\{[A-Z0-9_\\+]+\\}\\}");

    private static final String SUGGESTION_HOME_NAME = "{{SUGGESTION_HOME_NAME}}";

    public SuggestionLayout(Context context) {
        super(context);
        init();
    }

    public SuggestionLayout(Context context, @Nullable @org.jetbrains.annotations.Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SuggestionLayout(Context context, @Nullable @org.jetbrains.annotations.Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SuggestionLayout(Context context, @Nullable @org.jetbrains.annotations.Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void refreshSuggestionRepo() {
        suggestionRepo.refresh();
    }

    /**
     * QR-register actions are kept only when the app configuration enables QR registration; every
     * other action always passes.
     */
    private boolean checkQRSupport(SuggestionRuleAction action) {
        if (!appConfig.getAppConfigurationOrDefault().qrRegisterYn()) {
            return !action.getAction().equalsIgnoreCase(RunAction.ACTION_QR_REGISTER.getAction());
        }
        return true;
    }

    private void deleteSuggestion(SuggestionRule rule) {
        suggestionRepo.deleteSuggestion(rule.getId());
    }

    /**
     * Known RunAction values get the prebuilt consumer; any other action string goes to the
     * generic handler, which receives the raw text.
     */
    private Consumer<Activity> getActionHandler(SuggestionRuleAction action) {
        if (RunAction.getRunAction(action.getAction()) != RunAction.ACTION_UNKNOWN) {
            return RunActionManager.getInstance().getRunActionConsumer(RunAction.getRunAction(action.getAction()));
        } else {
            return RunActionManager.getInstance().actionHandlerConsumer(action.getAction());
        }
    }

    // Looks up a static int field (e.g. a resource id) by name via reflection; -1 if absent.
    public static int getResId(String resName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private String getTranslateString(String key) {
        // The first character of the key, normally '@', is removed before the lookup; for example,
        // "@abc" looks up R.string.abc.
        int resId = getResId(key.substring(1), R.string.class);
        if (resId != -1) {
            return getContext().getResources().getString(resId);
        } else {
            try {
                // When the key is not a string resource, the language pack value is used if the
                // pack holds it; otherwise the text is the key itself.
                String packString = LanguagePackUtils.getInstance(getContext()).getStringFromCpPack(key);
                if (packString != null) {
                    return packString;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return key;
    }

    private void init() {
        Timber.d("initview");
        initView();

        suggestion_maintext = findViewById(R.id.suggestion_maintext);
        suggestion_profile = findViewById(R.id.suggestion_profile);
        suggestion_body_profile = findViewById(R.id.suggestion_body_profile);
        suggestion_button0 = findViewById(R.id.suggestion_button0);
        suggestion_button1 = findViewById(R.id.suggestion_button1);
        suggestionRepo = InjectorUtils.getSuggestionRepository(getContext());
        AsyncTask.execute(this::refreshSuggestionRepo);
        // The banner only redraws while the layout is visible and the current rule changes; hidden
        // emissions are filtered out, and distinctUntilChanged after the map stops the same rule
        // from being rendered twice when visibility toggles back on.
        subscription.add(Flowable.combineLatest(
                visibleState.toFlowable(BackpressureStrategy.LATEST)
                        .distinctUntilChanged()
                        .doOnNext(b -> Timber.d("visibleState  " + String.valueOf(b))),
                suggestionRepo.showCurrentSuggestion()
                        .toFlowable(BackpressureStrategy.LATEST)
                        .distinctUntilChanged()
                        .doOnNext(rule -> Timber.d("showCurrentSuggestion()")),
                Pair::new)
                .filter(pair -> pair.first)
                .map(pair -> pair.second)
                .distinctUntilChanged()
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::refreshSuggestionLayout)
                .retry()
                .subscribe(rule -> Timber.d("SuggestionUpdate: " + rule.getId()))
        );
        appConfig = InjectorUtils.getConfigurationRepository(getContext());
        triggerManager = new TriggerManager(getContext());
        setCropView(suggestion_body_profile);
    }

    private void initView() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.suggestion_layout, this, false);
        addView(view);
    }

    /**
     * Logs the action, runs its handler with the hosting Activity, then deletes the rule so the
     * suggestion does not come back.
     */
    private void onButton0Clicked(SuggestionRuleAction action, String event, Consumer<Activity> actionHandler, SuggestionRule rule, View v) {
        final String firebaseTag = action.getActionFirebaseTag() != null ? action.getActionFirebaseTag() : action.getTitle();
        FirebaseUtils.getInstance(getContext())
                .sendEventUsedFeatureLogEvent("GCM-Suggestion-" + event + "-" + firebaseTag + "-" + SUGGESTION_ACTION_EVENT_KEY);
        if (actionHandler != null) {
            // The context is assumed to be an Activity; hosting this view in any other context
            // throws ClassCastException here.
            actionHandler.accept((Activity) getContext());
        }
        deleteSuggestion(rule);
    }

    private void onButton1Clicked(SuggestionRuleAction action, String event, Consumer<Activity> actionHandler, SuggestionRule rule, View v) {
        final String firebaseTag = action.getActionFirebaseTag() != null ? action.getActionFirebaseTag() : action.getTitle();
        FirebaseUtils.getInstance(getContext())
                .sendEventUsedFeatureLogEvent("GCM-Suggestion-" + event + "-" + firebaseTag + "-" + SUGGESTION_ACTION_EVENT_KEY);
        if (actionHandler != null) {
            actionHandler.accept((Activity) getContext());
        }
        deleteSuggestion(rule);
    }

    private void locationSettingDialogDisplayed(boolean displayed) {
        InjectorUtils.getPrivateSharedPreference(getContext()).edit().putBoolean(
                "location_setting_displayed", displayed).apply();
    }

    /**
     * Titles without '@' are shown verbatim; "key,arg1,arg2" is formatted with the arguments in
     * order, and a lone key is only translated.
     */
    private String makeActionText(String title) {
        if (!title.contains("@")) return title;
        String[] splits = title.split(",");
        if (splits.length > 1) {
            String newTitle = getTranslateString(splits[0]);
            if (newTitle == null) return title;

            String[] params = new String[splits.length - 1];
            for (int i = 1; i < splits.length; ++i) {
                params[i - 1] = splits[i];
            }
            // Every argument after the key is passed, so the translated text must have enough
            // placeholders for them; surplus arguments are ignored.
            return String.format(newTitle, params);
        } else {
            String newTitle = getTranslateString(title);
            if (newTitle == null) return title;
            return newTitle;
        }
    }

    private String makeMessage(SuggestionContent content) {
        SuggestionDataManager dataManager = new SuggestionDataManager(getContext());
        String message = content.getMessage();
        Timber.d("getMessage %s, ", message);

        StringBuffer replaceBuffer = new StringBuffer();

        // Tokens look like {{KEY}} with upper-case letters, digits, underscores or plus signs;
        // each one is replaced with the value that SuggestionDataManager returns for that key.
        Matcher matcher = keyPattern.matcher(message);

        while (matcher.find()) {
            String keyString = matcher.group();
            Timber.d("keyString : %s", keyString);
            String replaceKeyword = dataManager.getSuggestionData(SuggestionData.getSuggestionData(keyString.replace("{{", "").replace("}}", "")))
                    .get();
            Timber.d("replaceKeyword : %s", replaceKeyword);
            // quoteReplacement stops a '$' or '\' in the value from being read as a group
            // reference by appendReplacement.
            matcher.appendReplacement(replaceBuffer, Matcher.quoteReplacement(replaceKeyword));
        }

        Timber.d("while out %s", replaceBuffer.toString());

        // The tail copies the text after the last token; without it, anything after the final
        // placeholder would be lost.
        matcher.appendTail(replaceBuffer);

        String convertedString = replaceBuffer.toString();
        // Only text containing '@' is treated as a translation key; the bare home-name token is
        // returned as it is even when it holds '@'.
        if (!convertedString.contains("@") || TextUtils.equals(SUGGESTION_HOME_NAME, message)) {
            return convertedString;
        } else {
            if (TextUtils.isEmpty(convertedString)) return message;
            // Comma-separated form: the first item is the key, the rest are format arguments. For
            // example, "@fmt,3,Kitchen" becomes String.format(text for @fmt, "3", "Kitchen").
            String[] splits = convertedString.split(",");
            if (splits.length > 1) {
                String newMessage = getTranslateString(splits[0]);
                if (newMessage == null) return convertedString;

                // Arguments are applied only when the translated text has a %1$s, %2$s or %3$s
                // slot; otherwise the plain translation is returned and the extra items are
                // dropped.
                if (newMessage.contains("%1$s") || newMessage.contains("%2$s") || newMessage.contains("%3$s")) {
                    String[] params = new String[splits.length - 1];
                    for (int i = 1; i < splits.length; ++i) {
                        params[i - 1] = splits[i];
                    }
                    return String.format(newMessage, params);
                } else {
                    return newMessage;
                }
            } else {
                String newMessage = getTranslateString(replaceBuffer.toString());
                return newMessage != null ? newMessage : replaceBuffer.toString();
            }
        }
    }

    @SuppressWarnings("all")
    private void bindSuggestionViews(String message, SuggestionContent messageObj, SuggestionRule rule) {
        suggestion_maintext.setText(message);

        if (TextUtils.isEmpty(messageObj.getIcon())) {
            suggestion_body_profile.setVisibility(View.GONE);
            suggestion_body_profile.setContentDescription("");
        } else {
            setSuggestionIcon(messageObj);
        }

        final List<SuggestionRuleAction> actions = messageObj.getRuleAction();
        final String event;
        event = messageObj.getFirebaseTag() != null ? messageObj.getFirebaseTag() : messageObj.getMessage();

        // A view event is logged on every bind, keyed by the content's Firebase tag or, when none
        // is set, by the raw message.
        FirebaseUtils.getInstance(getContext()).sendEventUsedFeatureLogEvent("GCM-Suggestion-" + event + "-" + SUGGESTION_VIEW_EVENT_KEY);

        if (actions != null && actions.size() > 0) {
            final List<SuggestionRuleAction> updatedActions = removeQRAction(actions);
            // When every action was filtered out, both buttons are hidden so that stale buttons
            // from an earlier rule do not stay on screen.
            if (updatedActions.isEmpty()) {
                suggestion_button0.setVisibility(View.GONE);
                suggestion_button1.setVisibility(View.GONE);
                return;
            }

            final SuggestionRuleAction action0 = updatedActions.get(0);
            if (action0 != null && action0.getTitle() != null) {
                String title0 = makeActionText(action0.getTitle());
                suggestion_button0.setText(title0);
                if (action0.getDescription() != null) {
                    String accessibilityString = getTranslateString(action0.getDescription());
                    if (accessibilityString != null) {
                        suggestion_button0.setContentDescription(accessibilityString);
                    }
                } else {
                    suggestion_button0.setContentDescription(title0);
                }
                suggestion_button0.setVisibility(View.VISIBLE);
                final Consumer<Activity> action0Handler = getActionHandler(action0);
                suggestion_button0.setOnClickListener(view -> onButton0Clicked(action0, event, action0Handler, rule, view));
            }
            // The second button is shown only when exactly two actions remain; for any other count
            // it is hidden.
            if (updatedActions.size() == 2) {
                final SuggestionRuleAction action1 = updatedActions.get(1);
                if (action1 != null && action1.getTitle() != null) {
                    String title1 = makeActionText(action1.getTitle());
                    suggestion_button1.setText(title1);
                    suggestion_button1.setVisibility(View.VISIBLE);
                    if (action1.getDescription() != null) {
                        String accessibilityString = getTranslateString(action1.getDescription());
                        if (accessibilityString != null) {
                            suggestion_button1.setContentDescription(accessibilityString);
                        }
                    } else {
                        suggestion_button1.setContentDescription(title1);
                    }
                    final Consumer<Activity> action1Handler = getActionHandler(action1);
                    suggestion_button1.setOnClickListener(view -> onButton1Clicked(action1, event, action1Handler, rule, view));
                }
            } else {
                suggestion_button1.setVisibility(View.GONE);
            }
        } else {
            suggestion_button0.setVisibility(View.GONE);
            suggestion_button1.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the current suggestion as shown before asking the repository to move on to the next
     * one; this runs off the main thread.
     */
    private void updateSuggestionInBackground() {
        updateShowSuggestion();
        suggestionRepo.updateCurrentSuggestion();
    }

    private void renderSuggestion(SuggestionContent content, SuggestionRule rule) {
        // A layout that has been detached does not render, because the context is cast to Activity
        // to post to its UI thread.
        if (!isAttachedToWindow()) return;

        final String message = makeMessage(content);
        ((Activity) getContext()).runOnUiThread(() -> bindSuggestionViews(message, content, rule));
    }

    @SuppressWarnings("all")
    private void refreshSuggestionLayout(SuggestionRule rule) {
        if (rule == null) return;
        if (rule.getContent() == null) {
            // No suggestion is left: the banner is emptied, as it was before the first one came.
            post(() -> {
                suggestion_maintext.setText("");
                suggestion_body_profile.setVisibility(View.GONE);
                suggestion_button0.setVisibility(View.GONE);
                suggestion_button1.setVisibility(View.GONE);
            });
            return;
        }
        final SuggestionContent content = rule.getContent();
        // Message building may query data sources, so it runs on a new thread; renderSuggestion
        // then hands the binding back to the UI thread.
        new Thread(() -> renderSuggestion(content, rule)).start();
    }

    @NotNull
    private List<SuggestionRuleAction> removeQRAction (List< SuggestionRuleAction > actions){
        final List<SuggestionRuleAction> updatedActions = new ArrayList<>();

        for (SuggestionRuleAction item : actions) {
            if (checkQRSupport(item)) {
                updatedActions.add(item);
            }
        }
        return updatedActions;
    }

    /**
     * The oval background together with outline clipping makes the profile container show its
     * content as a circle.
     */
    private void setCropView(View v) {
        ShapeDrawable ovalbg = new ShapeDrawable(new OvalShape());
        v.setBackground(ovalbg);
        v.setClipToOutline(true);
    }

    @SuppressWarnings("all")
    private void setSuggestionIcon(SuggestionContent messageObj) {
        // Icons are not loaded into an Activity that is finishing, since Glide requests on such a
        // context can fail.
        if (getContext() == null || ((Activity) getContext()).isFinishing()) return;
        // App-internal drawable URIs are loaded straight into the image view; any other icon is
        // first fetched as a file so it can be decrypted.
        if ((messageObj.getIcon()).startsWith("thinqapp://drawable?resId")) {            // drawable resId 조건 만들기
            suggestion_body_profile.setVisibility(View.VISIBLE);
            if (messageObj.getIconDescription() != null) {
                suggestion_body_profile.setContentDescription(messageObj.getIconDescription());
            }
            GlideApp.with(getContext())
                    .load(messageObj.getIcon())
                    .error(R.drawable.sys)
                    .into(suggestion_profile);
        } else {
            Glide.with(getContext())
                    .asFile()
                    .load(messageObj.getIcon())
                    .centerCrop()
                    .into(new CustomTarget<File>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            Timber.e("suggetion icon load error ");
                            suggestion_body_profile.setVisibility(View.GONE);
                            suggestion_body_profile.setContentDescription("");
                        }

                        @SuppressLint("CheckResult")
                        @Override
                        public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                            suggestion_body_profile.setVisibility(View.VISIBLE);
                            if (messageObj.getIconDescription() != null) {
                                suggestion_body_profile.setContentDescription(messageObj.getIconDescription());
                            }
                            // A null bitmap means the file could not be decrypted, so the raw file
                            // is loaded normally, with the default drawable used on error.
                            Bitmap bitmap = ImageUtil.getDecryptBitmap(getContext(), resource);
                            if (bitmap != null) {
                                suggestion_profile.setImageBitmap(bitmap);
                            } else {
                                GlideApp.with(getContext())
                                        .load(resource)
                                        .error(R.drawable.sys)
                                        .into(suggestion_profile);
                            }
                        }
                    });
        }
    }

    private void updateShowSuggestion() {
        Suggestion suggestion = suggestionRepo.getCurrentSuggestion();
        if (suggestion != null) {
            suggestionRepo.shownSuggestionUpdateDB(suggestion);
        }
    }

    @SuppressWarnings("unused")
    public boolean getVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A RESULT_OK result starts location updates; any other result records that the
            // location settings dialog was already shown.
            case 276:
                if (resultCode == Activity.RESULT_OK) {
                    LocationLiveData.getInstance(getContext()).requestLocationUpdates();
                } else {
                    locationSettingDialogDisplayed(true);
                }
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The shown state is saved in the background before the subscriptions are cleared; after
        // clear() no rule will render until init runs again.
        AsyncTask.execute(() -> updateShowSuggestion());
        triggerManager.destroyManager();
        subscription.clear();
    }

    @Override
    protected void onVisibilityChanged(@NonNull @NotNull View changedView, int visibility) {
        // Only changes to this layout's own visibility feed the stream; visibility changes coming
        // from ancestors are ignored.
        if (changedView instanceof SuggestionLayout) {
            Timber.d("SuggestionLayout Visibility State Setting: " + visibility);
            visibleState.onNext(visibility == View.VISIBLE);
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    public void refresh() {
        AsyncTask.execute(() -> updateSuggestionInBackground());
    }

    /**
     * Pushes a visible state by hand, for callers whose visibility callback has not yet fired, so
     * the combined stream can start emitting.
     */
    public void visibilityInitialization() {
        Timber.d("SuggestionLayout Visibility Init");
        visibleState.onNext(true);
    }
}
