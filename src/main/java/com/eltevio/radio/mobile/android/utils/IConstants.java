/*
 * Constants shared across the app: a record file time stamp pattern with a fixed US locale, so the
 * digits do not depend on the device language, and the station list refresh interval of one hour
 * in milliseconds.
 */
package com.eltevio.radio.mobile.android.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public interface IConstants {

    /**
     * Time stamp in the names of the record files.
     */
    SimpleDateFormat STORAGE_DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * The station list is downloaded again once the last download is this old.
     */
    long RADIOS_UPDATE_INTERVAL = 3600000L;
}
