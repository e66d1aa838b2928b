package com.misalor.nuts.cssqna;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import com.misalor.nuts.model.css.ChangeItemRequest;
import com.misalor.nuts.model.css.ChildItemResult;
import com.misalor.nuts.network.NetworkError;
import com.misalor.nuts.network.NetworkResponse;
import com.misalor.nuts.repository.CssQnaDetailRepository;
import com.misalor.nuts.utils.InjectorUtils;

import timber.log.Timber;

/**
 * Joins the child list and network status of one item into a single LiveData for the view.
 */
public class CssQnaDetailViewModel {

  private final CssQnaDetailRepository repository;
  private String itemId;

  public CssQnaDetailViewModel(Context context, String itemId) {
    repository = InjectorUtils.getCssQnaDetailRepository(context);
    this.itemId = itemId;
  }

  public void updateList(boolean refresh) {
    repository.getChildList(itemId, refresh);
  }

  /**
   * Each call returns a new mediator, so every caller adds its own sources to the repository data.
   */
  public LiveData<NetworkResponse<ChildItemResult>> getListWithNetworkStatus() {
    MediatorLiveData<NetworkResponse<ChildItemResult>> networkResponseLiveData = new MediatorLiveData<>();

    networkResponseLiveData.addSource(repository.getList(), result -> {
      // Keeps the last network error when new data arrives, so one source does not clear the
      // other's value.
      networkResponseLiveData.setValue(new NetworkResponse<>(result, networkResponseLiveData.getValue() == null ? null : networkResponseLiveData.getValue().getNetworkError()));
    });

    networkResponseLiveData.addSource(repository.getNetworkStatusData(), status -> {
      Timber.d("getListWithNetworkStatus status: %s", status);
      // Keeps the last data when a status arrives; before any data the data part is null.
      networkResponseLiveData.setValue(new NetworkResponse<>(networkResponseLiveData.getValue() == null ? null : networkResponseLiveData.getValue().getData(), status));
    });
    return networkResponseLiveData;
  }

  public MutableLiveData<NetworkError> postChildItem(String description) {
    ChangeItemRequest changeItemRequest = new ChangeItemRequest();
    // New child items are always posted with the type "question".
    changeItemRequest.setType("question");
    changeItemRequest.setContent(description);

    return repository.postChildItem(itemId, changeItemRequest);
  }

  public MutableLiveData<NetworkError> deleteItem() {
    return repository.deleteItem(itemId);
  }
}
