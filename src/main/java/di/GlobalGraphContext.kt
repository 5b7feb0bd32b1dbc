/*
 * Holds the single process-wide dependency graph. Under one lock, start builds a GraphBuilder,
 * registers it, runs the caller's declarations on it and then creates instances. get returns the
 * registered graph.
 */
package di

import org.koin.core.Koin
import org.koin.core.error.KoinAppAlreadyStartedException

object GlobalGraphContext : GraphContext {

    private var application: GraphBuilder? = null

    private var graph: Koin? = null

    // Only one application may be started
    private fun register(application: GraphBuilder) {
        if (graph != null) {
            throw KoinAppAlreadyStartedException("A Koin Application has already been started")
        }

        this.application = application
        graph = application.graph
    }

    override fun start(appDeclaration: (GraphBuilder) -> Unit): GraphBuilder {
        synchronized(this) {
            val koinApplication = GraphBuilder.build()
            // Registration runs before the declarations, so a second start fails before it touches
            // its new builder.
            register(koinApplication)
            appDeclaration(koinApplication)
            koinApplication.createInstances()
            return koinApplication
        }
    }

    fun get(): Koin {
        return graph ?: throw IllegalStateException("KoinApplication has not been started")
    }

}
