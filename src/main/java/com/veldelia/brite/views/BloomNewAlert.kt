/*
 * Builds a custom-layout alert dialog through chained calls and shows it. The constructor inflates
 * one content view, hides both action buttons, makes the close icon dismiss, and wraps the view in
 * an AlertDialog. Each with/set call finds a child in that same view, changes it and returns this,
 * so calls chain before show(). Every button, close-icon or list-item click runs its callback
 * first and then dismisses.
 */
package com.veldelia.brite.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.veldelia.brite.R

class BloomNewAlert(context: Context) {

    internal var context: Context? = null
    private var contentView: View? = null
    private var alertDialog: AlertDialog? = null

    init {
        this.context = context
        // Inflated with no parent and attached only through setView below; every later
        // findViewById searches this single view.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_default_alert, null)
        // Both buttons start hidden, so only the ones configured through withPositiveButton or
        // withNegativeButton appear.
        contentView?.findViewById<TextView>(R.id.txt_positive)?.visibility = View.GONE
        contentView?.findViewById<TextView>(R.id.txt_negative)?.visibility = View.GONE
        // Default close action; setActionOnDismiss replaces this listener.
        contentView?.findViewById<ImageView>(R.id.img_close)?.setOnClickListener {
            dismiss()
        }
        alertDialog = AlertDialog.Builder(context)
            .setView(contentView)
            .create()
    }

    fun setCancelable(canCancel: Boolean): BloomNewAlert {
        alertDialog?.setCancelable(canCancel)
        return this
    }

    fun withTitle(title: String): BloomNewAlert {
        contentView?.findViewById<TextView>(R.id.txt_title)?.text = title
        return this
    }


    fun withTitle(titleResId: Int): BloomNewAlert {
        contentView?.findViewById<TextView>(R.id.txt_title)?.setText(titleResId)
        return this
    }

    fun withMessage(messageResId: Int): BloomNewAlert {
        // Resolves the text through the stored context and hands it to the String overload; the !!
        // throws if the context is null.
        return withMessage(
            context?.getString(messageResId)!!
        )
    }

    fun withMessage(message: String): BloomNewAlert {
        contentView?.findViewById<TextView>(R.id.txt_message)?.text = message
        return this
    }

    /**
     * Set the positive button text.
     *
     * @param text   The new positive button text
     * @param onClick The new positive button callback
     */
    fun withPositiveButton(text: String, onClick: () -> Unit = {}): BloomNewAlert {
        contentView?.findViewById<TextView>(R.id.txt_positive)?.text = text
        contentView?.findViewById<TextView>(R.id.txt_positive)?.visibility = View.VISIBLE
        // Calling this again replaces the label and the listener; the callback runs while the
        // dialog is still open, then it closes.
        contentView?.findViewById<TextView>(R.id.txt_positive)?.setOnClickListener {
            onClick()
            dismiss()
        }
        return this
    }

    fun withPositiveButton(textResId: Int, onClick: () -> Unit = {}): BloomNewAlert {
        return withPositiveButton(
            context?.getString(textResId)!!, onClick
        )
    }

    /**
     * Set the negative button text.
     *
     * @param text   The new negative button text
     * @param onClick The new negative button callback
     */
    fun withNegativeButton(text: String, onClick: () -> Unit = {}): BloomNewAlert {
        contentView?.findViewById<TextView>(R.id.txt_negative)?.text = text
        contentView?.findViewById<TextView>(R.id.txt_negative)?.visibility = View.VISIBLE
        // Same pattern as the positive button: the callback runs first, then the dialog closes.
        contentView?.findViewById<TextView>(R.id.txt_negative)?.setOnClickListener {
            onClick()
            dismiss()
        }
        return this
    }

    fun withNegativeButton(textResId: Int, onClick: () -> Unit = {}): BloomNewAlert {
        return withNegativeButton(
            context?.getString(textResId)!!, onClick
        )
    }

    fun show(): BloomNewAlert {
        try {
            // Only the layout's own background shows. It is set on the window before show().
            alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Any exception from showing is caught and ignored, so the method still returns this.
            alertDialog!!.show()
        } catch (e: Exception) {
        }
        return this
    }

    fun setActionOnDismiss(onClick: () -> Unit = {}): BloomNewAlert {
        // Overrides the close listener set in init so onClick runs before the dialog closes.
        contentView?.findViewById<ImageView>(R.id.img_close)?.setOnClickListener {
            onClick()
            dismiss()
        }
        return this
    }

    fun setCloseButtonHide(): BloomNewAlert {
        // Hiding the icon leaves the back button and outside taps as the ways to close, subject to
        // setCancelable.
        contentView?.findViewById<ImageView>(R.id.img_close)?.visibility = View.GONE
        return this
    }

    fun dismiss() {
        try {
            // Exceptions from dismissing are swallowed, so button handlers that call this cannot
            // throw from here.
            alertDialog?.dismiss()
        } catch (e: Exception) {
        }
    }

    fun setItems(list: Array<CharSequence>, listener: BloomNewAlertListener.ListListener): BloomNewAlert {
        val listItems = contentView?.findViewById<ListView>(R.id.listMode)
        // Each CharSequence becomes one row using the list_item_default layout.
        listItems?.adapter = ArrayAdapter(context, R.layout.list_item_default, list)
        listItems?.visibility = View.VISIBLE
        // In list mode the list takes the place of the message text.
        contentView?.findViewById<TextView>(R.id.txt_message)?.visibility = View.GONE
        listItems?.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                listener.onListItemSelected(this, position)
                dismiss()
            }
        return this
    }

    /**
     * Only a container for the ListListener interface; it has no members of its own.
     */
    class BloomNewAlertListener {
        interface ListListener {
            fun onListItemSelected(dialog: BloomNewAlert, which: Int)
        }
    }

    companion object {

        /**
         * Creates a [BloomNewAlert] object.
         * @param context
         * This parameter cannot be null.
         *
         * @return The completed builder object : [BloomNewAlert]
         */
        fun newInstance(context: Context): BloomNewAlert {
            return BloomNewAlert(context = context)
        }

        fun newInstance(context: Context, message: Int): BloomNewAlert {
            // The message id is resolved with the given context before the String overload of
            // withMessage runs.
            val dialog = BloomNewAlert(context = context)
                .withMessage(context.getString(message))
            return dialog
        }

        fun newInstance(context: Context, message: String): BloomNewAlert {
            return BloomNewAlert(context = context).withMessage(message)
        }
    }
}
