package di

/**
 * The context that starts the one application: GlobalGraphContext.
 */
interface GraphContext {
    fun start(appDeclaration: (GraphBuilder) -> Unit): GraphBuilder
}
