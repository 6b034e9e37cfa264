/*
 * Stand-in for the host's service locator over the Spring context.
 */
package jetbrains.springframework.configuration.runtime

import org.springframework.beans.factory.SmartInitializingSingleton
import org.springframework.context.ApplicationContext

object ServiceLocator {
    lateinit var context: ApplicationContext

    fun getBean(name: String): Any = context.getBean(name)
}

/** A service that is told once every bean exists. */
abstract class ServiceLocatorAdapter : SmartInitializingSingleton {
    open fun getDependeeNames(): List<String> = emptyList()

    abstract fun onAfterInit()

    override fun afterSingletonsInstantiated() = onAfterInit()
}
