/*
 * MutableLiveData under its own name, adding no behavior.
 */
package com.selrodor.live.viewmodel.livedata;

import androidx.lifecycle.MutableLiveData;

public class ObservableResult<T> extends MutableLiveData<T> {
}
