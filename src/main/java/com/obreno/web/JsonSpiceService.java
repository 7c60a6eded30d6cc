package com.obreno.web;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

/**
 * The app's RoboSpice service: requests run on its threads and every result is kept in its
 * Jackson (1.x) JSON file cache under the request's cache key.
 */
public class JsonSpiceService extends JacksonSpringAndroidSpiceService {
}
