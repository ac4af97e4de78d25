/*
 * Embeds one Google map in a MaBaseActivity and drives it from JSON requests that a mini-app page
 * sends, reporting each result through a MacleJsCallback as an errMsg object. insertMap stores the
 * request, places the container view and adds a SupportMapFragment; the map arrives later in
 * onMapReady, which draws the initial markers, circles and polylines and wires tap events back to
 * the app engine. Later calls (addMarkers, removeMarkers, updateMap, moveToLocation, removeMap)
 * first pass mapIsExist, which only accepts the mapId stored by insertMap. Markers are kept in a
 * list so they can be found by their integer tag, while the camera target is mirrored into the
 * latitude and longitude fields.
 */
package com.huawei.astp.macle.ui.map

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.BasePage
import com.huawei.astp.macle.event.MapMarkerTapEvent
import com.huawei.astp.macle.event.MapTapEvent
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.ui.MaBaseActivity
import com.huawei.astp.macle.util.DisplayUtil
import com.huawei.astp.macle.util.PermissionUtil
import com.huawei.astp.macle.util.location.LocationUtil
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Implements the bridge's MapInterface and receives the GoogleMap itself as the OnMapReadyCallback
 * passed to getMapAsync.
 */
class MaGoogleMap(private val activity: MaBaseActivity) : MapInterface, OnMapReadyCallback {
    /**
     * The LinearLayout that hosts the map fragment; makePosition moves and resizes it to match the
     * page's position box.
     */
    private val vl = activity.findViewById<LinearLayout>(R.id.map);
    private var mapFragment: SupportMapFragment? = null
    /**
     * An empty string means no map is inserted, and mapIsExist then rejects every request.
     */
    private var mapId = ""
    private lateinit var webviewIds: JSONArray
    /**
     * Set in insertMap before getMapAsync, so onMapReady can read the initial map settings from
     * it.
     */
    private lateinit var mapParams: JSONObject
    private var googleMap: GoogleMap? = null
    /**
     * Every marker added by addMarker, each tagged with its integer id, so removeMarkers and
     * removeAllMarkers can find and remove them.
     */
    private val markers = mutableListOf<Marker>()
    /**
     * Kept equal to the camera target by the camera-change listener; moveToLocation uses these
     * values for a missing coordinate.
     */
    private var latitude = 39.9200
    private var longitude = 116.4600

    override fun insertMap(param: JSONObject, callback: MacleJsCallback?) {
        webviewIds = param.optJSONArray("webviewIdList")
        mapId = param.optString("mapId")
        // optString returns an empty string for a missing key, so a request without a mapId fails
        // here before any view work.
        if (mapId == "") {
            onCallback(callback, "insertMap: " + activity.getString(R.string.map_EmptyId), false)
            return
        }
        try {
            mapParams = param
            // Positions the container before the fragment is added, so the map is drawn in the
            // requested box from the start.
            makePosition(param)
            // 创建地图 Fragment
            mapFragment = SupportMapFragment.newInstance(
                GoogleMapOptions()
                    .zoomControlsEnabled(true)
                    .compassEnabled(true)
            )

            // 添加地图 Fragment 到当前的 Activity 中
            activity.supportFragmentManager
                .beginTransaction()
                .add(R.id.map, mapFragment!!)
                .commit()

            // 注册一个回调，以便当地图准备就绪时通知我们
            mapFragment!!.getMapAsync(this)
            // Success is reported as soon as the fragment transaction is queued, before onMapReady
            // has run.
            onCallback(callback, "insertMap success.", true)
        } catch (e: Exception) {
            onCallback(callback, "exception occurred when insertMap.", false)
        }
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        // Zoom is limited to the 3 to 20 range; any scale outside it is clamped by the map.
        map.setMaxZoomPreference(20F)
        map.setMinZoomPreference(3F)

        // Defaults match the latitude and longitude fields; formatLatitude and formatLongitude
        // clamp out-of-range values, so a latitude of 95 becomes 90.
        val lat = mapParams.optDouble("latitude", 39.9200)
        val lng = mapParams.optDouble("longitude", 116.4600)
        val scale = mapParams.optInt("scale", 16).toFloat()
        val newLatLng = LatLng(formatLatitude(lat), formatLongitude(lng))
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, scale))

        val markersArray = mapParams.optJSONArray("markers")
        if (markersArray != null) {
            addMarkers(markersArray)
        }
        val circlesArray = mapParams.optJSONArray("circles")

        if (circlesArray != null) {
            addCircles(circlesArray)
        }
        val polylineArray = mapParams.optJSONArray("polyline")
        if (polylineArray != null) {
            addPolylines(polylineArray)
        }

        // Fitting the camera to bounds needs the map's size, which is known only once the map has
        // loaded, so the fit is deferred to that callback.
        val includePoints = mapParams.optJSONArray("includePoints")
        if (includePoints != null) {
            map.setOnMapLoadedCallback { includePoints(includePoints) }
        }

        if (mapParams.has("showLocation")) {
            showLocation(mapParams.optBoolean("showLocation"))
        }

        map.setOnMapClickListener { latLng ->
            val pageName = activity::class.java.name
            val maApp = ActivityAppRegistry.getApp(pageName)
            maApp?.dispatchToEngine(
                activity, MapTapEvent(
                    mapId, latLng.longitude, latLng.latitude, webviewIds
                )
            )

        }

        // Returning true consumes the click, so the map's default marker behavior does not run and
        // the info window is shown explicitly on the previous line.
        map.setOnMarkerClickListener { marker ->
            marker.showInfoWindow()
            val pageName = activity::class.java.name
            val maApp = ActivityAppRegistry.getApp(pageName)
            maApp?.dispatchToEngine(
                activity, MapMarkerTapEvent(
                    mapId, marker.tag as Int, webviewIds
                )
            )
            true
        }

        map.setOnCameraChangeListener { position ->
            val latLngX = position.target
            latitude = latLngX.latitude
            longitude = latLngX.longitude

        }
    }

    /**
     * Each array entry goes to addMarker, which skips entries that lack coordinates or whose icon
     * cannot be loaded.
     */
    private fun addMarkers(markers: JSONArray) {
        val markersLen = markers.length()
        for (i in 0 until markersLen) {
            val item = markers.optJSONObject(i);
            addMarker(item)
        }
    }

    private fun addCircles(circles: JSONArray) {
        val circleLen = circles.length()
        for (i in 0 until circleLen) {
            val item = circles.optJSONObject(i);
            addCircle(item)
        }
    }

    private fun addPolylines(polyline: JSONArray) {
        val linesLen = polyline.length()
        for (i in 0 until linesLen) {
            val item = polyline.optJSONObject(i);
            addPolyline(item)
        }
    }

    fun removePolyline(polyline: Polyline) {
        polyline.remove()
    }

    fun removeCircle(circle: Circle) {
        circle.remove()
    }

    /**
     * Removing the fragment and clearing mapId makes every later request fail in mapIsExist until
     * insertMap is called again.
     */
    override fun removeMap(param: JSONObject, callback: MacleJsCallback?) {
        if (!mapIsExist(param, callback)) return
        try {
            activity.supportFragmentManager
                .beginTransaction()
                .remove(mapFragment!!)
                .commit()
            mapId = ""
            googleMap = null
            markers.clear()
            onCallback(callback, "removeMap success.", true)
        } catch (e: Exception) {
            onCallback(callback, "exception occurred when removeMap.", false)
        }
    }

    override fun addMarkers(param: JSONObject, callback: MacleJsCallback?) {
        if (!mapIsExist(param, callback)) return
        try {
            // With clear set to true, the existing markers are removed before the new ones are
            // added; otherwise the new markers are added on top.
            if (param.optBoolean("clear", false)) {
                removeAllMarkers()
            }
            val markersArray = param.optJSONArray("markers")
            if (markersArray != null) {
                addMarkers(markersArray)
            }
            onCallback(callback, "add markers success.", true)
        } catch (e: Exception) {
            onCallback(callback, "exception occurred, when add markers.", false)
        }
    }

    override fun removeMarkers(param: JSONObject, callback: MacleJsCallback?) {
        if (!mapIsExist(param, callback)) return
        // Accepts the ids either at the top level or under a nested data object, such as
        // {"mapId":"m","data":{"markerIds":[1,3]}}.
        val data = if (!param.has("markerIds")) param.optJSONObject("data") else param

        val markerIds = data?.optJSONArray("markerIds")
        val markersToRemove = mutableListOf<Marker>()
        // Every stored marker whose tag equals any entry of markerIds is collected first and
        // removed afterwards, so the list is not changed while it is being iterated.
        markers.forEach {
            if (markerIds != null) {
                for (i in 0 until markerIds.length()) {
                    if ((it.tag) == markerIds[i]) {
                        markersToRemove.add(it)
                    }
                }
            }
        }
        markersToRemove.forEach {
            removeMarker(it)
        }
        onCallback(callback, "removeMarkers success.", true)
    }

    /**
     * Steps run in a fixed order and each camera step overrides the one before it: given
     * includePoints, scale and latitude together, the camera first fits the points, then zooms to
     * the scale, then recenters on the latitude while keeping that zoom.
     */
    override fun updateMap(param: JSONObject, callback: MacleJsCallback?) {
        if (!mapIsExist(param, callback)) return
        try {
            if (param.has("polyline")) {
                val polyline = param.optJSONArray("polyline")
                if (polyline != null) {
                    addPolylines(polyline)
                }
            }

            // Markers passed here are added to the existing ones; no clear flag is read on this
            // path.
            if (param.has("markers")) {
                val markersArray = param.optJSONArray("markers")
                if (markersArray != null) {
                    addMarkers(markersArray)
                }
            }

            if (param.has("circles")) {
                val circlesArray = param.optJSONArray("circles")
                if (circlesArray != null) {
                    addCircles(circlesArray)
                }
            }

            if (param.has("includePoints")) {
                val includePoints = param.optJSONArray("includePoints")
                if (includePoints!=null) {
                    includePoints(includePoints)
                }
            }
            if (param.has("scale")) {
                // setMapSize uses googleMap!!, so a call before onMapReady throws, and the catch
                // below reports it as a failure.
                val scale = param.optDouble("scale").toFloat()
                setMapSize(scale)
            }
            if (param.has("longitude") || param.has("latitude")) {
                moveToLocation(param, null)
            }
            if (param.has("position")) {
                makePosition(param)
            }
            if (param.has("showLocation")) {
                showLocation(param.optBoolean("showLocation"))
            }
            onCallback(callback, "updateMap success.", true)
        } catch (e: Exception) {
            onCallback(callback, "exception occurred when updateMap", false)
        }
    }

    /**
     * Reads one marker description; a missing id becomes 0 and a missing width or height becomes
     * 0, which resizeBitmap treats as keeping the icon's own size.
     */
    private fun addMarker(marker: JSONObject) {
        val options = MarkerOptions()
        val icon = marker.optString("iconPath")
        val id = marker.optInt("id")
        val title = marker.optString("title")
        val latitude = marker.optDouble("latitude")
        val longitude = marker.optDouble("longitude")
        val width = marker.optInt("width")
        val height = marker.optInt("height")
        val anchor = marker.optJSONObject("anchor")
        options.title(title)
        // optDouble returns NaN for a missing or non-numeric value, so such a marker is logged and
        // skipped.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            options.position(LatLng(latitude, longitude))
        } else {
            Log.e(TAG, "latitude or longitude is invalid, return.")
            return
        }
        // The anchor x and y are fractions of the icon size, with 0,0 at the top-left corner of
        // the icon.
        if (anchor != null) {
            options.anchor(
                anchor.optDouble("x").toFloat(), anchor.optDouble("y").toFloat()
            )
        }
        // If no icon can be loaded, the marker is dropped rather than shown without an icon.
        val bitmap = getIconBitmap(icon) ?: return

        options.icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap(bitmap, width, height)))
        val addedMarker = googleMap!!.addMarker(options)
        // The id tag is what tap events report and what removeMarkers compares against.
        addedMarker!!.tag = id
        markers.add(addedMarker)
    }

    /**
     * Radius is in meters, as CircleOptions expects; strokeColor and fillColor are set only for
     * valid "#RRGGBB" strings, so other values leave the map's defaults in place.
     */
    private fun addCircle(circle: JSONObject) {
        val options = CircleOptions()
        val latitude = circle.optDouble("latitude")
        val longitude = circle.optDouble("longitude")
        val radius = circle.optDouble("radius")
        val color = circle.optString("color")
        val fillColor = circle.optString("fillColor")
        if (latitude.isNaN() || longitude.isNaN() || radius.isNaN()) {
            Log.e(TAG, "latitude or longitude or radius invalid, return.")
            return
        }
        options.center(LatLng(latitude, longitude))
        options.radius(radius)
        if (color != "") {
            val colorInt = stringToColorInt(color)
            if (colorInt != null) options.strokeColor(colorInt)
        }


        if (fillColor != "") {
            val fillColorInt = stringToColorInt(fillColor)
            if (fillColorInt != null) options.fillColor(fillColorInt)
        }
        googleMap?.addCircle(options)

    }

    /**
     * Fewer than two points draw nothing, and width defaults to 2.0 pixels.
     */
    private fun addPolyline(polyline: JSONObject) {
        val options = PolylineOptions()
        val points = polyline.optJSONArray("points")
        val color = polyline.optString("color")
        val colorList = polyline.optJSONArray("colorList")
        val width = polyline.optDouble("width", 2.0)
        if (points == null || points.length() < 2) return

        // Starts at 0, which is fully transparent as an ARGB value, so segments drawn before any
        // valid color in the list are invisible.
        var colorInt = 0
        // With a colorList, each segment between consecutive points becomes its own two-point
        // polyline. For 4 points and colors ["#FF0000", "bad"], segment 0 is red, segment 1 stays
        // red because "bad" gives null, and segment 2 is drawn by the second loop, also in red.
        if (colorList != null && colorList.length() != 0) {
            for (i in 0 until min(colorList.length(), points.length() - 1)) {
                val start = LatLng(
                    points.optJSONObject(i).optDouble("latitude"),
                    points.optJSONObject(i).optDouble("longitude")
                )
                val end = LatLng(
                    points.optJSONObject(i + 1).optDouble("latitude"),
                    points.optJSONObject(i + 1).optDouble("longitude")
                )
                colorInt = stringToColorInt(colorList.optString(i)) ?: colorInt
                addPolyline(start, end, colorInt, width)
            }
            // Covers the segments that have no entry in colorList; when colorList is at least as
            // long as the segment count, this range is empty.
            for (i in min(colorList.length(), points.length() - 1) until points.length() - 1) {
                val start = LatLng(
                    points.optJSONObject(i).optDouble("latitude"),
                    points.optJSONObject(i).optDouble("longitude")
                )
                val end = LatLng(
                    points.optJSONObject(i + 1).optDouble("latitude"),
                    points.optJSONObject(i + 1).optDouble("longitude")
                )
                // segments without their own color reuse the last one
                addPolyline(start, end, colorInt, width)
            }
        } else {
            // Without a colorList, all points go into one polyline that has a single width and an
            // optional color.
            for (i in 0 until points.length()) {
                options.add(
                    LatLng(
                        points.optJSONObject(i).optDouble("latitude"),
                        points.optJSONObject(i).optDouble("longitude")
                    )
                )
            }

            options.width(width.toFloat())
            if (color != "") {
                stringToColorInt(color)?.let { options.color(it) }
            }
        }
        googleMap?.addPolyline(options)
    }

    private fun addPolyline(start: LatLng, end: LatLng, colorInt: Int, width: Double = 2.0) {
        googleMap?.addPolyline(
            PolylineOptions()
                .add(start, end)
                .color(colorInt)
                .width(width.toFloat())
        )
    }

    /**
     * Removes the marker from the map and from the tracking list, keeping the two in step.
     */
    private fun removeMarker(it: Marker) {
        it.remove()
        markers.remove(it)
    }

    private fun removeAllMarkers() {
        // Always removes the first element until the list is empty, which avoids changing a list
        // while iterating over it.
        while (markers.size != 0) {
            val markersToRemove = markers[0];
            removeMarker(markersToRemove)
        }
    }

    /**
     * Chooses the source by the path: an http or https URL is downloaded, another non-empty path
     * is resolved inside the app's files, and an empty path uses the bundled marker drawable.
     */
    private fun getIconBitmap(iconPath: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            if (iconPath.startsWith("http://") || iconPath.startsWith("https://")) {
                bitmap = getOnlineImg(iconPath)
            } else if (iconPath != "") {
                val realPath = getPath(iconPath)
                bitmap = BitmapFactory.decodeFile(realPath)
            } else {
                bitmap = BitmapFactory.decodeResource(
                    activity.resources, R.drawable.marker
                ) // 使用默认的 Marker 图标
            }
        } catch (e: Exception) {
            // Any exception, including a timeout from getOnlineImg, leaves bitmap as null, so
            // addMarker skips that marker.
            Log.e(TAG, "exception occurred, return default image")
        }
        return bitmap
    }

    private fun getOnlineImg(iconPath: String): Bitmap? {
        // The download runs inside a Callable so it can be run on a separate thread and given a
        // time limit.
        val httpCallable = Callable {
            SdkInstanceHolder.getCurrentInstance().eventHandler.setHttpsTrustManager()
            val con = URL(iconPath).openConnection()
            con.connect()
            var bm: Bitmap?
            try {
                // use closes the stream even when decoding throws; a decode failure yields null
                // instead of an exception.
                bm = con.inputStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                Log.e(TAG, "decode icon path stream failed.")
                bm = null
            }
            return@Callable bm
        }
        val futureTask = FutureTask(httpCallable)
        Thread(futureTask).start()
        // Blocks the calling thread for up to two seconds; after that, get throws
        // TimeoutException, which getIconBitmap catches.
        return futureTask.get(2, TimeUnit.SECONDS)
    }

    private fun getPath(iconPath: String): String {
        var realPath = ""
        val frameLayout: ViewGroup = activity.getFrameLayout()
        // Takes the frame layout's last child as the current page, so relative icon paths resolve
        // against the page on top.
        val page = frameLayout.getChildAt(frameLayout.childCount - 1) as BasePage
        val pageName = activity::class.java.name
        val maApp = ActivityAppRegistry.getApp(pageName)
        val pagePath = maApp?.diskPath + "/app/" + page.pagePath
        // Delegates resolution to the app engine's appManager, with the page path as the base. If
        // the app, engine or manager is missing, the result stays an empty string and decodeFile
        // does not produce a bitmap.
        val filePath = maApp?.engine?.appManager?.resolvePath(iconPath, pagePath)
        if (filePath != null) {
            realPath = filePath
        }
        return realPath
    }

    /**
     * Sizes are given in dp and multiplied by the display density; a size of 0 keeps the original
     * pixels. For example, a 100x50 bitmap with widthDp 20, heightDp 0 and density 3 gives scale
     * factors 0.6 and 1.0, which is 60x50 pixels.
     */
    private fun resizeBitmap(bitmap: Bitmap, widthDp: Int, heightDp: Int): Bitmap {
        var width: Float
        var height: Float
        val scale = activity.resources.displayMetrics.density
        val originWidth = bitmap.width
        val originHeight = bitmap.height
        if (widthDp == 0) {
            width = originWidth.toFloat()
        } else {
            width = widthDp * scale
        }
        if (heightDp == 0) {
            height = originHeight.toFloat()
        } else {
            height = heightDp * scale
        }
        val scaleWidth = width / originWidth
        val scaleHeight = height / originHeight
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        return Bitmap.createBitmap(bitmap, 0, 0, originWidth, originHeight, matrix, true)
    }

    /**
     * Recenters without changing the zoom; both values are clamped to valid coordinate ranges
     * first.
     */
    private fun moveToLocation(latitude: Double = 39.9200, longitude: Double = 116.4600) {
        googleMap?.moveCamera(
            CameraUpdateFactory.newLatLng(
                LatLng(
                    formatLatitude(latitude), formatLongitude(longitude)
                )
            )
        )
    }

    override fun moveToLocation(param: JSONObject, callback: MacleJsCallback?) {
        // When neither coordinate is given, the camera moves to the device's location, which works
        // only after showLocation has enabled the my-location layer and a fix is available.
        if (param.optString("latitude") == "" && param.optString("longitude") == "") {
            if (googleMap != null && googleMap!!.isMyLocationEnabled) {
                val myLocation = googleMap!!.myLocation
                if (myLocation != null) {
                    moveToLocation(myLocation.latitude, myLocation.longitude)
                    onCallback(callback, "moveToMyLocation success", true)
                } else {
                    onCallback(callback, "moveToMyLocation fail: location unavailable", false)
                }
            } else {
                onCallback(callback, "showLocation need be true", false)
            }
            return
        }
        // A single missing coordinate falls back to the stored one; for example, {"latitude":30}
        // keeps the current camera longitude.
        var lat = param.optDouble("latitude")
        if (lat.isNaN()) lat = latitude
        var lng = param.optDouble("longitude")
        if (lng.isNaN()) lng = longitude
        // Stored before the camera moves, and the camera-change listener will set the same values
        // again.
        latitude = lat
        longitude = lng
        moveToLocation(lat, lng)
        onCallback(callback, "moveToLocation success", true)

    }

    private fun setMapSize(size: Float = 16.0f) {
        googleMap!!.moveCamera(CameraUpdateFactory.zoomTo(size))
    }

    /**
     * The loop collects longitudes in minLatitude and maxLatitude and latitudes in minLongitude
     * and maxLongitude; the LatLng calls below put them back in latitude-first order.
     */
    private fun includePoints(points: JSONArray) {
        if (points.length() == 0) return
        var minLatitude: Double = points.optJSONObject(0).optDouble("longitude")
        var maxLatitude: Double = points.optJSONObject(0).optDouble("longitude")
        var minLongitude: Double = points.optJSONObject(0).optDouble("latitude")
        var maxLongitude: Double = points.optJSONObject(0).optDouble("latitude")

        val len = points.length()
        for (i in 1 until len) {
            val iterLatitude = points.optJSONObject(i).optDouble("latitude")
            val iterLongitude = points.optJSONObject(i).optDouble("longitude")
            minLatitude = min(iterLongitude, minLatitude)
            maxLatitude = max(iterLongitude, maxLatitude)
            maxLongitude = max(iterLatitude, maxLongitude)
            minLongitude = min(iterLatitude, minLongitude)
        }
        // One point without a number makes its min and max NaN, and the camera is then left
        // unchanged.
        if (maxLatitude.isNaN() || minLatitude.isNaN() || maxLongitude.isNaN() || minLongitude.isNaN()) {
            Log.e(TAG, "latitude or longitude is invalid. return.")
            return
        }
        val latLngBounds = LatLngBounds(
            LatLng(minLongitude, minLatitude), LatLng(maxLongitude, maxLatitude)
        )
        // Zero padding fits the points exactly to the map's edges.
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0))
    }

    /**
     * Mirrors the page's position box (left, top, width, height in dp) onto the container view;
     * without a position key, nothing changes.
     */
    private fun makePosition(param: JSONObject) {
        if (!param.has("position")) {
            Log.d(TAG, "no position info in param, no need redraw")
            return;
        }
        val position = param.optJSONObject("position")
        val left = position?.optDouble("left")?.toFloat()
        val top = position?.optDouble("top")?.toFloat()
        val width = position?.optInt("width")
        val height = position?.optInt("height")
        val windowTop = activity.getFrameLayout().y
        // top is converted to pixels relative to the page frame; windowTop is added later to get
        // the position within the activity.
        val topValue = top?.let { DisplayUtil.dpToPx(activity, it.toDouble()).toFloat() };

        // A negative top returns before left, width or height are applied, so the whole update is
        // skipped.
        if (topValue != null && topValue < 0) {
            Log.d(TAG, "top: $topValue is less than window top, no need update")
            return
        }
        if (left != null) {
            vl.x = DisplayUtil.dpToPx(activity, left.toDouble()).toFloat()
        }
        if (topValue != null) {
            vl.y = topValue + windowTop
        }
        val layoutParams = vl.layoutParams
        // Width and height are null only when position is not a JSON object; a present position
        // without them gives 0 from optInt.
        if (width != null) {
            layoutParams.width = DisplayUtil.dpToPx(activity, width.toDouble())
        }
        if (height != null) {
            layoutParams.height = DisplayUtil.dpToPx(activity, height.toDouble())
        }
        vl.layoutParams = layoutParams
    }

    /**
     * Turning the layer off acts at once, while turning it on goes through the permission checks
     * in enableMyLocation.
     */
    private fun showLocation(isShow: Boolean) {
        if (isShow) {
            enableMyLocation()
        } else {
            googleMap!!.isMyLocationEnabled = false
        }
    }

    private fun enableMyLocation() {
        // Permission is granted in two stages: first the mini-app's scope.location authorization,
        // then the Android runtime location permissions, which are requested only when they are
        // missing.
        MacleSdk.checkPermissionAuth(activity,
            "scope.location",
            object : MacleCallback<JSONObject> {
                override fun onFail(result: JSONObject?) {
                    Log.e(TAG, "getLocationPermission fail")
                }

                override fun onSuccess(result: JSONObject?) {
                    val permissions = LocationUtil.getRequiredPermissions()
                    // If the permissions are already held, the my-location layer is enabled at
                    // once without a prompt.
                    if (PermissionUtil.hasPermissions(activity, permissions)) {
                        googleMap!!.isMyLocationEnabled = true
                    } else {
                        SdkInstanceHolder.getCurrentInstance().eventHandler.requestPermission(
                            activity, permissions
                        ) { requestPermissions: Array<String?>, grantResults: IntArray? ->
                            val mapFragment =
                                PermissionUtil.verifyGrantResults(
                                    activity,
                                    requestPermissions.filterNotNull().toTypedArray(),
                                    grantResults ?: IntArray(0),
                                    activity.getString(R.string.locationPermission)
                                )
                            // The Boolean from verifyGrantResults decides whether the layer is
                            // enabled after the user answers the permission request.
                            if (mapFragment) {
                                googleMap!!.isMyLocationEnabled = true
                                Log.e(TAG, "getLocationPermission success")
                            } else {
                                Log.e(TAG, "getLocationPermission fail")
                            }
                        }
                    }
                }
            })
    }

    /**
     * Only one map is tracked per instance, so an empty id or one that differs from the stored
     * mapId fails with an errMsg and stops the caller.
     */
    private fun mapIsExist(param: JSONObject, callback: MacleJsCallback?): Boolean {
        val id = param.optString("mapId")
        if (id.isEmpty() || id != mapId) {
            callback?.fail(JSONObject().put("errMsg", "findMap: " + activity.getString(R.string.map_EmptyMapView)))
            return false
        } else return true
    }

    /**
     * Both outcomes use the same {"errMsg": msg} shape, and a null callback silently drops the
     * result.
     */
    private fun onCallback(callback: MacleJsCallback?, msg: String, isSuccess: Boolean) {
        val json = JSONObject().put("errMsg", msg)
        if (isSuccess) {
            callback?.success(json)
        } else {
            callback?.fail(json)
        }
    }

    /**
     * Accepts only "#" followed by six hex digits and forces full alpha. For example, "#FF0000"
     * becomes 0xFFFF0000, which is -65536. Any other input returns null, which callers treat as
     * "no color".
     */
    private fun stringToColorInt(colorString: String): Int? {
        val pattern = "#[\\da-fA-F]{6}".toRegex()
        val isMatched = pattern.matches(colorString)
        if (isMatched) {
            val subString = colorString.substring(1, colorString.length)
            return "FF$subString".toLong(16).toInt()
        }
        return null
    }

    /**
     * Clamps to [-90, 90]; for example, 95.0 becomes 90.0.
     */
    private fun formatLatitude(latitude: Double): Double {
        return max(min(MAX_LATITUDE, latitude), MIN_LATITUDE)
    }

    /**
     * Clamps to [-180, 180]; for example, -200.0 becomes -180.0.
     */
    private fun formatLongitude(longitude: Double): Double {
        return max(min(MAX_LONGITUDE, longitude), MIN_LONGITUDE)
    }

    companion object {
        private const val TAG = "MaGoogleMap"
        /**
         * These limits are used only by formatLatitude and formatLongitude.
         */
        private const val MIN_LATITUDE = -90.0
        private const val MAX_LATITUDE = 90.0
        private const val MIN_LONGITUDE = -180.0
        private const val MAX_LONGITUDE = 180.0
    }

}
