package di

import kotlin.reflect.KClass
import org.koin.core.qualifier.Qualifier
import org.koin.ext.getFullName

abstract class DefinitionKey {

    companion object {
        // Key made of the class name, the qualifier value and the scope qualifier
        @JvmStatic
        fun create(clazz: KClass<*>, qualifier: Qualifier?, scopeQualifier: Qualifier): String {
            // With a null qualifier the middle part is empty, giving "name::scope".
            return clazz.getFullName() + ":" + (qualifier?.value
                ?: "") + ":" + scopeQualifier
        }
    }

}
