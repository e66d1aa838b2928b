package com.misalor.nuts.ui.register;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.ModelTypeInfo;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.utils.AccessibilityUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.IntentUtils;
import com.misalor.nuts.utils.ModuleDownloadManager;
import com.misalor.nuts.utils.NetworkUtils;
import com.misalor.nuts.utils.applog.AppLogType;
import com.misalor.nuts.utils.applog.AppLogUtils;
import com.misalor.nuts.utils.devsettings.DevSettingsActivity;
import com.misalor.nuts.viewmodels.RegisterProductViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class SearchProductActivity extends RegisterProductActivity implements ISearchProductTextListener {

  @Nullable @BindView(R.id.search_input_view) SearchView mSearchInputView;
  @Nullable @BindView(R.id.search_text_guide1) TextView mSearchGuideViewMain;
  @Nullable @BindView(R.id.search_text_guide2) TextView mSearchGuideViewSub;
  @Nullable @BindView(R.id.search_text_guide_no_result) TextView mSearchGuideViewNoResult;
  @Nullable @BindView(R.id.my_toolbar) Toolbar mSearchProductActivityToolbar;
  @Nullable @BindView(R.id.search_product_result_list) RecyclerView mSearchProductResultList;
  private static final int REQ_CODE_FROM_SELECT_PRODUCT = 17;
  private SearchProductAdapter mSearchAdapter;
  protected final long CLICK_TIME_INTERVAL = 500;
  protected long mLastClickTime = 0;

  private boolean isRealDownload = false;
  private RegisterProductViewModel mRegProductViewModel;

  @Override public int getActionBarTitle() {
    return 0;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    if (requestCode == REQ_CODE_FROM_SELECT_PRODUCT) {
      Timber.d("REQ_CODE_FROM_SELECT_PRODUCT just break ");
    }
  }

  @Override public void updateActionBar() {
    ((AppCompatActivity) getActivity()).setSupportActionBar(mSearchProductActivityToolbar);

    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar == null) return;

    actionBar.setTitle("");
    actionBar.setDisplayOptions(
        ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
       @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.search_product_layout, container, false);
    // Views must be bound before any of the init steps below touch them.
    ButterKnife.bind(this, rootView);
    initGuideTextView();

    initializeSearchProductData();
    setOnSearchTextListener();

    setHasOptionsMenu(true);

    mSearchInputView.setFocusableInTouchMode(true);
    mSearchInputView.requestFocus();
    return rootView;
  }

  @Override public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
    super.onCreateOptionsMenu(menu, menuInflater);
    // Drops every item added by super or other fragments, so the toolbar shows only the up arrow.
    menu.clear();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    return switch (item.getItemId()) {
      case android.R.id.home -> {
        onBackPressed();
        yield true;
      }
      default -> super.onOptionsItemSelected(item);
    };
  }

  @Override public void onResume() {
    super.onResume();
  }

  /**
   * Runs after the adapter has filtered. The list is only ever made visible here, and only when
   * there is at least one result.
   */
  @Override public void searchCompleted(String searchText, int resultCount) {
    if (searchText == null) {
      Timber.d("searchText is NULL");
      return;
    }
    // Set visible the product list if search result exists
    if(resultCount > 0) {
      mSearchProductResultList.setVisibility(View.VISIBLE);
    }
    if (!searchText.trim().isEmpty()) {
      // showSearchResults always adds one empty-title entry, so a count of exactly 1 is treated as
      // no match and shows the no-result guide.
      int nItemCount = ((SearchProductAdapter) mSearchProductResultList.getAdapter()).getItemCount();
      mSearchGuideViewNoResult.setVisibility(nItemCount == 1 ? View.VISIBLE : View.GONE);
    }
    // Runs on every completed search, including ones with no results.
    handleHiddenMenu(searchText);
  }

  /**
   * Result rows carry a ModelTypeInfo, which goes through the same debounced click path as any
   * other item.
   */
  @Override public void selectProduct(SearchProductItem searchProductItem) {
    onItemClicked(searchProductItem.getProduct());
  }

  /**
   * Runs on a background thread (see checkAqaraHub), so the dialog is posted back to the UI
   * thread. It is skipped when the fragment is detached and getActivity() is null.
   */
  private void checkAqaraHubRegistered(ModelTypeInfo info) {
    List<Product> products = InjectorUtils.getProductsRepository(getContext()).getProductListByDeviceCodeAndProductType("AQARA", "3001");
    if (products == null || products.size() == 0) {
        if (getActivity() != null) {
          getActivity().runOnUiThread(() -> {
            showAddHubDialog();
          });
        }
    } else if (getActivity() != null) {
      getActivity().runOnUiThread(() -> checkDownload(info));
    }
  }

  public void showWiFiSetting(int nRequestCode) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
      getActivity().startActivityForResult(panelIntent, nRequestCode);
    } else {

      Intent settingIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
      getActivity().startActivityForResult(settingIntent, nRequestCode);
    }
  }

  /**
   * Keeps the repository query off the main thread.
   */
  private void checkAqaraHub(ModelTypeInfo info) {
    AsyncTask.execute(() ->  checkAqaraHubRegistered(info));
  }

  /**
   * Without Wi-Fi internet this opens Wi-Fi settings and stops. The user has to pick the item
   * again after connecting, because onActivityResult only logs.
   */
  private void checkDownload(ModelTypeInfo info) {
    if (!NetworkUtils.isWiFiConnectedInternet(getContext())) {
      Timber.d("checkDownload isWiFiConnectedInternet false");
      showWiFiSetting(REQ_CODE_FROM_SELECT_PRODUCT);
      return;
    }

    // Cleared before each dialog so a "reload" flag from an earlier download does not leak into
    // this registration.
    isRealDownload = false;
    ModuleDownloadManager.checkDownloadAndEnableDialog
            (getContext(), info, (nResult, bIsAutomaticDownload, dialog) -> onDownloadDialogResult(info, nResult, bIsAutomaticDownload, dialog));
  }

  /**
   * Only 11 and 13 are acted on; every other result is ignored. 11 only marks the flag that
   * goRegisterPage turns into the "reload" extra.
   */
  private void onDownloadDialogResult(ModelTypeInfo info, final int nResult, boolean bIsAutomaticDownload, SolnoLiaDialog dialog) {
    switch (nResult) {
      case 11: {
        isRealDownload = true;
      }
      break;
      case ModuleDownloadManager.RESULT_READY: {
        goRegisterPage(info);
      }
    }
  }

  private void startRegisterActivity(Intent intent) {
    startActivityForResult(intent, 10);
  }

  private void showAddHubDialog() {
    notitleDialog(getResources().getString(R.string.CP_UX30_REGI_ADD_HUB),
            false,
            String.format(getResources().getString(R.string.CP_CONFIRM_W)));
  }


  private void onClearSearchClicked(final View view) {
    mSearchInputView.setQuery("", false);
    AccessibilityUtils.sendAccessibilityEvent(
        getContext(), AccessibilityEvent.TYPE_ANNOUNCEMENT, getContext().getString(R.string.CP_UX30_ACCESS_CLEARED));
  }

  /**
   * Sub-types go to a bottom sheet. Otherwise "TV" is matched exactly, and other type codes are
   * checked case-insensitively for the prefix.
   */
  private void onSubProductListLoaded(final ModelTypeInfo searchItem, List<ModelTypeInfo> typeList) {
    if (typeList != null && typeList.isEmpty() == false) {
      showBottomSheetDialog(typeList);
    } else {
      if ("TV".equals(searchItem.getTypeCode())) {
        goTVRegisterPage();
      }
      else if(searchItem.getTypeCode().length() > 5  && searchItem.getTypeCode().toUpperCase(Locale.US).startsWith("AQARA")) {
        checkAqaraHub(searchItem);
      }
      else {
        checkDownload(searchItem);
      }
    }
    // Resets the debounce so the next tap is accepted at once after a result has been handled.
    mLastClickTime = 0;
  }

  private void onBottomSheetItemSelected(List<ModelTypeInfo> deviceInfoList, int position) {
    ModelTypeInfo info= deviceInfoList.get(position);
    checkDownload(info);
  }

  private void goRegisterPage(ModelTypeInfo info) {
    if (NetworkUtils.isNetworkConnected(getContext())) {
      Intent intent = IntentUtils.getRegisterProductIntent(getContext(), info);
      // The extra is added once, then the flag is cleared.
      if(isRealDownload) {
        intent.putExtra("reload", true);
        isRealDownload = false;
      }
      AppLogUtils.postAppLog(getContext(), AppLogType.REGISTRATION_FROM_SEL_MANUALLY, intent);
      startRegisterActivity(intent);
    } else {
      NetworkUtils.showNetworkErrorDialog(getActivity());
    }
  }

  /**
   * Taps within CLICK_TIME_INTERVAL (500) of the last accepted one are dropped. For example, a tap
   * at 1200 after one at 1000 is ignored.
   */
  protected void onItemClicked(final ModelTypeInfo info) {
    long now = SystemClock.currentThreadTimeMillis();
    if (now - mLastClickTime < CLICK_TIME_INTERVAL) return;
    mLastClickTime = now;
    // Item click action for searching item
    mRegProductViewModel.getSubProductList(info).observe(this, typeList -> onSubProductListLoaded(info, typeList));
  }

  /**
   * Keeps one entry per title. The first entry wins, unless it is real data and a later non-real
   * entry has the same title. The result has HashMap order, so it does not follow the input order.
   */
  private Map<String, ModelTypeInfo> removeDuplicationProduct(List<ModelTypeInfo> productList) {
    Map<String, ModelTypeInfo> hashMap = new HashMap<>();

    for (int index = 0; index < productList.size(); index++) {
      if (hashMap.containsKey(productList.get(index).getTitle()) == false) {
        hashMap.put(productList.get(index).getTitle(), productList.get(index));
      } else {
        // Replace a real-data entry with a non-real one of the same title
        if (hashMap.get(productList.get(index).getTitle()).isRealData() == true
            && productList.get(index).isRealData() == false) {
          hashMap.remove(productList.get(index).getTitle());
          hashMap.put(productList.get(index).getTitle(), productList.get(index));
        }
      }
    }
    return hashMap;
  }



  private void showSearchResults(Pair<List<ModelTypeInfo>, List<ModelTypeInfo>> productList) {
    List<ModelTypeInfo> searchItems = new ArrayList<>();
    List<ModelTypeInfo> compatibleModels = productList.first;
    List<ModelTypeInfo> simpleModels = productList.second;

    // leading entry with an empty title
    searchItems.add(0,new ModelTypeInfo(""));

    if(compatibleModels != null && compatibleModels.isEmpty() == false) {
      searchItems.addAll(compatibleModels);
    }
    if(simpleModels != null && simpleModels.isEmpty() == false) {
      searchItems.addAll(simpleModels);
    }

    Map<String, ModelTypeInfo> hashMap = removeDuplicationProduct(searchItems);

    List<SearchProductItem> searchList = new ArrayList<>();
    for (String key : hashMap.keySet()) {
      searchList.add(new SearchProductItem(hashMap.get(key)));
    }
    if(searchList.isEmpty()) {
      Timber.d("searchList is EMPTY! ");
    }
    else {
      mSearchAdapter.setSearchProductItemList(searchList);
    }
  }

  /**
   * Must run before setOnSearchTextListener, which reads the adapter's filter only once. Without
   * an adapter, typing would never filter.
   */
  private void initializeSearchProductData() {
    mSearchAdapter = new SearchProductAdapter(getContext(), this);
    mRegProductViewModel = new RegisterProductViewModel(getContext());
    mRegProductViewModel.getSubIncludeAllList().observe(getViewLifecycleOwner(), productList -> showSearchResults(productList));

    if(mSearchProductResultList != null) {
      mSearchProductResultList.setHasFixedSize(true);
      mSearchProductResultList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
      mSearchProductResultList.setAdapter(mSearchAdapter);
    }
  }

  private void setOnSearchTextListener() {
    // Captured once. A null filter makes query changes update only the guide texts.
    final Filter inputTextFilter = (mSearchAdapter == null) ? null : mSearchAdapter.getFilter();
    if(mSearchInputView != null) {
      mSearchInputView.setIconified(false);
    }
    if(mSearchInputView != null) {
      mSearchInputView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

        private void handleDisplaySearchResult(String query) {
          // The raw query is checked here. A whitespace-only query hides the guides, while the
          // filter receives "".
          if (query.length() == 0) {
            mSearchGuideViewMain.setVisibility(View.VISIBLE);
            mSearchGuideViewSub.setVisibility(View.VISIBLE);
            mSearchGuideViewNoResult.setVisibility(View.GONE);
            mSearchProductResultList.setVisibility(View.GONE);
          } else {
            mSearchGuideViewMain.setVisibility(View.GONE);
            mSearchGuideViewSub.setVisibility(View.GONE);
          }
        }

        @Override public boolean onQueryTextChange(final String query) {
          handleDisplaySearchResult(query);

          final String inputText = query.trim();
          if (inputTextFilter != null)
            inputTextFilter.filter(inputText);
          return true;
        }

        @Override public boolean onQueryTextSubmit(final String query) {
          handleDisplaySearchResult(query);

          final String inputText = query.trim();
          if (inputTextFilter != null)
            inputTextFilter.filter(inputText);
          // Submit also drops focus from the field. Change events do not.
          mSearchInputView.clearFocus();
          return true;
        }
      });
      // Replaces the default close action. setQuery with submit false still fires
      // onQueryTextChange, which restores the guides; the clear is then announced for
      // accessibility.
      ImageView crossButton = mSearchInputView.findViewById(R.id.search_close_btn);
      crossButton.setOnClickListener(v -> onClearSearchClicked(v));
    }
  }

  /**
   * Opens DevSettingsActivity only when the text matches the key for the current minute, ignoring
   * case.
   */
  private void handleHiddenMenu(final String searchText) {
    String magicKey = makeMagicKey(getString(R.string.magic_key));
    if (!searchText.equalsIgnoreCase(magicKey))
      return;
    Intent intent = new Intent(getContext(), DevSettingsActivity.class);
    startActivity(intent);
  }

  /**
   * Appends the time as HHmm in 24-hour form. For example, 09:05 adds "0905", so the key changes
   * every minute.
   */
  private String makeMagicKey(String str) {
    Calendar calendar = Calendar.getInstance();
    StringBuilder sb = new StringBuilder();
    sb.append(str);
    sb.append(String.format(Locale.US, "%02d", calendar.get(Calendar.HOUR_OF_DAY)));
    sb.append(String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE)));
    return sb.toString();
  }

  private void showBottomSheetDialog(List<ModelTypeInfo> deviceInfoList) {
    ArrayList<BottomSheetController.ListItem> list = new ArrayList<>();
    for (ModelTypeInfo deviceInfo : deviceInfoList) {
      list.add(new BottomSheetController.ListItem(deviceInfo.getTitle(), deviceInfo.getIconUrl()));
    }

    BottomSheetListDialog.Builder bottomSheet = new BottomSheetListDialog.Builder();
    // The position indexes deviceInfoList directly, since the sheet items are built in the same
    // order.
    bottomSheet.setItemList(list).setItemClickListener(position -> onBottomSheetItemSelected(deviceInfoList, position));
    bottomSheet.build().show(getActivity().getSupportFragmentManager(), "bottomSheetDialog");
  }

  /**
   * Initial state: guides shown, list and no-result text hidden until a search runs.
   */
  private void initGuideTextView() {
    if(mSearchGuideViewMain != null) {
      mSearchGuideViewMain.setVisibility(View.VISIBLE);
    }
    if(mSearchGuideViewSub != null) {
      mSearchGuideViewSub.setVisibility(View.VISIBLE);
    }
    if(mSearchGuideViewNoResult != null) {
      mSearchGuideViewNoResult.setVisibility(View.GONE);
    }
    if(mSearchProductResultList != null) {
      mSearchProductResultList.setVisibility(View.GONE);
    }
  }
}
