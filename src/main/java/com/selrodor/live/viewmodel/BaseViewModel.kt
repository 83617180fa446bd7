/*
 * Base for view models sharing one Callback, with start/stop hooks and a label.
 */
package com.selrodor.live.viewmodel

import com.selrodor.live.model.CUEData
import com.selrodor.live.viewmodel.CueViewModel.Callback

abstract class BaseViewModel(val callback: Callback) {
    abstract fun start()
    abstract fun stop()
    /**
     * No-op unless a subclass overrides it.
     */
    open fun onCueData(cueData: CUEData) {}

    abstract fun getLabel(): String
}
