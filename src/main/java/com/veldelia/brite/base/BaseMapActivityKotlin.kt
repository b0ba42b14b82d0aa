/*
 * Runs a map screen that waits for both the map and location services, then draws stations, zones,
 * ad clusters and bike clusters, and keeps the user's marker, camera and trip figures in step with
 * each location fix. A fix goes from onLocationChanged to updateLocation, which moves the marker,
 * shows the speed and restarts the reset timer. It then reaches updateCameraPosition and, during a
 * rental, the distance counter saved in App.userData. The chosen bike lives in TripData's
 * selectedBike and is drawn as one separate marker, apart from the cluster manager that holds
 * every other bike. Zones are kept both as point lists for PolyUtil tests and as map polygons
 * whose fill fades as the map zooms in.
 */
package com.veldelia.brite.base

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.VectorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.support.annotation.DrawableRes
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.CardView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.maps.DirectionsApi
import com.google.maps.DistanceMatrixApi
import com.google.maps.GeoApiContext
import com.google.maps.android.PolyUtil
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.google.maps.model.TravelMode
import com.google.maps.model.Unit
import com.veldelia.brite.App
import com.veldelia.brite.R
import com.veldelia.brite.adapters.ClusterDetailAdapter
import com.veldelia.brite.api.API
import com.veldelia.brite.api.ads.AdsResult
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.api.station.Station
import com.veldelia.brite.api.station.StationList
import com.veldelia.brite.constant.TripData
import com.veldelia.brite.model.BloomBike
import com.veldelia.brite.notification.LockConnectionNotificationManager
import com.veldelia.brite.utils.BloomVibrator
import com.veldelia.brite.utils.DimenUtils
import com.veldelia.brite.utils.ImageUtils
import com.veldelia.brite.utils.MapUtils
import com.veldelia.brite.utils.StringUtils
import com.veldelia.brite.utils.logger.Log
import com.veldelia.brite.utils.map.MapAnimator
import com.veldelia.brite.utils.mapsBaseUrl
import com.veldelia.brite.utils.map.MapRippleOverlay
import com.veldelia.brite.utils.roundTo2DecimalPlaces
import java.text.DecimalFormat
import java.util.ArrayList
import kotlin.math.roundToInt
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Subclasses host a SupportMapFragment with id map and every view looked up by id below. Map setup
 * starts in onPostCreate, and the subclass's screen work starts in onActivityReady once both the
 * map and location services are ready.
 */
abstract class BaseMapActivityKotlin : BaseLocationActivity(), OnMapReadyCallback{
    /**
     * Null until onMapReady. Every map call below goes through a safe call on this field, so calls
     * made before the map exists draw nothing.
     */
    internal var googleMap: GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null
    /**
     * Created in initAdCluster and used only for ads. It is kept apart from the bike cluster
     * manager so that ads and bikes cluster on their own.
     */
    private var adsClusterManager: ClusterManager<AdsResult.Ad>? = null
    /**
     * Created in onMapReady. It holds every shown bike except the selected one, which has its own
     * selectedBikeMarker instead.
     */
    private var mClusterManager: ClusterManager<BloomBike>? = null
    private var clusterAdapter: ClusterDetailAdapter? = null
    /**
     * Built in initClusterDetailScreen. It stays null until the activity is ready, so the callers
     * check it first.
     */
    private var clusterDetailScreenBehavior: BottomSheetBehavior<View>? = null
    /**
     * Set by onLocationServicesReady. checkActivityReady needs this flag and a non-null googleMap
     * before any content is drawn.
     */
    private var isLocationServicesReady = false

    /**
     * The one marker for TripData's selected bike, with zIndex 100 so that it draws above the
     * clustered bikes. Set to null when in-trip or normal mode removes it.
     */
    private var selectedBikeMarker: Marker? = null
    /**
     * True after a camera move started by a gesture, false after any other start reason. While it
     * is true, onLocationChanged stops recentring the camera, and the zoom listener shows the
     * location button.
     */
    private var isCameraMoveByUSer: Boolean = false
    private var markerAd: BitmapDescriptor? = null
    private var markerAvailable: BitmapDescriptor? = null
    private var markerReserved: BitmapDescriptor? = null
    private var markerCluster: BitmapDescriptor? = null
    /**
     * The previous fix, null until the first one. onLocationChanged measures each trip step from
     * it, and treats null as the first fix of a session.
     */
    private var lastLocation: LatLng? = null
    var myLocationMarker: Marker? = null
    private var myLocationRipple: MapRippleOverlay? = null
    /**
     * The phone's location. Filled from the last saved location in onPostCreate, then replaced on
     * each fix.
     */
    protected var location: LatLng? = null
    private var inTripMapPadding: Int = 0
    /**
     * Built in init with the key from App.creds. drawRoute passes it to the directions and
     * distance matrix requests.
     */
    internal var context: GeoApiContext
    /**
     * Starts as MODE_NORMAL. It picks the camera's zoom, tilt, bearing and padding, and whether a
     * new fix may recentre the camera.
     */
    private var mapMode: NavigationMode? = null
    /**
     * When set, this location takes the place of the phone's location for the user marker, the
     * camera target and every zone test.
     */
    protected var escooterLocation: LatLng? = null
    /**
     * Holds one point list per station from the last good stations response, including empty lists
     * for stations without polygon data. isUserOutOfGeofence reads it.
     */
    private var systemGeofence: ArrayList<ArrayList<LatLng>>? = null

    /**
     * Each list holds the closed points of one service area, at the same index as its entry in
     * App.service_area. showServiceAreaSpeed relies on that match when it picks the area's speed.
     */
    private var serviceArea: ArrayList<ArrayList<LatLng>>? = ArrayList()
    private var noParkingArea: ArrayList<ArrayList<LatLng>>? = ArrayList()
    /**
     * Stays index-aligned with App.control_zone for the same reason, which
     * showOrHideControlZoneIcon relies on.
     */
    private var controlZones: ArrayList<ArrayList<LatLng>>? = ArrayList()

    /**
     * Pins drawn from vector drawables in onCreate. getBitmapDescriptor turns them into marker
     * icons, so zone pins can only be added after onCreate.
     */
    private var parkingBitmap: Bitmap? = null
    private var noParkingBitmap: Bitmap? = null
    private var controlZoneBitmap: Bitmap? = null
    /**
     * Zoom levels used by updateCameraPosition: 15 when browsing, 17 during a trip and 23 when
     * showing an ad. The tilt of 80 applies only during a trip.
     */
    private val CURRENT_LOCATION_ZOOM_LEVEL = 15.0f
    private val NAVIGATION_LOCATION_ZOOM_LEVEL = 17.0f
    private val Ad_LOCATION_ZOOM_LEVEL = 23F
    private val NAVIGATION_TILT_LEVEL = 80.0f
    // Resets the shown speed when no location update arrived for a while
    private val timer = object : CountDownTimer(3000, 1000) {

        override fun onTick(millisUntilFinished: Long) {

        }

        // Fires after 3 s without a call to updateLocation. It zeroes the stored speed, so the
        // speed view gives way to tripControl. The updateLocation call then starts the countdown
        // again.
        override fun onFinish() {
            App.preference.userSpeed = 0f
            updateLocation()
        }
    }

    init {
        // Kotlin runs property initializers and init blocks in the order they are declared. This
        // block therefore runs after the fields above and before those declared further down, such
        // as the zone polygon lists.
        inTripMapPadding = DimenUtils.dpToPx(80)
        context = GeoApiContext.Builder()
            .apiKey(App.creds?.places_key ?: "")
            .mapsBaseUrl()
            .build()
        mapMode = NavigationMode.MODE_NORMAL
        serviceArea = ArrayList()
        noParkingArea = ArrayList()
        controlZones = ArrayList()
    }

    /**
     * Compares the distance in metres from the phone to the selected bike against 100. For
     * example, 80 m gives true and 120 m gives false. With no selected bike it is false.
     */
    val isLockNearby: Boolean
        get() {
            if (TripData.getInstance().selectedBike == null) {
                return false
            }
            val distance = MapUtils.DistanceTo(location, TripData.getInstance().selectedBike.position, MapUtils.UNIT_M)
            return distance < 100
        }

    /**
     * Map services are set up before any map object is built. The three zone pins are rendered to
     * bitmaps once here, and getBitmapDescriptor reuses them for every pin.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MapsInitializer.initialize(applicationContext)
        makeStatusBarTranslucent()
        parkingBitmap = ImageUtils.getBitmapFromVectorDrawable(this, resources.getDrawable(R.drawable.pin_parking, null) as VectorDrawable)
        noParkingBitmap = ImageUtils.getBitmapFromVectorDrawable(this, resources.getDrawable(R.drawable.pin_no_park, null) as VectorDrawable)
        controlZoneBitmap = ImageUtils.getBitmapFromVectorDrawable(this, resources.getDrawable(R.drawable.pin_control_zone, null) as VectorDrawable)
    }

    /**
     * Runs after the subclass's onCreate has set its layout, so the fragment with id map can be
     * found. onMapReady is called back later through getMapAsync.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)


        // Get the SupportMapFragment and request notification when the map is ready to be used.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

        mapFragment!!.getMapAsync(this)
        location = App.preference.lastKnownLocation
    }

    /**
     * Nothing is done when the new fix equals the last one. Otherwise, the marker, camera,
     * geofence check and trip distance are updated in that order, and lastLocation is stored last
     * so that the distance step uses the previous fix.
     */
    override fun onLocationChanged(location: LatLng) {
        if (lastLocation == null) {
            // Runs only on the first fix of a started rental whose distance is still 0. It
            // restores the distance from the saved text "number unit": the number, taken back to
            // metres from its unit, becomes tripDistance, and the unit is drawn smaller. Text that
            // does not parse is logged and ignored.
            if (TripData.getInstance().isRentalStarted && TripData.getInstance().tripDistance == 0.0 && App.userData.tripDistance.isNotEmpty()) {
                try {
                TripData.getInstance().tripDistance = App.userData.tripDistance.split(" ")[0].toDouble() /
                        (mapOf("km" to 0.001, "ft" to 3.28084, "mi" to 0.000621371)[App.userData.tripDistance.split(" ")[1]] ?: 1.0)

                val text = findViewById<AppCompatTextView>(R.id.textDistance)

                text.text = decreaseFontSize(
                    App.userData.tripDistance,
                    App.userData.tripDistance.split(" ")[1],
                    DimenUtils.dpToPx(12)
                )
            }catch (ex:Exception){
                ex.printStackTrace()
            }
            }
        }
        // On the first fix lastLocation is null, so this branch always runs. Later fixes pass only
        // when they differ from the last one.
        if (lastLocation == null || location != lastLocation) {
            this.location = location
            updateLocation()

            // Automatic recentring stops once the user has dragged the map, and while a bike is
            // selected so that the route view stays put.
            if (!isCameraMoveByUSer && mapMode !== NavigationMode.MODE_BIKE_SELECTED) {
                updateCameraPosition(escooterLocation ?: location, false)
            }
            checkGeofenceIfNeeded()

            if (TripData.getInstance().isRentalStarted) {
                // On the first fix lastLocation is null, so the step is measured from the location
                // to itself, which is 0, and nothing is added. A step of 1 m or less is not
                // counted.
                if (MapUtils.DistanceTo(location, this.lastLocation ?: location, MapUtils.UNIT_M) > 1) {
                    TripData.getInstance().tripDistance += MapUtils.DistanceTo(location, this.lastLocation ?: location, MapUtils.UNIT_M)
                    // tripDistance is kept in metres. It is scaled to km (×0.001) or ft (×3.28084)
                    // for display, and 500 or more in that unit switches to miles. For example,
                    // 200 m imperial gives 656.2 ft, which is 500 or more, so 0.124 mi is shown as
                    // "0.1 mi".
                    var distance = TripData.getInstance().tripDistance * getUnitConversionValue()
                    var distanceUnit = getUnitDisplayText()
                    if (distance >= 500) {
                        distance = TripData.getInstance().tripDistance * 0.000621371
                        distanceUnit = "mi"
                    }

                    // The figure is formatted to one decimal, then a number part of 1 or more is
                    // rounded to a whole number. For example, 150 m imperial gives "492.1 ft",
                    // which becomes "492 ft", while 200 m metric stays "0.2 km". If the locale's
                    // decimal separator is not '.', the text is kept with its one decimal.
                    val textval = DecimalFormat("0.0").format(distance) + " " + distanceUnit
                    val sendval = if (textval.split(" ")[0].contains(".") && distance >= 1)
                        textval.replace(
                            textval.split(" ")[0],
                            Math.round(textval.split(" ")[0].toDouble()).toString()
                        )
                    else
                        textval

                    val text = findViewById<AppCompatTextView>(R.id.textDistance)

                    text.text = decreaseFontSize(
                        sendval,
                        sendval.split(" ")[1],
                       DimenUtils.dpToPx(12)
                    )
                    // Saves the text as displayed so that the first-fix branch above can rebuild
                    // tripDistance after the activity is recreated.
                    App.userData.tripDistance = findViewById<AppCompatTextView>(R.id.textDistance).text.toString()
                }
            }

            lastLocation = location
        }
    }

    /**
     * Unit.valueOf throws when systemUnitType is not a Unit constant name. Any unit that is not
     * METRIC is treated as imperial.
     */
    private fun getUnitConversionValue(): Double {
        return if (Unit.valueOf(App.userData.systemUnitType) == Unit.METRIC) 0.001 else 3.28084
    }

    private fun getUnitDisplayText(): String {
        return if (Unit.valueOf(App.userData.systemUnitType) == Unit.METRIC) "km" else "ft"
    }

    private fun checkGeofenceIfNeeded() {
        if (TripData.getInstance().isRentalStarted && systemGeofence != null && systemGeofence!!.isNotEmpty()) {
            return
        }
    }

    /**
     * Reads false when no station polygons are loaded. Otherwise it is true only when the
     * e-scooter location, or else the phone location, lies outside every station polygon.
     */
    val isUserOutOfGeofence: Boolean
        get() {
            if (systemGeofence == null || systemGeofence!!.isEmpty()) {
                return false
            }
            for (polygonPointsList in systemGeofence!!) {
                if (PolyUtil.containsLocation(escooterLocation ?: location, polygonPointsList, false)) {
                    return false
                }
            }
            return true
        }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        // The listeners must be set before the first camera moves, and the cluster manager must
        // exist before onCameraIdle can forward to it. checkActivityReady comes last, so that
        // setup runs here if location services became ready first.
        this.googleMap = googleMap
        googleMap.uiSettings.isMyLocationButtonEnabled = false
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle))
        googleMap.setOnCameraMoveListener(zoomChangeListener)
        // Any start reason other than a gesture, such as an animateCamera call from
        // updateCameraPosition, resets the flag to false.
        googleMap.setOnCameraMoveStartedListener { reason -> isCameraMoveByUSer = reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE }
        changeCompassPosition()
        updateLocation()
        updateCameraPosition(escooterLocation ?: location, false)
        mClusterManager = ClusterManager(this, this.googleMap)
        // Each cluster manager reclusters only when told the camera is idle. Both the bike manager
        // and the ad manager therefore get the event.
        googleMap.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                if (mClusterManager != null) {
                    mClusterManager!!.onCameraIdle()
                }
                if (adsClusterManager != null) {
                    adsClusterManager!!.onCameraIdle()
                }
            }
        })
        checkActivityReady()
    }


    /**
     * The compass is found as child 4 of the parent of the view tagged
     * "GoogleMapMyLocationButton". The work is posted so that it runs after layout, when the
     * compass has a measured height to size its square layout params.
     */
    private fun changeCompassPosition() {
        val locationButtonParent = (mapFragment!!.view!!.findViewWithTag<View>("GoogleMapMyLocationButton").parent as ViewGroup)
        locationButtonParent.post(Runnable {
            try {
                val marginLeft = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics
                ).toInt()
                val marginTop = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics
                ).toInt()

                val marginRight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics
                ).toInt()


                // Compass view
                val mapCompass = locationButtonParent.getChildAt(4)

                // The rules pin the compass to the top right. The margins are 10 dp on the left
                // and bottom, 30 dp at the top and 50 dp on the right. Any failure, such as a
                // missing child, is only printed, and the compass keeps its place.
                val rlp = RelativeLayout.LayoutParams(
                    mapCompass.height,
                    mapCompass.height
                )
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0)
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
                rlp.setMargins(marginLeft, marginTop, marginRight, marginLeft)
                mapCompass.layoutParams = rlp
            } catch (e: Exception) {
                e.printStackTrace()
            }

        })

    }

    /**
     * Mode changes, button states and the card all depend on TripData. Set selectedBike and the
     * rental or reservation flags there before calling this.
     */
    protected fun changeMapMode(mode: NavigationMode) {
        mapMode = mode
        // During a rental the description button shows unless the description is known to be
        // empty. Outside a rental it is hidden.
        findViewById<FloatingActionButton>(R.id.fabDescription).visibility = if (TripData.getInstance().isRentalStarted && TripData.getInstance().selectedBike?.bike?.description?.isEmpty() != true) View.VISIBLE else View.GONE
        updateCameraPosition(escooterLocation ?: location, false)
        // changeFABFunctionality runs before the visibility lines below, so fabReserve's
        // visibility set after it is the one that stays.
        changeFABFunctionality()

        findViewById<AppCompatTextView>(R.id.txtAsset).text = StringUtils.capitalize(if (TripData.getInstance().selectedBike == null) "bike" else if (TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) "e-scooter" else TripData.getInstance().selectedBike.bike.assetType)
        findViewById<AppCompatTextView>(R.id.textBikeNumber).text = if (TripData.getInstance().selectedBike == null) "" else TripData.getInstance().selectedBike.bike.name
        moveCardView(TripData.getInstance().isRentalStarted)
        findViewById<FloatingActionButton>(R.id.buttonGetMeThere).visibility = if (mode === NavigationMode.MODE_BIKE_SELECTED) View.VISIBLE else View.GONE
        // fabQR is hidden in every mode here, and only MODE_NORMAL shows it again below.
        findViewById<FloatingActionButton>(R.id.fabQR).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabReserve).visibility = if (TripData.getInstance().isRentalStarted) View.GONE else View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabCancelReservation).visibility = if (TripData.getInstance().isBikeReserved) View.VISIBLE else View.GONE
        when (mode) {
            NavigationMode.MODE_BIKE_SELECTED -> {
                // Clearing and reclustering removes all other bikes from the map, so that only the
                // selected bike's marker stays visible.
                if (mClusterManager != null) {
                    mClusterManager!!.clearItems()
                    mClusterManager!!.cluster()
                }
                if (selectedBikeMarker == null) {
                    // The selected marker is created once and afterwards only gets a new icon. An
                    // e-scooter gets escooter_reserved and any other asset gets reserved.
                    selectedBikeMarker = googleMap?.addMarker(
                        MarkerOptions().icon(
                            getBitmapDescriptor(
                                if (TripData.getInstance().selectedBike.bike.assetType.contains(
                                        "e-scooter"
                                    )
                                ) R.drawable.escooter_reserved else R.drawable.reserved
                            )
                        )
                            .position(TripData.getInstance().selectedBike.position).zIndex(100f)
                    )
                }else{
                    selectedBikeMarker?.setIcon(getBitmapDescriptor(
                        if (TripData.getInstance().selectedBike.bike.assetType.contains(
                                "e-scooter"
                            )
                        ) R.drawable.escooter_reserved else R.drawable.reserved
                    ))
                }
            }
            NavigationMode.MODE_IN_TRIP -> {
                // Stops the route animation and removes the selected marker, so that the trip view
                // shows only the user. The card is shown if it was hidden.
                MapAnimator.getInstance().stopRoute()
                if (mClusterManager != null) {
                    mClusterManager!!.clearItems()
                    mClusterManager!!.cluster()
                }
                if (selectedBikeMarker != null) {
                    selectedBikeMarker!!.remove()
                    selectedBikeMarker = null
                }
                if (findViewById<CardView>(R.id.cardView).visibility != View.VISIBLE) {
                    findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE
                }
            }
            NavigationMode.MODE_NORMAL -> {
                // Leaving selection removes its marker and route, shows the QR button again and
                // moves the camera back to the user.
                MapAnimator.getInstance().stopRoute()
                if (selectedBikeMarker != null) {
                    selectedBikeMarker!!.remove()
                    selectedBikeMarker = null
                }
                findViewById<FloatingActionButton>(R.id.fabQR).visibility = View.VISIBLE
                goToCurrentLocation()
            }
        }
    }

    // Fades the zone polygons with the zoom level
    private val zoomChangeListener = GoogleMap.OnCameraMoveListener {
        val currentZoomLevel = googleMap?.cameraPosition?.zoom
        val maxZoomLevel = googleMap?.maxZoomLevel
        if (currentZoomLevel != null && maxZoomLevel != null) {
            val currentAlpha = currentZoomLevel / maxZoomLevel
            val finalAlphaLevel = ((100 - (currentAlpha * 100)) * maxAlphaLevel / 100) + minAlphaLevel
            setOpacityOfFences(finalAlphaLevel.roundToInt())
        }
        setMyLocationButtonVisible(isCameraMoveByUSer)
    }

    override fun onDestroy() {
        // Stops the countdown so that onFinish cannot run updateLocation on a destroyed activity.
        timer.cancel()
        super.onDestroy()

    }

    /**
     * Returns at once while no location is known, which also leaves the reset timer stopped. Each
     * later call restarts the 3 s countdown, so the speed resets only after 3 s without a call.
     */
    private fun updateLocation() {
        if (location == null) {
            return
        }
        // The first call after the map is ready adds the marker. Later calls only move it. Before
        // onMapReady, addMarker is skipped through the safe call, and the marker stays null.
        if (myLocationMarker == null) {
            myLocationMarker = googleMap?.addMarker(MarkerOptions().draggable(false).position(escooterLocation?:location!!).icon(getBitmapDescriptor(R.drawable.pin_current_location)))
        } else {
            myLocationMarker?.position = (escooterLocation?:location!!)
        }
        timer.cancel()
        if (TripData.getInstance().isRentalStarted) {
            if (App.preference.userSpeed > 0f) {
                findViewById<ImageView>(R.id.tripControl).visibility = View.GONE
                findViewById<LinearLayout>(R.id.speedView).visibility = View.VISIBLE
                // userSpeed is turned into km/h (×3.6) or mph (×2.2369) and shown to one decimal.
                // For example, 5 becomes "18.0" KPH or "11.2" MPH.
                findViewById<TextView>(R.id.textSpeed).text = String.format("%.1f", App.preference.userSpeed * if (Unit.valueOf(App.userData.systemUnitType) == Unit.METRIC) 3.6 else 2.2369)
                findViewById<TextView>(R.id.textSpeedUnit).text = if (Unit.valueOf(App.userData.systemUnitType) == Unit.METRIC) "KPH" else "MPH"
            } else {
                findViewById<LinearLayout>(R.id.speedView).visibility = View.GONE
                findViewById<ImageView>(R.id.tripControl).visibility = View.VISIBLE
            }
        }
        timer.start()
    }

    /**
     * Back first collapses the bike list sheet when it is expanded, and closes the screen only
     * when the sheet is already down.
     */
    override fun onBackPressed() {
        if (clusterDetailScreenBehavior != null && clusterDetailScreenBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            clusterDetailScreenBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
            return
        }
        super.onBackPressed()
    }

    /**
     * With an e-scooter selected, the e-scooter button is used instead. The early returns skip the
     * fade when the button is already in the wanted state.
     */
    private fun setMyLocationButtonVisible(visible: Boolean) {
        if (TripData.getInstance().selectedBike != null
            && TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")
        ) {
            setEscooterMyLocationButton(visible)
            return
        }
        if (findViewById<FloatingActionButton>(R.id.fabLocation).visibility == View.VISIBLE && visible) {
            return
        }
        if (findViewById<FloatingActionButton>(R.id.fabLocation).visibility == View.GONE && !visible) {
            return
        }
        // Showing sets VISIBLE before fading alpha from 0 to 1, and hiding fades from 1 to 0. GONE
        // is set only when the 500 ms fade ends, so the fade-out stays visible.
        val locationLabelAnimator = ObjectAnimator.ofFloat(
            findViewById<View>(R.id.fabLocation),
            View.ALPHA,
            (if (visible) 0f else 1f),
            (if (visible) 1f else 0f)
        )
        if (visible) {
            findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        }
        locationLabelAnimator.duration = 500
        locationLabelAnimator.start()
        locationLabelAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (!visible) {
                    findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
                }
            }
        })
    }

    /**
     * Same fade rules as setMyLocationButtonVisible, applied to the e-scooter location button.
     */
    private fun setEscooterMyLocationButton(visible: Boolean) {
        if (findViewById<FloatingActionButton>(R.id.fabLocationEscooter).visibility == View.VISIBLE && visible) {
            return
        }
        if (findViewById<FloatingActionButton>(R.id.fabLocationEscooter).visibility == View.GONE && !visible) {
            return
        }
        val locationLabelAnimator = ObjectAnimator.ofFloat(
            findViewById<View>(R.id.fabLocationEscooter),
            View.ALPHA,
            (if (visible) 0f else 1f),
            (if (visible) 1f else 0f)
        )
        if (visible) {
            findViewById<FloatingActionButton>(R.id.fabLocationEscooter).visibility = View.VISIBLE
        }
        locationLabelAnimator.duration = 500
        locationLabelAnimator.start()
        locationLabelAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (!visible) {
                    findViewById<FloatingActionButton>(R.id.fabLocationEscooter).visibility = View.GONE
                }
            }
        })
    }

    private fun initClusterDetailScreen() {
        clusterDetailScreenBehavior = BottomSheetBehavior.from(findViewById<View>(R.id.clusterDetailSheet))
        // A peek height of 0 means that the collapsed sheet is fully out of view, so collapsed
        // works as hidden.
        clusterDetailScreenBehavior!!.peekHeight = 0
        clusterDetailScreenBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
        if (!App.userData.isReserveEnabled) {
            findViewById<AppCompatButton>(R.id.reserveBike).text = getString(R.string.text_unlock)
        } else {
            findViewById<AppCompatButton>(R.id.reserveBike).text = getString(R.string.text_reserve)
        }
        // When reservations are disabled, the button opens the QR dialog. Otherwise it makes the
        // adapter's selected bike the selected bike and sends a reservation with a null bike id.
        findViewById<AppCompatButton>(R.id.reserveBike).setOnClickListener {
            hideClusterDetailScreen()
            if (!App.userData.isReserveEnabled) {
                showQRDialog()
            } else {
                val bloomBike = clusterAdapter?.selectedItem
                selectBike(bloomBike)
                postReservationRequest(null)
            }
        }
        // A two-column grid. Tapping an item only marks it as selected in the adapter, and the
        // sheet's button acts on it.
        findViewById<RecyclerView>(R.id.clusterItemsList).layoutManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
        clusterAdapter = ClusterDetailAdapter(this, null)
        findViewById<RecyclerView>(R.id.clusterItemsList).adapter = clusterAdapter
        findViewById<ImageView>(R.id.actionBack).setOnClickListener { hideClusterDetailScreen() }
        clusterAdapter!!.setClusterItemListener(object : ClusterDetailAdapter.ClusterItemClickListener {
            override fun onClusterItemClicked(index: Int) {
                clusterAdapter?.setSelected(index)
            }
        })
    }

    protected fun hideClusterDetailScreen() {
        if (clusterDetailScreenBehavior != null) {
            clusterDetailScreenBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Loads the cluster's bikes into the grid and expands the sheet. It does nothing visible
     * before initClusterDetailScreen has run.
     */
    fun showClusterDetailScreen(cluster: Cluster<BloomBike>?) {
        if (clusterAdapter != null) {
            clusterAdapter!!.setData(cluster?.items as MutableList<BloomBike>)
        }
        clusterDetailScreenBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Needs both the map and a location. It recentres on the e-scooter or the user and hides the
     * location button, since the view is on the user again.
     */
    protected fun goToCurrentLocation() {
        if (googleMap == null || location == null) {
            return
        }
        updateCameraPosition(escooterLocation ?: location, false)
        setMyLocationButtonVisible(false)
    }

    override fun onLocationServicesReady() {
        isLocationServicesReady = true
        checkActivityReady()
    }

    /**
     * Either onMapReady or onLocationServicesReady can be the last to arrive, and both call this.
     * The setup runs on each call where both are met. Stations are drawn only for systems that are
     * not stationless, and the zone setup is last. The return value reports whether the setup ran.
     */
    private fun checkActivityReady(): Boolean {
        if (googleMap != null && isLocationServicesReady) {
            onActivityReady()
            if (!App.userData.isSystemStationless) {
                displayStations()
            }
            initClusterDetailScreen()
            initAdCluster()
            initServiceArea()
            initNoParkingArea()
            initControlZone()
            return true
        }
        return false
    }

    /**
     * Called from checkActivityReady, before stations, the sheet and zones are set up.
     */
    abstract fun onActivityReady()

    /**
     * Each successful response rebuilds systemGeofence and stationPoly from the stations list. A
     * failure sends the same request again.
     */
    private fun displayStations() {
        val call = App.retrofit.create(API.Stations::class.java).getStations()
        call.enqueue(object : Callback<StationList> {
            override fun onResponse(call: Call<StationList>, response: Response<StationList>) {
                if (response.body() != null && response.body()!!.data != null) {
                    systemGeofence = ArrayList()
                    stationPoly = ArrayList()
                    for (s in response.body()!!.data.stations) {
                        // The anchor (0.5, 1.0) puts the pin's bottom centre on the station point.
                        googleMap?.addMarker(MarkerOptions().draggable(false).position(LatLng(s.latitude, s.longitude)).anchor(0.5f, 1.0f).icon(getBitmapDescriptor(R.drawable.pin_parking)))
                        val shape = PolygonOptions().clickable(false)
                        val polygonPoints = ArrayList<LatLng>()
                        for (polygonData in s.polygonData) {
                            shape.add(polygonData.getLocation())
                            polygonPoints.add(polygonData.getLocation())
                        }
                        // The first vertex is added again at the end, so that both the drawn shape
                        // and the point list are closed. For example, 4 vertices become 5 points.
                        // A station without polygon data adds no polygon but still adds an empty
                        // list to systemGeofence.
                        if (shape.points.size > 0) {
                            polygonPoints.add(s.polygonData[0].getLocation())
                            shape.add(s.polygonData[0].getLocation())
                            val polygon = googleMap?.addPolygon(shape)
                            polygon?.strokeWidth = 3f
                            polygon?.strokeJointType = JointType.ROUND
                            stationPoly.add(polygon!!)
                        }
                        systemGeofence?.add(polygonPoints)
                    }
                }
            }

            override fun onFailure(call: Call<StationList>, t: Throwable) {
                this@BaseMapActivityKotlin.displayStations()
            }
        })
    }

    /**
     * The work is posted with a 10 ms delay through handler. It uses mapMode and the bearing as
     * they are when the post runs. A null location is ignored.
     */
    private fun updateCameraPosition(location: LatLng?, isForAd: Boolean) {
        if (location == null) {
            return
        }
        handler.postDelayed({

            // An ad target wins over trip mode. For example, in trip mode locateAdLocation still
            // zooms to 23 with a tilt of 80 and the saved bearing.
            val zoomLevel = when {
                isForAd -> Ad_LOCATION_ZOOM_LEVEL
                mapMode === NavigationMode.MODE_IN_TRIP -> NAVIGATION_LOCATION_ZOOM_LEVEL
                else -> CURRENT_LOCATION_ZOOM_LEVEL
            }
            var zoomTilt = if (mapMode === NavigationMode.MODE_IN_TRIP) NAVIGATION_TILT_LEVEL else 0.0f
            var zoomBearing = if (mapMode === NavigationMode.MODE_IN_TRIP) App.preference.locationBearing else 0.0f
            googleMap?.let {
                this.googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(location, zoomLevel, zoomTilt, zoomBearing)))

                // During a trip, bottom padding of 30% of the screen height shifts the map's
                // centre upward. For example, a 2000 px screen gives 600 px. In other modes the
                // padding returns to 0.
                val bottomPadding = DimenUtils.getScreenHeight(this@BaseMapActivityKotlin) * 0.30
                googleMap?.setPadding(0, 0, 0, if (mapMode === NavigationMode.MODE_IN_TRIP) bottomPadding.toInt() else 0)
            }


        }, 10)
    }

    protected fun locateAdLocation(location: LatLng?) {
        updateCameraPosition(location, true)
    }

    /**
     * The first bike becomes TripData's selected bike, with its own top marker and a walking
     * route. The rest go to the cluster manager. The list must not be empty, since bikes[0] is
     * read without a check.
     */
    protected fun displayBikes(bikeList: List<Bike>) {
        var bikes = ArrayList<BloomBike>()
        if (!bikeList.isEmpty()) {
            if (findViewById<CardView>(R.id.cardView).visibility != View.VISIBLE) {
                findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE
            }
        }
        for (bike in bikeList) {
            bikes.add(
                BloomBike(
                    bike
                )
            )
        }
        selectedBikeMarker = googleMap?.addMarker(
            MarkerOptions().icon(getBikeMarker(bikes[0].bike, true)).position(bikes[0].position).zIndex(100f)
        )
        TripData.getInstance().selectedBike = bikes[0]
        bikes.removeAt(0)
        drawRoute(TripData.getInstance().selectedBike.position)
        findViewById<AppCompatTextView>(R.id.txtAsset).text = StringUtils.capitalize(if (TripData.getInstance().selectedBike == null) "bike" else if (TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) "e-scooter" else TripData.getInstance().selectedBike.bike.assetType)
        findViewById<AppCompatTextView>(R.id.textBikeNumber).text = if (TripData.getInstance().selectedBike == null) "" else TripData.getInstance().selectedBike.bike.name
        if (mClusterManager != null) {
            mClusterManager?.clearItems()
            mClusterManager?.addItems(bikes)
        }
        // Tapping a single bike selects it. Tapping a cluster goes to ClusterClickListener, and
        // returning true stops the map's default marker handling.
        mClusterManager?.setOnClusterItemClickListener {
            selectBike(it)
            true
        }

        mClusterManager?.setOnClusterClickListener(ClusterClickListener(this))
        mClusterManager?.setAnimation(false)


        mClusterManager?.renderer = BloomClusterRenderer<BloomBike>(
            this, googleMap,
            mClusterManager
        )

        // The map sends marker taps to the cluster manager, so the two click listeners set above
        // receive them.
        googleMap?.setOnMarkerClickListener(mClusterManager)

        mClusterManager?.cluster()

        changeFABFunctionality()
        // The remaining distance text is expected as "number unit", with "~" shown when it is
        // null. A number part longer than 4 characters, such as "123.4", is drawn at 16 dp. When
        // there is a unit, it is drawn at 12 dp.
        if (TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {
            val displayvalue = TripData.getInstance().selectedBike.bike.remaining_distance ?: "~"
            if(displayvalue.split(" ")[0].length > 4)
                findViewById<AppCompatTextView>(R.id.textMaxDistance).setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    DimenUtils.dpToPx(16) * 1f
                );

            if(displayvalue.split(" ").size>1)
                findViewById<AppCompatTextView>(R.id.textMaxDistance).text  = decreaseFontSize(
                    displayvalue,
                    displayvalue.split(" ")[1],
                    DimenUtils.dpToPx(12)
                )
            else
                findViewById<AppCompatTextView>(R.id.textMaxDistance).text  = displayvalue
            findViewById<LinearLayout>(R.id.lay_escooter_details).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.lay_bike_details).visibility = View.GONE 
        } else {
            findViewById<LinearLayout>(R.id.lay_escooter_details).visibility = View.GONE
            findViewById<LinearLayout>(R.id.lay_bike_details).visibility = View.VISIBLE  
        }

        setPlanTexts()
    }

    /**
     * Only the first case-sensitive match of path is resized, to size in pixels. For example, "492
     * ft" with path "ft" gets the span on characters 4 to 6. When there is no match, the text is
     * returned plain.
     */
    fun decreaseFontSize( string: String, path: String, size: Int) : SpannableString{
        val start = string.indexOf(path, 0, false);
        val spannable = SpannableString(string);
        if(start != -1)
        spannable.setSpan( AbsoluteSizeSpan(size), start, start + path.length, 0);


         return spannable;
    }

    /**
     * The order matters. The previous selected bike goes back into the cluster before TripData is
     * replaced, and the new one is removed before reclustering, so that neither bike is shown
     * twice. A null bike is ignored.
     */
    private fun selectBike(bloomBike: BloomBike?) {

        if (bloomBike == null) {
            return
        }
        drawRoute(bloomBike.position)
        if (mClusterManager != null) {
            mClusterManager?.addItem(TripData.getInstance().selectedBike)
        }
        TripData.getInstance().selectedBike = bloomBike
        mClusterManager?.removeItem(bloomBike)
        mClusterManager?.cluster()
        val bikeMarker = getBikeMarker(bloomBike.bike, true)
        // The existing selected marker is reused and only gets a new icon and position. A new
        // marker is added only when none exists.
        if (selectedBikeMarker != null) {
            selectedBikeMarker?.setIcon(bikeMarker)
            selectedBikeMarker?.position = bloomBike.position
        } else {
            selectedBikeMarker = googleMap?.addMarker(
                MarkerOptions().icon(bikeMarker)
                    .position(bloomBike.position).zIndex(100f)
            )
        }

        findViewById<AppCompatTextView>(R.id.textBikeNumber).text = if (TripData.getInstance().selectedBike == null) "" else TripData.getInstance().selectedBike.bike.name
        findViewById<AppCompatTextView>(R.id.txtAsset).text = StringUtils.capitalize(if(TripData.getInstance().selectedBike == null) "bike" else if (TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) "e-scooter" else TripData.getInstance().selectedBike.bike.assetType)
        if (TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) {

            val displayvalue = TripData.getInstance().selectedBike.bike.remaining_distance ?: "~"
            if(displayvalue.split(" ")[0].length > 4)
                findViewById<AppCompatTextView>(R.id.textMaxDistance).setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    DimenUtils.dpToPx(16) * 1f
                );

            if(displayvalue.split(" ").size>1)
                findViewById<AppCompatTextView>(R.id.textMaxDistance).text  = decreaseFontSize(
                    displayvalue,
                    displayvalue.split(" ")[1],
                    DimenUtils.dpToPx(12)
                )
            else
                findViewById<AppCompatTextView>(R.id.textMaxDistance).text  = displayvalue

            findViewById<LinearLayout>(R.id.lay_escooter_details).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.lay_bike_details).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.lay_escooter_details).visibility = View.GONE
            findViewById<LinearLayout>(R.id.lay_bike_details).visibility = View.VISIBLE
        }

        changeFABFunctionality()

        setPlanTexts()
    }
    /**
     * When reservations are off and nothing is reserved, only fabReserve is hidden. Otherwise the
     * two buttons swap roles by distance: within 100 m fabQR carries "qr" and fabReserve carries
     * "reserve", and farther away the roles are swapped. Each button's icon always matches its
     * tag.
     */
    private fun changeFABFunctionality() {

        if (!App.userData.isReserveEnabled && !TripData.getInstance().isBikeReserved) {
            findViewById<FloatingActionButton>(R.id.fabReserve).visibility = View.GONE
            return
        }

        findViewById<FloatingActionButton>(R.id.fabQR).tag = if (isLockNearby) "qr" else "reserve"
        findViewById<FloatingActionButton>(R.id.fabReserve).tag = if (isLockNearby) "reserve" else "qr"
        findViewById<FloatingActionButton>(R.id.fabQR).setImageResource(if (isLockNearby) R.drawable.ic_qr else R.drawable.ic_reserve)
        findViewById<FloatingActionButton>(R.id.fabReserve).setImageResource(if (!isLockNearby) R.drawable.ic_qr else R.drawable.ic_reserve)
        // A reservation overrides the distance rule, and fabReserve shows the QR role.
        if (TripData.getInstance().isBikeReserved) {
            findViewById<FloatingActionButton>(R.id.fabReserve).tag = "qr"
            findViewById<FloatingActionButton>(R.id.fabReserve).setImageResource(R.drawable.ic_qr)
            findViewById<FloatingActionButton>(R.id.fabReserve).visibility = View.VISIBLE
        }
    }

    /**
     * Puts the two buttons back to the default roles: QR shown and reserve hidden.
     */
    fun configureFABForNoBikes() {
        findViewById<FloatingActionButton>(R.id.fabQR).tag = "qr"
        findViewById<FloatingActionButton>(R.id.fabReserve).tag = "reserve"
        findViewById<FloatingActionButton>(R.id.fabQR).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabReserve).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabQR).setImageResource(R.drawable.ic_qr)
        findViewById<FloatingActionButton>(R.id.fabReserve).setImageResource(R.drawable.ic_reserve)
    }

    /**
     * Sends two walking requests from the current location to the target: one for directions and
     * one for the distance matrix, in the user's unit system. Results arrive later through
     * DirectionsCallback and DistanceMatrixCallback.
     */
    fun drawRoute(location: LatLng) {
        DirectionsApi.getDirections(
            context,
            (if (this.location != null) this.location?.latitude.toString() else "null") + "," +
                    if (this.location != null) this.location?.longitude.toString() else "null",
            location.latitude.toString() + "," + location.longitude
        ).mode(TravelMode.WALKING).setCallback(DirectionsCallback(this))
        Log.v("UNIT NAME = " + App.userData.systemUnitType)
        DistanceMatrixApi.getDistanceMatrix(
            context,
            arrayOf((if (this.location != null) this.location?.latitude.toString() else "null") + "," +
                    if (this.location != null) this.location?.longitude.toString() else "null"),
            arrayOf(location.latitude.toString() + "," + location.longitude)
        ).units(Unit.valueOf(App.userData.systemUnitType)).mode(TravelMode.WALKING)
            .setCallback(DistanceMatrixCallback(this))
    }

    /**
     * The three zone pins come from the bitmaps made in onCreate. cluster and available use a
     * cached descriptor when one is set. Every other id is loaded with fromResource.
     */
    private fun getBitmapDescriptor(@DrawableRes id: Int): BitmapDescriptor? {
        when (id) {
            R.drawable.pin_parking -> return BitmapDescriptorFactory.fromBitmap(parkingBitmap)
            R.drawable.pin_no_park -> return BitmapDescriptorFactory.fromBitmap(noParkingBitmap)
            R.drawable.pin_control_zone -> return BitmapDescriptorFactory.fromBitmap(controlZoneBitmap)
            R.drawable.cluster -> {
                return if (markerCluster != null) {
                    markerCluster
                } else {
                    BitmapDescriptorFactory.fromResource(id)
                }
            }
            R.drawable.available -> {
                return if (markerAvailable != null) {
                    markerAvailable
                } else {
                    BitmapDescriptorFactory.fromResource(id)
                }
            }
            R.drawable.reserved -> {
                return BitmapDescriptorFactory.fromResource(id)
            }
            R.drawable.escooter_reserved -> {
                return BitmapDescriptorFactory.fromResource(id)
            }
            R.drawable.ic_marker_ad -> {
                return BitmapDescriptorFactory.fromResource(id)
            }
            else -> return BitmapDescriptorFactory.fromResource(id)
        }
    }

    /**
     * toBottom is true once a rental has started. Then bike details are hidden, and e-scooter
     * details show only for an e-scooter. Before a rental, bike details show unless the selected
     * asset is an e-scooter.
     */
    private fun moveCardView(toBottom: Boolean) {
        findViewById<LinearLayout>(R.id.lay_bike_details).visibility =
            if (!toBottom)
                if (TripData.getInstance()?.selectedBike?.bike != null && TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) View.GONE else View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.lay_escooter_details).visibility =
            if (toBottom && TripData.getInstance()?.selectedBike?.bike != null)
                if (TripData.getInstance().selectedBike.bike.assetType.contains("e-scooter")) View.VISIBLE else View.GONE else View.GONE
    }

    /**
     * Needs googleMap, so it is called from checkActivityReady after the map is ready.
     */
    private fun initAdCluster() {
        adsClusterManager = ClusterManager(this, googleMap)
        adsClusterManager?.renderer = AdsClusterRenderer<AdsResult.Ad>(this, googleMap, adsClusterManager)
    }

    /**
     * Replaces all ad items and reclusters. A null list leaves no ads on the map.
     */
    protected fun setAdsClusterItems(currentAds: List<AdsResult.Ad>?) {

        adsClusterManager?.setAnimation(true)
        adsClusterManager?.clearItems()

        currentAds?.let {
            adsClusterManager?.addItems(it)
        }
        adsClusterManager?.cluster()
    }


    /**
     * Draws bike clusters of two or more as one reused view whose count label is filled in before
     * the view is turned into a bitmap. Single bikes get their battery or available icon through
     * getBikeMarker.
     */
    inner class BloomClusterRenderer<T : ClusterItem>(
    context: Context, map: GoogleMap?,
    clusterManager: ClusterManager<T>?
) : DefaultClusterRenderer<T>(context, map, clusterManager) {
    private var iconGenerator: IconGenerator? = null
    private var clusterView: View? = null

    init {
        iconGenerator = IconGenerator(this@BaseMapActivityKotlin)
        clusterView = LayoutInflater.from(this@BaseMapActivityKotlin)
            .inflate(R.layout.view_cluster_marker, null)
        // With a null background, only the inflated cluster layout appears in the generated icon.
        iconGenerator?.setBackground(null)
        iconGenerator?.setContentView(clusterView)
    }

    override fun shouldRenderAsCluster(cluster: Cluster<T>?): Boolean {
        return if (cluster != null) {
            cluster.size > 1
        } else false
    }

    override fun onBeforeClusterRendered(cluster: Cluster<T>, markerOptions: MarkerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions)
        val clusterCount = clusterView?.findViewById<TextView>(R.id.clusterCount)
        // The label must be set before makeIcon, which snapshots the shared view. Counts above 99
        // show as "99+", so 150 bikes read "99+".
        clusterCount?.text = if (cluster.size > 99)  "99+" else cluster.size.toString()
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator?.makeIcon()))
    }

    /**
     * The cast assumes this renderer serves only the BloomBike cluster manager.
     */
    override fun onBeforeClusterItemRendered(item: T, markerOptions: MarkerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions)
        markerOptions.icon(
            getBikeMarker(
                    (item as BloomBike).bike, false)
        )
    }
    }
     /**
      * Battery bands are under 20 dead, 20–49 low, 50–74 medium, and 75 or more full.
      */
     private fun getBikeMarker(bike: Bike, isSelected :Boolean) : BitmapDescriptor {
        // For a selected asset that is not an e-scooter, the icon is selected. For an unselected
        // one, it is available. For example, an e-scooter at 49% selected gets
        // escooter_selected_bat_low.
        val selectedIcon = getBitmapDescriptor(R.drawable.selected)
        if(isSelected) {
            return (if (bike.assetType.contains("e-scooter")) {
                if (bike.battery_percentage < 20)
                     getBitmapDescriptor(R.drawable.escooter_selected_bat_dead)
                else if (bike.battery_percentage < 50)
                     getBitmapDescriptor(R.drawable.escooter_selected_bat_low)
                else if (bike.battery_percentage < 75)
                     getBitmapDescriptor(R.drawable.escooter_selected_bat_med)
                else
                     getBitmapDescriptor(R.drawable.escooter_selected_bat_full)
            } else selectedIcon)!!
        }else{
            return (if (bike.assetType.contains("e-scooter")) {
                if (bike.battery_percentage < 20)
                    getBitmapDescriptor(R.drawable.escooter_unselected_bat_dead)
                else if (bike.battery_percentage < 50)
                    getBitmapDescriptor(R.drawable.escooter_unselected_bat_low)
                else if (bike.battery_percentage < 75)
                    getBitmapDescriptor(R.drawable.escooter_unselected_bat_med)
                else
                    getBitmapDescriptor(R.drawable.escooter_unselected_bat_full)
            } else getBitmapDescriptor(R.drawable.available))!!
        }
    }

    /**
     * Read by changeMapMode, updateCameraPosition and onLocationChanged to choose markers, camera
     * settings and recentring.
     */
    enum class NavigationMode {
        MODE_NORMAL, MODE_IN_TRIP, MODE_BIKE_SELECTED
    }

    /**
     * Draws ad clusters of two or more, and single ads, with the same ic_marker_ad icon.
     */
    inner class AdsClusterRenderer<T : ClusterItem>(
    context: Context, map: GoogleMap?,
    clusterManager: ClusterManager<T>?
) : DefaultClusterRenderer<T>(context, map, clusterManager) {
    private var clusterView: View? = null

    init {
        clusterView = LayoutInflater.from(this@BaseMapActivityKotlin)
            .inflate(R.layout.view_cluster_marker, null)
    }

    override fun shouldRenderAsCluster(cluster: Cluster<T>?): Boolean {
        return if (cluster != null) {
            cluster.size > 1
        } else false
    }

    override fun onBeforeClusterRendered(cluster: Cluster<T>, markerOptions: MarkerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions)
        markerOptions.icon(getBitmapDescriptor(R.drawable.ic_marker_ad))
    }

    override fun onBeforeClusterItemRendered(item: T, markerOptions: MarkerOptions?) {
        super.onBeforeClusterItemRendered(item, markerOptions)
        markerOptions?.icon(getBitmapDescriptor(R.drawable.ic_marker_ad))
    }

        }

     /**
      * Leaves the drawn areas unchanged when App.service_area is null. Otherwise it removes the
      * old polygons before drawing, so repeated calls from reDrawZones do not stack copies. The
      * service area adds no pin.
      */
     private fun initServiceArea(){
        if(App.service_area==null) return
            if(servicePoly.isNotEmpty()) {
                for (polygon in servicePoly) {
                    polygon.remove()
                }
            }

        serviceArea =  ArrayList()
        servicePoly = ArrayList()
        for (station in App.service_area) {
            val shape = PolygonOptions().clickable(false)
            val polygonPoints = ArrayList<LatLng>()
            for (polygonData in station.polygonData) {
                shape.add(polygonData.getLocation())
                polygonPoints.add(polygonData.getLocation())
            }

            if (shape.points.size > 0) {
                polygonPoints.add(station.polygonData[0].getLocation())
                shape.add(station.polygonData[0].getLocation())
                val polygon = googleMap?.addPolygon(shape)
                polygon?.strokeWidth = 3f
                polygon?.strokeJointType = JointType.ROUND
                servicePoly.add(polygon!!)
            }
            // Added for every entry, even one without polygon data, so that index i here matches
            // App.service_area[i].
            serviceArea?.add(polygonPoints)
        }
    }

    /**
     * Same rebuild as initServiceArea, and in addition a no-parking pin is added at each entry's
     * latitude and longitude.
     */
    private fun initNoParkingArea(){
        if(App.no_parking_area==null) return
        if(noParkPoly.isNotEmpty()) {
            for (polygon in noParkPoly) {
                polygon.remove()
            }
        }
        noParkPoly = ArrayList()
        noParkingArea = ArrayList()
        for (station in App.no_parking_area) {
            val shape = PolygonOptions().clickable(false)
            val polygonPoints = ArrayList<LatLng>()
            for (polygonData in station.polygonData) {
                shape.add(polygonData.getLocation())
                polygonPoints.add(polygonData.getLocation())
            }

            if (shape.points.size > 0) {
                polygonPoints.add(station.polygonData[0].getLocation())
                shape.add(station.polygonData[0].getLocation())
                val polygon = googleMap?.addPolygon(shape)
                polygon?.strokeWidth = 3f
                polygon?.strokeJointType = JointType.ROUND
                noParkPoly.add(polygon!!)
            }

            googleMap?.addMarker(MarkerOptions().draggable(false).position(LatLng(station.latitude, station.longitude)).anchor(0.5f, 1.0f).icon(getBitmapDescriptor(R.drawable.pin_no_park)))

            noParkingArea?.add(polygonPoints)
        }
    }

    /**
     * Same rebuild as initNoParkingArea, with control zone pins. controlZones stays index-aligned
     * with App.control_zone.
     */
    private fun initControlZone(){
        if(App.control_zone==null) return
        if(controlsPoly.isNotEmpty()) {
            for (polygon in controlsPoly) {
                polygon.remove()
            }
        }
        controlZones = ArrayList()
        controlsPoly = ArrayList()
        for (station in App.control_zone) {
            val shape = PolygonOptions().clickable(false)
            val polygonPoints = ArrayList<LatLng>()
            for (polygonData in station.polygonData) {
                shape.add(polygonData.getLocation())
                polygonPoints.add(polygonData.getLocation())
            }

            if (shape.points.size > 0) {
                polygonPoints.add(station.polygonData[0].getLocation())
                shape.add(station.polygonData[0].getLocation())
                val polygon = googleMap?.addPolygon(shape)
                polygon?.strokeWidth = 3f
                polygon?.strokeJointType = JointType.ROUND
                controlsPoly.add(polygon!!)
            }

            googleMap?.addMarker(MarkerOptions().draggable(false).position(LatLng(station.latitude, station.longitude)).anchor(0.5f, 1.0f).icon(getBitmapDescriptor(R.drawable.pin_control_zone)))

            controlZones?.add(polygonPoints)
        }
    }

    /**
     * Reads false when no service area is loaded. Otherwise it is true only when the e-scooter
     * location, or else the phone location, is outside every area.
     */
    fun isUserOutOfService():Boolean {
        if (serviceArea == null || serviceArea!!.isEmpty()) {
            return false
        } else{
            for (polygonPointsList in serviceArea!!) {
                if (PolyUtil.containsLocation(
                        escooterLocation ?: location,
                        polygonPointsList,
                        false
                    )
                ) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * True when the e-scooter location, or else the phone location, lies inside any no-parking
     * polygon. It is false when none are loaded.
     */
    fun isUserInNoPaking() : Boolean{
        if (noParkingArea == null || noParkingArea!!.isEmpty()) {
            return false
        } else{
            for (polygonPointsList in noParkingArea!!) {
                if (PolyUtil.containsLocation(
                        escooterLocation ?: location,
                        polygonPointsList,
                        false
                    )
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * True when the e-scooter location, or else the phone location, lies inside any control zone.
     * It is false when none are loaded.
     */
    fun isUserInControlZone():Boolean {
        if(controlZones == null || controlZones!!.isEmpty()){
            return false
        }
        else{
            for (polygonPointsList in controlZones!!) {
                if (PolyUtil.containsLocation(
                        escooterLocation ?: location,
                        polygonPointsList,
                        false
                    )
                ) {
                   return true
                }
            }
        }
        return false
    }

    /**
     * The map polygons for each kind of zone. setOpacityOfFences recolours them on each camera
     * move, and the init methods replace them.
     */
    private var stationPoly : ArrayList<Polygon> = ArrayList()
    private var servicePoly : ArrayList<Polygon> = ArrayList()
    private var noParkPoly : ArrayList<Polygon> = ArrayList()
    private var controlsPoly : ArrayList<Polygon> = ArrayList()


    private val maxAlphaLevel = 80f
    private val minAlphaLevel = 10f

    /**
     * Each kind of zone keeps its own colour. Only the fill alpha follows the zoom, and the stroke
     * alpha stays at 80.
     */
    private fun setOpacityOfFences(level : Int){
        for (poly in stationPoly){
            poly.fillColor = Color.argb(level, 64, 64, 64)
            poly.strokeColor = Color.argb(maxAlphaLevel.roundToInt(), 64, 64, 64)
        }
        for (poly in servicePoly){
            poly.fillColor = Color.argb(level, 51, 255, 51)
            poly.strokeColor = Color.argb(maxAlphaLevel.roundToInt(), 51, 255, 51)
        }
        for (poly in noParkPoly){
            poly.fillColor = Color.argb(level, 255, 51, 51)
            poly.strokeColor = Color.argb(maxAlphaLevel.roundToInt(), 255, 51, 51)
        }
        for (poly in controlsPoly){
            poly.fillColor = Color.argb(level, 51, 153, 255)
            poly.strokeColor = Color.argb(maxAlphaLevel.roundToInt(), 51, 153, 255)
        }
    }

    /**
     * Vibrates and notifies on every call, whether entering or leaving a zone. No-parking takes
     * precedence: when inside one, the no-parking banner is shown and no notification is sent. The
     * index found is used in App.control_zone to pick the speed.
     */
    fun showOrHideControlZoneIcon(){
        var _index = controlZones!!.indexOfFirst {  PolyUtil.containsLocation(
            escooterLocation ?: location,
            it,
            false) }
        if (_index != -1 && !isUserInNoPaking()) {
            setCurrentControlSpeed(_index,App.control_zone)
            BloomVibrator.VibrateError(this)
            LockConnectionNotificationManager.notifyMessage(this, LockConnectionNotificationManager.IN_CONTROL_AREA)
            findViewById<RelativeLayout>(R.id.laySpeedControl).visibility = View.VISIBLE
        }else {
            if (!isUserInNoPaking()) {
                findViewById<RelativeLayout>(R.id.laySpeedControl).visibility = View.GONE
                BloomVibrator.VibrateError(this)
                LockConnectionNotificationManager.notifyMessage(
                    this,
                    LockConnectionNotificationManager.OUT_CONTROL_AREA
                )
            }else{
                showInNoParking()
            }
        }
    }

    /**
     * Inside a service area, the banner shows that area's speed. Outside every area, it shows high
     * speed. As in the control zone check, no-parking takes precedence.
     */
    fun showServiceAreaSpeed(){
        var _index = serviceArea!!.indexOfFirst {  PolyUtil.containsLocation(
            escooterLocation ?: location,
            it,
            false) }
        if (_index != -1 && !isUserInNoPaking()) {
            setCurrentControlSpeed(_index,App.service_area)
            findViewById<RelativeLayout>(R.id.laySpeedControl).visibility = View.VISIBLE
        }else{
            if (!isUserInNoPaking()) {
                findViewById<ImageView>(R.id.img_speed).setImageResource(R.drawable.ic_speed_high)
                findViewById<TextView>(R.id.txt_speed).text = getString(R.string.high_speed_area)
                findViewById<RelativeLayout>(R.id.laySpeedControl).visibility = View.VISIBLE
            }else{
                showInNoParking()
            }
        }
    }

     fun showInNoParking(){
        findViewById<ImageView>(R.id.img_speed).setImageResource(R.drawable.ic_no_park)
        findViewById<TextView>(R.id.txt_speed).text = getString(R.string.no_parking_area)
        findViewById<RelativeLayout>(R.id.laySpeedControl).visibility = View.VISIBLE
    }

    /**
     * The speed codes "1", "2" and "3" map to low, medium and high. Any other value leaves the
     * banner's icon and text as they were.
     */
    private fun setCurrentControlSpeed(index: Int, stations: List<Station>) {
        var _rId = 0
        var _txt = ""
        if(stations[index].speed == "1"){
            _rId = R.drawable.ic_speed_low
            _txt = getString(R.string.low_speed_area)
        }
        else if(stations[index].speed == "2"){
            _rId = R.drawable.ic_speed_med
            _txt = getString(R.string.medium_speed_area)
        }
        else if(stations[index].speed == "3"){
            _rId = R.drawable.ic_speed_high
            _txt = getString(R.string.high_speed_area)
        }
        if (_rId != 0) {
            findViewById<ImageView>(R.id.img_speed).setImageResource(_rId)
            findViewById<TextView>(R.id.txt_speed).text = _txt
        }
    }

    /**
     * Called from the bike list sheet with a null bike id, after selectBike has updated TripData.
     */
    abstract fun postReservationRequest(bikeId: String?)
    abstract fun showQRDialog()

    abstract val lockUnlocked: Boolean

    fun getMaxAlphaLevel() : Float{
        return maxAlphaLevel
    }

    fun getMinAlphaLevel() : Float{
        return minAlphaLevel
    }

    /**
     * Uses the same bands as getBikeMarker: under 20, under 50, under 75, then full. It needs a
     * selected bike in TripData.
     */
    fun getEScooterBatteryIcon():Int{

        val bike = TripData.getInstance().selectedBike.bike;
        if (bike.battery_percentage < 20)
            return R.drawable.ic_battery_dead
        else if (bike.battery_percentage < 50)
            return R.drawable.ic_battery_low
        else if (bike.battery_percentage < 75)
            return R.drawable.ic_battery_med
        else
            return R.drawable.ic_battery_full
    }

   /**
    * Each init method removes its old polygons first, so this can be called again to redraw with
    * new zone data.
    */
   fun reDrawZones(){
       initServiceArea()
       initControlZone()
       initNoParkingArea()
    }

    /**
     * Shows "free ride" on all plan labels when there are no plans, no selected bike, or the
     * system is not paid. Otherwise it uses the first plan for the asset type: e-scooter by
     * substring match, bike and lock by exact match. txtPlanEscooter1 is filled for every type.
     */
    protected fun setPlanTexts(){
    if (App.system_plans == null || TripData.getInstance().selectedBike == null || App.system_plans.isEmpty() || !App.userData.isSystemPaid) {
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter).text = getString(R.string.free_ride)
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter1).text = getString(R.string.free_ride)
        findViewById<AppCompatTextView>(R.id.txtPlanBike).text = getString(R.string.free_ride)
        return
    }
    val escooterPlans = App.system_plans.filter({s -> s.assetType == "e-scooter"});
    val bikePlans = App.system_plans.filter({s -> s.assetType == "bike"});
    val lockPlans = App.system_plans.filter({s -> s.assetType == "lock"});
    val escooterPlanAction = EscooterPaymentsAction(this);
    val bikePlanAction: BikePaymentsAction = BikePaymentsAction(this);

    // The price text is chosen in order: completely free, then cost, then rental rate per
    // increment, then base price. Each amount is multiplied by 0.01 before rounding, so a cost of
    // 250 is shown as 2.5 after the currency. The rate's rentalIncrement is divided by 60 for the
    // " min" label.
    if (TripData.getInstance()?.selectedBike?.bike?.assetType!!.contains("e-scooter") && escooterPlans.isNotEmpty()) {
        var _text = ""
        val currency = App.userData.currency
        if (escooterPlans.get(0).isCompletelyFree) _text =
            getString(R.string.text_free) else if (escooterPlans.get(0).cost != 0.0) _text =
            currency + escooterPlans.get(0).cost
            .times(0.01).roundTo2DecimalPlaces() else if (escooterPlans.get(
                0
            ).rentalRate != 0.0
        )
            _text =
                currency + escooterPlans.get(0).rentalRate
                    .times(0.01).roundTo2DecimalPlaces() + " /" + escooterPlans.get(
                    0
                ).rentalIncrement / 60 + " min" else _text =
            currency + escooterPlans.get(0).rentalBasePrice
            .times(0.01).roundTo2DecimalPlaces()
        // A non-empty displayText replaces the computed price on both labels. Clearing the click
        // listeners removes any purchase handler left from an earlier bike without a plan.
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter).text =
            if (escooterPlans.get(0).displayText.isEmpty()) _text else escooterPlans.get(
                0
            ).displayText
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter).setOnClickListener(null);
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter1).text =
            if (escooterPlans.get(0).displayText.isNotEmpty()) escooterPlans.get(
                0
            ).displayText else _text
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter1).setOnClickListener(null);

    } else if (TripData.getInstance()?.selectedBike?.bike?.assetType!!.contains("e-scooter")) {
        // With no e-scooter plan, both labels offer a purchase, each with its own click handler.
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter).text = getString(R.string.purchase_a_plan)
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter).setOnClickListener(EscooterPurchaseClickTop(escooterPlanAction))
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter1).text = getString(R.string.purchase_a_plan)
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter1).setOnClickListener(EscooterPurchaseClickSide(escooterPlanAction))
    } else if (TripData.getInstance()?.selectedBike?.bike?.assetType == "bike" && bikePlans.isNotEmpty()) {
        var _text = ""
        val currency = App.userData.currency
        if (bikePlans.get(0).isCompletelyFree) _text =
            getString(R.string.text_free) else if (bikePlans.get(0).cost != 0.0) _text =
            currency + bikePlans.get(0).cost
            .times(0.01).roundTo2DecimalPlaces() else if (bikePlans.get(
                0
            ).rentalRate != 0.0
        )
            _text =
                currency + bikePlans.get(0).rentalRate
                    .times(0.01).roundTo2DecimalPlaces() + " /" + bikePlans.get(0).rentalIncrement / 60 + " min" else _text =
            currency + bikePlans.get(0).rentalBasePrice
            .times(0.01).roundTo2DecimalPlaces()
        findViewById<AppCompatTextView>(R.id.txtPlanBike).text =
            if (bikePlans.get(0).displayText.isEmpty()) _text else bikePlans.get(0).displayText
        findViewById<AppCompatTextView>(R.id.txtPlanBike).setOnClickListener(null);
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter1).text =
            if (bikePlans.get(0).displayText.isNotEmpty()) bikePlans.get(0).displayText else _text
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter1).setOnClickListener(null);

    } else if (TripData.getInstance()?.selectedBike?.bike?.assetType == "bike") {
        findViewById<AppCompatTextView>(R.id.txtPlanBike).text = getString(R.string.purchase_a_plan)
        findViewById<AppCompatTextView>(R.id.txtPlanBike).setOnClickListener(BikePurchaseClickTop(bikePlanAction))
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter1).text = getString(R.string.purchase_a_plan)
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter1).setOnClickListener(BikePurchaseClickSide(bikePlanAction))
    } else if (TripData.getInstance()?.selectedBike?.bike?.assetType == "lock" && lockPlans.isNotEmpty()) {
        var _text = ""
        val currency = App.userData.currency
        if (lockPlans.get(0).isCompletelyFree) _text =
            getString(R.string.text_free) else if (lockPlans.get(0).cost != 0.0) _text =
            currency + lockPlans.get(0).cost
            .times(0.01).roundTo2DecimalPlaces() else if (lockPlans.get(
                0
            ).rentalRate != 0.0
        )
            _text =
                currency + lockPlans.get(0).rentalRate
                    .times(0.01).roundTo2DecimalPlaces() + " /" + lockPlans.get(0).rentalIncrement / 60 + " min" else _text =
            currency + lockPlans.get(0).rentalBasePrice
            .times(0.01).roundTo2DecimalPlaces()
        findViewById<AppCompatTextView>(R.id.txtPlanBike).text =
            if (lockPlans.get(0).displayText.isEmpty()) _text else lockPlans.get(0).displayText
        findViewById<AppCompatTextView>(R.id.txtPlanBike).setOnClickListener(null);
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter1).text =
            if (lockPlans.get(0).displayText.isNotEmpty()) lockPlans.get(0).displayText else _text
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter1).setOnClickListener(null);

    } else if (TripData.getInstance()?.selectedBike?.bike?.assetType == "lock") {
        // Lock purchases use the same BikePaymentsAction as bikes, wrapped in the lock click
        // handlers.
        findViewById<AppCompatTextView>(R.id.txtPlanBike).text = getString(R.string.purchase_a_plan)
        findViewById<AppCompatTextView>(R.id.txtPlanBike).setOnClickListener(LockPurchaseClickTop(bikePlanAction))
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter1).text = getString(R.string.purchase_a_plan)
        findViewById<AppCompatTextView>(R.id.txtPlanEscooter1).setOnClickListener(LockPurchaseClickSide(bikePlanAction))
    }

}

}
