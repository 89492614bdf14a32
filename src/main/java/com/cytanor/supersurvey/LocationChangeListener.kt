/*
 * Contract for receiving location fixes, which may be null, pushed by LocationService.
 */
package com.cytanor.supersurvey

import android.location.Location

interface LocationChangeListener {
    fun  onLocationChanged(location:Location?)
}
