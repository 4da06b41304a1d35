package ai.lormelio.app

import com.facebook.react.ReactActivity

/**
 * The single activity that hosts the JavaScript app.
 */
class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "Lormelio"
}
