package com.aldenor.orpheodroidui.stop

import android.app.Activity
import android.content.Intent

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour

/**
 * Opens stops in StopActivity, with the screen of their view name.
 * Each openStop returns false when nothing could be opened (no stop, or no screen for its view).
 */
object StopLauncher {

    const val EXTRA_STOP_IS_INTRO = "EXTRA_STOP_IS_INTRO"

    /**
     * The property names under which a stop's keycode may be stored.
     */
    private val KEYCODE_PROPERTIES = listOf("keycode", "poi_keycode", "poi_code")

    /**
     * Opens the stop of the current tour.
     */
    @JvmStatic
    fun openStop(activity: Activity?, stop: Stop?): Boolean =
        openStop(activity, stop, TourMLManager.getInstance().currentTour)

    @JvmStatic
    fun openStop(activity: Activity?, stop: Stop?, tour: Tour?): Boolean {
        val intent = stopIntent(activity, stop, tour) ?: return false
        // stopIntent returns null when the activity is null, so the activity is not null here.
        activity!!.startActivity(intent)
        return true
    }

    /**
     * Opens the stop of the current tour whose keycode property is this keycode.
     */
    @JvmStatic
    fun openStop(activity: Activity?, keycode: Int, isIntro: Boolean): Boolean {
        val tour = TourMLManager.getInstance().currentTour ?: return false
        // A keycode that matches no stop makes stopIntent return null, so nothing opens.
        val intent = stopIntent(activity, stopByKeycode(tour, keycode), tour) ?: return false
        // Only stops opened by keycode carry the intro flag.
        intent.putExtra(EXTRA_STOP_IS_INTRO, isIntro)
        activity!!.startActivity(intent)
        return true
    }

    /**
     * @return the stop of the tour whose keycode property is this keycode, null when none
     */
    @JvmStatic
    fun stopByKeycode(tour: Tour?, keycode: Int): Stop? = tour?.stops?.firstOrNull {
        // The value is trimmed, so " 12 " matches 12. A missing or non-numeric property never
        // matches. When several stops share a keycode, the first in tour order wins.
        TourMLManager.getInstance().getProperty(it, KEYCODE_PROPERTIES)?.trim()?.toIntOrNull() == keycode
    }

    /**
     * @return the intent that opens the stop of the tour, null when nothing can open it
     */
    @JvmStatic
    fun stopIntent(activity: Activity?, stop: Stop?, tour: Tour?): Intent? {
        // A stop whose view name has no screen class cannot be opened.
        if (activity == null || stop == null || StopFactory.getFragmentClass(stop.view) == null) {
            return null
        }
        val intent = StopFactory.stopActivityIntent(activity, stop, stop.view)
        // Without a tour, the intent carries no tour id.
        if (tour != null) {
            intent.putExtra(StopFactory.EXTRA_TOUR_ID, tour.id)
        }
        return intent
    }
}
