/*
 * Shows one day's GPS track for a fixed user login in a Compose screen. Day chips and a refresh
 * button change a page key. When that key changes, the embedded WebView is fed a freshly built
 * HTML page. That page loads Leaflet and asks the server for a saved analysis of the chosen day,
 * drawing its routes and stops. If no analysis can be drawn, it falls back to raw history points.
 * The WebView must be configured before the first load so the page's JavaScript can run, and
 * escapeForJsString keeps the interpolated URLs and date inside their JS string literals.
 */
package pl.elnelor.mobile.ui

import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import pl.elnelor.mobile.BuildConfig

/**
 * Day boundaries follow this zone, not the device zone, so "today" and the chip list are computed
 * on this zone's calendar.
 */
private val gpsMapZone = ZoneId.of("Europe/Warsaw")
/**
 * Chip labels carry only a two-digit day, a dot and a two-digit month, with no year.
 */
private val gpsMapChipDateFormatter = DateTimeFormatter.ofPattern("dd.MM", Locale("pl", "PL"))

/**
 * onOpenGeoportal is optional and controls whether the Geoportal button exists at all;
 * geoportalStatus is only displayed when it has non-blank text.
 */
@Composable
fun JacekHalotGpsMapScreen(
    modifier: Modifier = Modifier,
    onOpenGeoportal: (() -> Unit)? = null,
    geoportalStatus: String = ""
) {
    // Remembered without keys, so today is fixed at first composition and does not roll over while
    // this composition stays alive.
    val today = remember { LocalDate.now(gpsMapZone) }
    // Index 0 is today and index 29 is 29 days earlier, so chips run newest first and only the
    // last 30 days can be picked.
    val visibleDays = remember(today) { (0 until 30).map { today.minusDays(it.toLong()) } }
    var selectedDate by remember { mutableStateOf(today) }
    var refreshToken by remember { mutableIntStateOf(0) }
    // Combines the ISO day text and the token, e.g. refresh count 2 gives "<day>:2"; the WebView
    // compares this string against its tag to decide whether to reload.
    val pageKey = remember(selectedDate, refreshToken) { "${selectedDate}:${refreshToken}" }
    // Dropping a trailing slash keeps the endpoint URLs built in buildHtml from getting a double
    // slash before "/api".
    val baseUrl = remember { BuildConfig.BASE_URL.trimEnd('/') }
    // buildHtml ignores refreshToken, so a refresh produces identical HTML; the reload is forced
    // only by the changed pageKey, and the page's no-store fetches then get fresh data.
    val html = remember(selectedDate, refreshToken) { buildHtml(baseUrl, selectedDate.toString()) }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Fixed title; it does not vary with the selected day.
        Text("Mapa GPS - Anna Nowak", style = MaterialTheme.typography.titleMedium)
        // Horizontal scroll is needed because 30 chips plus the refresh button are wider than a
        // phone screen.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Selecting a chip only changes selectedDate; the recomposition that follows changes
            // pageKey and html, which triggers the reload in the AndroidView update block.
            visibleDays.forEach { day ->
                FilterChip(
                    selected = selectedDate == day,
                    onClick = { selectedDate = day },
                    label = { Text(if (day == today) "Dzisiaj" else day.format(gpsMapChipDateFormatter)) }
                )
            }
            // Incrementing the token is the only way to reload the same day, since selecting the
            // already selected chip leaves the key unchanged.
            Button(onClick = { refreshToken += 1 }) { Text("Odśwież") }
        }
        onOpenGeoportal?.let { openGeoportal -> Button(onClick = openGeoportal) { Text("Mapa Geoportal") } }
        if (geoportalStatus.isNotBlank()) Text(geoportalStatus, style = MaterialTheme.typography.bodySmall)

        // weight(1f) gives the map card all height left over after the title, chips, optional
        // Geoportal row and footer text.
        Card(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // factory runs once per WebView instance, while update runs on every recomposition.
            // That is why the load is guarded by the tag check rather than done unconditionally.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        // Without explicit match-parent params, the WebView could measure to zero
                        // height inside the Card.
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        configureGpsMapWebView(this)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { webView ->
                    // Reload the page only when the selected day or refresh token changed
                    if (webView.tag != pageKey) {
                        // The tag is set before loading so that a recomposition arriving mid-load
                        // with the same key does not start a second load.
                        webView.tag = pageKey
                        // The server base URL is used as the page's base, so the inline page is
                        // not given an empty or data origin when it fetches from the API.
                        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
                    }
                }
            )
        }

        // Footer text describing the raw-history behaviour: points are split into separate
        // polylines on long time gaps or large jumps.
        Text(
            "Punkty są pobierane z serwera dla wybranego dnia. Długie przerwy i duże skoki są rozdzielane na osobne odcinki.",
            modifier = Modifier.padding(bottom = 2.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Must be applied before the first loadDataWithBaseURL, because the generated page depends
 * entirely on JavaScript for Leaflet and its fetch calls.
 */
private fun configureGpsMapWebView(webView: WebView) {
    webView.webViewClient = WebViewClient()
    webView.webChromeClient = WebChromeClient()
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    // Bypasses the WebView cache, matching the cache "no-store" option on the page's fetches, so a
    // refresh never shows stale points.
    webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    webView.settings.builtInZoomControls = false
    webView.settings.displayZoomControls = false
    // Together with useWideViewPort, this lets the page's viewport meta tag set the layout width
    // so the map fills the view.
    webView.settings.loadWithOverviewMode = true
    webView.settings.useWideViewPort = true
}

/**
 * Produces a self-contained page for one day. date must be ISO text, as it is placed raw into both
 * query strings and displayed in the "no points" message.
 */
private fun buildHtml(baseUrl: String, date: String): String {
    val endpoint = "$baseUrl/api/mobile/tracking/history?userLogin=annanowak&date=$date"
    val analysisEndpoint = "$baseUrl/api/mobile/tracking/analysis?userLogin=annanowak&date=$date"
    val endpointJs = endpoint.escapeForJsString()
    val analysisEndpointJs = analysisEndpoint.escapeForJsString()
    val dateJs = date.escapeForJsString()
    // Page flow: fetch the analysis first, where a non-OK response is treated as no analysis.
    // drawSavedAnalysis returns true only if at least one route or stop was drawn; otherwise, or
    // on any error, loadRawHistory runs. Analysis coordinates are read as [lng, lat] pairs, with
    // start/end fields as a fallback when fewer than two pairs are usable. A stop counts as long
    // when its kind is "dlugi_postoj" or it lasts at least 10 minutes. Raw points are filtered by
    // event type and by the lat 49–55, lng 14–25 box, then sorted by time. Points without a
    // timestamp get time 0 and sort first. A new polyline starts when consecutive points are more
    // than 300000 ms apart (e.g. 6 minutes gives 360000) or more than 1200 m apart by the
    // haversine distance. The last point gets a larger orange marker.
    return """
<!doctype html>
<html>
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=yes">
  <link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css">
  <style>
    html, body, #map { height: 100%; width: 100%; margin: 0; padding: 0; }
    body { font-family: system-ui, -apple-system, BlinkMacSystemFont, "Segoe UI", sans-serif; background: #eef4f0; }
    #status {
      position: absolute;
      left: 10px;
      right: 10px;
      bottom: 10px;
      z-index: 1000;
      padding: 8px 10px;
      border-radius: 8px;
      background: rgba(255,255,255,0.92);
      color: #18342a;
      font-size: 13px;
      box-shadow: 0 2px 10px rgba(0,0,0,0.16);
    }
    .gps-popup { font-size: 13px; line-height: 1.35; }
  </style>
</head>
<body>
  <div id="map"></div>
  <div id="status">Ładowanie punktów GPS...</div>
  <script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>
  <script>
    const endpoint = "$endpointJs";
    const analysisEndpoint = "$analysisEndpointJs";
    const selectedDate = "$dateJs";
    const statusBox = document.getElementById("status");
    const map = L.map("map", { zoomControl: true }).setView([50.8661, 20.6286], 12);

    L.tileLayer("https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png", {
      maxZoom: 19,
      attribution: "&copy; OpenStreetMap"
    }).addTo(map);

    function numberValue(value) {
      const parsed = Number(value);
      return Number.isFinite(parsed) ? parsed : null;
    }

    function timeValue(item) {
      const direct = numberValue(item.timestampMillis);
      if (direct !== null && direct > 0) return direct;
      const raw = item.timestamp || item.createdAt || item.savedAt || "";
      const parsed = Date.parse(raw);
      return Number.isFinite(parsed) ? parsed : 0;
    }

    function isValidGpsPoint(item) {
      const lat = numberValue(item.lat ?? item.latitude);
      const lng = numberValue(item.lng ?? item.lon ?? item.longitude);
      return lat !== null && lng !== null &&
        lat >= 49 && lat <= 55 &&
        lng >= 14 && lng <= 25 &&
        !(Math.abs(lat) < 0.001 && Math.abs(lng) < 0.001);
    }

    function distanceMeters(a, b) {
      const radius = 6371000;
      const toRad = Math.PI / 180;
      const dLat = (b.lat - a.lat) * toRad;
      const dLng = (b.lng - a.lng) * toRad;
      const lat1 = a.lat * toRad;
      const lat2 = b.lat * toRad;
      const h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
        Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
      return radius * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    function escapeHtml(value) {
      return String(value)
        .replace(/&/g, "&amp;")
        .replace(/</g, "&lt;")
        .replace(/>/g, "&gt;")
        .replace(/"/g, "&quot;")
        .replace(/'/g, "&#39;");
    }

    function formatTime(millis) {
      if (!millis) return "";
      return new Date(millis).toLocaleTimeString("pl-PL", { hour: "2-digit", minute: "2-digit" });
    }

    function drawSegment(segment) {
      if (segment.length < 2) return;
      L.polyline(segment.map(point => [point.lat, point.lng]), {
        color: "#1f7a48",
        weight: 4,
        opacity: 0.78
      }).addTo(map);
    }

    function addBounds(bounds, lat, lng) {
      if (Number.isFinite(lat) && Number.isFinite(lng)) bounds.push([lat, lng]);
    }

    function normalizeCoordinatePair(pair) {
      if (!Array.isArray(pair) || pair.length < 2) return null;
      const lng = numberValue(pair[0]);
      const lat = numberValue(pair[1]);
      if (lat === null || lng === null) return null;
      return { lat, lng };
    }

    function drawSavedAnalysis(payload) {
      if (!payload || !payload.hasAnalysis) return false;
      const analysis = payload.analysis || {};
      const segments = analysis.movingRouteSegments || analysis.routeSegments || [];
      const stops = analysis.longStops || analysis.stops || [];
      const bounds = [];
      let routeCount = 0;
      let stopCount = 0;

      segments.forEach(segment => {
        const coordinates = Array.isArray(segment.coordinates) ? segment.coordinates : [];
        const route = coordinates.map(normalizeCoordinatePair).filter(Boolean);
        if (route.length < 2) {
          const startLat = numberValue(segment.startLat);
          const startLng = numberValue(segment.startLng);
          const endLat = numberValue(segment.endLat);
          const endLng = numberValue(segment.endLng);
          if (startLat !== null && startLng !== null && endLat !== null && endLng !== null) {
            route.push({ lat: startLat, lng: startLng }, { lat: endLat, lng: endLng });
          }
        }
        if (route.length < 2) return;
        routeCount++;
        route.forEach(point => addBounds(bounds, point.lat, point.lng));
        L.polyline(route.map(point => [point.lat, point.lng]), {
          color: "#1f7a48",
          weight: 5,
          opacity: 0.86
        }).addTo(map);
      });

      stops.forEach(stop => {
        const lat = numberValue(stop.centerLat ?? stop.center_lat);
        const lng = numberValue(stop.centerLng ?? stop.center_lng);
        if (lat === null || lng === null) return;
        const kind = stop.kind || "postoj";
        const duration = numberValue(stop.durationMin ?? stop.duration_min);
        const isLongStop = kind === "dlugi_postoj" || (duration !== null && duration >= 10);
        addBounds(bounds, lat, lng);
        stopCount++;
        const marker = L.circleMarker([lat, lng], {
          radius: isLongStop ? 8 : 5,
          color: "#ffffff",
          weight: 2,
          fillColor: isLongStop ? "#dc2626" : "#f59e0b",
          fillOpacity: 0.9
        }).addTo(map);
        marker.bindPopup(
          "<div class='gps-popup'><b>" + (isLongStop ? "Dlugi postoj" : "Postoj") + "</b><br>" +
          "Od: " + escapeHtml(stop.startTime || stop.start_time || "-") + "<br>" +
          "Do: " + escapeHtml(stop.endTime || stop.end_time || "-") + "<br>" +
          (duration !== null ? "Czas: " + duration.toFixed(1) + " min<br>" : "") +
          (stop.nearestBuilding ? "Najblizszy budynek: " + escapeHtml(stop.nearestBuilding) + "<br>" : "") +
          "GPS: " + lat.toFixed(6) + ", " + lng.toFixed(6) +
          "</div>"
        );
      });

      if (!routeCount && !stopCount) return false;
      if (bounds.length === 1) {
        map.setView(bounds[0], 16);
      } else if (bounds.length > 1) {
        map.fitBounds(bounds, { padding: [28, 28], maxZoom: 16 });
      }
      statusBox.textContent = "Analiza AI/GPS: gotowa trasa i postoje | odcinki: " + routeCount + " | postoje: " + stopCount + ".";
      return true;
    }

    function loadRawHistory() {
      return fetch(endpoint, { cache: "no-store" })
      .then(response => {
        if (!response.ok) throw new Error("HTTP " + response.status);
        return response.json();
      })
      .then(payload => {
        const rawItems = Array.isArray(payload) ? payload : (payload.items || payload.points || payload.history || []);
        const points = rawItems
          .filter(item => !item.eventType || item.eventType === "checkpoint" || item.eventType === "start" || item.eventType === "stop")
          .filter(isValidGpsPoint)
          .map(item => ({
            lat: numberValue(item.lat ?? item.latitude),
            lng: numberValue(item.lng ?? item.lon ?? item.longitude),
            accuracy: numberValue(item.accuracy),
            battery: numberValue(item.batteryLevel),
            provider: item.provider || "",
            eventType: item.eventType || "checkpoint",
            orderId: item.orderId || "",
            time: timeValue(item)
          }))
          .sort((a, b) => a.time - b.time);

        if (!points.length) {
          statusBox.textContent = "Brak poprawnych punktów GPS dla dnia " + selectedDate + ".";
          return;
        }

        const bounds = [];
        let segment = [];
        let last = null;

        points.forEach((point, index) => {
          const latLng = [point.lat, point.lng];
          bounds.push(latLng);
          const isLast = index === points.length - 1;
          const color = isLast ? "#c05621" : "#2563eb";
          const marker = L.circleMarker(latLng, {
            radius: isLast ? 8 : 4,
            color: "#ffffff",
            weight: isLast ? 3 : 1,
            fillColor: color,
            fillOpacity: isLast ? 0.95 : 0.7
          }).addTo(map);

          marker.bindPopup(
            "<div class='gps-popup'><b>" + (isLast ? "Ostatni punkt" : "Punkt GPS") + "</b><br>" +
            "Godzina: " + formatTime(point.time) + "<br>" +
            (point.accuracy !== null ? "Dokładność: " + Math.round(point.accuracy) + " m<br>" : "") +
            (point.battery !== null ? "Bateria: " + point.battery + "%<br>" : "") +
            (point.orderId ? "Zlecenie: " + escapeHtml(point.orderId) : "") +
            "</div>"
          );

          if (last) {
            const gapMs = point.time - last.time;
            const jump = distanceMeters(last, point);
            if (gapMs > 5 * 60 * 1000 || jump > 1200) {
              drawSegment(segment);
              segment = [];
            }
          }
          segment.push(point);
          last = point;
        });

        drawSegment(segment);

        if (bounds.length === 1) {
          map.setView(bounds[0], 16);
        } else {
          map.fitBounds(bounds, { padding: [28, 28], maxZoom: 16 });
        }

        const first = points[0];
        const lastPoint = points[points.length - 1];
        statusBox.textContent = "Punkty: " + points.length +
          " | od " + formatTime(first.time) +
          " do " + formatTime(lastPoint.time) +
          " | ostatni: " + lastPoint.lat.toFixed(6) + ", " + lastPoint.lng.toFixed(6);
      })
      .catch(error => {
        statusBox.textContent = "Nie udalo sie pobrac punktow GPS: " + error.message;
      });
    }

    fetch(analysisEndpoint, { cache: "no-store" })
      .then(response => {
        if (!response.ok) return { hasAnalysis: false };
        return response.json();
      })
      .then(payload => {
        if (drawSavedAnalysis(payload)) return null;
        return loadRawHistory();
      })
      .catch(() => loadRawHistory());
  </script>
</body>
</html>
""".trimIndent()
}

/**
 * Backslashes are doubled first so the backslashes added for quotes and newlines are not doubled
 * again; e.g. a"b\c becomes a\"b\\c. Carriage returns are removed rather than escaped.
 */
fun String.escapeForJsString(): String =
    replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "")
