package di

import j6.b_2
import j6.c_2

class DependencyGraph {

    val scopeRegistry = n6.c_2(this)
    val instanceRegistry = n6.a_2(this)
    private val propertyRegistry = n6.b_2(this)
    var logger: c_2 = j6.a_2()
        private set

    /**
     * Eager creation runs the same way either way; it is only timed when DEBUG logging is enabled.
     */
    fun createEagerInstances() {
        logger.e("create eager instances ...")
        if (logger.f(b_2.DEBUG)) {
            val time = p6.a_2.a {
                instanceRegistry.a()
            }
            logger.b("eager instances created in $time ms")
        } else {
            instanceRegistry.a()
        }
    }

    fun loadModules(modules: List<k6.a_2>, allowOverride: Boolean = true) {
        // The flattened definitions are built once and given to both registries.
        val definitions = k6.b_2.b(modules)

        instanceRegistry.e(definitions, allowOverride)
        scopeRegistry.e(definitions)
    }
}
