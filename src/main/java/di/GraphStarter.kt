package di

abstract class GraphStarter {

    companion object {
        @JvmStatic
        fun start(appDeclaration: (GraphBuilder) -> Unit): GraphBuilder {
            // Passes the declaration unchanged to the single started context GlobalGraphContext.
            return GlobalGraphContext.start(appDeclaration)
        }
    }

}
