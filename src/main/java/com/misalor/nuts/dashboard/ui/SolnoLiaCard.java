package com.misalor.nuts.dashboard.ui;

import android.annotation.SuppressLint;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.SharedPreferences;
import androidx.databinding.ViewDataBinding;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.cardview.widget.CardView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lge.securitychecker.SecurityCheckerCallbackIF;
import com.misalor.nuts.R;
import com.misalor.nuts.dashboard.ui.webview.CardWebview;
import com.misalor.nuts.dashboard.ui.webview.WebViewPageLoadListener;
import com.misalor.nuts.dashboard.ui.webview.WebviewCard;
import com.misalor.nuts.dashboard.viewmodel.SolnoLiaViewModel;
import com.misalor.nuts.dashboard.web.script.CardHtml;
import com.misalor.nuts.dashboard.web.utils.ConverterTable;
import com.misalor.nuts.database.entities.AppConfiguration;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.Module;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.ProductStateAndProduct;
import com.misalor.nuts.event.IOTModuleDownLoadEvent;
import com.misalor.nuts.security.module.SecurityModule;
import com.misalor.nuts.ui.dashboard.ActionListener;
import com.misalor.nuts.ui.dashboard.BindingHolder;
import com.misalor.nuts.ui.dashboard.Card;
import com.misalor.nuts.ui.dashboard.CustomJavascript;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.JsonHelper;
import com.misalor.nuts.utils.LanguageUtils;
import com.misalor.nuts.utils.ProductUtils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Dashboard card that renders a product's state in a web view; the page is loaded once, later
 * updates are pushed in as script URLs.
 */
public class SolnoLiaCard extends Card implements LifecycleObserver, WebViewPageLoadListener {
  private static final String TAG = "SolnoLiaCard";
  WebviewCard webviewCard;
  private static SecurityModule securityModule;
  private String baseUrl;

  private LoadState loadState = LoadState.NOT_READY;

  @BindView(R.id.powerControl)
  View mWebviewTitleSpace;

  @BindView(R.id.card_view)
  CardView cardView;
  @BindView(R.id.card_title_layout)
  FrameLayout mCardLTitleLayout;
  @BindView(R.id.card_header_icon)
  ImageView mHeaderIcon;
  @BindView(R.id.card_header_title)
  TextView mHeaderTitle;
  @BindView(R.id.card_header_new_device_icon)
  ImageView mNewDeviceIcon;
  @BindView(R.id.card_ripple)
  MaterialRippleLayout mRipple;

  @BindView(R.id.webview_layout)
  LinearLayout webviewLayout;

  @BindView(R.id.download_progress)
  ProgressBar progressBar;

  private String title = " ";
  private String productType= "";

  PublishSubject<String> urlSubject = PublishSubject.create();
  PublishSubject<LoadState> stateSubject = PublishSubject.create();
  CompositeDisposable disposables = new CompositeDisposable();
  private final LifecycleOwner lifecycleOwner;
  private final SolnoLiaViewModel viewModel;

  public SolnoLiaCard(Context context, ActionListener listener) {
    super(context, listener);
    // The context must be both a LifecycleOwner and a FragmentActivity, or these casts throw
    // ClassCastException.
    lifecycleOwner = (LifecycleOwner) context;

    // Keyed by uniqueKey() so each card gets its own view model within the activity.
    viewModel = ViewModelProviders.of((FragmentActivity) context, new SolnoLiaViewModel.Factory(context, lifecycleOwner))
        .get(uniqueKey(), SolnoLiaViewModel.class);

    securityModule = SecurityModule.getInstance(context);
    // baseUrl is only set when the security check succeeds; otherwise it stays null and the page
    // URL starts with "null".
    securityModule.apply((result, info) -> {
      Timber.d("PushMessagePopup" + " result : " + String.valueOf(result));
      Timber.d("SUCCESS" + " result : " + SecurityCheckerCallbackIF.Result.SUCCESS);
      if (result.equals(SecurityCheckerCallbackIF.Result.SUCCESS)) {
        baseUrl = "file://" + info.getLaunchDirectory() + File.separator + ".";
      } else {
        Timber.e("SecurityChecker is not success. Result : " + String.valueOf(result));
      }
    });
  }

  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public BindingHolder createViewHolder(@NonNull  ViewGroup parent, LifecycleOwner lifecycleOwner) {
    BindingHolder holder = super.createViewHolder(parent, lifecycleOwner);
    // Registers for ON_DESTROY so the web view, subscriptions and event bus registration are
    // released.
    lifecycleOwner.getLifecycle().addObserver(this);
    webviewCard = new CardWebview(context);
     webviewCard.addJavascriptInterface(new CustomJavascript(context, getClass().getSimpleName(), webviewLayout, actionListener, mRipple), "WebViewResizer");
    webviewLayout.addView(webviewCard.getView());

    webviewCard.setPageListener(this);
    mWebviewTitleSpace.setVisibility(View.INVISIBLE);
    // Data updates wait for a finished page load; combineLatest replays the newest URL once the
    // page finishes, and later URLs go straight through.
    disposables.add(Flowable.combineLatest( // apply on every webView completion event
            stateSubject.toFlowable(BackpressureStrategy.LATEST).filter(state -> state == LoadState.LOAD_FINISHED),
            urlSubject.toFlowable(BackpressureStrategy.LATEST), // apply on every new url event
            (ignored, url) -> url // Pass only the url to the consumer
    ).subscribe(url -> webviewCard.loadUrl(url), Throwable::printStackTrace));
    // Must be balanced by the unregister in onDestroy, or the card stays reachable through the
    // event bus.
    EventBus.getDefault().register(this);
    return holder;
  }

  @Override
  @SuppressLint("CheckResult")
  public void bindView(@NonNull ViewDataBinding binding, @NonNull DashboardView dashboardView) {
    Timber.d("bindView: %s", dashboardView);
    if (ProductUtils.isIotProduct(dashboardView.productType)) {
      setTitleTopMargin((int) context.getResources().getDimension(R.dimen.home_card_view_title_center_align_top_main));
    }

    mHeaderTitle.setText(dashboardView.alias);
    title = dashboardView.alias;

    /*
     * Note: Do not miss clean up for any observable behavior like rx/livedata etc.
     * Lifecycle owner will take care of resource cleanup of the bound state on onDestroy.
     * */

    Product product = dashboardView.toProduct();

    // All observers here are tied to lifecycleOwner, so they stop when the owner is destroyed.
    viewModel.getProductNewIcon(product.productId)
        .observe(lifecycleOwner, newProduct -> mNewDeviceIcon.setVisibility(newProduct ? View.VISIBLE : View.GONE));

    // Caches are skipped so a changed icon at the same URL is fetched again; a null URL becomes an
    // empty one and falls back to the error icon.
    Glide.with(context)
        .load(Uri.parse(Objects.toString(dashboardView.iconUrl, "")))
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .placeholder(R.drawable.setting_img_appinfo_nor)
        .error(viewModel.getProductIcon(product))
        .into(mHeaderIcon);

    LiveData<String> aliasLiveData = viewModel.getProductAlais(dashboardView.id);
    aliasLiveData.observe(lifecycleOwner, new Observer<String>() {
      @Override
      public void onChanged(@Nullable String s) {
        onTitleChanged(s);
      }

      public void onTitleChanged(@Nullable String s) {
        if (s == null) {
          // A null alias stops this observer for good, so later alias changes are no longer shown.
          aliasLiveData.removeObserver(this);
        } else {
          mHeaderTitle.setText(s);
        }
      }
    });


    // Only "ac_control" cards read state by group; all others read it by product.
    if (!"ac_control".equals(dashboardView.type)) { // Getting full state from product live data
      // Product ids are collected off the main thread and observed on it; an empty id list emits
      // nothing.
      disposables.add(Flowable.fromCallable(() -> viewModel.getProductList(dashboardView))
          .flatMapIterable(it -> it)
          .map(product1 -> product1.productId)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .toList()
          .filter(productIds -> productIds.size() > 0)
          .subscribe(productIds -> {
            viewModel.getLiveProductStateAndProductListByIds(productIds)
                .observe(lifecycleOwner, productStateAndProducts -> {
                  Timber.d("bindView: productStates %s", productStateAndProducts);
                  if (productStateAndProducts != null && productStateAndProducts.size() != 0) {

                  // IoT cards center the title when the first product's display has no "cell1"
                  // content.
                  if (ProductUtils.isIotProduct(productStateAndProducts.get(0).type) ){
                      JsonObject json =JsonHelper.parse(productStateAndProducts.get(0).displayHtml);
                      if (json==null || "{}".equals(json.toString()) ||"null".equals(json.toString()) || CardHtml.isEmptyString(json.get("cell1"))){
                        setTitleTopMargin((int) context.getResources().getDimension(R.dimen.home_card_view_title_center_align_top_main));
                      } else {
                        setTitleTopMargin(0);
                      }
                    }

                    renderCard(dashboardView, productStateAndProducts);
                  }
                });
          }, e -> Timber.d("ProductState throwable " + e.toString()))
      );

    } else { // Getting full state from group live data
      disposables.add(
          Flowable.fromCallable(() -> viewModel.getProductGroupList(dashboardView))
              .flatMapIterable(it -> it)
              .map(productGroup -> productGroup.groupId)
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .toList()
              .filter(productIds -> productIds.size() > 0)
              .subscribe(productIds -> {
                viewModel.getLiveProductGroupStateAndProductListByIds(productIds)
                    .observe(lifecycleOwner, productStateAndProducts -> {
                      Timber.d("bindView: productGroupStates %s", productStateAndProducts);
                      if (productStateAndProducts != null && productStateAndProducts.size() != 0) {
                        renderCard(dashboardView, productStateAndProducts);
                      }
                    });
              }, e -> Timber.d("ProductState throwable " + e.toString())));
    }

    // Device mode image management
    viewModel.getModeImageUrl(product).observe(lifecycleOwner, url -> {
      Timber.d("bindView: modeImageUrl %s", url);
      // Mode image updates go straight to the web view, without waiting for page load.
      webviewCard.loadUrl(CardHtml.updateWebViewModeImage(url));
    });

    // Device module download status management
    disposables.add(Flowable.fromCallable(() -> viewModel.getProductList(dashboardView))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .filter(products -> products.size() > 0)
            .subscribe(products -> {
              viewModel.getModuleDownloadStatus(products).observe(lifecycleOwner, modules -> {
                Timber.d("bindView:: modules %s", modules);
                boolean downloading = false;
                // The bar shows while any module of these products is still downloading.
                for (Module module : modules) {
                  if (module.isDownloading()) {
                    downloading = true;
                    break;
                  }
                }
                progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
              });
            }, e -> Timber.d("ModuleDownloadStatus throwable " + e.toString()))
    );

    productType = dashboardView.productType;
    disposables.add(Flowable.fromCallable(() -> viewModel.getProductList(dashboardView))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .filter(products -> products.size() > 0)
            .subscribe(products -> {
              viewModel.moduleDownloadCompleted(products).observe(lifecycleOwner, completed -> {
                Timber.d("bindView:: completed %s", completed);
                ((WebView) webviewCard.getView()).clearCache(false);
                webviewCard.reload();
              });
            }, e -> Timber.d("moduleDownloadCompleted throwable " + e.toString()))
    );

  }

  private void setTitleTopMargin(int topDimen) {
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mCardLTitleLayout.getLayoutParams();
    lp.topMargin = topDimen;
    mCardLTitleLayout.setLayoutParams(lp);
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void onDestroy() {
    if (webviewCard != null) {
      webviewCard.destroy();
    }
    disposables.clear();
    EventBus.getDefault().unregister(this);

    Timber.d("bindView: onDestroy: lifecycle");
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onIOTModuleDownLoadEvent(IOTModuleDownLoadEvent event) {

    Timber.d("productType : %s",productType );
    Timber.d("event.updateModule : %s",event.getUpdateModule() );
    Timber.d("DeviceType.get(event.getUpdateMoudle()).getType() : %s", ConverterTable.getProductTypeCodeName(DeviceType.get(productType)));

    // Reloads only when the updated module matches this card's product type code, ignoring case.
    if (ConverterTable.getProductTypeCodeName(DeviceType.get(productType)).equalsIgnoreCase( event.getUpdateModule())) {
      Timber.d("onMeesageEvent %s", productType);
      webviewCard.reload();
    }
  }

  /**
   * Builds the JSON for every state entry and either loads the page for the first time or pushes
   * the data into the loaded page.
   */
  private void renderCard(DashboardView dashboardView, List<ProductStateAndProduct> productStateAndProducts) {
    Product product = dashboardView.toProduct();

    JsonArray displayArray = new JsonArray();
    // blockingGet runs on the calling thread; the source is an in-memory list, so it ends at once.
    List<JsonObject> jsonObjects = Flowable.fromIterable(productStateAndProducts)
        .map(item -> CardHtml.getDisplayJson(item, context))
        .toList()
        .blockingGet();
    String previousDeviceState = "";
    for (JsonObject obj : jsonObjects) {
      JsonObject display = JsonHelper.getJsonObject(obj, "display");
      String currentDeviceState = JsonHelper.getString(display, "deviceState");
      // Repeated abnormal states in a row are shown once; e.g. states d, d, t, d keep entries 1, 3
      // and 4.
      if (isAbnormalState(currentDeviceState)) {
        if (!previousDeviceState.equals(currentDeviceState)) {
          displayArray.add(obj);
        }
        previousDeviceState = currentDeviceState;
      } else {
        displayArray.add(obj);
      }
    }


    List<String> productTypes = Flowable.fromIterable(productStateAndProducts)
            .map(item -> ConverterTable.getProductTypeCodeName(item.moduleName, item.type))
            .toList()
            .blockingGet();

    JsonArray typeArray = new JsonArray();
    for (String type : productTypes) {
      typeArray.add(type);
    }

    // Base64 with NO_WRAP keeps the JSON on one line without line breaks, so it can go into a
    // query parameter.
    String encodeData = Base64.encodeToString(displayArray.toString().getBytes(Charset.forName("UTF-8")),
        Base64.NO_WRAP);
    // Only the first render builds the full page URL; LOADING stops a second full load while the
    // page is still coming up.
    if (loadState == LoadState.NOT_READY) {
      Timber.d("setWebviewContents: page loading %s ", product.alias);
      loadState = LoadState.LOADING;
      AppConfiguration appConfiguration = InjectorUtils.getConfigurationRepository(context).getAppConfigurationOrDefault();
      String name = product.alias;
      try {
        // On failure the alias is used unencoded.
        name = URLEncoder.encode(name, "UTF-8");
      } catch (Exception e) {
        Timber.e(e);
      }
      String url = baseUrl
              + File.separator + "base_card.html?name=" + name
              + "&module=" + typeArray.toString()
              + "&encodeData=" + encodeData
              + "&platform=android&direction=" + getDirection()
              + "&language=" + appConfiguration.language();

      webviewCard.loadUrl(url);

    } else {
      Timber.d("setWebviewContents: data loading %s", product.alias);
      // Sent through urlSubject so it is applied only after pageLoadFinished.
      urlSubject.onNext(CardHtml.updateWebViewContents(encodeData));
    }
  }

  /**
   * Checks whether the device state is "d" or "t", ignoring case.
   *
   * @param mode the device state, may be null
   * @return true if the state is "d" or "t", otherwise false.
   */
  private boolean isAbnormalState(String mode) {
    if (mode == null) {
      return false;
    } else {
      mode = mode.toLowerCase(Locale.US);
    }
    // Case is ignored by lower-casing with a fixed locale, so the compare does not depend on the
    // device language.
    return "d".equals(mode)
            || "t".equals(mode);
  }

  @Override
  protected int getCardLayout() {
    return R.layout.solnolia_card;
  }

  @Override
  public void pageLoadStarted() {
    Timber.d("pageLoadStarted : %s ", title);
  }

  @Override
  public void pageLoadFinished() {
    Timber.d("pageLoadFinished: %s ", title);
    loadState = LoadState.LOAD_FINISHED;
    // Emits LOAD_FINISHED so queued content URLs are sent to the page.
    stateSubject.onNext(loadState);  // make sure that page is finished loading
  }

  private enum LoadState {
    NOT_READY, LOADING, LOAD_FINISHED
  }

  /**
   * A debug "forceRtL" preference forces right-to-left; otherwise the app language decides.
   */
  private String getDirection() {
    SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    boolean isDebugModeRtL = sharedPreferences.getBoolean("forceRtL", false);
    return (isDebugModeRtL || LanguageUtils.isRTLLanguage(
        InjectorUtils.getConfigurationRepository(context).getAppConfigurationOrDefault().language())) ? "rtl" : "ltr";
  }
}
