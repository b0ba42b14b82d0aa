/*
 * Base class for fragments. onCreateView inflates the layout resource returned by getLayout, and
 * the class adds helpers for toasts, snackbars, progress dialogs and info dialogs. Dialog calls
 * and API-error lookup are forwarded to the host activity cast to BaseActivity, so the host must
 * be a BaseActivity. The dialog helpers do nothing while the fragment is detached. An info dialog
 * is a progress dialog that the handler dismisses after 3000 ms.
 */
package com.veldelia.brite.base

import android.os.Bundle
import android.os.Handler
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.veldelia.brite.constant.BloomAnimations
import retrofit2.Response

abstract class BaseFragment : Fragment() {

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. It
     * is used only for delayed dismissal.
     */
    protected var handler = Handler()

    protected fun showToast(@StringRes message: Int) {
        showToast(getString(message))
    }

    protected fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    protected fun showSnackBar(view: View, @StringRes message: Int) {
        showSnackBar(view, getString(message))
    }

    fun showSnackBar(view: View?, message: String?) {

        // Returns silently, showing nothing, if either the view or the message is null.
        if (view == null || message == null) {
            return
        }
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        snackbar.show()
    }

    protected fun showProgressDialog(resString: Int) {
        showProgressDialog(getString(resString))
    }

    fun showProgressDialog(title: String) {
        showProgressDialog(title, BloomAnimations.LOADING)
    }

    protected fun showInfoDialog(resString: Int) {
        showInfoDialog(getString(resString))
    }

    protected fun showInfoDialog(title: String) {
        showInfoDialog(title, BloomAnimations.LOADING)
    }

    /**
     * Shows the progress dialog first and then schedules its dismissal, so the info dialog closes
     * by itself after 3000 ms.
     */
    protected fun showInfoDialog(title: String, animation: BloomAnimations) {
        showProgressDialog(title, animation)
        dismissProgressDialogDelayed(3000)
    }

    protected fun showProgressDialog(title: String, animationName: BloomAnimations) {
        // A detached fragment skips the call. A host that is not a BaseActivity makes the cast
        // throw.
        if (activity != null) {
            (activity as BaseActivity).showProgressDialog(title, animationName)
        }
    }

    fun dismissProgressDialog() {
        if (activity != null) {
            (activity as BaseActivity).dismissProgressDialog()
        }
    }

    protected fun dismissProgressDialogDelayed(time: Long) {
        // The posted callback calls dismissProgressDialog when it runs, and that method checks the
        // activity again. If the fragment has detached by then, nothing happens.
        handler.postDelayed({ dismissProgressDialog() }, time)
    }

    fun getApiError(response: Response<*>): String? {
        // Unlike the dialog helpers, this has no detached check, so it needs an attached
        // BaseActivity host.
        return (activity as BaseActivity).getApiError(response)
    }

    abstract fun getLayout(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passes attachToRoot as false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayout(), container, false)
    }
}
