package com.quanevo

import org.junit.rules.ExternalResource
import web.WebStandIns

/**
 * Runs the web stand-ins (stubs/web) around each test of a class that holds it as a @get:Rule; the
 * pom's surefire settings point the app's hosts at them.
 */
class WebStandInsRule : ExternalResource() {
    override fun before() = WebStandIns.start()
    override fun after() = WebStandIns.stop()
}
