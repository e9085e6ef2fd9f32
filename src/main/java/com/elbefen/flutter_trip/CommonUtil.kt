/*
 * Keeps the app process in front of the user when asked from Flutter, through one lazily created
 * shared instance. A foreground check compares running processes against this app's process name.
 * The bring-to-front routine moves this package's task forward, then starts a timer that polls
 * every 500 ms and repeats the move until the check passes. If the check still fails, it fires the
 * launch intent instead. Because a single timer field is shared, each new bring-to-front call
 * cancels the previous retry loop.
 */
package com.elbefen.flutter_trip

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import java.util.Timer
import java.util.TimerTask

class CommonUtil {

    /**
     * 前台是否运行
     */
    fun isAppRunningForeground(context: Context): Boolean {
        Log.i("MAIN_TAG", "收到Flutter调用:isAppRunningForeground")
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appProcessList = activityManager.runningAppProcesses
        // Returns true only when a process marked IMPORTANCE_FOREGROUND has this app's process
        // name; an empty process list yields false.
        for (appProcess in appProcessList) {
            //前后台状态
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                //进程名一致
                if (appProcess.processName == context.applicationInfo.processName) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Holds the retry timer of the latest moveAppToFront call, so a repeated call stops the
     * earlier loop before starting its own.
     */
    private var timer: Timer? = null
    /**
     * 移到前台
     */
    fun moveAppToFront(context: Context) {
        Log.i("MAIN_TAG", "收到Flutter调用:moveAppToFront")
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager
        // Asks for up to 100 tasks and acts only on the first one whose top activity is in this
        // package; a task without a top activity ends the search at once.
        val runningTasks = activityManager.getRunningTasks(100)
        for (runningTask in runningTasks) {
            if (runningTask.topActivity == null) return
            if (runningTask.topActivity!!.packageName
                    != context.packageName) {
                continue
            }
            activityManager.moveTaskToFront(runningTask.id,
                    ActivityManager.MOVE_TASK_WITH_HOME)
            timer?.cancel()
            val timer = Timer()
            this.timer = timer
            var num = 0
            // Trace: at 0 ms num=0, so it retries and num becomes 1; at 500 ms it becomes 2; at
            // 1000 ms it becomes 3; at 1500 ms num==3 triggers the launch-intent fallback. Any
            // tick that finds the app in front stops the timer early.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    if (isAppRunningForeground(context)) {
                        timer.cancel()
                        return
                    } else if (num == 3) {
                        moveAppToFront2(context)
                        timer.cancel()
                        return
                    }
                    activityManager.moveTaskToFront(runningTask.id,
                            ActivityManager.MOVE_TASK_WITH_HOME)
                    num++
                }
            }, 0, 500)
            return
        }
    }

    /**
     * 拉活手段2
     */
    fun moveAppToFront2(context: Context) {
        val starter = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // When the package manager has no launch intent for this package, the fallback does
        // nothing.
        starter ?: return
        context.startActivity(starter)
    }

    /**
     * 一键清理
     */
    fun killBackgroundProcesses(context: Context) {
        // Terminates the whole process through System.exit, so control never returns to the
        // caller.
        System.exit(0)
    }

    companion object {
        /**
         * Created on first access and then reused, so every caller shares the same timer field.
         */
        val INSTANCE by lazy {
            CommonUtil()
        }
    }
}
