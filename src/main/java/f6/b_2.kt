package f6

import di.GraphBuilder
import org.koin.core.Koin
import org.koin.core.error.KoinAppAlreadyStartedException

object b_2 : c_2 {

    private var c: GraphBuilder? = null

    private var b: Koin? = null

    // Only one application may be started
    private fun c(application: GraphBuilder) {
        if (b != null) {
            throw KoinAppAlreadyStartedException("A Koin Application has already been started")
        }

        c = application
        b = application.graph
    }

    override fun a(appDeclaration: (GraphBuilder) -> Unit): GraphBuilder {
        // Locked so concurrent starts cannot both pass the single-start check.
        synchronized(this) {
            val koinApplication = GraphBuilder.build()
            // Registered before appDeclaration runs, so a throwing declaration still blocks any
            // later start.
            c(koinApplication)
            appDeclaration(koinApplication)
            koinApplication.createInstances()
            return koinApplication
        }
    }

    fun b(): Koin {
        return b ?: throw IllegalStateException("KoinApplication has not been started")
    }

}
