package com.veldevan.store.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.veldevan.store.StoreViewModel

/** Builds the settings list content from the captured view model, context and states. */
private class SettingsLazyItemsLambda(
    val model: StoreViewModel,
    val draft: MutableState<String>,
    val context: Context,
    val oldPwd: MutableState<String>,
    val newPwd: MutableState<String>,
    val showPwd: MutableState<Boolean>,
    val editing: MutableState<Boolean>,
    val showDialog: MutableState<Boolean>,
    val confirmDelete: MutableState<Boolean>,
    val busy: MutableState<Boolean>,
) : (LazyListScope) -> kotlin.Any {
    /**
     * Arguments go in constructor order with the scope last. Several are same-typed MutableState
     * values, so a reordering would still compile but silently swap states.
     */
    override fun invoke(scope: LazyListScope): kotlin.Any =
        settingsLazyContent(
            model, draft, context, oldPwd, newPwd, showPwd, editing,
            showDialog, confirmDelete, busy,
            scope,
        )
}
