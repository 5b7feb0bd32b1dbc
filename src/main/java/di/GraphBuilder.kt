package di

import j6.b_2
import z4.n_2

class GraphBuilder private constructor(){

    val graph = DependencyGraph()
    /**
     * Never reassigned in this class, so loaded modules may always override earlier definitions.
     */
    private var allowOverride = true


    companion object {
        fun build(): GraphBuilder {
            return GraphBuilder()
        }
    }
    fun createInstances(){
        graph.createEagerInstances()
    }

    /**
     * Timing and the definition count are only computed when INFO logging is enabled; returns this
     * for chaining.
     */
    fun loadModules(modules: List<k6.a_2>): GraphBuilder {
        if (graph.logger.f(b_2.INFO)) {
            val measureTime = p6.a_2.a { applyModules(modules) }
            val count = graph.instanceRegistry.j()
            graph.logger.e("loaded $count definitions - $measureTime ms")
        } else {
            applyModules(modules)
        }
        return this
    }

    fun loadModulesFrom(modules: k6.a_2) = loadModules(n_2.b(modules))

    private fun applyModules(modules: List<k6.a_2>) {
        graph.loadModules(modules, allowOverride)
    }
}
