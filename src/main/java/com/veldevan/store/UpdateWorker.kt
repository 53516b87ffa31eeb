package com.veldevan.store

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** 每天一次的后台更新检查：有可更新的应用就发通知。 */
class UpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val prefs = Prefs(ctx)
        Api.base = prefs.server
        Api.token = prefs.token
        Api.beta = prefs.betaChannel
        val updates = try {
            Api.checkUpdates(Installed.scanVersions(ctx), Installed.deviceJson(ctx, prefs))
        } catch (e: Exception) {
            return Result.retry()
        }
        if (updates.isNotEmpty()) {
            val open = PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            val n = NotificationCompat.Builder(ctx, CHANNEL_UPDATES)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle("${updates.size} 个应用可以更新")
                .setContentText(updates.joinToString("、") { it.name })
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            ctx.getSystemService(NotificationManager::class.java)?.notify(1, n)
        }
        return Result.success()
    }

    companion object {
        /** 开启时排上每日检查（已排上的保留），关闭时取消。 */
        fun schedule(ctx: Context, enabled: Boolean) {
            val wm = WorkManager.getInstance(ctx)
            if (enabled) {
                wm.enqueueUniquePeriodicWork(
                    WORK_CHECK, ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequestBuilder<UpdateWorker>(1, TimeUnit.DAYS).build(),
                )
            } else {
                wm.cancelUniqueWork(WORK_CHECK)
            }
        }
    }
}
