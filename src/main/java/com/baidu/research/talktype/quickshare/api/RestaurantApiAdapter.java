/*
 * Adds the device's position to each restaurant search. search first checks location permission,
 * then picks the newest last known fix among the enabled providers. It then either reports a
 * location error through the callback without any request, or appends lat and lng to the query and
 * hands it to the base adapter, which sends the request and parses the listings.
 */
package com.baidu.research.talktype.quickshare.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.research.talktype.quickshare.HttpClientManager;
import com.baidu.research.talktype.quickshare.model.QuickShareModule;

/**
 * Searches restaurants near the device, whose last known position comes from Android's
 * LocationManager.
 */
public class RestaurantApiAdapter extends ListingApiAdapter {

  public RestaurantApiAdapter(String serverUrl, String moduleId) {
    super(serverUrl, moduleId, QuickShareModule.ListingStyle.Resaurant);
  }

  @Override
  protected void search(String query, ListingApiAdapterCallback callback) {
    // The context comes from the HttpClientManager singleton, so that manager must hold a context
    // before any restaurant search runs.
    Context context = HttpClientManager.getInstance().getContext();
    // Fine or coarse permission is enough; the search is refused only when both are denied.
    if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
        && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      callback.didReceiveResult(null, new ListingApiError(
          ListingApiError.ErrorType.LocationPermission, "no location permission"));
      return;
    }
    LocationManager locationManager =
        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Location latest = null;
    boolean enabled = false;
    for (String provider : locationManager.getProviders(true)) {
      // getProviders(true) lists only enabled providers, and the passive one alone does not count
      // as location being switched on.
      enabled |= !LocationManager.PASSIVE_PROVIDER.equals(provider);
      Location location = locationManager.getLastKnownLocation(provider);
      // Keeps the fix with the largest getTime; a GPS fix at 1000 ms and a network fix at 5000 ms
      // give the network fix.
      if (location != null && (latest == null || location.getTime() > latest.getTime())) {
        latest = location;
      }
    }
    // Location switched off is reported before no known position.
    if (!enabled) {
      callback.didReceiveResult(null, new ListingApiError(
          ListingApiError.ErrorType.LocationAccess, "location is switched off"));
    } else if (latest == null) {
      callback.didReceiveResult(null, new ListingApiError(
          ListingApiError.ErrorType.LocationOther, "no known location"));
    } else {
      // For example "term=pho" becomes "term=pho&lat=37.4&lng=-122.1", in degrees as the server
      // expects.
      super.search(query + "&lat=" + latest.getLatitude() + "&lng=" + latest.getLongitude(),
          callback);
    }
  }
}
