/*
 * Manages the user's saved payment cards: it lists them from the payment API, deletes a card or
 * marks it as default through CreditCardView callbacks, and adds new cards. Adding a card runs as
 * a chain. addNewCard opens the card.io scanner, and onActivityResult shows an address dialog.
 * validateCard then builds a Stripe card and asks Stripe for a token, and addCard sends that token
 * to the server and reloads the list. Each kind of network call is kept in its own field, so a
 * repeat call is dropped while one is pending. Every callback stops early once the fragment has
 * lost its activity.
 */
package com.veldelia.brite.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View

import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.activity.PaymentsActivity
import com.veldelia.brite.adapters.CardsAdapter
import com.veldelia.brite.api.API
import com.veldelia.brite.api.APIResult
import com.veldelia.brite.api.payment.Card
import com.veldelia.brite.api.payment.ListCardsResult
import com.veldelia.brite.api.payment.RequestAddCard
import com.veldelia.brite.api.payment.RequestUpdateCard
import com.veldelia.brite.base.BaseActivity
import com.veldelia.brite.base.BaseFragment
import com.veldelia.brite.utils.logger.Log
import com.veldelia.brite.views.BloomNewAlert
import com.veldelia.brite.views.CreditCardView
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.ShippingInformation
import com.stripe.android.model.Token

import io.card.payment.CardIOActivity
import io.card.payment.CreditCard

import kotlinx.android.synthetic.main.fragment_cards.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CardsFragment : BaseFragment(), CreditCardView.CreditCardClickEvents {

    /**
     * Only asks for confirmation here. The delete request is sent only from the positive button,
     * and cancel leaves the list unchanged.
     */
    override fun onClickDelete(id: String) {
        BloomNewAlert.newInstance(activity as BaseActivity)
            .withTitle(R.string.plans_activity_delete_card)
            .withMessage(R.string.plans_activity_delete_card_confirmation)
            .withPositiveButton(R.string.base_delete) {
                deleteCard(id)
            }
            .withNegativeButton(getString(R.string.str_cancel))
            .show()
    }

    override fun onClickDefault(id: String) {
        setDefaultCard(id)
    }

    override fun onClickAdd() {
        addNewCard()
    }

    /**
     * Assigned in onViewCreated before any click or callback can reach it. Each successful
     * getCards replaces it with a new adapter.
     */
    private lateinit var cardsAdapter: CardsAdapter

    /**
     * Last card.io scan result. It is a field because the address dialog's submit lambda reads it
     * later.
     */
    var creditCard: CreditCard? = null

    /**
     * Holds the in-flight add call, or null. Once it is enqueued, isExecuted is true, so the guard
     * below ignores further adds until a callback clears the field.
     */
    private var addCardsRequest: Call<APIResult>? = null
    private fun addCard(tokenId: String) {
        if (addCardsRequest?.isExecuted == true) return

        addCardsRequest = api.addCard(RequestAddCard(tokenId))
        addCardsRequest?.enqueue(object : Callback<APIResult> {
            override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                // Callbacks can arrive after the user has left. Without an activity, the strings
                // and views used below are unavailable, so the result is dropped.
                activity ?: return
                addCardsRequest = null
                dismissProgressDialog()
                if (response.isSuccessful) {
                    // Marks the app-wide user data as having a card before the list reloads, so
                    // other screens see the change at once.
                    App.userData.isCardAdded = true
                    showSnackBar(this@CardsFragment.cardsList, getString(R.string.card_added))
                    getCards()
                    // The listener field is read when the delay ends, not now. Whoever is set one
                    // second later is the one notified.
                    Handler().postDelayed({
                        listener?.onCardAdded()
                    }, 1000)
                } else {
                    showSnackBar(this@CardsFragment.cardsList, getApiError(response))
                }
            }

            override fun onFailure(call: Call<APIResult>, t: Throwable) {
                activity ?: return
                addCardsRequest = null
                dismissProgressDialog()
                showSnackBar(this@CardsFragment.cardsList, getString(R.string.card_add_error))
            }
        })
    }

    private var getCardsRequest: Call<ListCardsResult>? = null
    private fun getCards() {
        // Same single-flight guard as addCard. A reload requested while one is pending uses the
        // pending one's result.
        if (getCardsRequest?.isExecuted == true) return

        getCardsRequest = api.getCards()
        getCardsRequest?.enqueue(object : Callback<ListCardsResult> {
            override fun onResponse(call: Call<ListCardsResult>, response: Response<ListCardsResult>) {
                activity ?: return
                getCardsRequest = null
                if (response.isSuccessful) {
                    cardList = response.body()!!.data
                    // Builds a new adapter instead of updating the old one, so the list always
                    // shows exactly the last fetched data.
                    cardsAdapter = CardsAdapter(activity as BaseActivity, cardList, this@CardsFragment)
                    cardsList.adapter = cardsAdapter
                } else {
                    showSnackBar(cardsList, getApiError(response))
                }
            }

            // Failures are only logged and never shown to the user. The field is cleared only if
            // the fragment is still attached.
            override fun onFailure(call: Call<ListCardsResult>, t: Throwable) {
                t.printStackTrace()
                activity ?: return
                getCardsRequest = null
            }

        })
    }

    /**
     * Null until the first successful fetch. onViewCreated hands it to the adapter, so a recreated
     * view shows the last fetched cards before the next fetch returns.
     */
    private var cardList: MutableList<Card>? = null

    private var deleteCardRequest: Call<APIResult>? = null
    private fun deleteCard(id: String) {
        // The attachment check comes before the progress dialog, because the dialog needs a string
        // from resources.
        activity ?: return
        if (deleteCardRequest?.isExecuted == true) return

        showProgressDialog(getString(R.string.plans_activity_deleting_card))

        deleteCardRequest = api.deleteCard(RequestUpdateCard(id))
        deleteCardRequest?.enqueue(object : Callback<APIResult> {
            override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                activity ?: return
                dismissProgressDialog()
                deleteCardRequest = null
                if (response.isSuccessful) {
                    // On success the card is removed only from the local adapter, with no refetch
                    // from the server.
                    cardsAdapter.deleteCard(id)
                    showSnackBar(cardsList, getString(R.string.plans_activity_delete_card_success))
                } else {
                    showSnackBar(cardsList, getApiError(response))
                }

            }

            override fun onFailure(call: Call<APIResult>, t: Throwable) {
                activity ?: return
                dismissProgressDialog()
                deleteCardRequest = null
                showSnackBar(cardsList, getString(R.string.internet_error))
            }
        })
    }

    private var updateCardRequest: Call<APIResult>? = null
    private fun setDefaultCard(id: String) {
        if (updateCardRequest?.isExecuted == true) return

        showProgressDialog(getString(R.string.plans_activity_changing_default_card))

        updateCardRequest = api.setDefaultCard(RequestUpdateCard(id))
        updateCardRequest?.enqueue(object : Callback<APIResult> {
            override fun onResponse(call: Call<APIResult>, response: Response<APIResult>) {
                activity ?: return
                dismissProgressDialog()
                updateCardRequest = null
                if (response.isSuccessful) {
                    // Changes the default only in the local adapter. The server's list is not
                    // reloaded to confirm it.
                    cardsAdapter.makeCardDefault(id)
                    showSnackBar(cardsList, getString(R.string.plans_activity_change_default_card_success))
                } else {
                    showSnackBar(cardsList, getApiError(response))
                }

            }

            override fun onFailure(call: Call<APIResult>, t: Throwable) {
                activity ?: return
                dismissProgressDialog()
                updateCardRequest = null
                showSnackBar(cardsList, getString(R.string.internet_error))
            }
        })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so this fragment gets the add-card menu action in onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    override fun getLayout(): Int = R.layout.fragment_cards

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shows cardList right away. It is null on the first display, or the previous data if the
        // view was recreated, and getCards then refreshes it.
        cardsAdapter = CardsAdapter(activity as BaseActivity, cardList, this)
        cardsList.adapter = cardsAdapter
        getCards()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_add_card) {
            addNewCard()
        }
        // Always returns the superclass result, even when the add action was handled here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Needs both the scan result and the address, and each missing one gets its own message.
     * Scanned number, expiry and CVV are joined with the dialog's address, checked locally, and
     * then tokenized.
     */
    private fun validateCard(scanResult: CreditCard?, shippingInfo: ShippingInformation?) {
        if (scanResult == null) {
            showSnackBar(cardsList, getString(R.string.plans_activity_add_card_invalid_details))
            return
        } else if (shippingInfo == null) {
            showSnackBar(cardsList, getString(R.string.invalid_error))
            return
        }

        val card = com.stripe.android.model.Card(
            scanResult.cardNumber, scanResult.expiryMonth,
            scanResult.expiryYear, scanResult.cvv
        )

        // If the address is null, every address field below is set to null and only the name may
        // be filled.
        card.addressCity = shippingInfo.address?.city
        card.addressCountry = shippingInfo.address?.country
        card.addressLine1 = shippingInfo.address?.line1
        card.addressLine2 = shippingInfo.address?.line2
        card.addressZip = shippingInfo.address?.postalCode
        card.addressState = shippingInfo.address?.state
        card.name = shippingInfo.name

        // Stripe's local check of number, expiry and CVC. No network call happens when it fails.
        if (!card.validateCard()) {
            showSnackBar(cardsList, getString(R.string.plans_activity_add_card_invalid_details))
        } else {
            showProgressDialog(getString(R.string.validating_card))
            // The posted message replaces the one just shown on the next main-loop pass, so
            // "validating" appears only briefly before "adding".
            handler.post {
                showProgressDialog(getString(R.string.plans_activity_adding_card))
            }
            // Only the Stripe token id goes to this app's server, through addCard, and that call
            // dismisses the progress dialog. On error the dialog is dismissed here instead.
            Stripe(activity as BaseActivity, App.creds.stripe_key).createToken(card, object : TokenCallback {
                override fun onError(error: Exception) {
                    activity ?: return
                    dismissProgressDialog()
                    showSnackBar(cardsList, getString(R.string.plans_activity_add_card_error))
                    Log.v(error.localizedMessage)
                }

                override fun onSuccess(token: Token) {
                    activity ?: return
                    addCard(token.id)
                }
            })
        }
    }

    /**
     * Tags the scanner request so onActivityResult can tell its result apart from others.
     */
    private val MY_SCAN_REQUEST_CODE = 100
    fun addNewCard() {
        val scanIntent = Intent(activity, CardIOActivity::class.java)

        // Makes the scanner collect expiry and CVV, both of which the Stripe card built in
        // validateCard uses.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, true)

        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored here apart from the super call.
        if (requestCode == MY_SCAN_REQUEST_CODE) {
            // A cancelled or empty scan has no scan-result extra and only gets logged.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                creditCard = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT)

                val dialog = PaymentAddressDialog.newInstance()

                // The lambda reads the creditCard field at submit time, so a later scan before
                // submit replaces the card used.
                dialog.setOnSubmit {
                    validateCard(creditCard, it)
                }

                // Commits even if state has already been saved, in which case the dialog may not
                // survive a state restore.
                fragmentManager?.beginTransaction()
                    ?.add(dialog, "loading_dialog")
                    ?.commitAllowingStateLoss()

            } else {
                Log.v("Scan was canceled.")
            }
        }
    }

    /**
     * Created when the fragment is constructed, from the shared Retrofit instance. Being an
     * internal var, it can be replaced.
     */
    internal var api: API.Payment = App.retrofit.create(API.Payment::class.java)

    /**
     * Set by the host. It is called one second after each successful card add, if it is non-null
     * at that moment.
     */
    var listener: PaymentsActivity.PaymentsListener.CardListener? = null

    companion object {
        fun newInstance(): CardsFragment = CardsFragment()
    }

}
