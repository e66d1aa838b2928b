package com.misalor.nuts.servicecard.cardview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.misalor.nuts.CordovaDashboardInterface;
import com.misalor.nuts.R;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.servicecard.data.ServiceCardData;
import com.misalor.nuts.utils.AssistantUtils;
import com.misalor.nuts.utils.IntentUtils;
import com.misalor.nuts.utils.TimeUtils;
import com.misalor.nuts.utils.UFirebaseUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Card view built from the servicecard_item layout. It shows an optional title and message, a
 * background and a small image, and routes taps by the link scheme.
 */
public class ServiceCardView extends FrameLayout {
    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.message)
    TextView message;

    @BindView(R.id.image)
    ImageView imageView;

    @BindView(R.id.background_image)
    ImageView bgImageView;

    private CordovaDashboardInterface dashboardInterface;
    private SolnoLiaDialog guideDialog;

    /**
     * Matches "<", then any mix of quoted strings or non-quote characters, then ">". "<b>x</b>"
     * matches and "5 < 6" does not. "a < b > c" and "<>" also count as tags.
     */
    private static Pattern htmlTagPattern = Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    public ServiceCardView(Context context) {
        super(context);
        initView();
    }

    public ServiceCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ServiceCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ServiceCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Every constructor ends here, so the bound views and dashboardInterface are set before
     * setData can run. The layout is inflated unattached and then added, so it becomes a single
     * child of this FrameLayout.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.servicecard_item, this, false);
        addView(itemView);

        ButterKnife.bind(this, itemView);
        dashboardInterface  = CordovaDashboardInterface.getInstance();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismisses a still-open install guide dialog, so it does not outlive the window this view
        // was attached to.
        if (guideDialog != null) {
            if (guideDialog.isShowing()) {
                guideDialog.dismiss();
            }
        }
    }

    public void setData(ServiceCardData data) {
        setTitle(data.getTitle());
        // With no message, the title gets its default style and is restyled by line count on its
        // first laid-out draw.
        if (TextUtils.isEmpty(data.getMessage())) {
            title.setTextAppearance(getContext(), R.style.service_card_title);
            title.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
        showMessage(data.getId(), data.getMessage());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)(message.getLayoutParams());
        if (params != null) {
            int topMargin = 0;
            // With no title, the message keeps a zero top margin and sits at the top of the card.
            if (!TextUtils.isEmpty(data.getTitle())) {
                topMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.notification_sub_desc_margin_top);
            }
            params.setMargins(0, topMargin, 0,0);
        }
        message.setLayoutParams(params);
        setCardClickListener(data.getLink(), data.getId(), data.getTrackingKeyword());
        showBackground(data.getBgImage(), data.getBgColor(), data.getBgImageDrawable(), data.getBgImageDescription());
        showSmallImage(data.getSmallImageDrawable(), data.getSmallImage());
    }

    private void showSmallImage(Drawable drawable, String smallImage) {
        if (drawable != null) {
            Glide.with(getContext()).clear(imageView);
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(VISIBLE);
        } else if (!TextUtils.isEmpty(smallImage)) {
            Glide.with(getContext())
                    .load(Uri.parse(smallImage))
                    .into(imageView);
            imageView.setVisibility(VISIBLE);
        } else {
            imageView.setVisibility(GONE);
        }
    }

    /**
     * Sources are tried in order: a URL loaded by Glide, then a drawable, then a colour. -1 means
     * no colour, so opaque white (0xFFFFFFFF == -1) is never applied. If none is given, the
     * current background stays.
     */
    private void showBackground(String bgImage, int bgColor, Drawable drawable, String bgImageDescription) {
        if (!TextUtils.isEmpty(bgImage)) {
            Glide.with(getContext())
                    .load(Uri.parse(bgImage))
                    .into(bgImageView);
            bgImageView.setContentDescription(bgImageDescription);
        } else if (drawable != null) {
            Glide.with(getContext()).clear(bgImageView);
            bgImageView.setImageDrawable(drawable);
        } else if (bgColor != -1) {
            setBackgroundColor(bgColor);
        }
    }

    private void setCardClickListener(String link, final int id, final String trackingKeyword) {
        setOnClickListener(v -> handleCardClick(link, id, trackingKeyword));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showMessage(int id, String content) {
        if (!TextUtils.isEmpty(content)) {
            if (hasHTMLTags(content)) {
                Spannable spannable = new SpannableString(Html.fromHtml(content));
                message.setText(spannable);
                // Link handling is added only when the raw text contains "a href". Other HTML is
                // rendered but not clickable.
                if (content.contains("a href")) {
                    message.setMovementMethod(LinkMovementMethod.getInstance());
                    message.setOnTouchListener((v, event) -> onLinkTouch((TextView) v, event));
                }
            } else {
                message.setText(content);
            }
            message.setVisibility(VISIBLE);
        } else {
            message.setVisibility(GONE);
        }
    }

    /**
     * Turns the touch point into a character offset. It subtracts padding and adds scroll, so x
     * and y are in layout coordinates. It consumes DOWN and UP only over a ClickableSpan and fires
     * the span on UP. Other touches return false and fall through to the TextView.
     */
    private boolean onLinkTouch(TextView widget, MotionEvent event) {
        boolean result = false;
        CharSequence text = widget.getText();
        if (text instanceof Spanned) {
            Spanned buffer = (Spanned) text;
            final int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int widgetX = (int) event.getX();
                int widgetY = (int) event.getY();
                widgetX -= widget.getTotalPaddingLeft();
                widgetY -= widget.getTotalPaddingTop();
                widgetX += widget.getScrollX();
                widgetY += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(widgetY);
                int offset = layout.getOffsetForHorizontal(line, widgetX);
                ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
                if (links.length != 0) {
                    result = true;
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs once: it removes itself after styling. While the title has no layout yet it returns
     * true and waits for a later pass. Once styled it returns false to cancel this draw, so the
     * title is drawn with the new appearance.
     */
    ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (title != null && title.getLayout() != null) {
                int lineCount = title.getLayout().getLineCount();
                Timber.d("title : %s, line : %d", title.getText(), lineCount);
                if (lineCount == 1) {
                    title.setTextAppearance(getContext(), R.style.service_card_title_one_line);
                } else {
                    title.setTextAppearance(getContext(), R.style.service_card_title);
                }
                title.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
            return true;
        }
    };

    private void setTitle(String content) {
        if (!TextUtils.isEmpty(content)) {
            if (hasHTMLTags(content)) {
                Spannable spannable = new SpannableString(Html.fromHtml(content));
                title.setText(spannable);
            } else {
                title.setText(content);
            }
            title.setVisibility(VISIBLE);
        } else {
            title.setVisibility(GONE);
        }
    }

    private void handleCardClick(String link, final int id, final String trackingKeyword) {
        String path = link;

        // Without a link (or on a too quick repeated touch) only the welcome card is logged
        if (TextUtils.isEmpty(path) || !TimeUtils.checkLastTouchTime()) {
            if(TextUtils.isEmpty(path) && TextUtils.isEmpty(trackingKeyword) && id == 1) {
                UFirebaseUtils.with(getContext()).forScLogEvent(true, "WEL");
            }
            return;
        }

        // Links handled by goIntentUrl are logged and stop here. The scheme checks below see only
        // the links it did not take.
        if (IntentUtils.goIntentUrl(this.getContext(), path)) {
            logCardEvent(id, trackingKeyword);
            return;
        }

        if (path.startsWith("thinqapp://webapp")) {
            // A missing state does nothing and logs nothing. Surrounding double quotes are
            // stripped, e.g. "\"home\"" becomes home.
            String state = Uri.parse(path).getQueryParameter("state");
            if (state != null) {
                dashboardInterface.getInterface().goWebAppState(state.replaceAll("^\"+|\"+$", ""));
                logCardEvent(id, trackingKeyword);
            }
        } else if(path.startsWith("thinqapp://internal")) {
            String intent = Uri.parse(path).getQueryParameter("intent");
            if (intent == null) {
                return;
            }
            intent = intent.replaceAll("^\"+|\"+$", "");
            if (intent.contains("GoogleAssistant")) {
                // If the assistant cannot be launched, the install guide is shown and kept in a
                // field for dismissal on detach. The event is logged either way.
                if (!IntentUtils.actionGoogleAssistant(getContext())) {
                    guideDialog = AssistantUtils.showInstallGuideDialog(getContext());
                    guideDialog.show();
                }
                logCardEvent(id, trackingKeyword);
            } else if (intent.contains("Store")) {
                // Requires the view to live in an Activity context; otherwise the cast throws
                // ClassCastException. The keyword uses the locale country, e.g. "us" gives
                // FUN_STO_DEF_US. Locale.US keeps the upper-casing independent of the device
                // language.
                IntentUtils.goPartMall((Activity)getContext(), path, "Store");
                String tKeyword = String.format("FUN_STO_DEF_%s", getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.US));
                UFirebaseUtils.with(getContext()).forStoreLogEvent("Service");
                logCardEvent(id, tKeyword);
            }
        } else if (path.startsWith("thinqapp://store")) {
            IntentUtils.goPartMall((Activity)getContext(), path, "Store");
            String tKeyword = String.format("FUN_STO_DEF_%s", getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.US));
            UFirebaseUtils.with(getContext()).forStoreLogEvent("Service");
            logCardEvent(id, tKeyword);
        }
    }

    /**
     * An empty keyword logs the card id as a string with the flag set to true. Otherwise the
     * keyword is logged with the flag set to false.
     */
    private void logCardEvent(int id, String trackingKeyword) {
        if (TextUtils.isEmpty(trackingKeyword)) {
            UFirebaseUtils.with(getContext()).forScLogEvent(true, id + "");
        } else {
            UFirebaseUtils.with(getContext()).forScLogEvent(false, trackingKeyword);
        }
    }

    public static boolean hasHTMLTags(String text){
        boolean result;
        Matcher matcher = htmlTagPattern.matcher(text);
        result = matcher.find();
        return  result;
    }
}
