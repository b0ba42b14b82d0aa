/*
 * Turns timestamps into display strings: relative phrases such as "Just now" or "3 days ago",
 * elapsed durations and formatted dates. The object holds no state, and each method works alone,
 * reading the clock when called. The two getRelativeDate overloads pass older times to Android's
 * relative date formatter, using App.instance as the context.
 */
package com.veldelia.brite.utils

import com.veldelia.brite.App
import com.veldelia.brite.utils.logger.Log
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Months
import org.joda.time.MutableDateTime
import org.joda.time.Weeks
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Object DateUtils with helpers to format dates and time differences as strings
 **/
object DateUtils {

    fun getRelativeDate(dateString: String): String {

        // Input is read as UTC in this pattern, with no fraction or zone suffix. Any text that
        // fails to parse returns the fallback string below.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        simpleDateFormat.timeZone=TimeZone.getTimeZone("UTC")
        val date: Date

        try {
            date = simpleDateFormat.parse(dateString)

            Log.v( "Date ->" + "Time is not available")

        } catch (e: Exception) {
            e.printStackTrace()
            return "Time is not available"
        }

        // This is positive for a past date. A future date gives a negative value, so it also
        // counts as "Just now".
        val dateMillis = System.currentTimeMillis() - date.time

        if(dateMillis<60000)
            return "Just now"
        // With the week transition, times within the past week come back as relative text with a
        // time, and older ones as an absolute date and time.
        return android.text.format.DateUtils.getRelativeDateTimeString(
            App.instance,
            date.time,
            0L,
            android.text.format.DateUtils.WEEK_IN_MILLIS,
            0
        ).toString()
    }


    fun getRelativeDate(dateMillis:Long): String {
        val date: Date = Date(dateMillis)
        val dateTimeInMS=System.currentTimeMillis() - date.time
        if(dateTimeInMS<60000)
        return "Just now"


        return android.text.format.DateUtils.getRelativeDateTimeString(
            App.instance,
            date.time,
            0L,
            android.text.format.DateUtils.WEEK_IN_MILLIS,
            0
        ).toString()
    }

    fun getDate(milliSeconds: Long, dateFormat: String): String {
        // Create a DateFormatter object for displaying date in specified format.
        val formatter = SimpleDateFormat(dateFormat, Locale.ENGLISH)

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        val calendar = Calendar.getInstance()
        // The calendar uses the device's default time zone, so the same millis can format to a
        // different day on another device.
        calendar.timeInMillis = milliSeconds
        return formatter.format(calendar.time)
    }

    /**
     * Takes end minus start in milliseconds. Under one whole minute it reports seconds, otherwise
     * truncated minutes: 45000 gives "45 s" and 150000 gives "2 min". An end before the start is
     * negative and is reported in seconds, so -90000 gives "-90 s".
     */
    fun getDIfferenceInMinute(startDate: Long, endDate: Long): String {
        //milliseconds
        var different = endDate - startDate
        var minutesInMilli: Long = (1000 * 60).toLong()
        val elapsedMinutes: Long = different / minutesInMilli
        if (elapsedMinutes < 1)
            return "${different / 1000} s"

        return "$elapsedMinutes min"
    }

    fun getRelatedTime(selectedTimeInMillis:Long): String
    {
        val currentTime=System.currentTimeMillis()

        // setDate copies only the date of the selected instant and keeps the current time of day.
        // The day, week and month counts below therefore compare calendar dates against now.
        val datePagerTimeLocal = MutableDateTime()

        datePagerTimeLocal.setDate(selectedTimeInMillis)


        var returnText = "NA"

        val currentTimeLocal = DateTime()

        val days = Days.daysBetween(datePagerTimeLocal, currentTimeLocal).days

        val weeks = Weeks.weeksBetween(datePagerTimeLocal, currentTimeLocal).weeks

        val months = Months.monthsBetween(datePagerTimeLocal, currentTimeLocal).months


        // Times at or after now skip every branch and return "NA".
        if (selectedTimeInMillis < currentTime) {
            val today = DateTime(currentTime)
            val todayDayOfYear = today.dayOfYear
            val todayDayOfMonth = today.dayOfMonth // gives the number date of month eg: 04,05
            // Yesterday is taken as exactly 24 hours before now and is then matched by calendar
            // date, like today.
            val yesterday = DateTime(currentTime - (1 * 24 * 60 * 60 * 1000))
            val yesterdayDayOfMonth = yesterday.dayOfMonth
            val selectedDate = DateTime(selectedTimeInMillis)
            val selectedDayOfMonth = selectedDate.dayOfMonth
            val selectedDayOfYear = selectedDate.dayOfYear

            if (todayDayOfMonth == selectedDayOfMonth && todayDayOfYear == selectedDayOfYear && today.year == selectedDate.year)
                returnText = "today"
            else if (yesterdayDayOfMonth == selectedDayOfMonth && yesterday.dayOfYear == selectedDayOfYear && yesterday.year == selectedDate.year)
                returnText = "yesterday"
            else if (days < 7) {
                returnText = "$days days ago"
            } else if (days < 14)
                returnText = "Last week"
            else if (months < 1)
                returnText = "$weeks weeks ago"
            else
                returnText = "$months Month ago"

        }


        return returnText
    }

    /**
     * Reports the absolute gap between now and the given time, so future and past times read the
     * same. Both are formatted to whole seconds and parsed back, which drops milliseconds before
     * the subtraction.
     */
    fun parseDate(timeAtMiliseconds:Long):String
    {
        val dateFormat = "yyyy-MM-dd HH:mm:ss"

        /*
         * Date1 - current date
         * Date 2 - date created
        */

        val sdf = SimpleDateFormat(dateFormat, Locale.ENGLISH)
        val date1 = sdf.format(Date())

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeAtMiliseconds

        val date2 = sdf.format(calendar.time)

        try {


            val dateIn = sdf.parse(date1)!!
            val dateOut2 = sdf.parse(date2)!!

            var difference: Long = 0

            //In milliseconds
            difference = abs(dateIn.time - dateOut2.time)


            val secondsInMilli = (1000).toLong()
            val minutesInMilli = secondsInMilli * 60
            val hoursInMilli = minutesInMilli * 60
            val daysInMilli = hoursInMilli * 24

            // The gap is split into days, and the remainder into hours, minutes and seconds. For
            // example, 3 h 20 min gives 0 days and 3 hours, so the result is "3 Hour(s)".
            val elapsedDays = difference / daysInMilli
            difference = difference % daysInMilli

            val elapsedHours = difference / hoursInMilli
            difference %= hoursInMilli

            val elapsedMinutes = difference / minutesInMilli
            difference %= minutesInMilli

            val elapsedSeconds = difference / secondsInMilli

            if (elapsedDays == 0L) {
                if (elapsedHours != 0L)
                    return "$elapsedHours Hour(s)"

                if (elapsedMinutes != 0L)
                    return "$elapsedMinutes min"

                // With no days, hours or minutes, these two checks do not return, so a gap under a
                // minute ends at the final "now".
                if (elapsedSeconds < 0)
                    return "0 s"

                if (elapsedDays > 0 && elapsedSeconds < 59)
                    return "now"
            } else if (elapsedDays in 0..29) {

                // Gaps of 1 to 29 days show as days. The later buckets are 29 days wide, so 100
                // days falls in 88..116 and gives "3 Month".
                return "$elapsedDays Day(s)"

            } else if (elapsedDays in 30..58) {

                return "1 Month"

            } else if (elapsedDays in 59..87) {

                return "2 Month"

            } else if (elapsedDays in 88..116) {

                return "3 Month"

            } else if (elapsedDays in 117..145) {

                return "4 Month"
            } else if (elapsedDays in 146..174) {

                return "5 Month"
            } else if (elapsedDays in 175..203) {

                return "6 Month"
            } else if (elapsedDays in 204..232) {

                return "7 Month"
            } else if (elapsedDays in 233..261) {

                return "8 Month"
            } else if (elapsedDays in 262..290) {

                return "9 Month"
            } else if (elapsedDays in 291..319) {

                return "10 Month"
            } else if (elapsedDays in 320..348) {

                return "11 Month"
            } else if (elapsedDays in 349..360) {

                return "12 Month"
            } else if (elapsedDays in 361..720) {

                // Anything from 361 to 720 days reads "1 Year". Beyond that, the input date is
                // shown as month/day/year in the default zone.
                return "1 Year"
            } else if (elapsedDays > 720) {

                val sdfNew = SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)
                val calenderNew = Calendar.getInstance()
                calenderNew.timeInMillis = timeAtMiliseconds
                return "" + sdfNew.format(calenderNew.time)

            }

        } catch (e: ParseException) {
            // A parse failure is only logged, and the method then returns "now".
            e.printStackTrace()

        }

        return "now"
    }
}
