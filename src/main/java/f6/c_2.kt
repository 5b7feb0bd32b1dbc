package f6

import di.GraphBuilder

/**
 * The context that starts the one application: b_2.
 */
interface c_2 {
    fun a(appDeclaration: (GraphBuilder) -> Unit): GraphBuilder
}
