package f6

import di.GraphBuilder

abstract class a_2 {

    companion object {
        @JvmStatic
        fun a(appDeclaration: (GraphBuilder) -> Unit): GraphBuilder {
            // Passes the declaration unchanged to the single started context b_2.
            return b_2.a(appDeclaration)
        }
    }

}
