/*
 * Hosts the Flutter UI and registers a named method channel on the engine's Dart executor. The
 * channel lets Dart ask whether the app is in front, bring it forward, or end the process, all
 * through the shared CommonUtil instance. On creation it also installs a global RxJava error
 * handler that drops undeliverable Bluetooth errors.
 */
package com.elbefen.flutter_trip

import android.os.Bundle
import android.util.Log
import com.polidea.rxandroidble2.exceptions.BleException
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

class MainActivity : FlutterActivity() {

    private val methodChannelName = "com.elbefen.flutter_trip/methodChannel"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleRxAndroidBleException()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        registerChannel(flutterEngine.dartExecutor)
    }

    private fun registerChannel(binaryMessenger: BinaryMessenger) {
        // Logs each call's arguments, then dispatches on the method name.
        MethodChannel(binaryMessenger, methodChannelName).setMethodCallHandler { call, result ->
            Log.i("MAIN_TAG", "收到Flutter调用:参数" + call.arguments)
            if (call.method == "rouseApp") {
                // Replies true when the app was not in front and a bring-to-front attempt has
                // started, and false when it already was; the retry timer keeps running after the
                // reply.
                if (!CommonUtil.INSTANCE.isAppRunningForeground(context)) {
                    CommonUtil.INSTANCE.moveAppToFront(context)
                    result.success(true)
                } else {
                    result.success(false)
                }
            } else if (call.method == "runningForeground") {
                result.success(CommonUtil.INSTANCE.isAppRunningForeground(context))
            } else if (call.method == "killBackground") {
                // The process exits here, so no result is ever sent back to Dart.
                CommonUtil.INSTANCE.killBackgroundProcesses(context)
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }


    override fun onResume() {
        super.onResume()
    }

    /**
     * 忽略无法投递的蓝牙异常，避免 crash，其余异常照常抛出
     */
    fun handleRxAndroidBleException() {
        // Replaces RxJava's handler for errors that no subscriber can receive. An
        // UndeliverableException whose cause is a BleException is swallowed, and every other
        // error, wrapped or not, is rethrown.
        RxJavaPlugins.setErrorHandler { e ->
            when (e) {
                is UndeliverableException -> if (e.cause is BleException) return@setErrorHandler else throw e
                else -> throw e
            }
        }
    }

}
