// Stand-in for ipapi.co and ip-api.com: /json/ answers where this connection is (city, country,
// latitude and longitude from location.properties) in each service's own field names.
package web

import com.sun.net.httpserver.HttpExchange

object IpLocation {

    /** ipapi.co/json/ */
    fun ipapi(exchange: HttpExchange) {
        val place = WebStandIns.location()
        WebStandIns.json(exchange, "{\"city\":${WebStandIns.quote(place.getProperty("city"))}," +
            "\"country_code\":${WebStandIns.quote(place.getProperty("country"))}," +
            "\"latitude\":${place.getProperty("latitude")},\"longitude\":${place.getProperty("longitude")}}")
    }

    /** ip-api.com/json/ */
    fun ipApi(exchange: HttpExchange) {
        val place = WebStandIns.location()
        WebStandIns.json(exchange, "{\"status\":\"success\",\"city\":${WebStandIns.quote(place.getProperty("city"))}," +
            "\"countryCode\":${WebStandIns.quote(place.getProperty("country"))}," +
            "\"lat\":${place.getProperty("latitude")},\"lon\":${place.getProperty("longitude")}}")
    }
}
