package f6

import j5.l_2

abstract class a_2 {

    companion object {
        @JvmStatic
        fun a(appDeclaration: l_2): e6.b_2 {
            // Passes the declaration unchanged to the object from s6.b_2.a().
            return s6.b_2.a().a(appDeclaration)
        }
    }

}
