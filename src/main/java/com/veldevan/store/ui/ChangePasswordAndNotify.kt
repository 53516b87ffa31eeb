/*
 * Calls Api.changePassword with both field values and reports the outcome through vm.message.
 */
package com.veldevan.store.ui

import androidx.compose.runtime.MutableState
import com.veldevan.store.Api
import com.veldevan.store.StoreViewModel
import com.veldevan.store.friendly

private suspend fun changePasswordAndNotify(
    vm: StoreViewModel,
    oldPwd: MutableState<String>,
    newPwd: MutableState<String>,
    showPwd: MutableState<Boolean>,
) {
    try {
        Api.changePassword(oldPwd.value, newPwd.value)
        // Closed only on success; a thrown error leaves showPwd unchanged and shows friendly(e)
        // instead.
        vm.message = "密码已修改"; showPwd.value = false
    } catch (e: Exception) { vm.message = friendly(e) }
}
