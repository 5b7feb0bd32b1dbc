/*
 * Builds a ViewModelProvider.Factory that resolves a view model class from a given Koin scope. The
 * class, the optional qualifier and the parameter definitions are wrapped in ViewModelParams for
 * ViewModelFactories.create. The owner always supplies the ViewModelStore. It also supplies the
 * saved-state registry, but only when state parameters are given and the owner supports saved
 * state.
 */
package koin.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner
import viewmodelfactory.ViewModelFactories
import viewmodelfactory.ViewModelParams
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import kotlin.reflect.KClass

abstract class ScopedViewModelFactory {

    companion object {
        /**
         * For example, MainActivity passes only clazz and scope, so stateParameter is null and
         * savedStateRegistryOwner ends up null even though the activity is a
         * SavedStateRegistryOwner.
         */
        fun <T : ViewModel> createViewModel(
            owner: ViewModelStoreOwner,
            clazz: KClass<T>,
            qualifier: Qualifier? = null,
            parameter: (() -> ParametersHolder)? = null,
            stateParameter: (() -> ParametersHolder)? = null,
            scope: Scope
        ): ViewModelProvider.Factory {

            // The owner only serves as saved-state owner when state parameters are given
            val stateOwner = if (stateParameter == null || owner !is SavedStateRegistryOwner) null else owner

            return ViewModelFactories.create(
                koinScope = scope,
                viewModelParams = ViewModelParams(
                    clazz = clazz,
                    qualifier = qualifier,
                    stateParametersDefinition = stateParameter,
                    parametersDefinition = parameter,
                    viewModelStoreOwner = owner,
                    savedStateRegistryOwner = stateOwner
                )
            )
        }
    }

}
