/*
 * Declares the app's HTTP endpoints as Retrofit service interfaces, grouped by area: system,
 * rental, profile, login, payment, plans, ads, reports, bikes and stations. Every method returns
 * an unexecuted Call, so no request is sent until the caller executes or enqueues it. Paths are
 * relative, so they resolve against whatever base URL the Retrofit instance is given. Request
 * bodies and JSON results are the model classes imported above. Several routes are shared between
 * methods and told apart only by HTTP verb or body type.
 */
package com.veldelia.brite.api

import com.veldelia.brite.api.Login.OTPRequest
import com.veldelia.brite.api.Login.OTPVerifyRequest
import com.veldelia.brite.api.Login.OTPVerifyResult
import com.veldelia.brite.api.Login.SignupRequest
import com.veldelia.brite.api.Login.SignupResult
import com.veldelia.brite.api.Report.ReportIssueRequest
import com.veldelia.brite.api.ads.AdsResult
import com.veldelia.brite.api.bike.Bike
import com.veldelia.brite.api.bike.BikeListResult
import com.veldelia.brite.api.guide.AssetsGuideInfo
import com.veldelia.brite.api.history.HistoryResult
import com.veldelia.brite.api.locationupdate.BikeLocation
import com.veldelia.brite.api.locationupdate.BikeLocationUpdate
import com.veldelia.brite.api.payment.ListCardsResult
import com.veldelia.brite.api.payment.RequestAddCard
import com.veldelia.brite.api.payment.RequestMakePayment
import com.veldelia.brite.api.payment.RequestUpdateCard
import com.veldelia.brite.api.plan.PlansResult
import com.veldelia.brite.api.plan.RequestPurchasePlan
import com.veldelia.brite.api.plan.RequestSelectPlan
import com.veldelia.brite.api.profile.ProfileUpdateRequest
import com.veldelia.brite.api.profile.ProfileUpdateResponse
import com.veldelia.brite.api.rental.ActiveRentalsResult
import com.veldelia.brite.api.rental.BluetoothFailedRequest
import com.veldelia.brite.api.rental.EndRentalReasonResponse
import com.veldelia.brite.api.rental.EndRentalRequest
import com.veldelia.brite.api.rental.HeartBeatPulsRequest
import com.veldelia.brite.api.rental.PauseRentalRequest
import com.veldelia.brite.api.rental.RentalRequest
import com.veldelia.brite.api.rental.RentalResult
import com.veldelia.brite.api.rental.republic.RequestUnlockCode
import com.veldelia.brite.api.rental.republic.UnlockCodeResult
import com.veldelia.brite.api.reservation.ReservationRequest
import com.veldelia.brite.api.reservation.ReservationResult
import com.veldelia.brite.api.startup.StartupData
import com.veldelia.brite.api.station.StationList
import com.veldelia.brite.api.system.CredsResponse
import com.veldelia.brite.api.system.PrivateSystem
import com.veldelia.brite.api.system.SystemRegisterRequest
import com.veldelia.brite.api.system.SystemRegistrationStatus
import com.veldelia.brite.api.system.SystemsList

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Holds only nested interfaces and has no state of its own; Retrofit supplies an implementation
 * for each interface separately.
 */
class API {
    interface System {
        @GET("system/get-token/")
        fun getCreds(@Query("is_debug") is_dev: Boolean): Call<CredsResponse>
        @GET("system/user-system-status/")
        fun getStartupData(): Call<StartupData>
        @GET("system/usage/history/")
        fun getHistory(): Call<HistoryResult>
        /**
         * Retrofit drops a null query value, so null coordinates mean the latitude and longitude
         * parameters are left out of the URL entirely. Callers that omit get_linked send "T",
         * while passing null leaves that parameter out too.
         */
        @GET("user/system/list/")
        fun getSystems(@Query("latitude") latitude: Double?, @Query("longitude") longitude: Double?,
                       @Query("get_linked") get_linked:String? ="T"): Call<SystemsList>
        /**
         * The secret_code value is URL-encoded and placed into the path segment, so characters
         * like slashes cannot change the route.
         */
        @GET("user/system/details/{secret_code}/")
        fun getPrivateSystem(@Path("secret_code") secret_code: String): Call<PrivateSystem>
        /**
         * Reuses the OTP verification body type rather than a dedicated token request.
         */
        @POST("system/update-token/")
        fun updateToken(@Body request: OTPVerifyRequest): Call<APIResult>

        @GET("system/asset-guide-screens/")
        fun getGuideScreens(): Call<AssetsGuideInfo>
        /**
         * Each e-scooter command from here to playEscooterVoice posts the whole Bike object as its
         * body and gets back only a generic APIResult.
         */
        @POST("system/e-scooter-lock/")
        fun lockEScooter(@Body request: Bike): Call<APIResult>
        @POST("system/e-scooter-unlock/")
        fun unlockEScooter(@Body request: Bike): Call<APIResult>
        @POST("system/e-scooter-rental-status/")
        fun getEScooterStatus(@Body request: Bike): Call<APIResult>
        @POST("system/e-scooter-external-pin-status/")
        fun getEScooterCablePinStatus(@Body request: Bike): Call<APIResult>
        @POST("system/e-scooter-play-voice/")
        fun playEscooterVoice(@Body request: Bike): Call<APIResult>
        @POST("user/system/register/")
        fun registerOnSystem(@Body request: SystemRegisterRequest): Call<APIResult>
        @GET("user/system/register/status/")
        fun getRegistrationStatus(@Query("system_id") system_id:String):Call<SystemRegistrationStatus>
    }

    /**
     * Covers the rental lifecycle: active check, start, pause, end, rating, unlock codes,
     * heartbeats and end-rental reasons and status.
     */
    interface Rental
    {
        @GET("system/rental/active/")
        fun getActiveRental(): Call<ActiveRentalsResult>

        @POST("system/rental/start/")
        fun startRental(@Body request: RentalRequest): Call<RentalResult>

        @PUT("system/rental/end/")
        fun endRental(@Body request: EndRentalRequest): Call<APIResult>
        @PUT("system/rental/pause/")
        fun changePauseState(@Body request: PauseRentalRequest): Call<APIResult>

        @PUT("system/rental/generate_unlock_code/")
        fun getUnlockCode(@Body request: RequestUnlockCode): Call<UnlockCodeResult>

        @POST("system/rate-ride/")
        fun rateRental(@Body ratingRequest: RatingRequest): Call<APIResult>

        // The bike id is passed in the path rather than a body, even though this is a PUT.
        @PUT("system/reservation/cancel/{bike_id}/")
        fun cancelReservation(@Path("bike_id") bike_id: String): Call<APIResult>

        @POST("system/rental/bluetooth/failed/")
        fun bluetoothFailed(@Body request: BluetoothFailedRequest): Call<APIResult>

        @POST("system/bikes/heart-beat-pulse/")
        fun pingToServer(@Body request: HeartBeatPulsRequest): Call<APIResult>

        @GET("system/reasons/")
        fun getGetEndRentalReasons(): Call<EndRentalReasonResponse>

        @GET("system/end_rental_request_status/")
        fun getGetEndRentalStatus(): Call<APIResult>

        // A null qr_code_key removes the query parameter, so the server receives the request with
        // no key at all.
        @GET("system/stations/qr/")
        fun chekSytemQrValidity(@Query("qr_code_key") qr_code_key: String?): Call<APIResult>
    }

    interface Profile
    {
        @PUT("user/profile/update/")
        fun updateProfile(@Body request: ProfileUpdateRequest): Call<ProfileUpdateResponse>
    }

    /**
     * register sends a PUT to the same route as Profile.updateProfile but uses the signup body and
     * result types.
     */
    interface Login
    {
        @POST("user/request-otp/")
        fun getOTP(@Body request: OTPRequest): Call<APIResult>

        @POST("user/verify-otp/")
        fun verifyOTP(@Body request: OTPVerifyRequest): Call<OTPVerifyResult>

        @PUT("user/profile/update/")
        fun register(@Body request: SignupRequest): Call<SignupResult>
    }

    /**
     * getCards, setDefaultCard, addCard and deleteCard all use system/cards/ and differ only by
     * HTTP method; set-default and delete share the RequestUpdateCard body.
     */
    interface Payment
    {
        @GET("system/cards/")
        fun getCards(): Call<ListCardsResult>

        @PUT("system/cards/")
        fun setDefaultCard(@Body request: RequestUpdateCard): Call<APIResult>

        @POST("system/cards/")
        fun addCard(@Body request: RequestAddCard): Call<APIResult>

        // Retrofit's @DELETE annotation does not allow a body, so the generic @HTTP form with
        // hasBody = true is needed to send the card.
        @HTTP(method = "DELETE", path = "system/cards/", hasBody = true)
        fun deleteCard(@Body request: RequestUpdateCard): Call<APIResult>

        @POST("system/rental/payment/")
        fun payPendingPayment(@Body request: RequestMakePayment): Call<APIResult>
    }

    interface Plans
    {
        @GET("system/plans/")
        fun getPlans(): Call<PlansResult>

        // selectPlan (PUT) and purchasePlan (POST) hit the same route and are distinguished by
        // verb and body type.
        @PUT("system/plans/purchase/")
        fun selectPlan(@Body request: RequestSelectPlan): Call<APIResult>

        @POST("system/plans/purchase/")
        fun purchasePlan(@Body request: RequestPurchasePlan): Call<APIResult>
    }

    interface Ad
    {
        // Null coordinates are omitted from the query, the same as in getBikes and getSystems.
        @GET("system/location/based/ads/")
        fun ads(@Query("latitude") latitude: Double?, @Query("longitude") longitude: Double?): Call<AdsResult>
    }

    interface Report
    {
        @POST("system/report-issue/")
        fun reportIssue(@Body request: ReportIssueRequest): Call<APIResult>
    }

    interface Bikes
    {
        @GET("system/bikes/")
        fun getBikes(@Query("latitude") latitude: Double?, @Query("longitude") longitude: Double?): Call<BikeListResult>

        @POST("system/bikes/nearest/")
        fun reserveBike(@Body request: ReservationRequest): Call<ReservationResult>

        // This is the one route under admin/ rather than system/ or user/.
        @PUT("admin/bike/location/update/")
        fun updateLocation(@Body location: BikeLocation): Call<BikeLocationUpdate>
    }

    interface Stations
    {
        @GET("system/stations/")
        fun getStations(): Call<StationList>
    }
}
