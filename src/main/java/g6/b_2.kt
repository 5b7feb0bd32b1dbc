package g6

import m6.a_2

import o5.c_2

abstract class b_2 {

    companion object {
        // Key made of the class name, the qualifier value and the scope qualifier
        @JvmStatic
        fun a(clazz: c_2, qualifier: a_2?, scopeQualifier: a_2): String {
            // With a null qualifier the middle part is empty, giving "name::scope".
            return r6.a_2.a(clazz) + ":" + (qualifier?.value
                ?: "") + ":" + scopeQualifier
        }
    }

}
