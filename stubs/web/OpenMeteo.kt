// Stand-in for api.open-meteo.com: /v1/forecast answers the current temperature and WMO weather
// code for the asked latitude and longitude, from the nearest place in weather.csv, in both forms
// the app asks for: current=temperature_2m,weather_code and current_weather=true.
package web

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

object OpenMeteo {

    fun handle(exchange: HttpExchange) {
        val query = WebStandIns.query(exchange)
        val lat = query["latitude"]?.toDoubleOrNull()
        val lon = query["longitude"]?.toDoubleOrNull()
        if (exchange.requestURI.path != "/v1/forecast" || lat == null || lon == null) {
            return WebStandIns.send(exchange, 400, "application/json", "{\"error\":true,\"reason\":\"latitude and longitude are required\"}".toByteArray())
        }
        // Rows: place,latitude,longitude,temperature,weather_code
        val row = File(WebStandIns.dir, "weather.csv").readLines().drop(1).filter { it.isNotBlank() }.map { it.split(',') }
            .minBy { (it[1].toDouble() - lat) * (it[1].toDouble() - lat) + (it[2].toDouble() - lon) * (it[2].toDouble() - lon) }
        val time = WebStandIns.quote(LocalDateTime.now().truncatedTo(ChronoUnit.HOURS).toString())
        val current = when {
            query["current"] != null ->
                ",\"current\":{\"time\":$time,\"temperature_2m\":${row[3]},\"weather_code\":${row[4]}}"
            query["current_weather"] == "true" ->
                ",\"current_weather\":{\"time\":$time,\"temperature\":${row[3]},\"weathercode\":${row[4]}}"
            else -> ""
        }
        WebStandIns.json(exchange, "{\"latitude\":$lat,\"longitude\":$lon$current}")
    }
}
