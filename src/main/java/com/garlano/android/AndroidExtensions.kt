/*
 * Android helpers that check whether the app runs in its main process, show and hide the soft
 * keyboard, post toasts, open an email chooser and read the current date. The functions share no
 * state. All toast overloads end in the four-argument version, which hops to the main looper.
 * sendSupportEmail builds a device report and hands it to sendEmail.
 */
package com.garlano.android

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.garlano.itunerlib.R

import java.lang.reflect.InvocationTargetException
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

/**
 * A process whose name differs from the package name, such as one started for a component with its
 * own process name, yields false.
 */
fun Application.isMainProcess(): Boolean = getProcessNameAppCompat() == packageName

@SuppressLint("PrivateApi")
fun Application.getProcessNameAppCompat(): String {
    // From API 28 the public Application.getProcessName is used. Earlier releases reach
    // ActivityThread.currentProcessName by reflection instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return Application.getProcessName()
    }
    try {
        val clazz = Class.forName("android.app.ActivityThread")
        val method = clazz
            .getDeclaredMethod("currentProcessName")
        val modifier = method.invoke(null)
        return modifier as String
    } catch (e: ClassNotFoundException) {
        throw RuntimeException(e)
    } catch (e: NoSuchMethodException) {
        throw RuntimeException(e)
    } catch (e: IllegalAccessException) {
        throw RuntimeException(e)
    } catch (e: InvocationTargetException) {
        throw RuntimeException(e)
    }
}

val Context.inflater get(): LayoutInflater = LayoutInflater.from(this)

/**
 * The body runs in a coroutine scope so that, if the caller was cancelled after focus was granted,
 * ensureActive throws before the keyboard is requested.
 */
suspend fun View.showKeyboard() = coroutineScope {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The keyboard is requested only when the view actually takes focus.
    if (requestFocus()) {
        ensureActive()
        imm.showSoftInput(this@showKeyboard, InputMethodManager.SHOW_IMPLICIT)
    }
}

fun View.hideKeyboard() {
    val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // Flag 0 asks for no special hide behaviour. Focus is cleared afterwards so the view does not
    // keep the cursor.
    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    clearFocus()
}

fun Activity.showToastOnMainThread(message: String, length: Int = Toast.LENGTH_SHORT) =
    showToastOnMainThread(this, message, length)

/**
 * A detached fragment has a null context, and the shared overload then shows nothing.
 */
fun Fragment.showToastOnMainThread(message: String, length: Int = Toast.LENGTH_SHORT) =
    showToastOnMainThread(context, message, length)

fun showToastOnMainThread(context: Context?, message: String) =
    showToastOnMainThread(context, message, Toast.LENGTH_SHORT)

/**
 * A null context or a blank message silently shows nothing. Posting to the main looper lets
 * callers on any thread use this.
 */
fun showToastOnMainThread(context: Context?, message: String, length: Int) {
    if (context != null && message.isNotBlank()) {
        Handler(Looper.getMainLooper()).post {
            val toast = Toast.makeText(context, message, length)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }
}

@JvmOverloads
fun sendEmail(
    context: Context,
    chooserTitle: String,
    email: String,
    subject: String,
    message: String
) = context.apply {
    val emailIntent = Intent(Intent.ACTION_SEND)
    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
    emailIntent.putExtra(Intent.EXTRA_TEXT, message)
    // The mailto selector limits the chooser to email apps, while the ACTION_SEND intent still
    // carries the recipient, subject and body extras.
    emailIntent.selector =
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
    startActivity(Intent.createChooser(emailIntent, chooserTitle))
}

@JvmOverloads
fun sendSupportEmail(
    context: Context,
    versionName: String
) = context.apply {
    // The app name from resources builds the subject. That same subject string also serves as the
    // chooser title.
    val appName = getString(R.string.app_name)
    val subject = "$appName Help"
    // trimIndent strips the common indentation and the blank first and last lines, leaving blank
    // lines after the device details.
    val text = """
        Application: $appName
        Version: $versionName
        Device: ${Build.MANUFACTURER} ${Build.MODEL}
        Android version: ${Build.VERSION.RELEASE}"
        
        
    """.trimIndent()
    sendEmail(
        this,
        subject,
        "support@mail.example",
        subject,
        text
    )
}

val currentDate: Date
    get() {
        // The result is a Date for the current instant, set into a UK-locale calendar and read
        // back from it.
        val date = Date()
        val calendar = GregorianCalendar(Locale.UK)
        calendar.time = date
        return calendar.time
    }
