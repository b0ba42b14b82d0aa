package com.veldelia.brite.activity

import android.support.design.widget.NavigationView
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.view.View
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.api.API
import com.veldelia.brite.api.system.CredsResponse
import com.veldelia.brite.base.BaseMapActivityKotlin
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.views.SwipePlayButton
import java.util.Timer
import kotlinx.android.synthetic.main.activity_dashboard.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : BaseMapActivityKotlin(), NavigationView.OnNavigationItemSelectedListener,BloomLock.LockCallbacks {
    private var showingError = false
    var needToshowReserve=false
    private var isQrShowing=false
    private var isEndingRental:Boolean=false

    // Keeps requesting the credentials until they have been loaded.
    fun fetchCreds(){
        // Runs only for a signed-in user with a non-empty access token; if App.retrofit is null,
        // no request is made.
        if ((App.userData != null) && (App.userData.accessToken != null) && !App.userData.accessToken.isEmpty()) {
            val systemAPI = App.retrofit?.create(API.System::class.java)
            val creds = systemAPI?.getCreds(false)
            creds?.enqueue(object : Callback<CredsResponse> {
                override fun onResponse(call: Call<CredsResponse>, response: Response<CredsResponse>) {
                    // Credentials are stored only when the HTTP call succeeds, the body status is
                    // 200 and data is present.
                    if ((response.isSuccessful) && (response.body()?.status == 200) && (response.body()?.data != null)) {
                        App.creds = response.body()?.data
                    }
                    // Retries at once, with no delay or limit, until App.creds is set. Credentials
                    // loaded earlier stop the retry even if this response failed.
                    if(App.creds==null)
                        fetchCreds()
                }

                override fun onFailure(call: Call<CredsResponse>, t: Throwable) {
                    // Network failures also retry immediately.
                    fetchCreds()
                }
            })
        }
    }
    fun initEscooterView(){
        // Keeps the two copies of each field in step with its source field.
        txtAsset.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                txtAsset1.text=txtAsset.text
                txtAsset2.text=txtAsset.text
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        textBikeNumber.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // The cast needs the source text to be a Spannable; any other CharSequence throws
                // ClassCastException.
                textBikeNumber1.text=textBikeNumber.text as Spannable
                textBikeNumber2.text=textBikeNumber.text as Spannable
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        textDistance.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                textDistance1.text=textDistance.text as Spannable
                textDistance2.text=textDistance.text as Spannable
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        textDuration.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                textDuration1.text=textDuration.text as Spannable
                textDuration2.text=textDuration.text as Spannable
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        fabCancelReservationEscooter.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                cancelReservation()
            }

        })
        fabVoice.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                playEscooterVoice(TripData.getInstance().selectedBike?.bike)
            }

        })
    }
    fun setRentalViewToEScooterReserved(){
        this.needToshowReserve=false
        fabCancelReservation.visibility = View.VISIBLE
        fabReserve.visibility = View.GONE
        fabVoice.visibility = View.VISIBLE

        cardView.visibility = View.VISIBLE
        lay_bike_details.visibility = View.GONE
        lay_escooter_details.visibility = View.VISIBLE
        fabQR.visibility = View.GONE

        buttonGetMeThere.visibility = View.VISIBLE


        val timer = Timer()
        // Ticks once a second, first after one second. Each call starts a new Timer.
        timer.scheduleAtFixedRate(ReservedTimerTask(this), 1000, 1000)
    }
    fun setRentalViewToEScooterStart(){

        if (TripData.getInstance().selectedBike != null) {
            isQrShowing=false
            fabReserve.visibility = View.GONE
            fabVoice.visibility = View.GONE
            fabQR.visibility=View.GONE
            cardView.visibility = View.INVISIBLE
            fabLocation.visibility = View.GONE
            fabCancelReservation.visibility = View.GONE
            buttonGetMeThere.visibility = View.GONE

            // A paused trip or a shown error gets the resume label and the paused tag; otherwise
            // the start label.
            if (!TripData.getInstance().isTripPaused && !showingError){
                swipePlayButton.setCenterText(getString(R.string.swipe_to_start))
                tag_paused.visibility=View.GONE
            }
            else {
                swipePlayButton.setCenterText(getString(R.string.swipe_to_resume))
                tag_paused.visibility=View.VISIBLE
            }
            // Cancelling is offered only before the rental has started. INVISIBLE keeps the
            // button's layout space.
            if(!TripData.getInstance().isRentalStarted)
                fabCancelReservationEscooter.visibility=View.VISIBLE
            else fabCancelReservationEscooter.visibility=View.INVISIBLE
            layEScooterRental.visibility=View.VISIBLE
            swipePlayButton.visibility = View.VISIBLE
            swipeStopButton.visibility = View.GONE
            // The !! throws if selectedBike, bike or assetType is null. The battery icon and
            // remaining distance show only for e-scooters.
            if(TripData.getInstance().selectedBike?.bike?.assetType?.contains("e-scooter")!!){
                img_bat.visibility=View.VISIBLE
                txt_miles.visibility=View.VISIBLE
                img_bat.setImageResource(getEScooterBatteryIcon())
                txt_miles.text=TripData.getInstance().selectedBike?.bike?.remaining_distance
            }else {
                img_bat.visibility=View.GONE
                txt_miles.visibility=View.GONE
            }
            // reset() is called before the listener is set, so the button starts each showing from
            // its initial state.
            swipePlayButton.isEnabled = true
            swipePlayButton.reset()
            swipePlayButton.setSwipeCompleteListener(object : SwipePlayButton.SwipeCompleteListener {
                override fun onSwipeCompeted() {
                    // Only a trip that is neither paused nor started begins a rental. Any other
                    // swipe unlocks: e-scooters through their own path, other bikes only when
                    // Bluetooth is enabled and the rental is not ending.
                    if (!TripData.getInstance().isTripPaused && !TripData.getInstance().isRentalStarted) {
                        startRental()
                    }else{
                        if(TripData.getInstance().selectedBike?.bike?.assetType?.contains("e-scooter")!!){
                            unlockEScooter(TripData.getInstance().selectedBike.bike)
                        }else{
                            if (enableBTIfNotEnabled() && !isEndingRental()) {
                                onClickUnlock()
                            }
                        }

                    }
                }
            })

        }

    }


}
