package f6

import j5.l_2

object b_2 : c_2 {

    private var c: e6.b_2? = null

    private var b: e6.a_2? = null

    // Only one application may be started
    private fun c(application: e6.b_2) {
        if (b != null) {
            throw h6.d_2("A Koin Application has already been started")
        }

        c = application
        b = application.c()
    }

    override fun a(appDeclaration: l_2): e6.b_2 {
        // Locked so concurrent starts cannot both pass the single-start check.
        synchronized(this) {
            val koinApplication = e6.b_2.a()
            // Registered before appDeclaration runs, so a throwing declaration still blocks any
            // later start.
            c(koinApplication)
            appDeclaration(koinApplication)
            koinApplication.b()
            return koinApplication
        }
    }

    fun b(): e6.a_2 {
        return b ?: throw IllegalStateException("KoinApplication has not been started")
    }

}
