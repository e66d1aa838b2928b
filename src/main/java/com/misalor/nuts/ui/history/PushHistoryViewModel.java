package com.misalor.nuts.ui.history;

import androidx.lifecycle.ViewModel;

/**
 * The model of the push history screen (activity_push_history's variable "viewModel"); the layout
 * binds nothing from it.
 */
public class PushHistoryViewModel extends ViewModel {
}
