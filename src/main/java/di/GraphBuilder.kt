/*
 * Wraps a fresh Koin container: build it, load modules into it, then call createInstances to
 * create the eager singletons. Module loading always lets later definitions override earlier ones.
 */
package di

import org.koin.core.Koin
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.core.time.measureDuration

class GraphBuilder private constructor(){

    val graph = Koin()
    private var allowOverride = true


    companion object {
        fun build(): GraphBuilder {
            return GraphBuilder()
        }
    }
    fun createInstances(){
        graph.createEagerInstances()
    }

    fun loadModules(modules: List<Module>): GraphBuilder {
        // Load time and the definition count are logged only when the logger is at INFO level.
        if (graph.logger.isAt(Level.INFO)) {
            val measureTime = measureDuration { applyModules(modules) }
            val count = graph.instanceRegistry.size()
            graph.logger.info("loaded $count definitions - $measureTime ms")
        } else {
            applyModules(modules)
        }
        return this
    }

    fun loadModulesFrom(modules: Module) = loadModules(listOf(modules))

    private fun applyModules(modules: List<Module>) {
        graph.loadModules(modules, allowOverride)
    }
}
