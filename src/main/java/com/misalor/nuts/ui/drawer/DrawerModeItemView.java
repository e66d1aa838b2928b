package com.misalor.nuts.ui.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.Gson;
import com.misalor.nuts.R;
import com.misalor.nuts.model.RuleResult;
import com.misalor.nuts.utils.IntentUtils;

import timber.log.Timber;

public class DrawerModeItemView extends LinearLayout implements View.OnClickListener {

  private int animationTimer = 0;

  private RuleResult.Rule data;

  private LifecycleOwner lifecycleOwner;

  private DrawerLayout drawer;

  private ImageView imageView;
  private TextView textView;

  private String stateName;

  private String params;

  private ModeType modeType;

  public DrawerModeItemView(final Context context, LifecycleOwner lifecycleOwner, RuleResult.Rule data, DrawerLayout drawer) {
    super(context);
    this.drawer = drawer;
    this.lifecycleOwner = lifecycleOwner;
    setData(data);

    init();
  }

  public DrawerModeItemView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }


  public DrawerModeItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }


  private void init() {
    initView();
  }

  private void initView() {
    View view = inflate(getContext(), R.layout.drawer_mode_view, this);

    imageView = view.findViewById(R.id.imageView);
    textView = view.findViewById(R.id.textView);

    imageView.setOnClickListener(this);

    // Views built through the attribute constructors never call setData first, so data is null
    // here and stateName, params and modeType stay null.
    if (data != null && data.ruleId != null) {
      int index;
      // A rule id containing "LEGACY_" is a built-in mode; the text after the marker is its code,
      // e.g. "x_LEGACY_MODE020" gives "MODE020".
      if ((index = data.ruleId.indexOf("LEGACY_")) >= 0) {
        stateName = "GIF_CEN02_ModeDetail";
        String modeCode = data.ruleId.substring(index + "LEGACY_".length());

        if (modeCode.equals(ModeType.AWAY_TYPE.getCode())) {
          modeType = ModeType.AWAY_TYPE;
        } else if (modeCode.equals(ModeType.HOME_TYPE.getCode())) {
          modeType = ModeType.HOME_TYPE;
        } else if (modeCode.equals(ModeType.VACATION_TYPE.getCode())) {
          modeType = ModeType.VACATION_TYPE;
        } else if (modeCode.equals(ModeType.SLEEP_TYPE.getCode())) {
          modeType = ModeType.SLEEP_TYPE;
        } else if (modeCode.equals(ModeType.CLEAN_TYPE.getCode())) {
          modeType = ModeType.CLEAN_TYPE;
        }

        params = "{"
            + "\"modeCode\":" + "\"" + modeCode + "\","
            + "\"closeWeb\":true,"
            + "\"quickAction\":true"
            + "}";
        // A code matching no ModeType leaves modeType null, and no title is set then.
        if (modeType != null) {
          textView.setText(getContext().getString(modeType.titleResourse));
        }
      } else {
        // Any rule id without the marker is treated as a user-defined mode titled by its alias.
        modeType = ModeType.USER_TYPE;
        stateName = "GIF_CEN06_CustomModeDetail";
        textView.setText(data.ruleAlias);

        Rule rule = new Rule();
        rule.ruleId = data.ruleId;
        Gson gson = new Gson();
        params = gson.toJson(rule, Rule.class);
        // Every '#' in the JSON is replaced with "%23" before the JSON is nested.
        params = params.replaceAll("#", "%23");
        // The rule JSON is embedded as a string value, so its quotes are backslash-escaped and any
        // backslash-n is escaped again.
        params = "{"
            + "\"ruleContent\":\"" + "{\\\"rule\\\":" + params.replaceAll("\"", "\\\\\"").replaceAll("\\\\n", "\\\\\\\\n") + "}" + "\","
            + "\"closeWeb\":true,"
            + "\"quickAction\":true"
            + "}";
      }
    }

    Timber.d("ruleContent params %s", params);

    if (modeType != null) {
      imageView.setImageResource(modeType.imageResourse);
    }
  }

  @Override
  public void onClick(View view) {

    // Stays empty when no mode type was resolved, so no script call is passed.
    String jsFunction = "";
    if (modeType != null) {
      jsFunction = "javascript:app.$scope.applyModeforDrawer(\"" + modeType.getCode() + "\")";
    }


    // stateName is passed twice; it is null if the view was built without data.
    IntentUtils.actionWebIntentGoStateFactory(
        getContext()
        , stateName
        , stateName
        , jsFunction
        , params);


    // Only views built with a drawer close it after the click.
    if (drawer != null) {
      drawer.closeDrawer(Gravity.START);
    }
  }

  /**
   * Serialized by Gson so that the user-mode JSON carries only ruleId.
   */
  public class Rule {
    public String ruleId;
  }


  /**
   * Codes must match the text after "LEGACY_" in rule ids; USER_TYPE is set directly and never
   * matched by code.
   */
  private enum ModeType {
    AWAY_TYPE("MODE010", R.string.CP_IFTTT_AWAY_W, R.drawable.mode_btn_qba_away),
    HOME_TYPE("MODE020", R.string.CP_IFTTT_HOME_W, R.drawable.mode_btn_qba_home),
    VACATION_TYPE("MODE030", R.string.CP_IFTTT_VACATION_W, R.drawable.mode_btn_qba_vacation),
    SLEEP_TYPE("MODE040", R.string.CP_IFTTT_SLEEP_W, R.drawable.mode_btn_qba_sleep),
    CLEAN_TYPE("MODE050", R.string.CP_IFTTT_PLEASANT_W, R.drawable.mode_btn_qba_peasant),
    USER_TYPE("USER", R.string.CP_CSS_QNA_USER, R.drawable.mode_btn_qba_user);

    private String code;
    private int titleResourse;
    private int imageResourse;

    ModeType(String code, int titleResourse, int imageResourse) {
      this.code = code;
      this.titleResourse = titleResourse;
      this.imageResourse = imageResourse;
    }

    public String getCode() {
      return code;
    }
  }

  public void setData(RuleResult.Rule data) {
    this.data = data;
  }
}
