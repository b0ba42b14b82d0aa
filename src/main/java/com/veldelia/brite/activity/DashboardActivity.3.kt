package com.veldelia.brite.activity

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.CardView
import android.view.View
import android.widget.Toast
import com.veldelia.brite.App
import com.veldelia.brite.DescriptionView
import com.veldelia.brite.R
import com.veldelia.brite.api.API
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.api.rental.RentalRequest
import com.veldelia.brite.base.BaseMapActivityKotlin
import com.veldelia.brite.constant.BloomAnimations
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.location.LocationUpdatesIntentService
import com.veldelia.brite.lock.BloomLock
import com.veldelia.brite.lock.omni.OmniCableLock
import com.veldelia.brite.lock.omni.OmniLock
import com.veldelia.brite.lock.republic.RepublicLock
import com.veldelia.brite.lock.top.TopLock
import com.veldelia.brite.utils.FileUtils
import com.veldelia.brite.utils.ImageUtils
import com.veldelia.brite.utils.StringUtil
import com.veldelia.brite.utils.logger.Log
import com.veldelia.brite.utils.s3.FileUploadS3
import com.veldelia.brite.views.BloomNewAlert
import java.io.File

class DashboardActivity : BaseMapActivityKotlin(), NavigationView.OnNavigationItemSelectedListener, BloomLock.LockCallbacks {

    companion object {
        var currentActivity: DashboardActivity? = null
    }

    var cancelAlert: BloomNewAlert? = null
    var imageUri: Uri? = null
    private var isQRForSystemCode = false
    private var isQrShowing = false
    private var isRequestingRental = false
    private var lock: BloomLock? = null
    private var needToshowReserve = false
    private var selectedImage: String? = null
    private var stationAlert: BloomNewAlert? = null
    private var tempPath: String? = null
    private val api = App.retrofit.create(API.Rental::class.java)

    internal val OPEN_CAMERA = 0
    private var ENABLE_BLUETOOTH_REQUEST = 1
    internal val LOCK_CONNECT_REASON_CONNECT = "connect"
    internal val LOCK_CONNECT_REASON_DONE = "done"
    internal var LOCK_CONNECT_REASON = LOCK_CONNECT_REASON_CONNECT

    //overriding methods
    override fun onActivityReady() {
        initMechanicalLockDetailScreen()
        initEscooterView()
        getAssetsGuideData()
        startService(Intent(this, LocationUpdatesIntentService::class.java))
        // E-scooters are left out so no lock object is created for them; their state is driven
        // from the e-scooter block at the end of this method.
        val tripStarted = TripData.getInstance().isTripInitiated && TripData.getInstance().selectedBike != null && !(TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter"))
        if (tripStarted) {
            // With pausing enabled the connect reason keeps its current value, which defaults to
            // "connect". Otherwise it becomes "done" once the rental has already started.
            if (!App.userData.isPauseEnabled)
                LOCK_CONNECT_REASON = if (TripData.getInstance().isRentalStarted) LOCK_CONNECT_REASON_DONE else LOCK_CONNECT_REASON_CONNECT
            createLock()
            // createLock() can leave the lock unset, so connecting is guarded.
            if (lock != null)
                lock!!.connect()

        }

        if (tripStarted)
            findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE


        // Mechanical lock details appear only for a rental that has already started.
        if (tripStarted &&
                TripData.getInstance().isRentalStarted &&
                TripData.getInstance().lockType == Bike.LockType.MECHANICAL) {
            showMechanicalLockDetails()
        }

        val filter = IntentFilter()
        filter.addAction("Goodbits.brite.MechanicalSystemCode")
        filter.addAction("Goodbits.brite.Barcode")
        // Barcode and mechanical system-code results arrive as local broadcasts and go to
        // QRReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(QRReceiver(), filter)
        findViewById<FloatingActionButton>(R.id.fabLocation).setOnClickListener { goToCurrentLocation() }
        findViewById<FloatingActionButton>(R.id.fabLocationEscooter).setOnClickListener { goToCurrentLocation() }

        findViewById<FloatingActionButton>(R.id.fabQR).setOnClickListener { view -> executeReservationAction(view) }

        // The reserve button is hidden for users without reservations enabled.
        findViewById<FloatingActionButton>(R.id.fabReserve).visibility = if (App.userData.isReserveEnabled) View.VISIBLE else View.GONE
        findViewById<FloatingActionButton>(R.id.fabReserve).setOnClickListener { view -> executeReservationAction(view) }

        findViewById<FloatingActionButton>(R.id.fabCancelReservation).setOnClickListener { cancelReservation() }

        findViewById<FloatingActionButton>(R.id.fabDescription).setOnClickListener {
            if (findViewById<DescriptionView>(R.id.descriptionView).visibility == View.VISIBLE) {
                hideDescriptionView()
            } else {
                showBikeDescriptionView()
            }
        }
        refreshViews()
        findViewById<FloatingActionButton>(R.id.buttonGetMeThere).setOnClickListener {
            if (TripData.getInstance().isBikeReserved) {
                // Builds a walking-directions link to the reserved bike, for example
                // "...&destination=52.1,4.3".
                this@DashboardActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?&travelmode=walking&api=1&destination=" + TripData.getInstance().selectedBike.position.latitude.toString() + "," + TripData.getInstance().selectedBike.position.longitude.toString())))
            }
        }
        findViewById<FloatingActionButton>(R.id.fabDescriptionEscooter).setOnClickListener {
            if (findViewById<DescriptionView>(R.id.descriptionView).visibility == View.VISIBLE) {
                hideDescriptionView()
            } else {
                showBikeDescriptionView()
            }
        }

        refreshViews()
        findViewById<FloatingActionButton>(R.id.buttonGetMeThere).setOnClickListener {
            if (TripData.getInstance().isBikeReserved) {
                this@DashboardActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?&travelmode=walking&api=1&destination=" + TripData.getInstance().selectedBike.position.latitude.toString() + "," + TripData.getInstance().selectedBike.position.longitude.toString())))
            }
        }

        // A reserved e-scooter shows either the reserved view or the start view. An unreserved one
        // is mid-ride, so pinging starts, with the start view while paused and the stop view
        // otherwise.
        if (TripData.getInstance().selectedBike != null && TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
            if (TripData.getInstance().isBikeReserved) {
                if (needToshowReserve) {
                    setRentalViewToEScooterReserved()
                } else {
                    setRentalViewToEScooterStart()
                }
            } else {
                if (TripData.getInstance().isTripPaused) {
                    setRentalViewToEScooterStart()
                    startPinging()
                } else {
                    setRentalViewToEScooterStop()
                    startPinging()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled camera clears the QR flag and station alert so the flow can be reopened, and
        // returns before any upload.
        if (requestCode == OPEN_CAMERA && resultCode != Activity.RESULT_OK) {
            isQrShowing = false
            stationAlert = null
            return
        }
        if (requestCode == OPEN_CAMERA) {
            // The photo is read from tempPath, which getImageFromCamera saved, because the result
            // intent does not carry it. A null result from compressImage leads to the error toast
            // below.
            selectedImage = ImageUtils.compressImage(tempPath, false, true)
            if (selectedImage != null) {
                if (selectedImage != null) {
                    showProgressDialog("Thanks! We are uploading your parked scooter picture!")
                    val file = File(this.selectedImage)
                    val fileUploadS3 = FileUploadS3(this@DashboardActivity, object : FileUploadS3.FileUploadListener {
                        override fun onProgressUpdate(progress: Int) {

                        }

                        // The uploaded file name is attached through setLockImage before the ride
                        // is closed. Bikes end the rental with code 11, while e-scooters are
                        // locked instead.
                        override fun onUploadCompleted(fileName: String) {
                            setLockImage(fileName)
                            if (!TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter"))
                                endRental(11)
                            else
                                lockEScooter(TripData.getInstance().selectedBike.bike)
                        }

                        // Clearing the image and URI makes a retry take a fresh photo. The failure
                        // message is dismissed after 1000 ms.
                        override fun onUploadFailed() {
                            selectedImage = null
                            imageUri = null
                            showProgressDialog(getString(R.string.image_failed), BloomAnimations.TRY_AGAIN)
                            dismissProgressDialogDelayed(1000)
                        }
                    }, StringUtil.getDeviceId(this))
                    fileUploadS3.execute(file.path)
                }
            } else {
                showToast(getString(R.string.error_selecting_image))
            }
        }
        if (requestCode == ENABLE_BLUETOOTH_REQUEST && resultCode != Activity.RESULT_OK) {
            BloomNewAlert.newInstance(this@DashboardActivity).withMessage(getString(R.string.app_name) + getString(R.string.require_bluetooth)).withPositiveButton(getString(R.string.str_ok)) {
                enableBTIfNotEnabled()
            }.withNegativeButton(getString(R.string.str_cancel)).show()
        }

        if (requestCode == 123) {
            // After a system-code scan, both QR flags are reset. E-scooters then go to the station
            // QR with 7, and other assets end the rental. Any other return here reopens the QR
            // dialog.
            if (isQRForSystemCode) {
                isQrShowing = false
                isQRForSystemCode = false
                // The !! throws if no bike is selected.
                if (TripData.getInstance()?.selectedBike?.bike?.assetType!!.contains("e-scooter"))
                    showStationQrt(7)
                else
                    onClickEndRental()
            } else {
                showQRDialog()
            }
        }
    }

    //custom methods
    internal fun startRental() {
        if (TripData.getInstance().selectedBike != null) {
            // Repeated taps while a start request is in flight are ignored. The flag is set before
            // the request and is not cleared in this method.
            if (isRequestingRental) {
                return
            }
            isRequestingRental = true
            showProgressDialog("Starting your ride")
            val request = RentalRequest()
            // Passing the id through toInt() sends it as plain integer digits.
            request.bikeId = TripData.getInstance().selectedBike.bike.id.toInt().toString()
            request.lat = getLocation()?.latitude.toString()
            request.lng = getLocation()?.longitude.toString()
            // Only one lock-type check matches. A Republic lock adds its unlock code, and Top,
            // Omni and Omni cable locks add their duration.
            if (lock != null && lock!!.isLockType(Bike.LockType.REPUBLIC)) {
                val republicLock = lock as RepublicLock?
                request.unlockCode = republicLock!!.unlockCode
            }
            if (lock != null && lock!!.isLockType(Bike.LockType.TOP)) {
                val topLock = lock as TopLock?
                request.duration = topLock!!.duration
            }
            if (lock != null && lock!!.isLockType(Bike.LockType.OMNI)) {
                val omniLock = lock as OmniLock?
                request.duration = omniLock!!.duration
            }
            if (lock != null && lock!!.isLockType(Bike.LockType.OMNI_CABLE)) {
                val omniLock = lock as OmniCableLock?
                request.duration = omniLock!!.duration
            }
            api.startRental(request).enqueue(StartRentalCallback(this@DashboardActivity))
        } else {
            Toast.makeText(this, getString(R.string.please_select), Toast.LENGTH_SHORT).show()
        }
    }

    // Launches the camera app, writing the photo to a new media file shared through the FileProvider
    internal fun getImageFromCamera(requestCode: Int) {
        val outputMediaFile = FileUtils.getOutputMediaFile()
        // The authority must match the FileProvider declared for the app. The !! throws if no
        // media file could be created.
        imageUri = FileProvider.getUriForFile(this, "com.veldelia.brite.provider", outputMediaFile!!)
        tempPath = outputMediaFile.path
        val intent = Intent("android.media.action.IMAGE_CAPTURE")
        // "output" is the MediaStore.EXTRA_OUTPUT key, so the camera writes the full-size photo to
        // imageUri instead of returning a thumbnail.
        intent.putExtra("output", imageUri)
        startActivityForResult(intent, requestCode)
        Log.v("File : " + outputMediaFile.absolutePath)
    }
}
