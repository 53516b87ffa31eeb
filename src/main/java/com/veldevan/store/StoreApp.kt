/*
 * Sets up process-wide state before any activity runs: copies the stored server, token and beta
 * flag into Api, registers the updates notification channel, and schedules the background check
 * according to the autoCheck setting.
 */
package com.veldevan.store

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration

const val CHANNEL_UPDATES = "updates"

const val WORK_CHECK = "monderstore-daily-check"

/** 应用入口：配置接口、建通知渠道、按设置调度更新检查。 */
class StoreApp : Application(), Configuration.Provider {
    // WorkManager starts on demand with this configuration, when schedule() first asks for it.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        val prefs = Prefs(this)
        Api.base = prefs.server
        Api.token = prefs.token
        Api.beta = prefs.betaChannel

        // Registering an existing channel id again does not create a duplicate, so this can run on
        // every process start.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_UPDATES, "应用更新", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "商店中有应用可以升级时提醒" }
        )

        UpdateWorker.schedule(this, prefs.autoCheck)

    }
}
